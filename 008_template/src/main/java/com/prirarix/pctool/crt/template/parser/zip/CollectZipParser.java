/*
 * Reads collect-entry lists out of encrypted template zip archives through one shared instance.
 * parse reads the collect JSON under the collect directory, and parseStatisticCollect reads the
 * same file name under the statistics base directory. parseAllCollect merges both into one
 * CollectEntry list, which can optionally be passed through the inherited duplicateRemoval.
 * getCollectByTemplateId resolves a template id to its latest zip via TemplateFileManager and
 * filters the parsed entries. Every reading method runs the manager's suffix check on the file
 * before any extraction.
 */
package com.prirarix.pctool.crt.template.parser.zip;

import com.google.common.collect.Lists;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.StatisticCollectEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateNamed;
import com.prirarix.pctool.crt.template.parser.AbstractParser;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * 采集解析类
 */
public class CollectZipParser extends AbstractParser<List<CollectEntry>> {

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches Holder, and JVM class
     * initialisation makes that creation happen once, even across threads.
     */
    private static class Holder {
        private static final CollectZipParser INSTANCE = new CollectZipParser();
    }

    public static CollectZipParser getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 直接从zip压缩包提取
     *
     * @param file zip
     * @return CollectEntry 诊断项列表
     */
    @Override
    public Optional<List<CollectEntry>> parse(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        String fileStr = Zip4jCipherUtil.extractCipherEntry(file, TemplateNamed.COLLECT_DIR.getNamed() + "/" +
            TemplateNamed.COLLECT_JSON.getNamed());
        // Optional.ofNullable turns a null list from GsonUtils.toList into an empty Optional
        // rather than a null value.
        return Optional.ofNullable(GsonUtils.toList(fileStr, CollectEntry.class));
    }

    /**
     * 直接从zip压缩包提取统计采集
     *
     * @param file zip
     * @return StatisticCollectEntry 统计采集项列表
     */
    public Optional<List<StatisticCollectEntry>> parseStatisticCollect(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        String fileStr = Zip4jCipherUtil.extractCipherEntry(file, TemplateNamed.STATISTICS_BASE_DIR.getNamed() +
            "/" + TemplateNamed.COLLECT_DIR.getNamed() + "/" + TemplateNamed.COLLECT_JSON.getNamed());
        return Optional.ofNullable(GsonUtils.toList(fileStr, StatisticCollectEntry.class));
    }

    /**
     * 统一提取所有采集项
     *
     * @param file           template.zip
     * @param duplicateRemoval 是否需要去重
     * @return 采集项列表
     */
    public Optional<List<CollectEntry>> parseAllCollect(File file, boolean duplicateRemoval) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        List<CollectEntry> diagnoseCollectList = GsonUtils.toList(Zip4jCipherUtil.extractCipherEntry(file,
            TemplateNamed.COLLECT_DIR.getNamed() + "/" + TemplateNamed.COLLECT_JSON.getNamed()), CollectEntry.class);
        List<StatisticCollectEntry> statisticCollectList = GsonUtils.toList(Zip4jCipherUtil.extractCipherEntry(file,
            TemplateNamed.STATISTICS_BASE_DIR.getNamed() + "/" + TemplateNamed.COLLECT_DIR.getNamed() + "/"
            + TemplateNamed.COLLECT_JSON.getNamed()), StatisticCollectEntry.class);
        // Either entry file may yield null, and replacing nulls with empty lists lets the merge
        // below run. The result is always present, even when neither file has entries.
        if (diagnoseCollectList == null) {
            diagnoseCollectList = Lists.newArrayList();
        }
        if (statisticCollectList == null) {
            statisticCollectList = Lists.newArrayList();
        }
        // Statistic entries are converted with StatisticCollectEntry::fromCollectEntry and
        // appended after the diagnose entries. With 2 diagnose and 3 statistic entries the list
        // holds 5, with the diagnose ones first.
        diagnoseCollectList.addAll(statisticCollectList.stream().map(StatisticCollectEntry::fromCollectEntry)
            .collect(Collectors.toList()));
        if (duplicateRemoval) {
            diagnoseCollectList = duplicateRemoval(diagnoseCollectList);
        }
        return Optional.of(diagnoseCollectList);
    }

    public Optional<List<CollectEntry>> getCollectByTemplateId(String templateId, Predicate<CollectEntry> predicate)
        throws IOException {
        // equalsIgnoreCase("") matches only the empty string, so a null or empty id returns early
        // without touching the file manager.
        if (templateId == null || templateId.equalsIgnoreCase("")) {
            return Optional.empty();
        }
        Optional<List<File>> fileListOptional = TemplateFileManager.getInstance().getLatestAllTemplateListById(
            filename -> true, templateId);
        if (!fileListOptional.isPresent() || fileListOptional.get().isEmpty()) {
            return Optional.empty();
        }
        // Only the first file of the manager's list is parsed, and any further files for the same
        // id are ignored.
        File templateFile = fileListOptional.get().get(0);
        Optional<List<CollectEntry>> collectsOptional = CollectZipParser.getInstance().parse(templateFile);
        // A null predicate means no filtering: the parse result is returned unchanged, including
        // an absent one.
        if (predicate == null || !collectsOptional.isPresent()) {
            return collectsOptional;
        }
        List<CollectEntry> selectedCollects = collectsOptional.get().stream().filter(predicate)
            .collect(Collectors.toList());
        // An empty filter result becomes an empty Optional, the same answer as a missing template,
        // so callers cannot tell the two apart.
        return !selectedCollects.isEmpty() ? Optional.of(selectedCollects) : Optional.empty();
    }
}
