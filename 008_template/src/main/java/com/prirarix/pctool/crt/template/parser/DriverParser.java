/*
 * Takes the driver node out of templates. It reads either packed template files through
 * TemplateBsonParser.parse or raw bson files through parseBson. parseList builds a name-sorted
 * list from many files, optionally made distinct by id, and getDriverByProtocolOnlyStandard feeds
 * it the standard template files whose protocol matches. The two getDriverByTemplateId variants
 * map an id to a file. The path variant first scans a given directory for bson files and then
 * falls back to the TemplateFileManager lookup.
 */
package com.prirarix.pctool.crt.template.parser;

import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.BaseEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IllegalFormatFlagsException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

/* 解析 驱动节点 */
public class DriverParser extends AbstractParser<DriverEntry> {

    private static class Holder {
        private final static DriverParser INSTANCE = new DriverParser();
    }

    public static final DriverParser getInstance() {
        return DriverParser.Holder.INSTANCE;
    }

    @Override
    public Optional<DriverEntry> parse(File file) throws IllegalFormatFlagsException, IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        return TemplateBsonParser.getInstance().parse(file).map(TemplateDto::getDriverEntry);
    }

    /**
     * Reads an already unpacked bson file directly, so only existence is checked and not the
     * template suffix.
     */
    public Optional<DriverEntry> parseBson(File file) throws IllegalFormatFlagsException, IOException {
        TemplateFileManager.getInstance().checkNoSuchFileExistException(file);
        return TemplateBsonParser.getInstance().parseBson(file).map(TemplateDto::getDriverEntry);
    }

    /**
     * Every file goes through parse, so the list expects packed template files. Templates without
     * a driver node are skipped, and an exception on any file ends the whole call.
     */
    public Optional<List<DriverEntry>> parseList(List<File> fileList, boolean isBson, boolean statisticDistinct) throws Exception {
        List<DriverEntry> driverEntryList = new ArrayList<>();
        if (fileList != null) {
            for (File file : fileList) {
                Optional<DriverEntry> current = parse(file);
                if (current.isPresent()) {
                    driverEntryList.add(current.get());
                }
            }
        }

        /*
            "id" 属性去重, 文件名不一样但 id 一致的模板只保留一个
        */
        if (statisticDistinct) {
            // A TreeSet ordered by id treats equal ids as duplicates and keeps the first one met
            // in file order. For example, files A and B that both carry id 7 leave only A's
            // driver.
            driverEntryList = driverEntryList.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(BaseEntry::getId))), ArrayList::new)
                    );
        }

        if (null != driverEntryList && !driverEntryList.isEmpty()) {
            // Case-insensitive name order, so "abc" sorts before "Bcd". The sort runs after the id
            // filter, so the final list is name-sorted in both modes.
            driverEntryList.sort((left, right) -> left.getName().compareToIgnoreCase(right.getName()));
        }

        // The list is never null here, so the result is always present, possibly empty.
        return Optional.ofNullable(driverEntryList);
    }

    public Optional<List<DriverEntry>> getDriverByProtocolOnlyStandard(Integer protocol, boolean statisticDistinct) throws Exception {
        Optional<List<File>> fileListOptional = TemplateFileManager.getInstance().getLatestStandardTemplateList(file -> true,
                (v) -> {
                    // Compares the template's protocol value using equals, so a null protocol
                    // argument matches no template.
                    return v.getProtocol().getValue().equals(protocol);
                });
        // An absent file list gives an empty Optional. Otherwise statisticDistinct decides whether
        // drivers are made distinct by id.
        return !fileListOptional.isPresent() ? Optional.empty() : parseList(fileListOptional.get(), false, statisticDistinct);
    }

    public Optional<DriverEntry> getDriverByTemplateId(String id) throws IOException {
        if (id == null || "".equalsIgnoreCase(id)) {
            return Optional.empty();
        }

        Optional<List<File>> fileOpt = TemplateFileManager.getInstance().getLatestAllTemplateListById(file -> true, id);
        if (fileOpt.isPresent() && !fileOpt.get().isEmpty()) {
            File currentFile = fileOpt.get().get(0);
            return DriverParser.getInstance().parse(currentFile);
        }

        return Optional.empty();
    }

    public Optional<DriverEntry> getDriverByTemplateId(Path path, String id) throws IOException {
        if (id == null || "".equalsIgnoreCase(id)) {
            return Optional.empty();
        }

        // 1、优先从指定路径获取
        if (path != null && Files.exists(path)) {
            // Accepts only names that match the bson pattern and whose version-stripped name
            // equals the id.
            File[] fileList = path.toFile().listFiles(file -> {
                return TemplateConstants.bsonPattern.matcher(file.getName()).find() &&
                        id.equals(TemplateUtil.formatTemplateNameSplitVersion(file.getName()));
            });
            if (fileList != null && fileList.length > 0) {
                // Picks the most recently modified matching file and reads it as plain bson
                // through parseBson.
                Optional<File> min = Arrays.stream(fileList).max(Comparator.comparingLong(File::lastModified));
                return DriverParser.getInstance().parseBson(min.get());
            }
        }

        // 2、从从客户端默认模板路径获取
        Optional<List<File>> fileOpt = TemplateFileManager.getInstance().getLatestAllTemplateListById(file -> true, id);
        if (fileOpt.isPresent()) {
            List<File> fileList = fileOpt.get();
            if (!fileList.isEmpty()) {
                return DriverParser.getInstance().parse(fileList.get(0));
            }
        }

        return Optional.empty();
    }
}
