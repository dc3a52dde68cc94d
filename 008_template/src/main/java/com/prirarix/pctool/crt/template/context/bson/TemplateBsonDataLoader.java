/*
 * Wraps the template index in a singleton that extracts template archives into the index
 * directory, reads the resulting .bson data and answers lookups from the cache held by
 * TemplateBsonDataIndex. A full rebuild clears the cache and parses every latest template file. A
 * single parse drops the cached entry for the id (and, when forced, its extracted files), extracts
 * the archive, sets the entry's client path and adds it to the cache if one is loaded. Lookups
 * read the cache, which loads itself on demand, and getTemplateById falls back to parsing the file
 * directly.
 */
package com.prirarix.pctool.crt.template.context.bson;

import com.prirarix.pctool.crt.template.context.TemplateCacheIndex;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.parser.TemplateBsonParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateBsonDataLoader {
    private static final Logger LOG = LoggerFactory.getLogger(TemplateBsonDataLoader.class);


    /**
     * The cache is cleared before parsing, then every latest template file is extracted and parsed
     * in parallel; the next read of the cache loads them all.
     */
    public void loadCacheIndexFile() throws NoSuchFileException {
        Optional<List<File>> files = TemplateFileManager.getInstance().getLatestAllTemplateList();
        clearCacheIndexFile();
        // Each file is parsed independently, and a failure is logged and returns empty, so one bad
        // template does not stop the rest.
        files.ifPresent(fileList -> fileList.parallelStream().forEach(this::parseTemplateFile));
    }

    public Optional<TemplateDto> loadCacheIndexFileOne(File file) {
        return parseTemplateFile(file);
    }

    public Optional<TemplateDto> loadCacheIndexFileOne(File file, boolean forceLoad) {
        return parseTemplateFile(file, forceLoad);
    }

    public Optional<TemplateDto> loadCacheIndexFileOne(String templateId) {
        // The filter accepts every file; only the first file listed for the id is parsed, and its
        // previously extracted files are kept.
        Optional<List<File>> files = TemplateFileManager.getInstance().getLatestAllTemplateListById(x -> true, templateId);
        return files.filter(fileList -> !fileList.isEmpty()).map(fileList -> parseTemplateFile(fileList.get(0), false)).orElseGet(Optional::empty);
    }

    public void removeCacheIndexFileOne(String templateId, boolean clearFile) {
        TemplateBsonDataIndex.removeCache(templateId, clearFile);
    }

    private Optional<TemplateDto> parseTemplateFile(File file) {
        return parseTemplateFile(file, false);
    }

    /**
     * Returns empty when no id can be read from the file or when any step throws; with forceLoad
     * the extracted files for the id are deleted before extraction, so only the new ones remain to
     * be found by prefix.
     */
    private Optional<TemplateDto> parseTemplateFile(File file, boolean forceLoad) {
        try {
            final Optional<String> templateId = TemplateUtil.getTemplateId(file);
            if (!templateId.isPresent()) {
                return Optional.empty();
            }
            // Runs before extraction, so the cached entry for the id is gone before putCache adds
            // the freshly read one.
            TemplateBsonDataIndex.removeCache(templateId.get(), forceLoad);
            final TemplateDto templateDto = BsonUtils.readBsonFile(TemplateBsonDataIndex.unCompressFileToData(file));
            if (Objects.nonNull(templateDto) && Objects.nonNull(templateDto.getTemplateEntry())) {
                templateDto.getTemplateEntry().setClientAbsolutePath(file.getAbsolutePath());
            }
            if (Objects.nonNull(templateDto) && Objects.nonNull(templateDto.getTemplateEntry())) {
                // putCache stores only into a loaded map, so during a full rebuild, which cleared
                // the cache, this adds nothing and the next read loads the .bson from disk.
                TemplateBsonDataIndex.putCache(templateDto.getTemplateEntry().getId(), templateDto);
            }
            return Optional.ofNullable(templateDto);
        } catch (Exception e) {
            LOG.error("doCreateIndex exception", e);
            return Optional.empty();
        }
    }

    public Optional<TemplateDto> getTemplateById(String id) throws IOException {
        // 1. 先从缓存尝试获取
        TemplateDto templateDto = TemplateBsonDataIndex.readTemplateDataFromCacheById(id);
        // 2. 如果缓存中没有，则动态查找和解析
        if (templateDto == null) {
            Optional<List<File>> fileList = TemplateFileManager.getInstance().getLatestAllTemplateListById(x -> true, id);
            if (fileList.isPresent() && !fileList.get().isEmpty()) {
                // A cache miss falls back to the parser on the first matching file; that result is
                // not put into the cache here, but carries its file's path as every parse sets it.
                final File file = fileList.get().get(0);
                final Optional<TemplateDto> parsed = TemplateBsonParser.getInstance().parse(file);
                parsed.ifPresent(dto -> dto.getTemplateEntry().setClientAbsolutePath(file.getAbsolutePath()));
                return parsed;
            } else {
                LOG.error("no found template File By TemplateId");
                return Optional.empty();
            }
        }
        return Optional.of(templateDto);
    }

    public List<TemplateDto> getAll() {
        try {
            TemplateCacheIndex.TemplateCacheData cacheData = TemplateBsonDataIndex.readTemplateDataFromCache();
            if (Objects.isNull(cacheData)) {
                return Collections.emptyList();
            }
            Map<String, TemplateDto> templateCacheMap = cacheData.getTemplateCacheMap();
            if (templateCacheMap == null || templateCacheMap.isEmpty()) {
                return Collections.emptyList();
            }
            // Copies the values into a new list, so callers can change the result without touching
            // the cache map; every failure or empty state yields an empty list.
            return new ArrayList<>(templateCacheMap.values());
        } catch (Exception e) {
            LOG.error("getAll Cache File exception", e);
            return Collections.emptyList();
        }
    }

    /**
     * Unlike getTemplateById, this reads only the cache (loading it if needed) and returns null on
     * a miss or an error.
     */
    public TemplateDto get(String templateId) {
        try {
            return TemplateBsonDataIndex.readTemplateDataFromCacheById(templateId);
        } catch (Exception e) {
            LOG.error("get TemplateDto by TemplateId exception", e);
        }
        return null;
    }

    public void clearCacheIndexFile() {
        TemplateBsonDataIndex.clearCache();
    }

    private TemplateBsonDataLoader() {

    }

    /**
     * The instance is created when getInstance first touches this class, and class initialization
     * makes that creation happen once.
     */
    private static class Holder {
        private final static TemplateBsonDataLoader INSTANCE = new TemplateBsonDataLoader();
    }

    public final static TemplateBsonDataLoader getInstance() {
        return TemplateBsonDataLoader.Holder.INSTANCE;
    }
}
