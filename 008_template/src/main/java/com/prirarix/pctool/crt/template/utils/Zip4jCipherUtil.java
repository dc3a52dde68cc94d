/*
 * Creates and reads zip archives through zip4j, using one built-in password for AES encryption.
 * The writing methods can add a file, a folder or a named stream, with encryption optional. The
 * reading methods can extract everything, read one entry as text, or list entry headers. Each
 * static method opens its own ZipFile in try-with-resources, so nothing is kept open between
 * calls. The reading methods set the password only when the archive reports encryption, so plain
 * archives go through the same code. The one instance method reads a named entry from a raw stream
 * with java.util.zip instead, with no password handling.
 */
package com.prirarix.pctool.crt.template.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Zip4jCipherUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(Zip4jCipherUtil.class);

    /**
     * Every method that sets a password uses this one value, so archives written here with
     * encryption on can be read back by the extract methods below.
     */
    private static final String PASSWORD = "<zip-password>";

    /**
     * Looked up once when the class is initialised, so every IOException thrown below carries this
     * same text.
     */
    private static final String NOT_EXIST_MESSAGE= I18nUtils.getMessage("pctool_riip_template_uncompress_file_not_exist");

    /**
     * Builds a new parameter object on each call, so per-call changes such as the encrypt flag or
     * the name in the zip cannot carry over to other calls. Encryption starts on and callers may
     * turn it off.
     */
    private static ZipParameters createParameters() {
        ZipParameters zipParameters = new ZipParameters();
        // 加密压缩包
        zipParameters.setEncryptFiles(true);
        // 加密方式
        zipParameters.setEncryptionMethod(EncryptionMethod.AES);
        // 默认压缩等级
        zipParameters.setCompressionLevel(CompressionLevel.FASTER);
        // 默认压缩算法
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        // 是否包含层级信息
        zipParameters.setIncludeRootFolder(false);
        // 是否覆盖同名的文件
        zipParameters.setOverrideExistingFilesInZip(true);
        return zipParameters;
    }

    /**
     * 生成加密压缩包
     *
     * @param zipFile ZIP文件
     * @param targetFile 待压缩目标文件或者目录
     * @throws IOException IO异常
     */
    public static void zipCipher(File zipFile, File targetFile) throws IOException {
        // Delegates with cipher set to true, so this overload always writes an encrypted archive.
        zipCipher(zipFile, targetFile, true);
    }

    /**
     * 压缩函数 可选择是否加密
     *
     * @param zipFile ZIP文件
     * @param targetFile 待压缩目标文件 或者 目录
     * @param cipher 是否使用密码
     * @throws IOException IO异常
     */
    public static void zipCipher(File zipFile, File targetFile, boolean cipher) throws IOException {
        ZipParameters zipParameters = createParameters();
        // Replaces the default encrypt flag from createParameters with the caller's choice before
        // anything is added.
        zipParameters.setEncryptFiles(cipher);
        // If the zip already exists, the new entries are added to it; because overwriting is
        // enabled, an entry with the same name is replaced rather than duplicated.
        try (ZipFile zFile = new ZipFile(zipFile)) {
            // 加密默认密码
            if (cipher) {
                // Without cipher no password is set, and the parameters do not ask for
                // encryption.
                zFile.setPassword(PASSWORD.toCharArray());
            }
            // Because the root folder is excluded, a folder's contents are stored at the archive
            // root: adding folder "tpl" containing "a.xml" gives the entry "a.xml", not
            // "tpl/a.xml".
            if (targetFile.isDirectory()) {
                zFile.addFolder(targetFile, zipParameters);
            } else {
                zFile.addFile(targetFile, zipParameters);
            }
        }
    }

    /**
     * 压缩函数 可选择是否加密
     *
     * @param zipFile ZIP文件
     * @param targetStream 待压缩目标文件输入流
     * @param targetFileName 待压缩目标文件名称
     * @param cipher 是否使用密码
     * @throws IOException IO异常
     */
    public static void zipCipher(File zipFile, InputStream targetStream, String targetFileName, boolean cipher)
        throws IOException {
        ZipParameters zipParameters = createParameters();
        zipParameters.setEncryptFiles(cipher);
        try (ZipFile zFile = new ZipFile(zipFile)) {
            // 加密默认密码
            if (cipher) {
                zFile.setPassword(PASSWORD.toCharArray());
            }
            // A stream carries no name of its own, so this name, which may include folders, is the
            // only path the entry gets inside the archive.
            zipParameters.setFileNameInZip(targetFileName);
            zFile.addStream(targetStream, zipParameters);
        }
    }

    /**
     * 解压缩函数, 压缩包加密时使用默认密码
     *
     * @param zipFile ZIP文件
     * @param targetDirectory 解压目标路径
     * @throws IOException IO异常
     */
    public static void extractAll(File zipFile, Path targetDirectory) throws IOException {
        // 判断是否存在，不存在则抛出IO异常
        if (!zipFile.exists() && zipFile.length() <= 0) {
            throw new IOException(NOT_EXIST_MESSAGE);
        }
        // 先根据源文件生成ZipFile
        try (ZipFile zFile = new ZipFile(zipFile)) {
            // Plain archives are extracted without a password; encrypted ones always get the
            // built-in one.
            if (zFile.isEncrypted()) {
                zFile.setPassword(PASSWORD.toCharArray());
            }
            // 解压所有文件
            zFile.extractAll(targetDirectory.toString());
        }
    }

    /**
     * 读取压缩包中指定文件的内容, 压缩包加密时使用默认密码
     *
     * @param zipFile ZIP文件
     * @param targetFileName 待读取目标文件
     * @return 文件内容，找不到时返回null
     * @throws IOException IO异常
     */
    public static String extractCipherEntry(File zipFile, String targetFileName) throws IOException {
        // 判断是否存在，不存在则抛出IO异常
        if (!zipFile.exists() && zipFile.length() <= 0) {
            throw new IOException(NOT_EXIST_MESSAGE);
        }
        ZipInputStream inputStream = null;
        StringBuilder output = new StringBuilder();
        // 先根据源文件生成ZipFile
        try (ZipFile zFile = new ZipFile(zipFile)) {
            if (zFile.isEncrypted()) {
                zFile.setPassword(PASSWORD.toCharArray());
            }
            // 筛选特定文件数据
            Optional<FileHeader> targetFile = zFile.getFileHeaders()
                .stream()
                .filter(fileHeader -> Objects.equals(fileHeader.getFileName(), targetFileName))
                .findFirst();
            // 空处理
            if (!targetFile.isPresent()) {
                // Only an exact, case-sensitive match on the full stored path counts, so "a.xml"
                // does not match the entry "cfg/a.xml".
                return null;
            }
            inputStream = zFile.getInputStream(targetFile.get());
            try (BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // Decodes the entry as UTF-8 chunk by chunk until read returns -1; an empty entry
                // gives "".
                char[] buffer = new char[8196];
                int read;
                while ((read = bufferedReader.read(buffer)) > -1) {
                    output.append(buffer, 0, read);
                }
            }
            return output.toString();
        }
        finally {
            // The finally block runs on every exit, including the early null return, where
            // inputStream is still null.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * 解压缩函数 ,解压加密文件时使用，只解压到指定文件夹，压缩包中的文件都在解压文件文件夹的目录下
     *
     * @param zipFile 带解压的压缩包
     * @param outputDirectory 解压目标路径
     * @return Path 解压目录下首个bson文件路径，没有则为null
     * @throws IOException IO异常
     */
    public static Path extractCipherFile(File zipFile, String outputDirectory) throws IOException {
        // 判断是否存在，不存在则抛出IO异常
        if (!zipFile.exists() && zipFile.length() <= 0) {
            throw new IOException(NOT_EXIST_MESSAGE);
        }
        // 先根据源文件生成ZipFile
        try (ZipFile zFile = new ZipFile(zipFile)) {
            // After the full extraction, only the top level of outputDirectory is searched for
            // names ending in ".bson", so files in subfolders are not found. listFiles gives no
            // fixed order, so which match is "first" is not defined when there are several.
            // requireNonNull throws NullPointerException if the directory cannot be listed.
            if (zFile.isEncrypted()) {
                zFile.setPassword(PASSWORD.toCharArray());
            }
            // 解压缩压缩包中所有文件
            zFile.extractAll(outputDirectory);
            // 获取首个bson文件
            return Arrays.stream(Objects.requireNonNull(Paths.get(outputDirectory)
                        .toFile()
                        .listFiles((tmpDir, fileName) -> fileName.endsWith(".bson"))))
                .findFirst()
                .map(File::toPath)
                .orElse(null);
        }
    }

    /**
     * 获取压缩包中指定目录下的文件头信息，不解压压缩包
     *
     * @param zipFile 源文件
     * @param targetDirectory 压缩包中的目录
     * @return List<FileHeader> 压缩包中指定文件夹目录下的文件详细信息列表
     * @throws IOException IO异常
     */
    public static List<FileHeader> extractCipherDir(File zipFile, String targetDirectory) throws IOException {
        // Delegates with isFile set to true, so only non-directory entries under the folder are
        // returned.
        return extractCipherDir(zipFile, targetDirectory, true);
    }

    /**
     * 从压缩包中读取zip文件头信息
     *
     * @param zipFile 源文件
     * @return List fileHeader 文件头信息，读取失败时为空列表
     * @throws IOException 文件不存在
     */
    public static List<FileHeader> extractCipherHeaders(File zipFile) throws IOException {
        // 判断是否存在，不存在则抛出IO异常
        if (!zipFile.exists() && zipFile.length() <= 0) {
            // The existence check sits outside the try, so it still throws instead of giving the
            // empty list.
            throw new IOException(NOT_EXIST_MESSAGE);
        }
        // 先根据源文件生成ZipFile
        try (ZipFile zFile = new ZipFile(zipFile)) {
            if (zFile.isEncrypted()) {
                zFile.setPassword(PASSWORD.toCharArray());
            }
            return zFile.getFileHeaders();
        } catch (Exception err) {
            // Any failure to open the archive or read its headers ends up here, so callers get the
            // same empty list for a broken archive as for an empty one.
            return Collections.emptyList();
        }
    }

    /**
     * 获取压缩包中指定目录下的文件或文件夹头信息，不解压压缩包
     *
     * @param zipFile 源文件
     * @param targetDirectory 压缩包中的目录
     * @param isFile 是否是文件，true是文件，false是文件夹
     * @return List<FileHeader> 压缩包中指定文件夹目录下的文件详细信息列表
     * @throws IOException IO异常
     */
    public static List<FileHeader> extractCipherDir(File zipFile, String targetDirectory, boolean isFile)
        throws IOException {
        // Start time for the log line below, which is reached only in the folder branch.
        long begin = System.currentTimeMillis();

        // 判断是否存在，不存在则抛出IO异常
        if (!zipFile.exists() && zipFile.length() <= 0) {
            throw new IOException(NOT_EXIST_MESSAGE);
        }

        // 参数清洗，如果以"/"结尾，不处理，否则加上
        if (!targetDirectory.endsWith("/")) {
            // A trailing slash keeps the prefix match inside the folder: "tpl" becomes "tpl/", so
            // "tplx/a.xml" is not matched.
            targetDirectory = targetDirectory + "/";
        }
        // The lambdas below need an effectively final copy of the rewritten value.
        final String finalTargetDirectory = targetDirectory;

        // 先根据源文件生成ZipFile
        try (ZipFile zFile = new ZipFile(zipFile)) {
            if (zFile.isEncrypted()) {
                zFile.setPassword(PASSWORD.toCharArray());
            }
            List<FileHeader> fileHeaders = zFile.getFileHeaders();
            // Both branches match by prefix and leave out the folder's own entry. For "tpl/" with
            // entries "tpl/", "tpl/a.xml", "tpl/sub/" and "tpl/sub/b.xml", the file branch returns
            // "tpl/a.xml" and "tpl/sub/b.xml", so nested files are included, and the folder branch
            // returns "tpl/sub/".
            if (isFile) {
                // 只获取目录下非文件夹的文件名称
                return fileHeaders.stream()
                    .filter(fileHeader -> fileHeader.getFileName().startsWith(finalTargetDirectory)
                        && !fileHeader.isDirectory()
                        && !fileHeader.getFileName().equals(finalTargetDirectory))
                    .collect(Collectors.toList());
            }
            // Elapsed milliseconds are divided by 1000.0 to log seconds with a fraction.
            LOGGER.info("extractCipherDir cost time：" + (System.currentTimeMillis() - begin) / 1000.0 + "秒");
            // 只获取目录非文件，目录
            return fileHeaders.stream()
                .filter(fileHeader -> fileHeader.getFileName().startsWith(finalTargetDirectory)
                    && fileHeader.isDirectory()
                    && !fileHeader.getFileName().equals(finalTargetDirectory))
                .collect(Collectors.toList());
        }
    }


    /**
     * Walks the entries in stream order and reads only the first one whose name equals
     * expectedName, decoding it as UTF-8. It returns "" when no entry matches, and also for an
     * empty entry.
     */
    public String parseFromInputStream(InputStream inputStream, String expectedName) throws IOException {
        String xmlObj = "";
        String zipEntryName = "";
        ByteArrayOutputStream baos = null;
        java.util.zip.ZipInputStream zipInputStream = new java.util.zip.ZipInputStream(inputStream);
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            zipEntryName = zipEntry.getName();
            if (zipEntryName.equals(expectedName)) {
                baos = new ByteArrayOutputStream();
                int chunk;
                byte[] buffer = new byte[1024];
                // On a zip stream, read returns -1 at the end of the current entry, not of the
                // whole stream, so only this entry's bytes are collected.
                while ((chunk = zipInputStream.read(buffer, 0, buffer.length)) > -1) {
                    baos.write(buffer, 0, chunk);
                }
                xmlObj = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                break;
            }
        }
        return xmlObj;
    }
}
