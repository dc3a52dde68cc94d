/*
 * Sorts a file into an icon-and-label category for the SFTP file lists. Directories are decided
 * first; otherwise the extension from Guava's Files.getFileExtension is matched exactly, case
 * included, against fixed lists in a fixed order, and anything unmatched is UNKNOWN. Remote
 * entries use the entry's directory flag, then reuse the same name-based check.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller.sftp.bean;

import com.google.common.io.Files;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.util.Objects;

import javafx.scene.image.Image;

public enum FileType {
    FOLDER("/image/sftp/file/folder.png", "文件夹"),
    LINK("/image/sftp/file/link.png", "快捷方式"),
    WORD("/image/sftp/file/word.png", "Microsoft Word文档"),
    EXCEL("/image/sftp/file/excel.png", "Microsoft Excel文档"),
    PPT("/image/sftp/file/ppt.png", "Microsoft Power Point文档"),
    IMAGE("/image/sftp/file/image.png", "图片文件"),
    TEXT("/image/sftp/file/text.png", "文本文件"),
    ZIP("/image/sftp/file/zip.png", "压缩文件"),
    APP("/image/sftp/file/app.png", "应用程序"),
    UNKNOWN("/image/sftp/file/default.png", "-");

    private Image image;
    private String displayText;

    FileType(String path, String displayText) {
        // Each constant loads its icon once, from the classpath, when the enum class initializes.
        this.image = new Image(getClass().getResourceAsStream(path));
        this.displayText = displayText;
    }

    public Image getImage() {
        return image;
    }

    public String getDisplayText() {
        return displayText;
    }

    /**
     * 覆盖toString
     * @return displayText文字
     */
    public String toString() {
        return displayText;
    }

    public static FileType getFileType(File file) {
        if (file.isDirectory()) {
            return FOLDER;
        }

        // The extension is the text after the last dot, or "" when there is none. "report.tar.zip"
        // gives "zip" and so ZIP; "README" gives "" and so UNKNOWN.
        String extension = Files.getFileExtension(file.getName());
        // Matching is exact, so "PHOTO.JPG" yields "JPG", which no list holds, and ends as
        // UNKNOWN.
        if (isInExtensionArray(extension, new String[]{ "lnk" })) {
            return LINK;
        }
        if (isInExtensionArray(extension, new String[]{ "doc", "docx" })) {
            return WORD;
        }
        if (isInExtensionArray(extension, new String[]{ "xls", "xlsx" })) {
            return EXCEL;
        }
        if (isInExtensionArray(extension, new String[]{ "ppt", "pptx" })) {
            return PPT;
        }
        if (isInExtensionArray(extension, new String[]{ "png", "jpg", "bmp" })) {
            return IMAGE;
        }
        if (isInExtensionArray(extension, new String[]{ "txt", "log" })) {
            return TEXT;
        }
        if (isInExtensionArray(extension, new String[]{ "zip", "rar", "7z" })) {
            return ZIP;
        }
        if (isInExtensionArray(extension, new String[]{ "exe" })) {
            return APP;
        }
        return UNKNOWN;
    }

    public static FileType getFileType(ChannelSftp.LsEntry entry) {
        if (entry.getAttrs().isDir()) {
            return FOLDER;
        }

        // The remote name is wrapped in a File only so the extension checks can be reused; the
        // directory flag was already checked above.
        File f = new File(entry.getFilename());
        return getFileType(f);
    }

    /**
     * 判断在不在扩展名数组中
     * @param extension 扩展名
     * @param extensionArray 扩展名列表
     */
    private static boolean isInExtensionArray(String extension, String[] extensionArray) {
        // Linear scan using Objects.equals, so a null extension or entry would simply not match.
        for (String s : extensionArray) {
            if (Objects.equals(s, extension)) {
                return true;
            }
        }
        return false;
    }
}
