/*
 * Keeps one plugin loader, built by PluginLoaderExt.load, in a single-entry Guava cache and
 * persists it with Java serialization to pluginLoader.data in the inspect-plugin folder. A cache
 * miss calls restore. Restore rebuilds and saves the loader when the file is missing or the public
 * collect-script folder is empty; otherwise it reads the file back. A failed read or an empty
 * plugin list deletes the file and rebuilds once through resetCacheFile. The synchronized methods
 * share the class lock, and toFile replaces the cache so the next get reloads.
 */
package com.prirarix.pctool.plugins.device.common.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.device.pojo.bo.PluginLoaderExt;
import com.prirarix.pctool.crt.template.utils.PathUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLoaderUtils {
    private PluginLoaderUtils() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginLoaderUtils.class);

    /**
     * The path is fixed at class load; the inspect-plugin folder is not created here, so it must
     * exist before toFile writes.
     */
    private static final File OBJ_FILE = new File(InspectPathUtilsExt.getInspectPluginDir() + "/pluginLoader.data");

    private static LoadingCache<String, PluginLoaderExt> loaderCache;
    /**
     * 尝试重新加载次数
     */
    private static int tryLoadCount = 0;

    static {
        initLoaderCache();
    }

    private static synchronized void initLoaderCache() {
        // The cache holds one entry under the key "", dropped 6000 s (100 minutes) after its last
        // access; a miss runs restore.
        loaderCache = CacheBuilder.newBuilder().maximumSize(1).expireAfterAccess(6000, TimeUnit.SECONDS).build(new CacheLoader<String, PluginLoaderExt>() {
            @Override
            public PluginLoaderExt load(String name) {
                return restore();
            }
        });
    }

    public static synchronized PluginLoaderExt getPluginLoaderExt() {
        PluginLoaderExt ext = null;
        try {
            ext = loaderCache.get("");
            // The result of resetCacheFile is not used: the caller still gets the loader already
            // held, and the rebuilt one is seen on a later call.
            if (ext == null || ext.getPluginList().isEmpty()) {
                resetCacheFile();
            }
        } catch (ExecutionException e) {
            throw new com.prirarix.pctool.framework.exception.ExecutionException(e);
        }
        return ext;
    }

    public static void toFile(PluginLoaderExt pluginLoader) {
        // Replacing the cache first drops the held loader, so the next get runs restore and reads
        // back what is written here.
        initLoaderCache();
        try (
                FileOutputStream fos = new FileOutputStream(OBJ_FILE);
                BufferedOutputStream output = new BufferedOutputStream(fos);
                ObjectOutputStream oos = new ObjectOutputStream(output)
        ) {
            if (!OBJ_FILE.exists()) {
                OBJ_FILE.createNewFile();
            }
            oos.writeObject(pluginLoader);
        } catch (IOException e) {
            LOGGER.error("Template loader persistence failed", e);
        }
    }

    /**
     * 还原带类文件插件
     */
    public static synchronized PluginLoaderExt restore() {
        // 对象文件不存在或采集脚本目录为空时，重新加载插件
        boolean collectScriptDirIsEmpty = Objects.requireNonNull(PathUtil.getPublicCollectScriptDir().listFiles()).length == 0;
        // The listFiles check above throws NullPointerException when the collect-script folder is
        // missing or unreadable. If building or saving fails, the error is logged and the file is
        // read instead.
        if (!OBJ_FILE.exists() || collectScriptDirIsEmpty) {
            PluginLoaderExt pluginLoaderExt = new PluginLoaderExt();
            try {
                pluginLoaderExt.load();
                toFile(pluginLoaderExt);
                return pluginLoaderExt;
            } catch (Exception e) {
                LOGGER.error("Template loader persistence failed", e);
            }
        }
        try (
                FileInputStream fis = new FileInputStream(OBJ_FILE);
                BufferedInputStream input = new BufferedInputStream(fis);
                ObjectInputStream ois = new ObjectInputStream(input)
        ) {
            return (PluginLoaderExt) ois.readObject();
        } catch (Exception e) {
            LOGGER.error("Template loader persistence restore failed", e);
            // Example: a corrupt file fails to deserialize, so resetCacheFile deletes it and calls
            // restore, which now finds no file and rebuilds.
            resetCacheFile();
            return null;
        }
    }

    /**
     * 加载类失败情况下最多重试一次
     */
    private static synchronized PluginLoaderExt resetCacheFile() {
        // tryLoadCount is never reset, so only one reset happens while the class stays loaded; any
        // later call returns null at once.
        if (tryLoadCount == 1) {
            return null;
        }
        tryLoadCount++;

        // 如果对象文件存在就删除掉，重新加载一次
        if (OBJ_FILE.exists()) {
            FileUtils.deleteQuietly(OBJ_FILE);
        }
        return restore();
    }

    /**
     * 插件加载后持久化的文件是否存在
     *
     * @return true：表示存在；false:表示不存在
     */
    public static boolean loaderObjFileIsExist() {
        return OBJ_FILE.exists();
    }

    /**
     * 延迟清空缓存
     */
    public static void cleanup() {
        // The pause and the invalidation run inside the task given to ThreadUtils.run; once the
        // cache is invalidated, the next get calls restore again.
        ThreadUtils.run(() -> {
            ThreadUtils.sleep(10000);
            loaderCache.invalidateAll();
            loaderCache.cleanUp();
        });
    }
}
