/*
 * Returns the state check feature list of a packed template. The suffix is checked first, then
 * TemplateBsonParser unpacks and reads the file. A null template or a null list gives an empty
 * Optional.
 */
package com.prirarix.pctool.crt.template.parser;

import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.StateCheckFeatureEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;

import java.io.File;
import java.util.List;
import java.util.Optional;

/* 解析 状态检测 */
public class StateCheckFeatureParser extends AbstractParser<List<StateCheckFeatureEntry>> {

    private static class Holder {
        private static final StateCheckFeatureParser INSTANCE = new StateCheckFeatureParser();
    }

    public static StateCheckFeatureParser getInstance() {
        return StateCheckFeatureParser.Holder.INSTANCE;
    }

    @Override
    public Optional<List<StateCheckFeatureEntry>> parse(File file) throws Exception {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        // Each call unpacks the file into its own temporary directory, so repeated calls repeat
        // that work.
        return TemplateBsonParser.getInstance().parse(file).map(TemplateDto::getStateCheckFeatureEntries);
    }
}
