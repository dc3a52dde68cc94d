package com.prirarix.pctool.crt.template.plugin.service;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The installed plugin packages: files named "<id>_v<version>.plug" in the plugin directory (which also holds the
 * plugin loader's own data file).
 */
public final class PluginDirectoryManager {

    private static final Pattern VERSIONED = Pattern.compile("(.+)_v(\\d+)(\\.[^.]*)?");

    private PluginDirectoryManager() {
    }

    /**
     * The newest version of every plugin in the directory (a file without a version counts as its
     * own plugin); empty when the directory does not exist.
     */
    public static List<File> getLatestPluginList2(File pluginsDir) {
        File[] files = pluginsDir.listFiles(file -> file.isFile() && file.getName().endsWith(".plug"));
        if (files == null) {
            return new ArrayList<>();
        }
        Map<String, File> latest = new LinkedHashMap<>();
        Map<String, Long> versions = new LinkedHashMap<>();
        for (File file : files) {
            Matcher matcher = VERSIONED.matcher(file.getName());
            String id = matcher.matches() ? matcher.group(1) : file.getName();
            long version = matcher.matches() ? Long.parseLong(matcher.group(2)) : -1L;
            Long known = versions.get(id);
            if (known == null || version > known) {
                versions.put(id, version);
                latest.put(id, file);
            }
        }
        return new ArrayList<>(latest.values());
    }
}
