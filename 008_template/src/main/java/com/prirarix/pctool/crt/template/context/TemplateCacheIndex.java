/*
 * Keeps parsed templates on disk as Java-serialized .data files, one per template id and version,
 * and mirrors them in memory as one TemplateCacheData map stored under the single key "" of a
 * Guava cache. Writing a template deletes the older files of its id, serializes the new one, then
 * rebuilds the whole in-memory map from every .data file. When no .data file exists, a load first
 * asks TemplateCacheIndexLoader to parse all latest templates, and that loader writes the files
 * back through writeTemplateDataFile. The read methods rebuild the map whenever the entry is
 * absent, including after it expires from lack of access.
 */
package com.prirarix.pctool.crt.template.context;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.I18nUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>description: 模板缓存加载器<p>
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class TemplateCacheIndex implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(TemplateCacheIndex.class);

    private static final String PERSISTENCE_FAILED_MSG = I18nUtils
            .getMessage("pctool_riip_template_loader_persistence_failed");

    /**
     * 缓存文件的后缀名
     */
    private static final String DATA_SUFFIX = ".data";

    /**
     * Fixed at class load from user.dir; CACHE_FILE_PATTERN is built from it.
     */
    private static Path CACHE_DIR = Paths.get(System.getProperty("user.dir") + File.separator + "workspace"
            + File.separator + "public"
            + File.separator + "template" + File.separator + "cache");
    /**
     * 缓存文件的Pattern命名规则
     */
    private static final Path CACHE_FILE_PATTERN = Paths.get(CACHE_DIR.toString() + File.separator + "%s___v%d.data");

    /**
     * 本地缓存数据
     */
    private static Cache<Object, TemplateCacheData> cache = null;

    static {
        // The cache directory is created before the cache is built, so loadCacheData can list it.
        try {
            // Files.createDirectory needs the parent directory to exist; if it fails the error is
            // only logged and initLoaderCache still runs.
            if (!CACHE_DIR.toFile().exists()) {
                Files.createDirectory(CACHE_DIR);
            }
        } catch (IOException e) {
            LOG.error("createDirectory cache exception", e);
        }

        try {
            // The cache object is built before loadCacheData can throw, so a failure here leaves a
            // cache without the entry, and the read methods retry the load.
            initLoaderCache();
        } catch (IOException e) {
            LOG.error("initLoaderCache exception", e);
        }
    }

    /**
     * 初始化缓存配置类
     *
     * @throws IOException 模板文件读取异常
     */
    protected synchronized static void initLoaderCache() throws IOException {
        // Each call replaces the cache object, so any earlier entry goes with it; the entry
        // expires after 6000 seconds (100 minutes) without access.
        cache = CacheBuilder.newBuilder()
                .maximumSize(1)
                .expireAfterAccess(6000, TimeUnit.SECONDS)
                .build();

        TemplateCacheData templateCacheData = loadCacheData();
        cache.put("", templateCacheData);
    }

    /**
     * 创建本地缓存文件
     */
    protected static void writeTemplateDataFile(TemplateDto templateDto) throws IOException {
        if (!CACHE_DIR.toFile().exists()) {
            Files.createDirectory(CACHE_DIR);
        }
        Path dataFilePath = Paths
                .get(String.format(CACHE_FILE_PATTERN.toString(), templateDto.getTemplateEntry().getId(),
                        templateDto.getTemplateEntry().getVersion()));

        if (!dataFilePath.toFile().exists()) {
            Files.createFile(dataFilePath);
        }

        // Deletes every version file of this id, including the empty one just created; the output
        // stream below creates it again.
        removeCache(templateDto.getTemplateEntry().getId());

        try (FileOutputStream out = new FileOutputStream(dataFilePath.toFile());
                BufferedOutputStream bufferedFileOutputStream = new BufferedOutputStream(out);
                ObjectOutputStream os = new ObjectOutputStream(bufferedFileOutputStream)) {
            // A write failure is logged, not thrown, and the reload after it still runs.
            os.writeObject(templateDto);
        } catch (IOException e) {
            LOG.error(PERSISTENCE_FAILED_MSG, e);
        }
        // 重新加载到内存
        initLoaderCache();
    }

    /**
     * 获取缓存文件中的模板数据
     *
     * @return TemplateCacheData 模板缓存数据
     * @throws IOException 读取文件异常
     */
    private synchronized static TemplateCacheData loadCacheData() throws IOException {
        // listFiles returns null when the directory cannot be listed, and requireNonNull then
        // throws NullPointerException.
        boolean isExistCacheData = CACHE_DIR.toFile().exists() && Objects
                .requireNonNull(CACHE_DIR.toFile().listFiles((f, n) -> n.endsWith(DATA_SUFFIX))).length > 0;
        if (!isExistCacheData) {
            // The loader writes each parsed template through writeTemplateDataFile, whose nested
            // reload already finds a .data file and so does not call back into the loader.
            TemplateCacheIndexLoader.getInstance().loadCacheIndexFile();
        }
        // Only the in-memory entry is dropped here; the cache files are kept and listed below.
        cache.invalidateAll();

        TemplateCacheData templateCacheData = new TemplateCacheData();

        Map<String, TemplateDto> map = new ConcurrentHashMap<>();

        // Files are read in listing order; when two files hold the same id, the one read last
        // wins.
        Arrays.stream(Objects.requireNonNull(CACHE_DIR.toFile().
                listFiles((f, n) -> n.endsWith(DATA_SUFFIX))))
                .forEach(file -> loadDataFile(file, map));
        templateCacheData.setTemplateCacheMap(map);

        return templateCacheData;
    }

    private static synchronized void loadDataFile(File file, Map<String, TemplateDto> map) {
        try (FileInputStream fileInputStream = new FileInputStream(file);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                ObjectInputStream ois = new ObjectInputStream(bufferedInputStream)) {
            // Any failure, such as a class mismatch or a null id making put throw, is logged and
            // the file is skipped.
            TemplateDto templateDto = (TemplateDto) ois.readObject();
            map.put(templateDto.getTemplateEntry().getId(), templateDto);
        } catch (Exception e) {
            LOG.error(PERSISTENCE_FAILED_MSG, e);
        }
    }

    /**
     * 从缓存中获取模板数据
     *
     * @return TemplateCacheData
     * @throws Exception 异常
     */
    protected synchronized static TemplateCacheData readTemplateDataFromCache() throws Exception {
        // The entry can be absent because it expired or because an earlier load failed; either way
        // the map is rebuilt from disk.
        if (cache == null || cache.getIfPresent("") == null) {
            initLoaderCache();
        }
        return cache.getIfPresent("");
    }

    /**
     * 根据模板id获取缓存中的模板数据
     *
     * @param id 模板id
     */
    protected synchronized static TemplateDto readTemplateDataFromCacheById(String id) throws Exception {
        if (cache == null || cache.getIfPresent("") == null) {
            initLoaderCache();
        }

        if (cache.getIfPresent("") != null) {
            // getOrDefault with a null default gives null for an unknown id.
            return Objects.requireNonNull(cache.getIfPresent("")).getTemplateCacheMap().getOrDefault(id, null);
        }
        return null;
    }

    /**
     * 清除模板缓存数据
     */
    protected static void clearCache() {
        // Deletes every file in the directory, not only .data files; a null listing throws
        // NullPointerException.
        Arrays.stream(Objects.requireNonNull(CACHE_DIR.toFile().listFiles())).forEach(file -> {
            try {
                Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                LOG.error("clearCache exception", e);
            }
        });
        cache.invalidateAll();
    }


    /**
     * 根据模板id清除模板缓存
     *
     * @param id 缓存模板id
     */
    protected static void removeCache(String id) {
        // With no .data file present there is nothing to delete, so it returns at once.
        boolean isExistCacheData = CACHE_DIR.toFile().exists() && Objects
                .requireNonNull(CACHE_DIR.toFile().listFiles((f, n) -> n.endsWith(DATA_SUFFIX))).length > 0;
        if (!isExistCacheData) {
            return;
        }

        // Prefix match on the id followed by ___v, so id ab removes ab___v1.data but not
        // abc___v1.data.
        Arrays.stream(Objects.requireNonNull(CACHE_DIR.toFile()
                .listFiles((f, n) -> n.startsWith(id + "___v"))))
                .forEach(file -> {
                    try {
                        Files.deleteIfExists(file.toPath());
                        cache.invalidate(id);
                    } catch (IOException e) {
                        LOG.error("removeCache exception", e);
                    }

                });
    }

    @EqualsAndHashCode
    @Data
    public static class TemplateCacheData implements Serializable {

        /**
         * Keyed by template id; loadCacheData builds a fresh one on each reload.
         */
        private Map<String, TemplateDto> templateCacheMap = new ConcurrentHashMap<>();
    }
}
