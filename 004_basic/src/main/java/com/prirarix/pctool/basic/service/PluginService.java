package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.network.HttpClientUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.crt.template.plugin.service.PluginDirectoryManager;
import com.prirarix.pctool.crt.template.plugin.service.PluginInstaller;
import com.prirarix.pctool.plugins.device.common.constants.DeviceExternalApi;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 巡检插件（.plug）的在线更新：把本地各插件的最新版本报给平台，下载平台返回的新版本并安装到插件目录
 */
@Creatable
public class PluginService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginService.class);

    /**
     * 更新插件
     *
     * @return 本次安装的插件数
     * @throws Exception 查询或下载失败
     */
    public synchronized int update() throws Exception {
        File pluginDir = InspectPathUtilsExt.getInspectPluginDir();
        pluginDir.mkdirs();
        List<String> localPlugins = PluginDirectoryManager.getLatestPluginList2(pluginDir).stream()
                .map(File::getName).collect(Collectors.toList());
        String response = HttpClientUtils.pctoolPost(DeviceExternalApi.GET_PLUGIN_UPDATE,
                GsonUtils.getGson().toJson(localPlugins));
        List<String> downloadUrls = GsonUtils.fromJsonArray(response, String.class);
        int count = 0;
        File tempDir = Files.createTempDirectory("pctool-plugin").toFile();
        try (CloseableHttpClient httpClient = HttpClientUtils.getDefaultHttpClient()) {
            for (String url : downloadUrls) {
                File pluginFile = new File(tempDir, FilenameUtils.getName(url.replaceAll("\\?.*$", "")));
                try (CloseableHttpResponse httpResponse = httpClient.execute(new HttpGet(url));
                        InputStream in = httpResponse.getEntity().getContent()) {
                    Files.copy(in, pluginFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                PluginInstaller.install(pluginFile, pluginDir);
                count++;
            }
        } finally {
            FileUtils.deleteQuietly(tempDir);
        }
        // 有新插件时重建插件加载器缓存
        if (count > 0) {
            PluginLoaderExt pluginLoaderExt = new PluginLoaderExt();
            pluginLoaderExt.load();
            PluginLoaderUtils.toFile(pluginLoaderExt);
        }
        LOGGER.info("插件更新完成，共更新{}个插件", count);
        return count;
    }

    /**
     * 启动时的插件自动更新（系统设置中"插件自动更新"打开时才更新）；失败只记日志
     */
    public void initUpdate() {
        if (!SystemPreferenceUtils.getPluginUpdate()) {
            return;
        }
        try {
            update();
        } catch (Exception e) {
            LOGGER.error("插件自动更新失败", e);
        }
    }
}
