package com.prirarix.pctool.crt.template.plugin.service;

import com.prirarix.pctool.crt.template.plugin.domain.Plugin;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.bind.JAXBException;

/**
 * Installs a plugin package into the plugin directory.
 */
public final class PluginInstaller {

    private PluginInstaller() {
    }

    /**
     * Checks that the file is a plugin package (it holds a readable plugin-info.xml), then copies it
     * into the plugin directory under its own name.
     */
    public static void install(File pluginFile, File pluginsDir) throws IOException, JAXBException {
        Plugin.fromXml(Zip4jCipherUtil.extractCipherEntry(pluginFile, "plugin-info.xml"));
        Files.createDirectories(pluginsDir.toPath());
        Files.copy(pluginFile.toPath(), new File(pluginsDir, pluginFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
