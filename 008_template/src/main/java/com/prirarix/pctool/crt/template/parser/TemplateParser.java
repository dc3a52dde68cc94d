/*
 * Produces TemplateEntry objects in two ways: by parsing one packed template file, or by lookups
 * through TemplateFileManager and the bson data loader. The lookups search by device model,
 * platform and board id, or by template id. parse stamps each entry with its file's absolute path
 * and copies the template code into id, so callers can reopen the file and treat entries with the
 * same code as one. The product lookups try an exact match before a looser one. The list lookup
 * prefers loaded bson data over files.
 */
package com.prirarix.pctool.crt.template.parser;

import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/* 解析 模板节点 */
public class TemplateParser extends AbstractParser<TemplateEntry> {

    private static class Holder {
        private static final TemplateParser INSTANCE = new TemplateParser();
    }

    public static TemplateParser getInstance() {
        return TemplateParser.Holder.INSTANCE;
    }

    @Override
    public Optional<TemplateEntry> parse(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        Optional<TemplateDto> templateDtoOptional = TemplateBsonParser.getInstance().parse(file);

        if (!templateDtoOptional.isPresent()) {
            return Optional.empty();
        }

        // The entry taken from the dto is changed in place before it is returned.
        TemplateEntry templateEntry = templateDtoOptional.get().getTemplateEntry();
        /* 额外存放客户端模板的路径，方便后续直接查询使用 */
        templateEntry.setClientAbsolutePath(file.getAbsolutePath());
        /* id 属性相同的模板只会保留一个 */
        templateEntry.setId(templateEntry.getTemplateCode());
        return Optional.of(templateEntry);
    }

    /**
     * 按机型 -> 平台 -> 主板id 查找
     *
     * @param productInfo 产品信息， 型号 + 平台
     * @param baseBoardInfo 主板id
     * @return 返回模板实体集合
     * @throws NoSuchFileException
     */
    public Optional<List<TemplateEntry>> getTemplateIdByProductInfo(DevicePlatform productInfo, Integer baseBoardInfo) throws NoSuchFileException {
        // The first pass requires matchProductInfo on model, platform and board id.
        Optional<List<TemplateEntry>> fileListOptional = TemplateFileManager.getInstance()
                .getLatestAllTemplateEntryList(file -> true,
                        entry -> entry.matchProductInfo(productInfo.getModel(), productInfo.getPlatform(), baseBoardInfo));
        // Only an absent result triggers the matchLikeProductInfo pass. A present but empty list
        // is returned as is.
        if (!fileListOptional.isPresent()) {
            fileListOptional = TemplateFileManager.getInstance()
                    .getLatestAllTemplateEntryList(file -> true,
                            entry -> entry.matchLikeProductInfo(productInfo.getModel(), productInfo.getPlatform(), baseBoardInfo));
        }
        return fileListOptional;
    }

    /**
     * 按机型 -> 平台 -> 主板id 查找
     *
     * @param all 选择查找条件： true = 所有，false = 任何
     * @return 返回模板实体集合
     */
    public Optional<List<TemplateEntry>> getTemplateIdByProductInfos(List<DevicePlatform> productInfos, boolean all) throws NoSuchFileException {
        // A null list gives an empty Optional at once. An empty list is passed on to the match
        // methods.
        if (productInfos == null) {
            return Optional.empty();
        }
        List<TemplateEntry> templateEntryList = null;

        // 优先查找bson
        List<TemplateDto> dtoList = TemplateBsonDataLoader.getInstance().getAll();
        if (dtoList != null && !dtoList.isEmpty()) {
            templateEntryList = dtoList.stream()
                    .filter(dto -> {
                        // With all true, allMatchProductInfos must pass. Otherwise
                        // anyMatchProductInfos is enough.
                        return all ? dto.getTemplateEntry().allMatchProductInfos(productInfos) :
                                dto.getTemplateEntry().anyMatchProductInfos(productInfos);
                    })
                    .map(TemplateDto::getTemplateEntry)
                    .collect(Collectors.toList());
        }

        // An empty match from loaded data falls through to the file lookup instead of returning an
        // empty list.
        if (templateEntryList != null && !templateEntryList.isEmpty()) {
            return Optional.of(templateEntryList);
        } else {
            return TemplateFileManager.getInstance()
                    .getLatestAllTemplateEntryList(file -> true,
                            entry -> all ? entry.allMatchProductInfos(productInfos) : entry.anyMatchProductInfos(productInfos)
                    );
        }
    }

    /**
     * Returns the first entry from the id lookup, or empty when the lookup is absent or its list
     * is empty.
     */
    public Optional<TemplateEntry> getTemplateById(String templateId) throws NoSuchFileException {
        return TemplateFileManager.getInstance().getLatestAllTemplateEntryListById(file -> true, templateId)
                .flatMap(list -> list.stream().findFirst());
    }


}
