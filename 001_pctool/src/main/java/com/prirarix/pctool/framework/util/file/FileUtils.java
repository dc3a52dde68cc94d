package com.prirarix.pctool.framework.util.file;

import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.io.IOStreamUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:  文件工具类
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /**
     * 文件名非法含义字符正则
     */
    public static final Pattern PATTERN_FLE_NAME_CHECK = Pattern.compile("[/:*?\"<>|\\\\]");

    /**
     * 读取资源文件
     * @param clazz  类
     * @param downLoadPath 下载路径
     * @param targetFile 目标文件
     * @throws IOException IOException
     */
    public static <T> void downloadFile(Class<T> clazz, String downLoadPath, File targetFile) throws IOException {
        // A null target is a silent no-op, so the caller gets no signal that nothing was copied.
        if (targetFile == null) {
            return;
        }
        // 删除源文件
        if (targetFile.exists()) {
            // An existing target is removed first; if the deletion fails, the IOException
            // propagates and no copy is attempted.
            Files.delete(targetFile.toPath());
        }
        // 得到要下载的文件
        try (InputStream in = Objects.requireNonNull(clazz.getResourceAsStream(downLoadPath));
            // 创建一个目标文件
            OutputStream out = new FileOutputStream(targetFile)) {
            // If the resource path is missing, requireNonNull throws before the output file is
            // created, so the old file is gone and no new one is written.
            IOUtils.copy(in, out);
        }
    }

    /**
     * 从服务器下载文件到本地 默认进行文件md5校验
     * @param serverUrl 服务器地址
     * @param fileName 文件名
     * @param destDir 文件目录
     * @return 下载是否成功
     */
    public static boolean downloadFile(String serverUrl, String fileName, File destDir) {
        // Defaults to MD5 checking and, through the next overload, to the POST method.
        return downloadFile(serverUrl, fileName, destDir, true);
    }

    /**
     *  下载文件而且进行文件md5校验
     * @param serverUrl 服务器地址
     * @param fileName 文件名
     * @param destDir  文件目录
     * @param checkMd5 是否进行MD5校验
     * @return 下载是否成功
     */
    public static boolean downloadFile(String serverUrl, String fileName, File destDir, boolean checkMd5) {
        // The request method defaults to POST, which is the only method that sends the fileName
        // form body.
        return downloadFile(serverUrl, fileName, destDir, checkMd5, "POST");
    }

    /**
     * 下载文件
     * @param serverUrl 服务器地址
     * @param fileName 文件名
     * @param destDir  文件目录
     * @param checkMd5 是否检查MD5
     * @param requestType 请求方式
     * @return 下载是否成功
     */
    public static boolean downloadFile(String serverUrl, String fileName, File destDir, boolean checkMd5, String requestType) {
        return downloadFile(serverUrl, fileName, destDir, checkMd5, requestType, null);
    }

    /**
     * 下载文件
     * @param serverUrl 服务器地址
     * @param fileName 文件名
     * @param destDir  文件目录
     * @param checkMd5 是否检查MD5
     * @param requestType 请求方式
     * @param headerMap 请求头
     * @return 下载是否成功
     */
    public static boolean downloadFile(String serverUrl, String fileName, File destDir, boolean checkMd5, String requestType, Map<String, String> headerMap) {
        // Every failure, including a URL that does not parse and an MD5 mismatch, is logged and
        // reported as false rather than thrown.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // 发送POST请求必须设置为true
            connection.setDoOutput(true);
            // 设置请求方式
            connection.setRequestMethod(requestType);
            connection.setUseCaches(false);
            if (Objects.nonNull(headerMap)) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    connection.setRequestProperty(key, value);
                }
            }
            // 建立请求连接
            connection.connect();
            // Only an exact "POST" writes the fileName body; any other method sends no parameters,
            // and the file name is then used only for the local path.
            if ("POST".equals(requestType)) {
                try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                    String content = "fileName=" + URLEncoder.encode(fileName, "UTF-8");
                    out.writeBytes(content);
                    // 发送请求参数
                    out.flush();
                }
            }
            try (InputStream inputStream = connection.getInputStream()) {
                // The file name may contain separators, so it can name a subdirectory below
                // destDir.
                File file = new File(destDir + File.separator + fileName);
                // 下载二级目录处理
                Files.createDirectories(file.getParentFile().toPath());
                // The digest is compared before the stream is opened, so a mismatch leaves any
                // existing file untouched.
                // 获取所有的输入字节流
                byte[] b = IOStreamUtils.readAllBytes(inputStream);
                if (checkMd5) {
                    // 获取响应请求头中的MD5
                    String serverFileMd5 = connection.getHeaderField("Content-MD5");
                    // 获取实际下载文件的MD5
                    String fileMd5 = getMd5(b);
                    // The hex digest is compared case-sensitively with the Content-MD5 header;
                    // if that header is absent, the check always fails.
                    if (!fileMd5.equals(serverFileMd5)) {
                        throw new IOException(FrameworkNLSMessage.framework_error_md5_verify_failed);
                    }
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(b);
                    fos.flush();
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error(FrameworkNLSMessage.framework_error_file_download_fail, e);
            return false;
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // A failure to disconnect is only logged and does not change the returned result.
                LOGGER.error(FrameworkNLSMessage.framework_error_close_stream_failed, e);
            }
        }
    }

    /**
     * 保存一个文件到本地
     * @param file 文件
     * @param path 文件本地保存路径
     * @throws IOException IOException
     */
    public static void saveFileToLocal(File file, String path) throws IOException {
        // The path must have a parent component; without one, getParentFile returns null and the
        // next line throws.
        File destFile = new File(path);
        // 下载二级目录处理
        Files.createDirectories(destFile.getParentFile().toPath());
        // Files.copy without options throws if the destination already exists.
        Files.copy(file.toPath(), destFile.toPath());
    }

    /**
     * 获取MD5
     * @param file 文件
     * @return md5
     */
    public static String getMd5(File file) {
        // 初始化MD5，读取失败时返回空串
        StringBuilder fileNameBuilder = new StringBuilder("");
        // Read errors are swallowed, so callers get an empty string instead of a digest.
        try (InputStream iStream = new FileInputStream(file)) {
            fileNameBuilder.append(DigestUtils.md5Hex(iStream));
        } catch (IOException e) {
            LOGGER.error("Failed to encrypt file. ", e);
        }
        return fileNameBuilder.toString();
    }

    /**
     * 获取MD5
     * @param b 字节数组
     * @return md5
     */
    public static String getMd5(byte[] b) {
        // 生成文件摘要
        return DigestUtils.md5Hex(b);
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     */
    public static void deleteDir(File dir) {
        // listFiles returns null for a path that is not a directory or cannot be read, so such
        // input is left untouched.
        File[] files = dir.listFiles();

        if (files == null) {
            return;
        }
        try {
            for (File file : files) {
                if (file.isFile() || Files.isSymbolicLink(file.toPath())) {
                    // Anything that is not a regular file or a symbolic link is treated as a
                    // directory and recursed into.
                    Files.delete(file.toPath());
                } else {
                    deleteDir(file);
                }
            }
            Files.delete(dir.toPath());
        } catch (IOException e) {
            // The first deletion failure aborts the walk, leaving a partly deleted tree; the
            // IOException is wrapped as unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 递归求取目录大小，以“兆”为单位
     * @param file 文件夹
     * @return 大小
     */
    public static double getDirSize(File file) {
        // 判断文件是否存在
        if (file.exists()) {
            // 如果是目录则递归计算其内容的总大小
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children == null) {
                    return 0;
                }
                double size = 0;
                for (File f : children) {
                    size += getDirSize(f);
                }
                return size;
            } else {
                // 如果是文件则直接返回其大小,以“兆”为单位
                double size = (double) file.length() / 1024 / 1024;
                return size;
            }
        } else {
            return 0;
        }
    }

    /**
     * 文件名中若存在非法字符则替换文件名
     * @param fileName 文件名
     * @param newStr 替换字符
     * @return 返回新文件名
     */
    public static String replaceIllegalChars(String fileName, String newStr) {
        // Each character in / : * ? " < > | \ is replaced separately, so "a:b?c" with "_" becomes
        // "a_b_c".
        return FileUtils.PATTERN_FLE_NAME_CHECK.matcher(fileName).replaceAll(newStr);
    }

    /**
     *如果文件不存在则创建一个文件
     * @param filePath 文件路径
     * @return 返回创建文件,如果存在则直接返回原文件
     */
    public static File createFileAndDirectory(String filePath) {
        // 创建文件路径对象
        Path path = Paths.get(filePath);
        // 检查文件是否存在
        if (!Files.exists(path)) {
            try {
                // 获取文件所在的父目录路径
                Path parent = path.getParent();
                // 判断文件的父目录是否为空,如果为空说明文件在当前目录下，判断父目录是否存在
                if (Objects.nonNull(parent) && !Files.exists(parent)) {
                    // 创建父目录
                    Files.createDirectories(parent);
                }
                // 创建文件
                Files.createFile(path);
            } catch (IOException e) {
                throw new BusinessException(e);
            }
        }
        // An existing path is returned as is, even if it is a directory.
        return path.toFile();
    }

}
