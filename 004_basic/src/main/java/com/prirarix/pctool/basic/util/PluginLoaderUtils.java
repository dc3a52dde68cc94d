/*
 * Keeps one PluginLoaderExt in a single-entry Guava cache, loaded by deserializing
 * pluginLoader.data from the inspect plugin directory. If that file is missing or the public
 * collect-script directory is empty, restore builds a new loader with load() and writes it back
 * first. A failed read deletes the file and rebuilds once through resetCacheFile, which calls
 * restore again. toFile replaces the cache so the next get reads the new file.
 */
package com.prirarix.pctool.basic.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.prirarix.pctool.basic.service.PluginLoaderExt;
import com.prirarix.pctool.common.util.lang.SystemExt;
import com.prirarix.pctool.common.util.misc.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLoaderUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(PluginLoaderUtils.class);

  private static final File OBJ_FILE = new File(InspectPathUtilsExt.getInspectPluginDir() + "/pluginLoader.data");

  /**
   * Holds at most one loader, under the key ""; initLoaderCache swaps in a new empty cache, which
   * makes the next get call restore.
   */
  private static LoadingCache<String, PluginLoaderExt> loaderCache;

  /**
   * Only ever increases, so resetCacheFile deletes and rebuilds once for the life of the class,
   * then returns null.
   */
  private static int tryLoadCount = 0;

  static {
    initLoaderCache();
  }

  private static void initLoaderCache() {
    // An entry expires 60 seconds after its last access, and each removal, including size
    // eviction, requests a garbage collection.
    loaderCache = CacheBuilder.newBuilder().maximumSize(1)
        .expireAfterAccess(60, TimeUnit.SECONDS).removalListener((event) -> System.gc())
        .build(new CacheLoader<String, PluginLoaderExt>() {
          @Override
          public PluginLoaderExt load(String id) throws Exception {
            return restore();
          }
        });

  }

  public static PluginLoaderExt getPluginLoaderExt() {
    try {
      PluginLoaderExt ext = loaderCache.get("");
      // An empty plugin list makes the file be deleted and rebuilt, though the loader already
      // fetched is still returned.
      if (ext == null || ext.getPluginList().size() == 0) {
        resetCacheFile();
      }
      return ext;
    } catch (ExecutionException e) {
      LOGGER.error("从缓存中获取插件加载器错误", e);
    }
    return null;
  }

  public static void toFile(PluginLoaderExt pluginLoader) {
    // Drops any loader read from the old file, so the next get deserializes what is written here.
    initLoaderCache();
    try {
      if (!OBJ_FILE.exists()) {
        OBJ_FILE.createNewFile();
      }
      FileOutputStream fos = new FileOutputStream(OBJ_FILE);
      BufferedOutputStream output = new BufferedOutputStream(fos);
      ObjectOutputStream oos = new ObjectOutputStream(output);
      oos.writeObject(pluginLoader);
      oos.close();
      fos.close();
    } catch (IOException e) {
      LOGGER.error("插件加载器持久化失败", e);
    }

  }

  public static PluginLoaderExt restore() {
    boolean errorFlag = false;
    boolean collectScriptDirIsEmpty = InspectPathUtilsExt.getPublicCollectScriptDir().listFiles().length == 0;

    // If this rebuild throws, the code falls through and still tries to read the existing file.
    if (!OBJ_FILE.exists() || collectScriptDirIsEmpty) {
      PluginLoaderExt pluginLoaderExt = new PluginLoaderExt();
      try {
        pluginLoaderExt.load();
        toFile(pluginLoaderExt);
        return pluginLoaderExt;
      } catch (Exception e) {
        LOGGER.error("插件加载器持久化失败", e);
      }
    }
    FileInputStream fis = null;
    BufferedInputStream input = null;
    ObjectInputStream ois = null;
    try {
      fis = new FileInputStream(OBJ_FILE);
      input = new BufferedInputStream(fis);
      ois = new ObjectInputStream(input);
      PluginLoaderExt pluginLoaderExt = (PluginLoaderExt) ois.readObject();
      return pluginLoaderExt;
    } catch (Exception e) {
      LOGGER.error("插件加载器持久化还原失败", e);
      errorFlag = true;
    } finally {
      try {
        if (ois != null) {
          ois.close();
        }
        if (input != null) {
          input.close();
        }
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e) {
        LOGGER.error("", e);
      }
    }
    // Only a failed read or cast sets the flag, leading to one delete-and-rebuild.
    if (errorFlag) {
      return resetCacheFile();
    }
    return null;
  }

  private static PluginLoaderExt resetCacheFile() {
    if (tryLoadCount == 1) {
      return null;
    }
    tryLoadCount++;
    // With the file gone, the nested restore takes the rebuild branch instead of rereading the bad
    // file.
    if (OBJ_FILE.exists()) {
      OBJ_FILE.delete();
    }
    return restore();
  }

  public static boolean loaderObjFileIsExist() {
    return OBJ_FILE.exists();
  }

  public static void cleanup() {
    // The delayed task empties the cache, firing the removal listener, then also calls
    // SystemExt.gc.
    ThreadUtils.run(() -> {
      ThreadUtils.sleep(10000);
      loaderCache.invalidateAll();
      loaderCache.cleanUp();
      SystemExt.gc();
    });
  }

}
