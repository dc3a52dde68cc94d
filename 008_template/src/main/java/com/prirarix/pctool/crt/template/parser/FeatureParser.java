/*
 * Returns the main feature list of a packed template. The suffix is checked, TemplateBsonParser
 * unpacks and reads the file, and only the feature entries are kept. A template that reads as null
 * gives an empty Optional, and so does a null feature list.
 */
package com.prirarix.pctool.crt.template.parser;

import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

/* 解析 主特征节点 */
public class FeatureParser extends AbstractParser<List<FeatureEntry>> {

    private static class Holder {
        private static final FeatureParser INSTANCE = new FeatureParser();
    }

    public static FeatureParser getInstance() {
        return FeatureParser.Holder.INSTANCE;
    }

    @Override
    public Optional<List<FeatureEntry>> parse(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        return TemplateBsonParser.getInstance().parse(file).map(TemplateDto::getFeatureEntries);
    }

}
