/*
 * Finds, validates and deletes template files ending in ".rjtpl" under the template directories,
 * and usually keeps only the highest-numbered version of each template. Listing starts with
 * listFilesRecurrences, which walks a directory tree and keeps one file per template id. The
 * getLatest... methods then apply the caller's file predicate, require the name to match
 * TemplateConstants.pattern, optionally parse the file through TemplateBsonParser to test its
 * TemplateEntry, and again keep the highest version per id. The ...EntryList variants parse the
 * surviving files into TemplateEntry objects sorted by type, while deletion goes through
 * getAllCustomTemplateList, which skips the per-id reduction so every matching version can be
 * removed. One instance is shared through getInstance, and the synchronized listing methods lock
 * on it.
 */
package com.prirarix.pctool.crt.template.context;

import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplatePlatformEnum;
import com.prirarix.pctool.crt.template.parser.CollectParser;
import com.prirarix.pctool.crt.template.parser.DriverParser;
import com.prirarix.pctool.crt.template.parser.FeatureParser;
import com.prirarix.pctool.crt.template.parser.TemplateBsonParser;
import com.prirarix.pctool.crt.template.parser.TemplateParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.I18nUtils;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IllegalFormatFlagsException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateFileManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateFileManager.class);

    /**
     * Looked up once when the class is initialized and shared by the three delete methods, whereas
     * the other messages here are looked up at each throw.
     */
    private static final String EMPTY_TEMPLATE_ID_MSG = I18nUtils.getMessage("pctool_riip_template_id_not_empty");

    /**
     * get all template.
     * @return optional
     */
    public Optional<List<File>> getLatestAllTemplateList() throws NoSuchFileException {
        // A null params filter makes isEligibleFunc accept each file without reading it, so this
        // overload only inspects names. The standard and customer no-argument overloads pass t ->
        // true instead, so every candidate file is parsed there.
        return this.getLatestAllTemplateList(t -> true, null);
    }

    /**
     * get all template.
     * @return optional
     */
    public Optional<List<File>> getLatestAllTemplateList(Predicate<File> filePredicate, Predicate<TemplateEntry> paramsFilter)
            throws NoSuchFileException {
        // Searches TemplateConstants.TEMPLATE_DIR. The Optional is empty only when the walk finds
        // no ".rjtpl" file; otherwise it holds a possibly empty list with at most one file per
        // template id.
        return this.getLatestTemplateList(TemplateConstants.TEMPLATE_DIR, filePredicate, paramsFilter);
    }

    /**
     * get all template.
     * @return optional
     */
    public Optional<List<File>> getLatestTemplateListByPath(Path path, Predicate<File> filePredicate,
                                                            Predicate<TemplateEntry> paramsFilter) throws NoSuchFileException {
        return this.getLatestTemplateList(path, filePredicate, paramsFilter);
    }

    /**
     * Files that passed paramsFilter during listing are parsed a second time by
     * getFilteredEntries, which applies the same filter to the parsed entries and sorts them by
     * type. An empty listing yields a present Optional holding an empty list.
     */
    public Optional<List<TemplateEntry>> getLatestAllTemplateEntryList(Predicate<File> filePredicate,
                                                                       Predicate<TemplateEntry> paramsFilter) throws NoSuchFileException {
        List<File> files = getLatestTemplateList(TemplateConstants.TEMPLATE_DIR, filePredicate, paramsFilter).orElse(null);
        return Optional.ofNullable(getFilteredEntries(files, paramsFilter));
    }

    /**
     * templateCode is compared with TemplateUtil.getTemplateId while listing and with
     * TemplateEntry.getTemplateCode after parsing, so a file is returned only when both ids equal
     * it exactly, including case.
     */
    public Optional<List<TemplateEntry>> getLatestAllTemplateEntryListById(Predicate<File> filePredicate,
                                                                       String templateCode) throws NoSuchFileException {
        List<File> files = this.getLatestAllTemplateListById(filePredicate, templateCode).orElse(null);
        return Optional.ofNullable(getEntriesByCode(files, templateCode));
    }

    /**
     * get all standard template.
     *
     * @return optional
     */
    public Optional<List<File>> getLatestStandardTemplateList() throws NoSuchFileException {
        return this.getLatestStandardTemplateList(t -> true, t -> true);
    }

    /**
     * get all standard template.
     *
     * @return optional
     */
    public Optional<List<File>> getLatestStandardTemplateList(Predicate<File> filePredicate,
                                                              Predicate<TemplateEntry> paramsFilter) throws NoSuchFileException {
        return this.getLatestTemplateList(TemplateConstants.STANDARD_TEMPLATE_DIR, filePredicate, paramsFilter);
    }

    public Optional<List<TemplateEntry>> getLatestStandardTemplateEntryList(Predicate<File> filePredicate,
                                                                            Predicate<TemplateEntry> paramsFilter) throws NoSuchFileException {
        List<File> files = getLatestTemplateList(TemplateConstants.STANDARD_TEMPLATE_DIR, filePredicate, paramsFilter).orElse(null);
        return Optional.ofNullable(getFilteredEntries(files, paramsFilter));
    }

    /**
     * Runs the same pipeline as getLatestTemplateList over TemplateConstants.TEMPLATE_DIR, but the
     * content test is an exact comparison of TemplateUtil.getTemplateId with templateCode, so
     * nothing is parsed here. The method is synchronized on the singleton, as are
     * getLatestTemplateList and getAllCustomTemplateList, so these scans do not run concurrently;
     * listFilesRecurrences and the delete methods are not synchronized themselves.
     */
    synchronized public Optional<List<File>> getLatestAllTemplateListById(Predicate<File> filePredicate, String templateCode) {
        // recursively list template files.
        List<File> allFiles = listFilesRecurrences(TemplateConstants.TEMPLATE_DIR);
        if (allFiles == null || allFiles.isEmpty()) {
            LOGGER.info("no found template:{}", templateCode);
            return Optional.empty();
        }

        // A file whose name does not match TemplateConstants.pattern maps to null and is dropped
        // by the filter that follows. Group 1 becomes the id used for grouping, and group 2 is
        // parsed as the integer version.
        Stream<TemplateVersionDto> stream = allFiles.stream().filter(filePredicate).map(f -> {
            Matcher matcher = TemplateConstants.pattern.matcher(f.getName());

            if (matcher.find()) {
                TemplateVersionDto dto = new TemplateVersionDto(
                        matcher.group(1),
                        Integer.parseInt(matcher.group(2)),
                        f
                );

                Optional<String> tempCodeOpt = TemplateUtil.getTemplateId(f);
                if (tempCodeOpt.isPresent() && templateCode.equals(tempCodeOpt.get())) {
                    return dto;
                } else {
                    return null;
                }
            }

            return null;
        }).filter(vo -> !Objects.isNull(vo));

        // Groups by the pattern id and merges duplicates with maxBy on version. For id A with
        // versions 1 and 3, the version-3 entry wins; on equal versions maxBy keeps the entry met
        // first. The merged values are unwrapped to their files in no specified order.
        List<File> files = stream.collect(Collectors.toList()).stream()
                .collect(
                        Collectors.toMap(TemplateVersionDto::getTemplateId, Function.identity(),
                                BinaryOperator.maxBy(Comparator.comparing(TemplateVersionDto::getVersion)))
                )
                .values().stream()
                .map(TemplateVersionDto::getFile)
                .collect(Collectors.toList());

        return Optional.of(files);
    }

    /**
     * Parses each file with TemplateBsonParser. Files that yield nothing or throw IOException are
     * dropped silently before paramsFilter runs, and the rest are sorted by TemplateEntry.getType.
     * Null or empty input returns an empty list without calling the parser.
     */
    private List<TemplateEntry> getFilteredEntries(List<File> files, Predicate<TemplateEntry> paramsFilter) {
        if (null == files || files.isEmpty()) {
            return Collections.emptyList();
        }
        return files.stream()
                .map(file -> {
                    try {
                        Optional<TemplateDto> optional = TemplateBsonParser.getInstance().parse(file);
                        if (!optional.isPresent()) {
                            return null;
                        }
                        return optional.get().getTemplateEntry();
                    } catch (IOException e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .filter(paramsFilter)
                .sorted(Comparator.comparing(TemplateEntry::getType))
                .collect(Collectors.toList());
    }

    /**
     * Parses and drops files exactly as getFilteredEntries does, but keeps an entry only when
     * getTemplateCode equals templateCode.
     */
    private List<TemplateEntry> getEntriesByCode(List<File> files, String templateCode) {
        if (null == files || files.isEmpty()) {
            return Collections.emptyList();
        }
        return files.stream()
                .map(file -> {
                    try {
                        Optional<TemplateDto> optional = TemplateBsonParser.getInstance().parse(file);
                        if (!optional.isPresent()) {
                            return null;
                        }
                        return optional.get().getTemplateEntry();
                    } catch (IOException e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .filter(params -> templateCode.equals(params.getTemplateCode()))
                .sorted(Comparator.comparing(TemplateEntry::getType))
                .collect(Collectors.toList());
    }

    /**
     * get all custom template.
     *
     * @return optional
     */
    public Optional<List<File>> getLatestCustomerTemplateList() throws NoSuchFileException {
        return this.getLatestCustomerTemplateList(t -> true, t -> true);
    }

    /**
     * get all custom template.
     *
     * @return optional
     */
    public Optional<List<File>> getLatestCustomerTemplateList(
            Predicate<File> filePredicate, Predicate<TemplateEntry> paramsFilter) throws NoSuchFileException {
        // Searches TemplateConstants.CUSTOMER_TEMPLATE_DIR, with the same result rules as the
        // other getLatest... methods.
        return this.getLatestTemplateList(TemplateConstants.CUSTOMER_TEMPLATE_DIR, filePredicate, paramsFilter);
    }

    public Optional<List<TemplateEntry>> getLatestCustomerTemplateEntryList(Predicate<File> filePredicate,
                                                                            Predicate<TemplateEntry> paramsFilter) throws NoSuchFileException {
        List<File> files = getLatestTemplateList(TemplateConstants.CUSTOMER_TEMPLATE_DIR, filePredicate, paramsFilter).orElse(null);
        return Optional.ofNullable(getFilteredEntries(files, paramsFilter));
    }

    /**
     * get latest template.
     * @param filePredicate file filter
     * @param paramsFilter params filter
     * @return optional
     */
    synchronized public Optional<List<File>> getLatestTemplateList(Path templateDir, Predicate<File> filePredicate, Predicate<TemplateEntry> paramsFilter)
            throws NoSuchFileException {
        // recursively list template files.
        List<File> allFiles = listFilesRecurrences(templateDir);
        // listFilesRecurrences returns an empty list when the path is null or the walk throws, so
        // both cases end here with an empty Optional.
        if (allFiles == null || allFiles.isEmpty()) {
            LOGGER.warn("no found template");
            return Optional.empty();
        }

        // listFilesRecurrences has already kept the highest version per id as derived by
        // TemplateUtil. The toMap step below repeats that reduction using the pattern's group 1 as
        // the id.
        Stream<TemplateVersionDto> stream = allFiles.stream().filter(filePredicate).map(f -> {
            // get file name with out suffix.
            Matcher matcher = TemplateConstants.pattern.matcher(f.getName());

            if (matcher.find()) {
                TemplateVersionDto dto = new TemplateVersionDto(
                        matcher.group(1),
                        Integer.parseInt(matcher.group(2)),
                        f
                );

                // filePredicate runs before this on every file, so a name test placed there avoids
                // the BSON parse that isEligibleFunc performs whenever paramsFilter is non-null.
                if (isEligibleFunc.apply(f, paramsFilter)) {
                    return dto;
                } else {
                    return null;
                }
            }

            return null;
        }).filter(vo -> !Objects.isNull(vo));

        // Uses the same maxBy-by-version merge as getLatestAllTemplateListById.
        List<File> files = stream.collect(Collectors.toList()).stream()
                .collect(
                        Collectors.toMap(TemplateVersionDto::getTemplateId, Function.identity(),
                                BinaryOperator.maxBy(Comparator.comparing(TemplateVersionDto::getVersion)))
                )
                .values().stream()
                .map(TemplateVersionDto::getFile)
                .collect(Collectors.toList());

        return Optional.of(files);
    }

    /**
     * get all template.
     *
     * @param filePredicate   file filter
     * @param paramsFilter params filter
     * @return optional
     */
    synchronized public Optional<List<File>> getAllCustomTemplateList(
            Predicate<File> filePredicate,
            Predicate<TemplateEntry> paramsFilter) throws NoSuchFileException {
        // recursively list template files.
        List<File> allFiles = listAllVersionFiles(TemplateConstants.TEMPLATE_DIR);
        // Unlike the getLatest... methods, this lists every version on disk, so a template with
        // versions 1, 2 and 3 contributes three files; the delete methods depend on this.
        if (allFiles == null || allFiles.isEmpty()) {
            LOGGER.warn("no found template");
            return Optional.empty();
        }

        Stream<TemplateVersionDto> stream = allFiles.stream().filter(filePredicate).map(f -> {
            // get file name with out suffix.
            Matcher matcher = TemplateConstants.pattern.matcher(f.getName());

            if (matcher.find()) {
                TemplateVersionDto dto = new TemplateVersionDto(
                        matcher.group(1),
                        Integer.parseInt(matcher.group(2)),
                        f
                );

                // The delete methods pass t -> true, so each candidate is still parsed by
                // isEligibleFunc. A file that TemplateBsonParser cannot read is left out and
                // therefore is not deleted.
                if (paramsFilter != null && isEligibleFunc.apply(f, paramsFilter)) {
                    return dto;
                } else {
                    return null;
                }
            }

            return null;
        }).filter(vo -> !Objects.isNull(vo));

        // There is no per-id merge here: every matching version is returned, in the order
        // Files.walk visited it.
        List<File> files = stream.collect(Collectors.toList()).stream()
                .map(TemplateVersionDto::getFile)
                .collect(Collectors.toList());

        return Optional.of(files);
    }

    /**
     * Accepts a file without reading it when the predicate is null. Otherwise it parses the file
     * with TemplateBsonParser and accepts it only when an entry is present and passes the
     * predicate. An IOException is logged and counts as rejection. As an instance field, it is
     * built when the singleton is constructed.
     */
    private final BiFunction<File, Predicate<TemplateEntry>, Boolean> isEligibleFunc = (f, pare) -> {
        try {
            if (pare == null) {
                return true;
            }
            Optional<TemplateDto> optional = TemplateBsonParser.getInstance().parse(f);
            if (!optional.isPresent() || !Optional.of(optional.get().getTemplateEntry())
                    .filter(pare)
                    .isPresent()) {
                return false;
            }
        } catch (IOException e) {
            LOGGER.error("judgeTemplateEligibleFunc exception", e);
            return false;
        }
        return true;
    };

    @Data
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    static class TemplateVersionDto {
        private String templateId;

        private int version;

        private File file;
    }

    /**
     * Get the list of template files in the template directory, comparing the version and returning the latest version.
     *
     * @param path specify templates package directory path.
     * @return template file list.
     */
    public List<File> listFilesRecurrences(Path path) {
        // The list is created before the null check, but a null path returns the separate
        // immutable Collections.emptyList instead.
        List<File> fileList = Collections.synchronizedList(new ArrayList<>());
        if (path == null) {
            return Collections.emptyList();
        }

        try {
            // Keyed by the id from TemplateUtil.formatTemplateNameSplitVersion, this map holds the
            // best version seen so far. A plain HashMap suffices because walkFileTree calls
            // visitFile on the calling thread.
            Map<String, TemplateVersionDto> templateVersionDtoMap = new HashMap<>();

            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) throws IOException {
                    // String.matches must match the whole file name, so the suffix test applies to
                    // the name's end.
                    if (p.getFileName().toString().matches(".*.rjtpl")) {
                        // buildVersionDto can throw NoSuchFileException, which leaves visitFile,
                        // ends the walk and is caught below; the method then returns an empty
                        // list.
                        TemplateVersionDto cache = buildVersionDto(p.toFile());
                        TemplateVersionDto disk = templateVersionDtoMap.get(cache.getTemplateId());
                        // A file replaces the stored one only when its version is strictly
                        // greater. Seeing version 2 and then 5 keeps 5, while two files both at
                        // version 5 keep the first one visited.
                        if (disk == null || disk.getVersion() < cache.getVersion()) {
                            templateVersionDtoMap.put(cache.getTemplateId(), cache);
                        }
                    }
                    return super.visitFile(p, attrs);
                }
            });
            // The list is filled only after a complete walk, so a failure leaves it empty rather
            // than partial. Its order follows HashMap iteration, not version or name.
            templateVersionDtoMap.forEach((key, val) -> {
                fileList.add(val.file);
            });
        }catch (Exception e) {
            LOGGER.error("listFilesRecurrences exception", e);
        }
        return fileList;
    }

    /**
     * Collects every regular ".rjtpl" file under path with no version reduction. The walk stream
     * is closed by try-with-resources, and an IOException from the walk is logged and returns an
     * empty list.
     */
    private List<File> listAllVersionFiles(Path path) {
        if (path == null) {
            return Collections.emptyList();
        }
        try (Stream<Path> paths = Files.walk(path)) {
            return paths.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().matches(".*.rjtpl"))
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            LOGGER.error("listAllVersionFiles exception", e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds the map key and version for listFilesRecurrences from TemplateUtil. An unreadable
     * version becomes -1, so it loses to any stored version of 0 or more. A NoSuchFileException
     * from TemplateUtil.getVersion passes to the caller.
     */
    private TemplateVersionDto buildVersionDto(File file) throws NoSuchFileException {
        Integer version = TemplateUtil.getVersion(file).orElse(-1);
        String templateId = TemplateUtil.formatTemplateNameSplitVersion(file.getName().toString());

        TemplateVersionDto versionDto = new TemplateVersionDto();
        versionDto.setTemplateId(templateId);
        versionDto.setVersion(version);
        versionDto.setFile(file);
        return versionDto;
    }

    /**
     * check file exist.
     * @param file file.
     * @throws NoSuchFileException no such file exception.
     * @throws IllegalFormatFlagsException illegal format flags exception.
     */
    public void checkNoSuchFileExistException(File file) throws NoSuchFileException, IllegalFormatFlagsException {
        // A null file and a missing file raise the same localized NoSuchFileException.
        if (file == null || !file.exists()) {
            throw new NoSuchFileException(I18nUtils.getMessage("pctool_riip_template_file_not_exist"));
        }
    }

    /**
     * check file exist.
     * @param path file.
     * @throws NoSuchFileException no such file exception.
     * @throws IllegalFormatFlagsException illegal format flags exception.
     */
    public void checkNoSuchFileExistException(Path path) throws NoSuchFileException, IllegalFormatFlagsException {
        // Null is rejected here because calling path.toFile() below on null would fail before the
        // existence check runs.
        if (path == null) {
            throw new NoSuchFileException(I18nUtils.getMessage("pctool_riip_template_file_not_exist"));
        }
        checkNoSuchFileExistException(path.toFile());
    }

    /**
     * check file exist and suffix.
     * @param file file.
     * @throws NoSuchFileException no such file exception.
     * @throws IllegalFormatFlagsException illegal format flags exception.
     */
    public void checkFileSuffixExistException(File file) throws NoSuchFileException, IllegalFormatFlagsException {
        // Existence is checked first, so a missing file reports not-existing even when its name
        // also lacks the suffix. A wrong name raises IllegalFormatFlagsException.
        checkNoSuchFileExistException(file);

        if (!file.getName().matches(".*.rjtpl")) {
            throw new IllegalFormatFlagsException(I18nUtils.getMessage("pctool_riip_template_confirm_format"));
        }
    }

    /**
     * check file exist and suffix.
     * @param path file.
     * @throws NoSuchFileException no such file exception.
     * @throws IllegalFormatFlagsException illegal format flags exception.
     */
    public void checkFileSuffixExistException(Path path) throws NoSuchFileException, IllegalFormatFlagsException {
        // The path check guards against null before toFile; the file overload then checks
        // existence again, along with the suffix.
        checkNoSuchFileExistException(path);

        checkFileSuffixExistException(path.toFile());
    }

    /**
     * delete template by id.
     * @param tmpId template id.
     * @throws NoSuchFileException no such file.
     */
    public void deleteTemplateById(String tmpId) throws NoSuchFileException {
        // A blank id such as "  " is rejected after trimming.
        if (tmpId == null || "".equalsIgnoreCase(tmpId.trim())) {
            throw new NoSuchFileException(EMPTY_TEMPLATE_ID_MSG);
        }

        // Ids are compared case-insensitively, so "abc" also deletes files whose id reads "ABC".
        // getAllCustomTemplateList returns every version under TemplateConstants.TEMPLATE_DIR, so
        // all versions of the template are removed.
        Optional<List<File>> files = getAllCustomTemplateList(file -> {
            Optional<String> tmpIdOptional = TemplateUtil.getTemplateId(file);
            return tmpIdOptional.isPresent() && tmpIdOptional.get().equalsIgnoreCase(tmpId);
        }, t -> true);

        // The Optional is empty only when no ".rjtpl" file exists at all; an empty list deletes
        // nothing.
        if (files.isPresent()) {
            deleteFiles(files.get());
        }
    }

    /**
     * delete template by id and version.
     * @param tmpId template id.
     * @param version version.
     * @throws NoSuchFileException no such file.
     */
    public void deleteTemplateByIdVersion(String tmpId, Integer version) throws NoSuchFileException {
        if (tmpId == null || "".equalsIgnoreCase(tmpId.trim())) {
            throw new NoSuchFileException(EMPTY_TEMPLATE_ID_MSG);
        }

        // Zero and negative versions are rejected before any file is listed.
        if (version == null || version <= 0) {
            throw new NoSuchFileException(I18nUtils.getMessage("pctool_riip_template_version_error"));
        }

        // A Predicate cannot throw checked exceptions, so a NoSuchFileException from
        // TemplateUtil.getVersion is wrapped in a RuntimeException. That exception escapes
        // getAllCustomTemplateList and stops the listing before anything is deleted.
        Optional<List<File>> files = getAllCustomTemplateList(file -> {
            Optional<String> tmpIdOptional = TemplateUtil.getTemplateId(file);
            try {
                OptionalInt versionOptional = TemplateUtil.getVersion(file);
                return tmpIdOptional.isPresent() && tmpIdOptional.get().equalsIgnoreCase(tmpId) && version.equals(versionOptional.getAsInt());
            } catch (NoSuchFileException e) {
                throw new RuntimeException(I18nUtils.getMessage("pctool_riip_template_get_version_exception"), e);
            }
        }, t -> true);

        if (files.isPresent()) {
            deleteFiles(files.get());
        }
    }

    /**
     * delete template by id and Exclude version.
     *
     * @param tmpId   template id.
     * @param version version.
     * @throws NoSuchFileException no such file.
     */
    public void deleteTemplateByIdExcludeVersion(String tmpId, Integer version) throws NoSuchFileException {
        if (tmpId == null || "".equalsIgnoreCase(tmpId.trim())) {
            throw new NoSuchFileException(EMPTY_TEMPLATE_ID_MSG);
        }

        if (version == null || version <= 0) {
            throw new NoSuchFileException(I18nUtils.getMessage("pctool_riip_template_version_error"));
        }

        // Selects every version of the id except the given one. With versions 1, 2 and 3 and
        // version 2 passed, files 1 and 3 are deleted and file 2 is kept. The same
        // RuntimeException wrapping applies.
        Optional<List<File>> files = getAllCustomTemplateList(file -> {
            Optional<String> tmpIdOptional = TemplateUtil.getTemplateId(file);
            try {
                OptionalInt versionOptional = TemplateUtil.getVersion(file);
                return tmpIdOptional.isPresent()
                        && tmpIdOptional.get().equalsIgnoreCase(tmpId)
                        && !version.equals(versionOptional.getAsInt());
            } catch (NoSuchFileException e) {
                throw new RuntimeException(I18nUtils.getMessage("pctool_riip_template_get_version_exception"), e);
            }
        }, t -> true);

        if (files.isPresent()) {
            deleteFiles(files.get());
        }
    }

    /**
     * get all template entry info.
     * @param templateFile template file.
     * @return all entries.
     */
    public Optional<TemplateDto> getTemplateDtoByTemplateFile(File templateFile) throws IOException {
        // Each of the four parsers reads the file separately. A part that a parser reports as
        // absent is stored as null in the built TemplateDto rather than making the whole result
        // empty.
        Optional<TemplateEntry> templateParseResult = TemplateParser.getInstance().parse(templateFile);

        Optional<List<CollectEntry>> collectParseResult = CollectParser.getInstance().parse(templateFile);

        Optional<DriverEntry> driverParseResult = DriverParser.getInstance().parse(templateFile);

        Optional<List<FeatureEntry>> featureParseResult = FeatureParser.getInstance().parse(templateFile);

        return Optional.ofNullable(TemplateDto.builder()
                .templateEntry(templateParseResult.orElse(null))
                .collectEntry(collectParseResult.orElse(null))
                .driverEntry(driverParseResult.orElse(null))
                .featureEntries(featureParseResult.orElse(null))
                .build());
    }

    /**
     * 根据模板id和平台获取最新的模板
     *
     * @param templateDir      模板目录
     * @param templateId       模板id
     * @param templatePlatform 模板平台
     * @return 模板实体信息
     * @throws IOException io exception
     */
    public Optional<TemplateDto> getLatestTemplateDtoByTemplateId(Path templateDir, final String templateId,
                                                                  TemplatePlatformEnum templatePlatform) throws IOException {
        // Goes through getInstance, which is this same singleton. The file predicate keeps only
        // names whose pattern group 1 equals templateId exactly, and each surviving file is parsed
        // so its platform can be compared with templatePlatform by equals.
        Optional<List<File>> optional = TemplateFileManager.getInstance()
                .getLatestTemplateListByPath(templateDir, t -> {
                            Matcher matcher = TemplateConstants.pattern.matcher(t.getName());
                            return matcher.find() && templateId.equals(matcher.group(1));
                        },
                        t -> t.getPlatform().equals(templatePlatform));

        // 如果获取不到, 直接返回
        if (!optional.isPresent() || optional.get().isEmpty()) {
            LOGGER.warn("getTemplateDtoByTemplateFile template is empty");
            return Optional.empty();
        }

        // The platform test runs only on files that survived the highest-version reduction in
        // listFilesRecurrences, so an older version on the requested platform is not returned. The
        // first remaining file is parsed in full.
        return TemplateFileManager.getInstance().getTemplateDtoByTemplateFile(optional.get().get(0));
    }

    /**
     * deleteIfExists ignores files that are already gone. An IOException is wrapped in a
     * RuntimeException that stops the loop, leaving earlier files deleted and later ones in place.
     */
    private void deleteFiles(List<File> selects) {
        if (selects != null) {
            selects.forEach(s -> {
                try {
                    Files.deleteIfExists(s.toPath());
                } catch (IOException e) {
                    throw new RuntimeException(I18nUtils.getMessage("pctool_riip_template_file_del_failed"), e);
                }
            });
        }
    }

    /**
     * Being private, the constructor is reachable only from SingletonHolder.
     */
    private TemplateFileManager() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches SingletonHolder, and
     * class initialization guarantees it runs once even under concurrent first calls.
     */
    private static class SingletonHolder {
        private static final TemplateFileManager INSTANCE = new TemplateFileManager();
    }

    public static final TemplateFileManager getInstance() {
        return TemplateFileManager.SingletonHolder.INSTANCE;
    }
}
