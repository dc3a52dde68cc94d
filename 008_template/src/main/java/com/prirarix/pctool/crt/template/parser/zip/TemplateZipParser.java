/*
 * Parses the template JSON at the root of an encrypted template zip into a TemplateEntry and finds
 * templates by id or by device product info. parse stamps the entry with the zip's absolute path
 * and copies templateCode into id, which is the id the driver parser stores as templateId.
 * parseTemplateAllInfo runs every zip parser of the package on one file and gathers the results in
 * a TemplateDto. The lookup methods query TemplateFileManager, and getTemplateIdByProductInfos
 * consults TemplateCacheIndexLoader first, falling back to a file scan.
 */
package com.prirarix.pctool.crt.template.parser.zip;

import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.template.context.TemplateCacheIndex;
import com.prirarix.pctool.crt.template.context.TemplateCacheIndexLoader;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.StateCheckFeatureEntry;
import com.prirarix.pctool.crt.template.entity.StatisticCollectEntry;
import com.prirarix.pctool.crt.template.entity.StatisticFeatureEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateNamed;
import com.prirarix.pctool.crt.template.parser.AbstractParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 模板解析类
 */
public class TemplateZipParser extends AbstractParser<TemplateEntry> {

    /**
     * Lazy singleton holder: the JVM initialises Holder, and so INSTANCE, once on first use.
     */
    private static class Holder {
        private static final TemplateZipParser INSTANCE = new TemplateZipParser();
    }

    public static TemplateZipParser getInstance() {
        return TemplateZipParser.Holder.INSTANCE;
    }

    /**
     * 直接解析zip中的templateJson字串信息
     *
     * @param file zip模板文件
     * @return 模板对象
     * @throws IOException 未找到template.json文件异常
     */
    @Override
    public Optional<TemplateEntry> parse(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        // toBean may return null when template.json is missing or malformed; an empty Optional is
        // then returned.
        TemplateEntry previousTemplateEntry = GsonUtils.toBean(Zip4jCipherUtil.extractCipherEntry(
            file, TemplateNamed.TEMPLATE_JSON.getNamed()), TemplateEntry.class);
        if (previousTemplateEntry == null) {
            return Optional.empty();
        }
        previousTemplateEntry.setClientAbsolutePath(file.getAbsolutePath());
        // id is overwritten with templateCode, so any id value in the JSON itself is replaced.
        previousTemplateEntry.setId(previousTemplateEntry.getTemplateCode());
        return Optional.of(previousTemplateEntry);
    }

    public Optional<TemplateDto> parseTemplateAllInfo(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        // 一次解析所有的模板内容
        Optional<TemplateEntry> templateOptional = TemplateZipParser.getInstance().parse(file);
        Optional<DriverEntry> driverOptional = DriverZipParser.getInstance().parse(file);
        Optional<List<CollectEntry>> collectOptional = CollectZipParser.getInstance().parse(file);
        Optional<List<FeatureEntry>> featureOptional = FeatureZipParser.getInstance().parse(file);
        Optional<List<StatisticFeatureEntry>> statisticOptional = StatisticFeatureZipParser.getInstance().parse(file);
        Optional<List<StatisticCollectEntry>> statisticCollectOptional = CollectZipParser.getInstance().parseStatisticCollect(file);
        Optional<List<StateCheckFeatureEntry>> stateCheckFeatureOptional = StateCheckFeatureZipParser.getInstance().parse(file);
        // Each absent part becomes a null field rather than an empty list, so consumers must
        // null-check every part of the DTO.
        TemplateDto templateDto = TemplateDto.builder()
            .templateEntry(templateOptional.orElse(null))
            .driverEntry(driverOptional.orElse(null))
            .collectEntry(collectOptional.orElse(null))
            .featureEntries(featureOptional.orElse(null))
            .statisticFeatureEntries(statisticOptional.orElse(null))
            .statisticCollectEntries(statisticCollectOptional.orElse(null))
            .stateCheckFeatureEntries(stateCheckFeatureOptional.orElse(null))
            .build();
        return Optional.ofNullable(templateDto);
    }

