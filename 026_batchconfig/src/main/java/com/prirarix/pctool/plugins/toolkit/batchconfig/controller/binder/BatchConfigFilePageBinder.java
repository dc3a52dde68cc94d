/*
 * Backs the configuration delivery page. It lets the user pick one or several text scripts through
 * a native file dialog and returns each as a name and path pair. It also reads a chosen script
 * back as text and starts a task from the submitted form through the inherited startTask. The
 * class holds no fields of its own, so each call works only from its arguments and the dialog
 * result.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigFormDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 批量配置- 配置下发 绑定器
 *
 *
 */
@Creatable
public class BatchConfigFilePageBinder extends BatchConfigPageBinder {


    public BatchConfigFilePageBinder() {
        super();
    }

    @CefMethod
    public void startFileConfigTask(BatchConfigFormDto formDto) {
        // Hands the form straight to startTask inherited from BatchConfigPageBinder.
        startTask(formDto);
    }

    @CefMethod
    public List<FileInfo> importConfigFiles() {
        // The filter accepts .txt and .text files under the configuration script label;
        // importConfigFile builds the same filter.
        Map<String, List<String>> fileTypeMap = FileDialogUtils.getFileTypeMap(new String[] {"*.txt", "*.text"},
                BatchConfigNLSMessage.batch_config_configuration_script);
        List<File> files = FileDialogUtils.openMultipleFileDialog("", BatchConfigNLSMessage.batch_config_import_configuration_script,
                fileTypeMap, getCurrentWindow());
        // A cancelled dialog, seen as null or an empty list, yields an empty list, so the page
        // never receives null from this method.
        if (files == null || files.isEmpty()) {
            return Collections.emptyList();
        }
        return files.stream().map(it -> new FileInfo(it.getName(), it.getPath())).collect(Collectors.toList());
    }

    @CefMethod
    public FileInfo importConfigFile() {
        Map<String, List<String>> fileTypeMap = FileDialogUtils.getFileTypeMap(new String[] {"*.txt", "*.text"},
                BatchConfigNLSMessage.batch_config_configuration_script);
        File file = FileDialogUtils.openFileDialog("", BatchConfigNLSMessage.batch_config_import_configuration_script,
                fileTypeMap, getCurrentWindow());
        // Unlike the multi-file variant, a cancelled dialog makes this method return null, which
        // the page has to handle.
        if (file == null) {
            return null;
        }
        return new FileInfo(file.getName(), file.getPath());
    }

    @CefMethod
    public String readConfigFile(String filePath) {
        // A blank path and a path that does not exist raise the same not-exist error.
        if (StringUtils.isBlank(filePath)) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_file_not_exist);
        }
        Path path = Paths.get(filePath);
        if (!Files.exists(path)) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_file_not_exist);
        }
        try {
            StringBuilder sb = new StringBuilder(1024);
            // Reading line by line and appending "\n" after each line normalises line endings and
            // always leaves a trailing newline, e.g. "a\r\nb" becomes "a\nb\n"; an empty file
            // gives "".
            try (BufferedReader reader = CrtUtils.getReader(path)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
            }
            return sb.toString();
        } catch (IOException e) {
            throw new BusinessException(e);
        }
    }

    /**
     * Name and path of a picked file as sent to the page; the name is the last element of the
     * path.
     */
    public static class FileInfo {
        private String name;
        private String path;

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public FileInfo(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

}
