/*
 * Resolves script-supplied paths against an optional work directory and runs copy, move and
 * text-file opening on them. Every public method passes its paths through getByWorkDirectory, and
 * the directory set by the constructor is the only state the methods share. Sources containing *
 * or ? go to transferByPattern, which matches names in one directory and hands each match to a
 * PathOperation. Other sources are checked and transferred as a single file. OpenTextFile picks a
 * charset and returns a LineReader or LineWriter for the caller to close.
 */
package com.prirarix.pctool.crt.scripting;

import com.prirarix.pctool.crt.utils.EscapeUtils;
import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

/**
 * 文件对象，可以设置工作目录，从而改变读取(写入)文件的目录，
 * 可以解决相对路径指定为运行目录的问题，注意运行目录需开发相应的权限.
 */
public class FileSystemObject {
    /**
     * Null means relative paths resolve against the process's current directory; only the second
     * constructor sets it.
     */
    private File workDirectory = null;

    public FileSystemObject() {
    }

    public FileSystemObject(File workDirectory) {
        this.workDirectory = workDirectory;
    }

    /**
     * For example, with work directory /w, BuildPath("logs", "a.txt") gives /w/logs/a.txt.
     */
    public String BuildPath(String path, String name) {
        return new File(getByWorkDirectory(path), name).getAbsolutePath();
    }

    public void CopyFile(String source, String destination) throws IOException {
        CopyFile(source, destination, true);
    }