    /**
     * 通过匹配设备型号、平台和协议 判断模板是否符合
     *
     * @param platform      设备平台
     * @param protocolValue 协议值
     * @return 匹配的模板列表
     */
    public Optional<List<TemplateEntry>> getTemplateIdByProductInfo(DevicePlatform platform, Integer protocolValue)
        throws NoSuchFileException {
        // 先精确匹配
        Optional<List<TemplateEntry>> templateList = TemplateFileManager.getInstance().getLatestAllTemplateEntryList(
            filename -> true,
            entry -> entry.matchProductInfo(platform.getModel(), platform.getPlatform(), protocolValue));
        // The fuzzy pass runs only when the exact lookup returns an empty Optional. A present list
        // is returned as it is, even if empty.
        if (!templateList.isPresent()) {
            // 未找到时再模糊匹配
            templateList = TemplateFileManager.getInstance().getLatestAllTemplateEntryList(
                filename -> true,
                entry -> entry.matchLikeProductInfo(platform.getModel(), platform.getPlatform(), protocolValue));
        }
        // An empty Optional from the fuzzy pass is returned too, since there is no further
        // fallback.
        return templateList;
    }

    /**
     * 通过匹配设备型号 判断模板是否符合，优先使用缓存索引
     *
     * @param devicePlatforms      设备型号
     * @param isAllMatch           是否需要全部匹配
     * @return 匹配的 template 对象列表
     */
    public Optional<List<TemplateEntry>> getTemplateIdByProductInfos(List<DevicePlatform> devicePlatforms, boolean isAllMatch)
        throws NoSuchFileException {
        // A null list returns at once, but an empty list still reaches the matching below.
        if (devicePlatforms == null) {
            return Optional.empty();
        }
        // 先从缓存索引中查找
        List<TemplateEntry> templateList = null;
        TemplateCacheIndex.TemplateCacheData templateCacheIndex = TemplateCacheIndexLoader.getInstance().getAll();
        // The cache is used only when its map exists and has entries. Each cached template is
        // tested with allMatchProductInfos or anyMatchProductInfos, chosen by isAllMatch.
        if (templateCacheIndex !=null && templateCacheIndex.getTemplateCacheMap() !=null && !templateCacheIndex.getTemplateCacheMap().isEmpty() ){
            templateList = templateCacheIndex.getTemplateCacheMap().values().stream().filter(
                templateDto -> {
                    if (isAllMatch) {
                        return templateDto.getTemplateEntry().allMatchProductInfos(devicePlatforms);
                    } else {
                        return templateDto.getTemplateEntry().anyMatchProductInfos(devicePlatforms);
                    }
                }
            ).map(TemplateDto::getTemplateEntry).collect(Collectors.toList());
        }
        // A non-empty cache result is returned without scanning files. Zero cache matches, or no
        // usable cache, fall through to the file scan with the same isAllMatch choice.
        if (templateList != null && !templateList.isEmpty()) {
            return Optional.of(templateList);
        } else {
            return TemplateFileManager.getInstance().getLatestAllTemplateEntryList(
                filename -> true,
                entry -> {
                    if (isAllMatch) {
                        return entry.allMatchProductInfos(devicePlatforms);
                    } else {
                        return entry.anyMatchProductInfos(devicePlatforms);
                    }
                });
        }

    }

    /**
     * 通过 templateId 获取 templateEntry
     *
     * @param templateId templateId
     * @return templateEntry
     */
    public Optional<TemplateEntry> getTemplateById(String templateId) throws NoSuchFileException {
        // The result is the first entry of the manager's list for the id, and an absent or empty
        // list yields an empty Optional.
        return TemplateFileManager.getInstance().getLatestAllTemplateEntryListById(
                templateName -> true,
                templateId)
            .flatMap(list -> {
                if (list.isEmpty()) {
                    return Optional.empty();
                } else {
                    return list.stream().findFirst();
                }
            });
    }
}
