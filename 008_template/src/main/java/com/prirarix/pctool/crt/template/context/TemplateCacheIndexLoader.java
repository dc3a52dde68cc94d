/*
 * Singleton front for the disk-backed template cache: it parses template files with
 * TemplateBsonParser, hands each result to TemplateCacheIndex to persist and reload, and answers
 * lookups from that cache. A lookup by id falls back to parsing the latest file for that id
 * directly when the cache has no entry, without storing the result. Most methods log failures and
 * return empty or null rather than throw.
 */
package com.prirarix.pctool.crt.template.context;

import com.prirarix.pctool.crt.template.parser.TemplateBsonParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.I18nUtils;

import java.io.File;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>description: 模板缓存加载器<p>
 *
 */
public class TemplateCacheIndexLoader {

    private static final Logger LOG = LoggerFactory.getLogger(TemplateCacheIndexLoader.class);

    /**
     * 创建本地缓存文件
     */

    public void loadCacheIndexFile() throws NoSuchFileException {
        Optional<List<File>> fileList = TemplateFileManager.getInstance().getLatestAllTemplateList();

        // Templates are parsed one after another, and each one triggers a write and a full reload
        // of the cache.
        fileList.ifPresent(list -> list.stream().forEach(this::parseTemplateFile));
    }

    /**
     * Parses one file and persists it; the result is empty when parsing yields nothing or fails.
     */
    public Optional<TemplateDto> loadCacheIndexFileOne(File file) {
        return parseTemplateFile(file);
    }

    public void removeCacheIndexFileOne(String id) {
        TemplateCacheIndex.removeCache(id);
    }

    /**
     * Any exception from parsing or writing is logged and turns into an empty result.
     */
    private Optional<TemplateDto> parseTemplateFile(File file) {
        try {
            Optional<TemplateDto> templateDtoOptional = TemplateBsonParser.getInstance().parse(file);
            if (!templateDtoOptional.isPresent()) {
                return Optional.empty();
            }
            TemplateCacheIndex.writeTemplateDataFile(templateDtoOptional.get());

            return Optional.ofNullable(templateDtoOptional.get());
        } catch (Exception e) {
            LOG.error("doCreateIndex Exception", e);
        }
        return Optional.empty();
    }


    /**
     * 根据id获取模板
     *
     * @param id id
     * @return 模板dto
     */
    public Optional<TemplateDto> getTemplateById(String id) throws Exception {
        // Reads the in-memory cache, which reloads itself from disk first when its entry is
        // absent.
        TemplateDto templateDto = TemplateCacheIndex.readTemplateDataFromCacheById(id);
        if (templateDto == null) {
            Optional<List<File>> latestAllTemplateListById = TemplateFileManager
                    .getInstance()
                    .getLatestAllTemplateListById(f -> true, id);

            if (latestAllTemplateListById
                    .isPresent() && latestAllTemplateListById.get().size() != 0) {
                // Only the first file in the list is parsed, and the result is not written to the
                // cache.
                return TemplateBsonParser.getInstance().parse(latestAllTemplateListById.get().get(0));
            }

            // Thrown with a localized message when neither the cache nor the file lookup finds the
            // id.
            throw new NoSuchFileException(I18nUtils.getMessage("pctool_riip_template_no_found_template_byid"));
        }

        return Optional.of(templateDto);
    }

    /**
     * Returns null, not an empty result, when the cache read throws; the exception is only logged.
     */
    public TemplateCacheIndex.TemplateCacheData getAll() {
        try {
            return TemplateCacheIndex.readTemplateDataFromCache();
        } catch (Exception e) {
            LOG.error("TemplateCacheIndex.TemplateCacheData getAll() exception", e);
        }
        return null;
    }

    /**
     * Null both for an unknown id and for a failed read, so callers cannot tell the two apart.
     */
    public TemplateDto get(String id) {
        try {
            return TemplateCacheIndex.readTemplateDataFromCacheById(id);
        } catch (Exception e) {
            LOG.error("get TemplateDto by templateid exception", e);
        }
        return null;
    }

    public void clearCacheIndexFile() {
        TemplateCacheIndex.clearCache();
    }


    /**
     * 单例类
     */
    private TemplateCacheIndexLoader() {
    }

    /**
     * The holder class loads on the first getInstance call, so the single instance is created
     * lazily.
     */
    private static class LoaderHolder {

        private static final TemplateCacheIndexLoader INSTANCE = new TemplateCacheIndexLoader();
    }

    /**
     * <p>获取单例</p>
     *
     * @return {@link TemplateCacheIndexLoader}
     */
    public static final TemplateCacheIndexLoader getInstance() {
        return TemplateCacheIndexLoader.LoaderHolder.INSTANCE;
    }
}