    /**
     * A destination ending in / or \ is a directory, created if missing, that receives the file
     * under its own name; any other destination is the target file itself. Existence checks run
     * before Files.copy, so REPLACE_EXISTING only replaces a file when overWriteFiles is true.
     */
    public void CopyFile(String source, String destination, boolean overWriteFiles) throws IOException {
        // Either wildcard anywhere in source selects pattern mode, where the destination is always
        // treated as a directory.
        if (source.contains("*") || source.contains("?")) {
            transferByPattern(source, destination, overWriteFiles,
                    (sourcePath, targetPath) -> Files.copy(sourcePath, targetPath, StandardCopyOption.COPY_ATTRIBUTES,
                            StandardCopyOption.REPLACE_EXISTING));
        } else {
            File sourceFile = getByWorkDirectory(source);
            if (!sourceFile.exists()) {
                throw new FileNotFoundException(I18nUtils.getMessage("pctool_riip_core_source_file_not_exist") + source);
            }
            if (sourceFile.isDirectory()) {
                throw new IOException(I18nUtils.getMessage("pctool_riip_core_source_path_need_file"));
            }
            File destFile = getByWorkDirectory(destination);
            // This is checked on the raw string because the File built above drops a trailing
            // separator.
            if (destination.endsWith("\\") || destination.endsWith("/")) {
                if (!destFile.exists()) {
                    Files.createDirectories(destFile.toPath());
                }
                File destTmp = new File(destFile, sourceFile.getName());
                if (destTmp.exists() && !overWriteFiles) {
                    throw new IOException(I18nUtils.getMessage("pctool_riip_core_source_file_exist"));
                }
                Files.copy(sourceFile.toPath(), destTmp.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            } else {
                if (destFile.exists()) {
                    if (destFile.isDirectory()) {
                        throw new IOException(I18nUtils.getMessage("pctool_riip_core_dist_file_exist"));
                    }
                    if (destFile.exists() && !overWriteFiles) {
                        throw new IOException(I18nUtils.getMessage("pctool_riip_core_dist_file_exist0"));
                    }
                }
                Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Splits source at its last / or \. For example, "logs/a*.txt" gives directory "logs/" and
     * name "a*.txt"; with no separator, index is -1, the directory part is empty and "." is used.
     * Only non-directory entries directly in that directory are matched, and an error stops the
     * loop after earlier matches were already transferred.
     */
    private void transferByPattern(String source, String destination, boolean overWriteFiles, PathOperation transferOperation) throws IOException {
        int index = Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\'));
        String srcDirectoryPath = source.substring(0, index + 1);
        // The name is regex-escaped first, so the wildcards are looked up in their escaped forms
        // \* and \?. Each becomes a class of space or non-whitespace, repeated or optional.
        String pattern = EscapeUtils.escapeRegex(source.substring(index + 1))
                .replace("\\*", "[ \\S]*")
                .replace("\\?", "[ \\S]?");
        File srcDirectory = getByWorkDirectory(srcDirectoryPath.isEmpty() ? "." : srcDirectoryPath);
        File[] files = srcDirectory.listFiles();
        // listFiles is null when the path is not a readable directory, and that case and an empty
        // directory raise the same exception.
        if (files == null || files.length == 0) {
            throw new FileNotFoundException(I18nUtils.getMessage("pctool_riip_core_source_dir_empty") + source);
        }
        File destDirectory = getByWorkDirectory(destination);
        if (!destDirectory.exists()) {
            Files.createDirectories(destDirectory.toPath());
        } else if (destDirectory.isFile()) {
            throw new IOException(I18nUtils.getMessage("pctool_riip_core_dist_file_must_dir"));
        }
        // matches() requires the whole name to match, so "a*.txt" does not match "xa1.txt" or "a.txt.bak".
        Pattern tmpPattern = Pattern.compile(pattern);
        for (File file : files) {
            if (!file.isDirectory() && tmpPattern.matcher(file.getName()).matches()) {
                File destTmp = new File(destDirectory, file.getName());
                // The overwrite check is made here so each PathOperation can stay unconditional.
                if (destTmp.exists() && !overWriteFiles) {
                    throw new IOException(I18nUtils.getMessage("pctool_riip_core_dist_file_exist0") + destTmp.getAbsolutePath());
                }
                transferOperation.accept(file.toPath(), destTmp.toPath());
            }
        }
    }

    /**
     * Path rules are the same as CopyFile, but an existing target always fails. Wildcard moves
     * pass overWriteFiles as false, and both single-file branches throw on any existing target.
     */
    public void MoveFile(String source, String destination) throws IOException {
        if (source.contains("*") || source.contains("?")) {
            transferByPattern(source, destination, false, (sourcePath, targetPath) -> Files.move(sourcePath, targetPath));
        } else {
            File sourceFile = getByWorkDirectory(source);
            if (!sourceFile.exists()) {
                throw new FileNotFoundException(I18nUtils.getMessage("pctool_riip_core_source_file_not_exist") + source);
            }
            if (sourceFile.isDirectory()) {
                throw new IOException(I18nUtils.getMessage("pctool_riip_core_source_path_need_file"));
            }
            File destFile = getByWorkDirectory(destination);
            if (destination.endsWith("\\") || destination.endsWith("/")) {
                if (!destFile.exists()) {
                    Files.createDirectories(destFile.toPath());
                }
                File destTmp = new File(destFile, sourceFile.getName());
                if (destTmp.exists()) {
                    throw new IOException(I18nUtils.getMessage("pctool_riip_core_source_file_exist"));
                }
                Files.move(sourceFile.toPath(), destTmp.toPath());
            } else {
                if (destFile.exists()) {
                    if (destFile.isDirectory()) {
                        throw new IOException(I18nUtils.getMessage("pctool_riip_core_dist_file_exist"));
                    }
                    if (destFile.exists()) {
                        throw new IOException(I18nUtils.getMessage("pctool_riip_core_dist_file_exist0"));
                    }
                }
                Files.move(sourceFile.toPath(), destFile.toPath());
            }
        }
    }

    /**
     * A format of -1 selects UTF-16, 0 or -2 the platform default, and any other value is
     * rejected. An ioMode of 1 returns a LineReader, 2 a truncating LineWriter and 8 an appending
     * one. The format is checked before create, but ioMode only after, so a bad ioMode can still
     * leave a newly created empty file.
     */
    public Object OpenTextFile(String filePath, int ioMode, boolean create, int format) throws IOException {
        File file = getByWorkDirectory(filePath);
        Charset charset;
        if (format == -1) {
            charset = StandardCharsets.UTF_16;
        } else if (format == -2 || format == 0) {
            charset = Charset.defaultCharset();
        } else {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_format_param_error"));
        }
        if (create && !file.exists()) {
            Files.createFile(file.toPath());
        }
        switch (ioMode) {
            case 1:
                return new LineReader(file, charset);
            case 2:
                return new LineWriter(file, charset, false);
            case 8:
                return new LineWriter(file, charset, true);
            default:
                throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_iomode_param_error"));
        }
    }

    public Object OpenTextFile(String filePath, int ioMode, boolean create) throws IOException {
        return OpenTextFile(filePath, ioMode, create, 0);
    }

    public Object OpenTextFile(String filePath, int ioMode) throws IOException {
        return OpenTextFile(filePath, ioMode, false, 0);
    }

    public Object OpenTextFile(String filePath) throws IOException {
        return OpenTextFile(filePath, 1, false, 0);
    }

    /**
     * Unlike the other short forms, this one keeps the caller's format but never creates the file.
     */
    public Object OpenTextFile(String filePath, int ioMode, int format) throws IOException {
        return OpenTextFile(filePath, ioMode, false, format);
    }

    /**
     * A relative path is joined to workDirectory when that is set; otherwise java.io.File resolves
     * it against the current directory.
     */
    public File getByWorkDirectory(String path) {
        if (workDirectory != null) {
            return new File(workDirectory, path);
        }
        return new File(path);
    }
}
