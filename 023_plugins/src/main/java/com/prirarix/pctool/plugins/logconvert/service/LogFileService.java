/*
 * Filters candidate log files and keeps the accepted ones in a static map, so every instance
 * shares one list. A file passes when its name ends in .txt or .log (case-sensitive), it is under
 * the size limit, and its absolute path plus length is not already a key; the same path with a
 * changed length counts as new.
 */
package com.prirarix.pctool.plugins.logconvert.service;

import cn.hutool.core.collection.CollUtil;

import com.beust.jcommander.internal.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.e4.core.di.annotations.Creatable;

@Slf4j
@Singleton
@Creatable
public class LogFileService {
    private static Map<String, File> loadedFiles = new HashMap<>();
    /**
     * 1024 * 1024 * 500 = 524,288,000 bytes; the check is strict, so a file of exactly that size
     * is rejected.
     */
    private static Integer maxSizeLimit = 1024 * 1024 * 500;
    private static List<String> fileExtensions = Lists.newArrayList(".txt", ".log");

    public List<File> getLogFile() {
        return new ArrayList<>(loadedFiles.values());
    }

    /**
     * 将文件进行过滤和缓存并返回
     *
     * @return 通过过滤的文件
     */
    public List<File> addFile(List<File> fileList) {

        fileList = filterFileList(fileList);
        if (CollUtil.isNotEmpty(fileList)) {
            loader(fileList);
        }
        return fileList;
    }

    /**
     * Keys are the absolute path, a dash and the length in bytes, such as /logs/a.log-2048;
     * removeFile expects the same form.
     */
    private void loader(List<File> fileList) {
        fileList.forEach(file -> {
            loadedFiles.put(file.getAbsolutePath() + "-" + file.length(), file);
        });
    }

    private List<File> filterFileList(List<File> fileList) {
        return fileList.stream()
                .filter(file -> {
                    String fileName = file.getName();
                    int lastIndex = fileName.lastIndexOf(".");
                    String fileExtension = "";
                    if (lastIndex > -1) {
                        fileExtension = fileName.substring(lastIndex);
                    }
                    // Files in one call are checked only against earlier calls, so a file listed
                    // twice is returned twice while the map keeps one entry.
                    return CollUtil.isEmpty(loadedFiles) ? isFileValid(file, fileExtension)
                            : !loadedFiles.containsKey(file.getAbsolutePath() + "-" + file.length()) && isFileValid(file, fileExtension);
                })
                .collect(Collectors.toList());
    }

    /**
     * 文件合法性检查
     */
    private boolean isFileValid(File file, String fileExtension) {
        return fileExtensions.contains(fileExtension) && file.length() < maxSizeLimit;
    }

    /**
     * 从列表中删除指定的文件
     */
    public void removeFile(String key) {
        log.info("删除日志：{}", key);
        loadedFiles.remove(key);
        log.info("日志是否存在{}", loadedFiles.containsKey(key));
    }

    /**
     * 清空文件列表
     */
    public void clearFiles() {
        log.info("清空日志");
        loadedFiles.clear();
    }

    public boolean hasFile() {
        return loadedFiles.size() > 0;
    }
}
