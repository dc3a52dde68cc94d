/*
 * Returns the statistic feature list of a packed template. The suffix is checked first, then
 * TemplateBsonParser unpacks and reads the file. A null template or a null list gives an empty
 * Optional.
 */
package com.prirarix.pctool.crt.template.parser;

import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.StatisticFeatureEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;

import java.io.File;
import java.util.List;
import java.util.Optional;

/* 解析 统计特征节点 */
public class StatisticFeatureParser extends AbstractParser<List<StatisticFeatureEntry>> {

    private static class Holder {
        private static final StatisticFeatureParser INSTANCE = new StatisticFeatureParser();
    }

    public static StatisticFeatureParser getInstance() {
        return StatisticFeatureParser.Holder.INSTANCE;
    }

    @Override
    public Optional<List<StatisticFeatureEntry>> parse(File file) throws Exception {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        // Each call unpacks the file into its own temporary directory, so repeated calls repeat
        // that work.
        return TemplateBsonParser.getInstance().parse(file).map(TemplateDto::getStatisticFeatureEntries);
    }
}
