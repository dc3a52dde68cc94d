/*
 * Keeps parsed templates in a process-wide in-memory map and answers lookups by template id and
 * platform. Files come from TemplateFileManager and are parsed by TemplateBsonParser inside
 * loadTemplateFile, which every loading method goes through and which stores each result under its
 * templateUid. Lookups build the key as platform value, underscore, id, so they find a template
 * only when its templateUid has that form. Loading adds or replaces entries; loaderAll and clean
 * empty the map first, and remove drops one key.
 */
package com.prirarix.pctool.crt.template.context;

import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplatePlatformEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.parser.TemplateBsonParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>description: 模板信息加载器<p>
 *
 */

public class TemplateContextLoader {

    private static final Logger LOG = LoggerFactory.getLogger(TemplateContextLoader.class);

    /**
     * 存储解析后的模板描述对象
     */
    public static final Map<String, TemplateDto> TEMPLATE_DTO_MAP = Collections
            .synchronizedMap(new HashMap<>());

    public void loaderAll(Path templatePath) {
        try {
            // The map is cleared before files are read, so on an IOException or an absent listing
            // it is left empty.
            clean();
            Optional<List<File>> listAllTemplateListByPath = TemplateFileManager.getInstance()
                    .getLatestTemplateListByPath(templatePath, f -> true, null);

            if (!listAllTemplateListByPath.isPresent()) {
                LOG.warn("getLatestTemplateListByPath is empty");
                return;
            }
            listAllTemplateListByPath.get().forEach(this::loadTemplateFile);

        } catch (IOException e) {
            LOG.error("loaderAll template exception", e);
        }
    }

    /**
     * Returns null for a missing path, an absent file list or NoSuchFileException; the list holds
     * a null for each file that failed to load.
     */
    public List<TemplateDto> loaderPathByPredicate(Path templatePath, Predicate<File> predicate) {
        if (templatePath == null || !templatePath.toFile().exists()) {
            LOG.warn("templatePath is not exist");
            return null;
        }
        Optional<List<File>> fileList = null;
        try {
            fileList = TemplateFileManager.getInstance()
                    .getLatestTemplateListByPath(templatePath, predicate, null);

            List<TemplateDto> templateDtoList = new ArrayList();
            if (!fileList.isPresent()) {
                return null;
            }
            fileList.get().forEach(file -> {
                templateDtoList.add(loadTemplateFile(file));
            });

            return templateDtoList;
        } catch (NoSuchFileException e) {
            LOG.error("templateFile is not found", e);
            return null;
        }

    }

    public TemplateDto loaderOne(File file) {
        return loadTemplateFile(file);
    }

    public Optional<TemplateDto> getLatestByTemplateId(Path templatePath, String id,
            TemplatePlatformEnum platform) {
        try {
            String key = buildMapKey(id, platform);
            // A map hit is returned without touching the disk, even when templatePath is null.
            if (TEMPLATE_DTO_MAP.containsKey(key)) {
                return Optional.of(TEMPLATE_DTO_MAP.get(key));
            }

            if (templatePath == null) {
                return Optional.empty();
            }

            // Files are narrowed by name prefix key, e.g. X_abc, and by parsed platform; only the
            // first in the returned list is loaded and stored.
            Optional<List<File>> fileList = TemplateFileManager.getInstance()
                    .getLatestTemplateListByPath(templatePath, f -> f.getName().startsWith(key),
                            t -> t.getPlatform().equals(platform));
            if (!fileList.isPresent() || fileList.get().isEmpty()) {
                LOG.warn("latestAllTemplateList is empty");
                return Optional.empty();
            }

            return Optional.ofNullable(loadTemplateFile(fileList.get().get(0)));
        } catch (IOException e) {
            LOG.error("getLatestByTemplateId IOException", e);
            return Optional.empty();
        }
    }

