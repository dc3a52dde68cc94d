package com.prirarix.pctool.plugins.toolkit.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(FtpUtils.class);

    private FtpUtils() {}

    /**
     * 创建FTP客户端
     *
     * @param hostname 主机
     * @param port 端口号
     * @param username 用户名
     * @param passwd 密码
     * @return FTPClient
     * @throws IOException 连接异常
     */
    public static FTPClient createClient(String hostname, int port, String username, String passwd) throws IOException {
        FTPClient ftpClient = new FTPClient();
        ftpClient.setConnectTimeout(3000);
        ftpClient.connect(hostname, port);
        // Login success is judged from the reply code read below rather than from the return value
        // of login.
        ftpClient.login(username, passwd);
        int reply = ftpClient.getReplyCode();
        LOGGER.info("客户端连接返回码:{}", reply);
        if (!FTPReply.isPositiveCompletion(reply)) {
            throw new IOException("连接失败");
        }
        return ftpClient;
    }

    /**
     * 查询ftp文件
     *
     * @param ftpClient FTPClient
     * @param path 路径
     * @return 文件列表
     * @throws IOException 连接异常
     */
    public static List<Map<String, Object>> getFtpFileList(FTPClient ftpClient, String path) throws IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        FTPFile[] ftpFiles = ftpClient.listFiles(path);
        LOGGER.info("查询到的文件数量：{}", ftpFiles.length);
        // A trailing slash is dropped so joined paths do not contain "//".
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        for (FTPFile ftpFile : ftpFiles) {
            Map<String, Object> map = new HashMap<>(8);
            // 字段为中文乱码
            String fileName = new String(ftpFile.getName().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            map.put("filePath", path + "/" + fileName);
            map.put("fileName", fileName);
            // Type 0 is a regular file; every other type, including links, is reported as a
            // folder.
            map.put("fileTypeName", 0 == ftpFile.getType() ? "文件" : "文件夹");
            map.put("fileType", ftpFile.getType());
            if (0 == ftpFile.getType()) {
                BigDecimal size = new BigDecimal(ftpFile.getSize());
                // byte->kb
                map.put("fileSize", size.divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP).toPlainString());
            }
            files.add(map);
            LOGGER.info("查询到的文件类型：{}", ftpFile.getType());
        }
        return files;
    }

    /**
     * 下载文件
     * @param ftpClient FTPClient
     * @param pathName 路径
     * @param targetFileName 目标文件名称
     * @param localPath 本地路径
     * @return 操作是否成功
     */
    public static boolean downloadFile(FTPClient ftpClient, String pathName, String targetFileName, String localPath) {
        try {
            LOGGER.info("开始下载文件");
            // 跳转到文件目录
            if (!ftpClient.changeWorkingDirectory(pathName)) {
                throw new IOException("路径切换失败");
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            FTPFile[] ftpFiles = ftpClient.listFiles();
            boolean downloaded = false;
            for (FTPFile file : ftpFiles) {
                // 字段为中文乱码
                String ftpFileName = new String(file.getName().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                // Matching ignores case, but the retrieve uses the server's raw name so the
                // request is sent in the encoding the server listed it in.
                if (targetFileName.equalsIgnoreCase(ftpFileName)) {
                    File localFile = new File(localPath + File.separator + targetFileName);
                    try (FileOutputStream os = new FileOutputStream(localFile)) {
                        ftpClient.setBufferSize(1024 * 1024 * 4);
                        downloaded = ftpClient.retrieveFile(file.getName(), os);
                    }
                }
            }
            if (!downloaded) {
                throw new IOException("文件不存在或下载失败");
            }
            LOGGER.info("下载文件成功");
            // Returns true only when a matching file was retrieved.
            return true;
        } catch (Exception e) {
            LOGGER.error("下载文件失败", e);
            return false;
        }
    }
    /**
     * 判断文件是否存在
     * @param ftpClient FTPClient
     * @param pathName 路径
     * @param fileName 文件名
     * @return 操作结果 true 表示文件存在
     */
    public static boolean fileExists(FTPClient ftpClient, String pathName, String fileName) {
        try {
            // 跳转到文件目录
            ftpClient.changeWorkingDirectory(pathName);
            ftpClient.enterLocalPassiveMode();
            FTPFile[] ftpFiles = ftpClient.listFiles();
            for (FTPFile file : ftpFiles) {
                // 字段为中文乱码
                String ftpFileName = new String(file.getName().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                // Unlike downloadFile, this match is case-sensitive.
                if (fileName.equals(ftpFileName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.error("文件查询失败", e);
        }
        return false;
    }

    /**
     * 关闭流
     * @param closeable closeable
     */
    public static void closeStream(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOGGER.error("关闭文件流异常", e);
            }
        }
    }

    /**
     * FTP服务器未登录 IOException
     * 上传文件到ftp服务器
     * @param ftpClient ftp客户端
     * @param pathName 目标路径
     * @param fileName 文件名称
     * @param inputStream 输入流
     * @return 操作结果 true:成功  false:失败
     * @throws IOException 连接异常
     */
    public static boolean uploadFileToFtp(FTPClient ftpClient, String pathName, String fileName, InputStream inputStream) throws IOException {
        try {
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            if (!ftpClient.changeWorkingDirectory(pathName)) {
                boolean flag = changeAndMakeWorkingDir(ftpClient, pathName);

                if (!flag) {
                    throw new IOException("路径切换(创建目录)失败");
                }
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setBufferSize(1024 * 1024 * 4);

            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            // 转码防止乱码
            final String serverFileName = (pathName.endsWith("/") ? pathName : pathName + "/") +
                new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            // Closing the stream ends the data transfer; completePendingCommand then reads the
            // server's final reply.
            try (OutputStream out = ftpClient.storeFileStream(serverFileName);) {
                if (out == null) {
                    throw new IOException("上传文件失败");
                }
                byte[] byteArray = new byte[1024 * 4];
                int read;
                while ((read = inputStream.read(byteArray)) != -1) {
                    out.write(byteArray, 0, read);
                }
            }
            return ftpClient.completePendingCommand();
        } finally {
            // The caller's stream is always closed here, on success or failure.
            closeStream(inputStream);
        }
    }

    /**
     * FTP服务器未登录 IOException
     * 上传文件到ftp服务器
     * @param ftpClient ftp客户端
     * @param pathName 目标路径
     * @param fileName 文件名称
     * @param file 当地目录文件
     * @return 操作结果 true:成功  false:失败
     * @throws IOException 连接异常
     */
    public static boolean uploadFileToFtp(FTPClient ftpClient, String pathName, String fileName, File file) throws IOException {
        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        if (!ftpClient.changeWorkingDirectory(pathName)) {
            boolean flag = changeAndMakeWorkingDir(ftpClient, pathName);
            if (!flag) {
                throw new IOException("路径切换(创建目录)失败");
            }
        }
        ftpClient.enterLocalPassiveMode();
        ftpClient.setBufferSize(1024 * 1024 * 4);
        try (FileInputStream is = new FileInputStream(file)) {
            // Unlike the stream overload, the name is sent as UTF-8 bytes and is relative to the
            // current working directory.
            return ftpClient.storeFile(new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1), is);
        }
    }

    /**
     * 切换与创建工作目录
     * @param ftpClient FTPClient
     * @param path 路径
     * @return 操作结果 true
     */
    public static boolean changeAndMakeWorkingDir(FTPClient ftpClient, String path) {
        try {
            // Walks one segment at a time, creating missing ones; a leading "/" starts from the
            // root, otherwise relative paths resolve from the current directory.
            String[] pathArray = path.split("/");
            if (path.startsWith("/") && !ftpClient.changeWorkingDirectory("/")) {
                return false;
            }
            for (String s: pathArray) {
                if (s.isEmpty()) {
                    continue;
                }
                boolean b = ftpClient.changeWorkingDirectory(s);
                if (!b) {
                    ftpClient.makeDirectory(s);
                    if (!ftpClient.changeWorkingDirectory(s)) {
                        return false;
                    }
                }
            }
            // False when a segment can neither be entered nor created.
            return true;
        } catch (IOException e) {
            LOGGER.error("路径切换异常", e);
            return false;
        }
    }

    /**
     * 关闭客户端
     * @param client FTPClient
     */
    public static void closeClient(FTPClient client) {
        if (client != null) {
            try {
                // Logout and disconnect are tried separately so a failed logout still closes the
                // socket.
                client.logout();
            } catch (IOException e) {
                LOGGER.error("连接登出失败", e);
            }
            try {
                client.disconnect();
            } catch (IOException e) {
                LOGGER.error("连接关闭失败", e);
            }
        }
    }
}
