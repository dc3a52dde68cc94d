/*
 * Keeps a static set of log files chosen for desensitization, shared by every instance and keyed
 * by absolute path plus byte length. addFile keeps only files with a .txt, .log or .logx extension
 * under 500 MiB whose key is not yet stored, adds them, and returns that accepted subset.
 * removeFile, clearFiles, hasFile and getLogFile all act on the same map.
 */
package com.prirarix.pctool.plugins.logdesensitize.service;

import cn.hutool.core.collection.CollUtil;

import com.beust.jcommander.internal.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：日志文件操作服务
 *
 */
@Creatable
@Singleton
public class LogFileService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogFileService.class);
    //log文件存储
    private static Map<String, File> loadedFiles = new HashMap<>();
    //最大允许的大小500M
    private static Integer maxSizeLimit = 524288000;
    //支持的日志后缀类型
    private static List<String> fileExtensions = Lists.newArrayList(".txt", ".log", ".logx");

    /**
     * 获取文件列表
     */
    public List<File> getLogFile() {
        // Returns a new list of the values, in HashMap order rather than the order the files were
        // added.
        return new ArrayList<>(loadedFiles.values());
    }
    /**
     * 添加日志文件
     */
    public List<File> addFile(List<File> fileList) {
        // Filtering also drops files already loaded, so the returned list holds only newly
        // accepted files.
        fileList = filterFileList(fileList);
        // 筛选后添加到map中
        if (CollUtil.isNotEmpty(fileList)){
            loader(fileList);
        }
        return fileList;
    }

    /**
     * 添加到map中
     */
    private void loader(List<File> fileList) {
        fileList.forEach( file -> {
            // The key joins path and length, e.g. /logs/a.log-2048; the same path with a different
            // size becomes a separate entry.
            loadedFiles.put(file.getAbsolutePath()+"-"+file.length(), file);
        });
    }

    /**
     * 过滤文件列表
     */
    private List<File> filterFileList(List<File> fileList) {
        return fileList.stream().filter(file -> {
            String fileName = file.getName();
            //获取扩展名
            int lastIndex = fileName.lastIndexOf(".");
            String fileExtension = "";
            // The extension keeps its dot and case, so a name without a dot gives an empty
            // extension and A.LOG is rejected.
            if (lastIndex > -1) {
                fileExtension = fileName.substring(lastIndex);
            }
            // 校验是否和集合中数据重复
            return CollUtil.isEmpty(loadedFiles) ? this.isFileValid(file, fileExtension) :
                    (!loadedFiles.containsKey(file.getAbsolutePath()+"-"+file.length()) && this.isFileValid(file, fileExtension));
        }).collect(Collectors.toList());
    }

    /**
     * 判断日志文件是否合法(后缀及大小)
     */
    private boolean isFileValid(File file, String fileExtension) {
        // The limit is strict at 524288000 bytes; a missing file reports length 0 and passes if
        // its extension matches.
        return fileExtensions.contains(fileExtension) && file.length() < maxSizeLimit;
    }

    /**
     * 删除指定文件
     */
    public void removeFile(String key) {
        LOGGER.info("删除日志：{}",key);
        // The key must be the path-and-length string built in loader, or nothing is removed.
        loadedFiles.remove(key);
        LOGGER.info("日志是否存在{}",loadedFiles.containsKey(key));
    }

    /**
     * 删除所有文件
     */
    public void clearFiles() {
        LOGGER.info("清空日志");
        loadedFiles.clear();
    }

    /**
     * 是否上传过文件
     * @return true/false
     */
    public boolean hasFile(){
        return loadedFiles.size() > 0;
    }
}