    /**
     * 加载模板文件
     *
     * @param file 模板文件
     * @return TemplateDto
     */
    private TemplateDto loadTemplateFile(File file) {
        // The log line is built up here and written once in the finally block, on every path
        // including the early return.
        StringBuilder sb = new StringBuilder(">>>>>>>>>> begin load template file: ");
        try {
            sb.append("[").append(file.getName()).append("] ");

            Optional<TemplateDto> templateDtoOptional = TemplateBsonParser.getInstance().parse(file);
            // A template without feature entries is neither stored nor returned, so entries stored
            // here always have a feature list for getAllFeatureByPredicate to stream.
            if (!templateDtoOptional.isPresent() || templateDtoOptional.get().getFeatureEntries() == null) {
                return null;
            }
            TemplateDto templateDto = templateDtoOptional.get();
            // 装载到map
            TEMPLATE_DTO_MAP
                    .put(templateDto.getTemplateEntry().getTemplateUid(), templateDto);

            sb.append(" [success] ").append("<<<<<<<<<<<<<");
            return templateDto;
        } catch (IOException e) {
            // Only IOException is caught; other exceptions from the parser propagate after the log
            // line is written.
            sb.append(" [failed] ").append("<<<<<<<<<<<<<");
            LOG.error("_loaderTemplateFile IOException", e);
        } finally {
            LOG.info("{}", sb);
        }

        return null;
    }

