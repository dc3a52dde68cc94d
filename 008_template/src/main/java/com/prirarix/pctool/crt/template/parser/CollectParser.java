/*
 * Reads collect commands out of packed bson templates through TemplateBsonParser: the plain
 * collect list, the statistic list, or both merged. Each file-based entry point first checks the
 * file suffix with TemplateFileManager and then parses the whole template, so every call unpacks
 * the file again. Results pass through duplicateRemoval, keyed on command, so an empty result
 * comes back as an empty Optional and not as an empty list. getCollectByTemplateId resolves a
 * template id to a file before parsing.
 */
package com.prirarix.pctool.crt.template.parser;

import com.google.common.collect.Lists;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.StatisticCollectEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/* 解析采集命令 */
public class CollectParser extends AbstractParser<List<CollectEntry>> {

    /**
     * Lazy holder: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class Holder {
        private static final CollectParser INSTANCE = new CollectParser();
    }

    public static final CollectParser getInstance() {
        return CollectParser.Holder.INSTANCE;
    }

    @Override
    public Optional<List<CollectEntry>> parse(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        Optional<TemplateDto> templateDtoOptional = TemplateBsonParser.getInstance().parse(file);
        if (!templateDtoOptional.isPresent()) {
            return Optional.empty();
        }
        // A template with no collect entries gives an empty Optional, because duplicateRemoval
        // returns null for empty input.
        return Optional.ofNullable(duplicateRemoval(templateDtoOptional.get().getCollectEntry()));
    }

    /* 解析统计采集 */
    public Optional<List<CollectEntry>> parseStatisticCollect(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        Optional<TemplateDto> templateDtoOptional = TemplateBsonParser.getInstance().parse(file);
        if (!templateDtoOptional.isPresent()) {
            return Optional.empty();
        }

        // Statistic entries are converted to plain CollectEntry objects before de-duplication. A
        // null statistic list stays null and ends as an empty Optional.
        List<StatisticCollectEntry> statisticCollectEntriesList = templateDtoOptional.get().getStatisticCollectEntries();
        List<CollectEntry> collectEntryList = null;
        if (null != statisticCollectEntriesList) {
            collectEntryList = new ArrayList<>(statisticCollectEntriesList.size());
            collectEntryList.addAll(statisticCollectEntriesList.stream().map(StatisticCollectEntry::fromCollectEntry).collect(Collectors.toList()));
        }
        return Optional.ofNullable(duplicateRemoval(collectEntryList));
    }

    /* 解析合并采集 */
    public Optional<List<CollectEntry>> parseAllCollect(File file, boolean distinct) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        // Optional.map turns a null from getJoinedCollectEntry (distinct with nothing merged) into
        // an empty Optional.
        return TemplateBsonParser.getInstance().parse(file).map(dto -> {
            return getJoinedCollectEntry(dto, distinct);
        });
    }

    /**
     * Collect entries come first and converted statistic entries follow. For example, 2 collect
     * entries plus 1 statistic entry give 3 entries, or fewer with distinct when commands repeat.
     * A null dto gives an empty list, but distinct on an empty merge gives null.
     */
    public List<CollectEntry> getJoinedCollectEntry(TemplateDto dto, boolean distinct) {
        if (dto == null) {
            return Lists.newArrayList();
        }
        List<CollectEntry> collectEntry = dto.getCollectEntry();
        if (collectEntry == null) {
            collectEntry = Collections.emptyList();
        }

        List<CollectEntry> mergeCollection = new ArrayList<>(collectEntry);
        // A missing statistic list is treated as empty, so only the collect entries remain.
        mergeCollection.addAll((dto.getStatisticCollectEntries() == null ? Lists.<StatisticCollectEntry>newArrayList() :
                dto.getStatisticCollectEntries()).stream().map(StatisticCollectEntry::fromCollectEntry).collect(Collectors.toList()));
        return distinct ? duplicateRemoval(mergeCollection) : mergeCollection;
    }

    public Optional<List<CollectEntry>> getCollectByTemplateId(String id, Predicate<CollectEntry> filter) throws IOException {
        if (id == null || "".equalsIgnoreCase(id)) {
            return Optional.empty();
        }
        // The accept-all file filter leaves the choice to the manager's id lookup. Only the first
        // file it lists is parsed.
        Optional<List<File>> fileOpt = TemplateFileManager.getInstance().getLatestAllTemplateListById(file -> true, id);
        if (fileOpt.isPresent() && !fileOpt.get().isEmpty()) {
            /* bson 合并模板,直接获取最新的模板集合 */
            File currentFile = fileOpt.get().get(0);
            Optional<List<CollectEntry>> collectEntryListOpt = CollectParser.getInstance().parseAllCollect(currentFile, true);
            if (filter != null && collectEntryListOpt.isPresent()) {
                List<CollectEntry> cache = collectEntryListOpt.get().stream().filter(filter).collect(Collectors.toList());
                // A filter that rejects every entry gives an empty Optional, not an empty list.
                return !cache.isEmpty() ? Optional.of(cache) : Optional.empty();
            } else if (collectEntryListOpt.isPresent()) {
                return Optional.ofNullable(duplicateRemoval(collectEntryListOpt.get()));
            }
        }

        return Optional.empty();
    }
}
