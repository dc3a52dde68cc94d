/*
 * Keeps the extracted template .bson files in one workspace directory and keeps a map of them in
 * memory, held by a Guava cache under the single key "" that drops it five minutes after its last
 * access. Readers call readTemplateDataFromCache or readTemplateDataFromCacheById, which rebuild
 * the map through initLoaderCache when the entry is gone. That load asks TemplateBsonDataLoader to
 * re-extract every template when no .bson file exists, then reads each .bson file into a map keyed
 * by template id. The loader calls removeCache, unCompressFileToData and putCache to refresh one
 * template at a time. The cache reads and the full load are synchronized on the class.
 */
package com.prirarix.pctool.crt.template.context.bson;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.crt.template.context.TemplateCacheIndex;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.crt.template.utils.I18nUtils;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class TemplateBsonDataIndex implements Serializable {
    private final static Logger LOG = LoggerFactory.getLogger(TemplateBsonDataIndex.class);
    private final static String BSON_SUFFIX = ".bson";
    /**
     * Resolved once from the working directory when the class loads; every .bson lookup,
     * extraction and deletion in this class works inside this one flat directory.
     */
    public static final Path TEMPLATE_INDEX_PATH = Paths.get(System.getProperty("user.dir"), "workspace", "public", "template", "__data");
    /**
     * Holds one entry at most, always under the key "", so the whole template map is loaded,
     * expired and invalidated as a unit; with expireAfterAccess, each read pushes the five-minute
     * expiry back.
     */
    private static final Cache<Object, TemplateCacheIndex.TemplateCacheData> TEMPLATE_CACHE = CacheBuilder.newBuilder().maximumSize(1).expireAfterAccess(5, TimeUnit.MINUTES).build();

    static {
        try {
            if (!TEMPLATE_INDEX_PATH.toFile().exists()) {
                // createDirectory makes only the last level, so this fails and is logged when the
                // parent directories are absent; the class still loads, and later listFiles calls
                // on the missing directory return null.
                Files.createDirectory(TEMPLATE_INDEX_PATH);
            }
        } catch (IOException e) {
            LOG.error(I18nUtils.getMessage("pctool_riip_template_create_cache_file_error"), e);
        }
    }

    /**
     * Stores an empty TemplateCacheData when the load returns null, so the getIfPresent that
     * follows in the read methods still finds an entry.
     */
    protected synchronized static void initLoaderCache() throws IOException {
        TEMPLATE_CACHE.invalidateAll();
        final TemplateCacheIndex.TemplateCacheData data = loadAllCacheData();
        TEMPLATE_CACHE.put("", Objects.isNull(data) ? new TemplateCacheIndex.TemplateCacheData() : data);
    }


    /**
     * When no .bson file exists, the loader first rebuilds them from the template files; the
     * cache is then filled from the extracted .bson files.
     */
    private synchronized static TemplateCacheIndex.TemplateCacheData loadAllCacheData() throws IOException {
        // True only when the directory exists and holds at least one .bson file; requireNonNull
        // throws if the listing itself fails.
        final boolean exist = TEMPLATE_INDEX_PATH.toFile().exists()
                && Objects.requireNonNull(TEMPLATE_INDEX_PATH.toFile().listFiles((dir, name) -> name.endsWith(BSON_SUFFIX))).length > 0;
        if (!exist) {
            //如果索引文件不存在
            TemplateBsonDataLoader.getInstance().loadCacheIndexFile();
        }
        // Drops any entry left in the cache; the caller stores the map built here as the new one.
        clearCache();
        final TemplateCacheIndex.TemplateCacheData data = new TemplateCacheIndex.TemplateCacheData();
        final ConcurrentHashMap<String, TemplateDto> templateCacheMap = new ConcurrentHashMap<>();
        // The directory is listed again because the rebuild above may have just extracted files;
        // each .bson is read on its own, so an unreadable file is logged and skipped.
        Arrays.stream(
                Objects.requireNonNull(
                        TEMPLATE_INDEX_PATH.toFile().listFiles((dir, name) -> name.endsWith(BSON_SUFFIX)))
        ).forEach(file -> cacheTemplateFile(file, templateCacheMap));
        data.setTemplateCacheMap(templateCacheMap);
        return data;
    }

    protected static TemplateDto readBsonFromFile(File file) throws IOException {
        // Maps the template file name to its .bson name, e.g. "a.rjtpl" becomes "a.bson".
        final String currentBsonName = file.getName().replace(".rjtpl", BSON_SUFFIX);
        final File bsonFile = Paths.get(TEMPLATE_INDEX_PATH.toString(), currentBsonName).toFile();
        // The .bson counts as current only if it is at least as new as the template: a template
        // modified at 2000 ms with a .bson from 1500 ms fails here, the same case in which
        // canReplaceBson returns true.
        final boolean cache = bsonFile.exists() && bsonFile.lastModified() >= file.lastModified();
        if (!cache) {
            throw new IOException(I18nUtils.getMessage("pctool_riip_template_current_cache_not_exist"));
        }
        return BsonUtils.readBsonFile(bsonFile);
    }

    protected static File unCompressFileToData(File file) throws IOException {
        // The archive's entries are written into the shared index directory; the result is then
        // found by its name prefix, not from the list of extracted entries.
        Zip4jCipherUtil.extractAll(file, TEMPLATE_INDEX_PATH);
        final Optional<String> templateId = TemplateUtil.getTemplateId(file);
        if (!templateId.isPresent()) {
            LOG.error("templateFile error, templateId not exist");
            return null;
        }
        // The "_v" after the id keeps id t1 from matching t10_v1.bson; if several versions of the
        // id are present, the first one listFiles returns is used, and File.listFiles gives no
        // order.
        final File[] files = TEMPLATE_INDEX_PATH.toFile().listFiles((dir, name) -> name.endsWith(BSON_SUFFIX) && name.startsWith(templateId.get() + "_v"));
        if (files == null || files.length == 0) {
            LOG.error("unCompressFileToData error:{}", TEMPLATE_INDEX_PATH);
            return null;
        }
        return files[0];
    }


    /**
     * Errors are caught per file, so one bad .bson leaves the rest of the load running; the name
     * search walks the whole template directory for each file, and when no file has the matching
     * .rjtpl name the path stays as the .bson recorded it.
     */
    private synchronized static void cacheTemplateFile(File file, Map<String, TemplateDto> templateCacheMap) {
        try {
            final TemplateDto dto = BsonUtils.readBsonFile(file);
            // the entry carries the path of its template file, as the parse of that file sets it
            final String templateName = file.getName().replace(BSON_SUFFIX, ".rjtpl");
            TemplateFileManager.getInstance().listFilesRecurrences(TemplateConstants.TEMPLATE_DIR).stream()
                    .filter(f -> f.getName().equals(templateName)).findFirst()
                    .ifPresent(f -> dto.getTemplateEntry().setClientAbsolutePath(f.getAbsolutePath()));
            // Keyed by the id stored inside the .bson, not by the file name, so when two files
            // carry one id, only the last one read remains.
            templateCacheMap.put(dto.getTemplateEntry().getId(), dto);
        } catch (Exception e) {
            LOG.error("doReadCacheDataFromFile error: {}", file.getName(), e);
        }
    }

    protected synchronized static TemplateDto readTemplateDataFromCacheById(String id) throws IOException {
        // A missing entry means it expired or was cleared, so the full load runs again before the
        // lookup.
        if (TEMPLATE_CACHE.getIfPresent("") == null) {
            initLoaderCache();
        }
        if (TEMPLATE_CACHE.getIfPresent("") != null) {
            // getOrDefault with null yields null for an id absent from the loaded map, the same
            // result as when the cache has no entry at all.
            return Objects.requireNonNull(TEMPLATE_CACHE.getIfPresent("")).getTemplateCacheMap().getOrDefault(id, null);
        }
        return null;
    }

    protected synchronized static TemplateCacheIndex.TemplateCacheData readTemplateDataFromCache() throws IOException {
        if (TEMPLATE_CACHE.getIfPresent("") == null) {
            initLoaderCache();
        }
        // Loads the data on first use or after expiry, then returns the one cached object.
        return TEMPLATE_CACHE.getIfPresent("");
    }

    protected static void clearCache() {
        TEMPLATE_CACHE.invalidateAll();
    }

    protected static boolean canReplaceBson(File file) {
        final String currentBsonName = file.getName().replace(".rjtpl", BSON_SUFFIX);
        final File bsonFile = Paths.get(TEMPLATE_INDEX_PATH.toString(), currentBsonName).toFile();
        // Inverse of the freshness check in readBsonFromFile: true when the .bson is missing or
        // older than the template, so equal timestamps count as current.
        return !bsonFile.exists() || bsonFile.lastModified() < file.lastModified();
    }

    protected static void removeCache(String templateId, boolean clearFile) {
        final boolean exist = TEMPLATE_INDEX_PATH.toFile().exists()
                && Objects.requireNonNull(TEMPLATE_INDEX_PATH.toFile().listFiles((dir, name) -> name.startsWith(templateId + "_v") && name.endsWith(BSON_SUFFIX))).length > 0;
        if (exist) {
            // The cached map is touched only when a .bson for this id is on disk; with no loaded
            // entry, getOrDefault works on a throwaway TemplateCacheData, so nothing is stored.
            TEMPLATE_CACHE.asMap().getOrDefault("", new TemplateCacheIndex.TemplateCacheData()).getTemplateCacheMap().remove(templateId);
        }
        if (clearFile) {
            // A null list means the directory is missing or unreadable, so there is nothing to
            // delete.
            if (null == TEMPLATE_INDEX_PATH.toFile().list()) {
                return;
            }
            // Deletes every file whose name starts with the id and "_v", whatever its extension; a
            // failed delete is logged and the remaining files are still deleted.
            Arrays.stream(Objects.requireNonNull(TEMPLATE_INDEX_PATH.toFile().listFiles((dir, name) -> name.startsWith(templateId + "_v"))))
                    .forEach(file -> {
                                try {
                                    Files.deleteIfExists(file.toPath());
                                } catch (IOException e) {
                                    LOG.error("removeCache exception", e);
                                }
                            }
                    );
        }
    }

    protected static void putCache(String templateId, TemplateDto data) {
        // Only a loaded map takes the template; an empty cache (after a restart, expiry or a
        // rebuild's clear) is left to the next read, which loads every extracted template.
        TemplateCacheIndex.TemplateCacheData cacheData = TEMPLATE_CACHE.getIfPresent("");
        if (cacheData != null) {
            cacheData.getTemplateCacheMap().put(templateId, data);
        }
    }

    private TemplateBsonDataIndex() {
    }

}