    /**
     * 获取驱动
     *
     * @param id 模板id
     * @return 返回驱动描述对象
     */
    public Optional<DriverEntry> getDriverByTemplateId(String id, TemplatePlatformEnum platform) {
        // A null or empty id, or a null platform, gives empty before any key is built, since
        // buildMapKey needs a non-null platform.
        if (id == null || "".equalsIgnoreCase(id) || platform == null) {
            return Optional.empty();
        }
        String key = buildMapKey(id, platform);

        TemplateDto templateDto = TEMPLATE_DTO_MAP.getOrDefault(key, null);

        if (templateDto == null) {
            return Optional.empty();
        }

        DriverEntry driverEntry = templateDto.getDriverEntry();
        if (driverEntry == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(driverEntry);
    }

    /**
     * 获取模板
     *
     * @param id 模板id
     * @return 返回模板实体
     */
    public Optional<TemplateEntry> getTemplateInfoById(String id, TemplatePlatformEnum platform) {
        // Same guard as getDriverByTemplateId; a stored template with no entry also gives empty.
        if (id == null || "".equalsIgnoreCase(id) || platform == null) {
            return Optional.empty();
        }

        String key = buildMapKey(id, platform);

        TemplateDto templateDto = TEMPLATE_DTO_MAP.getOrDefault(key, null);

        if (templateDto == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(templateDto.getTemplateEntry());
    }

    /**
     * 获取模板Dto对象
     *
     * @param id 模板id
     * @return 返回模板Dto对象
     */
    public Optional<TemplateDto> getTemplateDtoById(String id, TemplatePlatformEnum platform) {
        if (id == null || "".equalsIgnoreCase(id) || platform == null) {
            return Optional.empty();
        }
        String key = buildMapKey(id, platform);

        return Optional.ofNullable(TEMPLATE_DTO_MAP.getOrDefault(key, null));
    }

    /**
     * 获取采集项描述对象
     *
     * @param id 模板id
     * @return 采集项列表描述象
     */
    public Optional<List<CollectEntry>> getCollectByTemplateId(String id, TemplatePlatformEnum platform) {
        // Empty when the template is not stored or has no collect list.
        if (id == null || "".equalsIgnoreCase(id) || platform == null) {
            return Optional.empty();
        }

        String key = buildMapKey(id, platform);

        TemplateDto templateDto = TEMPLATE_DTO_MAP.getOrDefault(key, null);
        if (templateDto == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(templateDto.getCollectEntry());
    }

    /**
     * 获取诊断项信息
     *
     * @param id 模板id
     * @return 诊断项列表对象
     */
    public Optional<List<FeatureEntry>> getFeatureByTemplateId(String id, TemplatePlatformEnum platform) {
        if (id == null || "".equalsIgnoreCase(id) || platform == null) {
            return Optional.empty();
        }
        String key = buildMapKey(id, platform);

        TemplateDto templateDto = TEMPLATE_DTO_MAP.getOrDefault(key, null);
        if (templateDto == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(templateDto.getFeatureEntries());
    }

    /**
     * 断言获取诊断项信息
     *
     * @param featureEntryPredicate 待断言条件
     * @return 诊断项列表描述象
     */
    public Optional<List<FeatureEntry>> getAllFeatureByPredicate(Predicate<FeatureEntry> featureEntryPredicate) {
        // Copying the values takes the synchronized map's lock once, so the loops below never
        // iterate the live map.
        Collection<TemplateDto> templateDtoList = new ArrayList<>(TEMPLATE_DTO_MAP.values());

        if (templateDtoList == null || templateDtoList.isEmpty()) {
            return Optional.empty();
        }

        Map<String, List<FeatureEntry>> featureEntryGroups = Collections
                .synchronizedMap(new HashMap<>());

        // Groups are keyed by templateUid, so two stored templates with the same uid keep only one
        // list.
        templateDtoList.forEach(
                templateDto -> featureEntryGroups
                        .put(templateDto.getTemplateEntry().getTemplateUid(),
                                templateDto.getFeatureEntries()));

        Map<String, FeatureEntry> featureEntryMap = new ConcurrentHashMap<>();

        // Features are merged across templates by ruleId: when two templates share a ruleId only
        // one survives, and which one depends on map iteration order. When nothing matches, the
        // result is an empty list inside a present Optional.
        featureEntryGroups
                .forEach((uid, featureEntries)
                        -> featureEntries.stream().filter(featureEntryPredicate).forEach(
                        featureEntry
                                -> featureEntryMap.put(featureEntry.getRuleId(), featureEntry)));

        return Optional.of(new ArrayList<>(featureEntryMap.values()));
    }

    /**
     * 获取模板Dto对象列表
     */
    public Map<String, TemplateDto> getTemplateDtoMap() {
        // Returns the shared map itself, so changes by the caller affect every lookup.
        return TemplateContextLoader.TEMPLATE_DTO_MAP;
    }

    /**
     * 断言获取模板Dto对象列表
     */
    public Map<String, TemplateDto> getTemplateDtoMap(Predicate<TemplateDto> predicate) {
        // Builds a new map, keyed by templateUid, of the stored templates that pass the predicate;
        // changes to it leave the shared map untouched.
        ConcurrentHashMap<String, TemplateDto> templateDtoMap = new ConcurrentHashMap<>();

        new ArrayList<>(TEMPLATE_DTO_MAP.values()).stream().filter(predicate)
                .forEach(templateDto -> templateDtoMap
                        .put(templateDto.getTemplateEntry().getTemplateUid(), templateDto));

        return templateDtoMap;
    }

    /**
     * 根据型号、平台断言获取模板Dto对象列表(cli协议类型)
     */
    public Optional<TemplateDto> getTemplateDtoByModelAndPlatform(String model,
            String platformName) {
        // Keeps templates whose entry matches the model, the platform name and the CLI protocol
        // value.
        Map<String, TemplateDto> templateDtoMap = getTemplateDtoMap(templateDto -> templateDto
                .getTemplateEntry().matchProductInfo(model, platformName,
                        TemplateProtocolEnum.CLI.getValue()));

        if (templateDtoMap == null || templateDtoMap.size() <= 0) {
            return Optional.empty();
        }

        // With several matches, the one returned follows the map's iteration order, which is not
        // fixed.
        return templateDtoMap.values().stream().findFirst();
    }

    /**
     * E.g. platform value X and id abc give X_abc; a null platform throws NullPointerException.
     */
    private String buildMapKey(String id, TemplatePlatformEnum platform) {
        return platform.getValue() + "_" + id;
    }

    public void remove(String id, TemplatePlatformEnum platform) {
        TEMPLATE_DTO_MAP.remove(buildMapKey(id, platform));
    }

    public void clean() {
        TEMPLATE_DTO_MAP.clear();
    }

    /**
     * 单例类
     */
    private TemplateContextLoader() {
    }

    /**
     * The holder class loads on the first getInstance call, which creates the single instance.
     */
    private static class LoaderHolder {

        private static final TemplateContextLoader INSTANCE = new TemplateContextLoader();
    }

    /**
     * 获取单例
     *
     * @return {@link TemplateContextLoader}
     */
    public static final TemplateContextLoader getInstance() {
        return LoaderHolder.INSTANCE;
    }
}
