/*
 * Thin static wrappers over java.awt.Desktop that hand a URI or a file to the system's default
 * handler. browse falls back to starting an iexplore process when Desktop.browse throws
 * IOException, and it only logs if that also fails. open, edit and print instead rethrow the
 * IOException wrapped in BusinessException, so of all these methods only the file ones report
 * failures to callers.
 */
package com.prirarix.pctool.framework.util.windows;

import com.prirarix.pctool.framework.exception.BusinessException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类直接使用Desktop类封装,该类直接调用系统的默认软件.
 *
 */
public class DesktopUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesktopUtils.class);

    /**
     * Private constructor; every member of the class is static.
     */
    private DesktopUtils() {}

    /**
     * 打开默认浏览器.
     *
     * @param uri 浏览地址
     */
    public static void browse(URI uri) {
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.browse(uri);
        } catch (IOException e) {
            // Fallback path: the URI's string form is the single argument to an iexplore process,
            // and the started process is not waited on.
            ProcessBuilder builder = new ProcessBuilder("iexplore", uri.toString());
            try {
                builder.start();
            } catch (IOException e1) {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * 打开默认浏览器.
     *
     * @param url 浏览地址
     */
    public static void browse(String url) {
        try {
            // A malformed URL is logged and dropped, so the caller gets no signal that nothing was
            // opened.
            browse(new URI(url));
        } catch (URISyntaxException e) {
            LOGGER.error("", e);
        }
    }

    /**
     * 使用该操作系统首选的应用程序打开指定的文件.
     *
     * @param file 指定的文件
     */
    public static void open(File file) {
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(file);
        } catch (IOException e) {
            // Wraps the checked IOException so callers need not declare it; edit and print follow
            // the same rule.
            throw new BusinessException(e);
        }
    }

    /**
     * 使用该操作系统首选的应用程序编辑指定的文件.
     *
     * @param file 指定的文件
     */
    public static void edit(File file) {
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.edit(file);
        } catch (IOException e) {
            throw new BusinessException(e);
        }
    }

    /**
     * 使用该操作系统首选的应用程序打印指定的文件.
     *
     * @param file 指定的文件
     */
    public static void print(File file) {
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.print(file);
        } catch (IOException e) {
            throw new BusinessException(e);
        }
    }
}
