/*
 * Extracts zip archives into a folder, and ensureInsideDir keeps every extracted entry inside that
 * folder. unCompress streams entries with Commons Compress and writes each one under desDir by its
 * name. The deprecated unZip reads through java.util.zip and replaces the name of the archive's
 * first folder with the zip's own file name, a folder that createRootDir also creates under the
 * destination.
 */
package com.prirarix.pctool.common.util.io;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 zip解压缩工具类
 */
public class ZipUtils {

    /**
     * 解压zip文件
     * @param srcFile     : 要解压缩的文件
     * @param destDirPath : 要解压缩到哪里，目标文件路径
     * @throws Exception
     */
    @Deprecated
    public static void unZip(File srcFile, String destDirPath) throws Exception {
        // 记录开始时间
        long start = System.currentTimeMillis();

        // 判断原文件是否存在
        if (!srcFile.exists()) {
            // A missing source file is reported before anything is created.
            throw new Exception(srcFile.getPath() + "所指文件不存在");
        }
        ZipFile zipFile = null;
        String rootDirName = "";
        try {
            // 获得原文件
            zipFile = new ZipFile(srcFile);
            // 创建以压缩文件名为文件夹的名字
            rootDirName = createRootDir(zipFile, destDirPath);
            // 开始解压
            // 获得entry
            Enumeration<?> entries = zipFile.entries();
            // 第一个entry为压缩包内的根目录
            ZipEntry dirEntry = (ZipEntry)entries.nextElement();
            // 整理目录名
            String dirName = dirEntry.getName();
            // 去除末尾的"/"
            dirName = dirName.substring(0, dirName.length() - 1);
            // The first entry is taken as a folder whose name ends in a slash, and an empty
            // archive makes nextElement throw NoSuchElementException. That name without the slash
            // is swapped for rootDirName: for C:\in\pkg.zip whose first entry is app/, the entry
            // app/lib/a.jar goes to destDirPath/pkg/lib/a.jar, and an entry outside app/ keeps its
            // own name.
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                // 整理文件名
                String entryName = entry.getName();
                // 替换开头
                entryName = entryName.startsWith(dirName + "/")
                        ? rootDirName + entryName.substring(dirName.length()) : entryName;
                // 如果是目录
                if (entry.isDirectory()) {
                    // 组建新的目录路径
                    String dirPath = destDirPath + "/" + entryName;
                    // 创建文件
                    File dir = new File(dirPath);
                    // Checked before mkdirs, so a path that resolves outside destDirPath raises
                    // IOException before any folder is made for that entry.
                    ensureInsideDir(new File(destDirPath + "/"), dir);
                    // 生成文件夹
                    dir.mkdirs();
                } else {// 如果是文件
                    File targetFile = new File(destDirPath + "/" + entryName);
                    ensureInsideDir(new File(destDirPath + "/"), targetFile);
                    // 创建父目录
                    Files.createParentDirs(targetFile);
                    // createNewFile does nothing if the file already exists, and the
                    // FileOutputStream below truncates it.
                    targetFile.createNewFile();

                    // 将压缩文件写入到目标文件
                    InputStream is = zipFile.getInputStream(entry);
                    FileOutputStream fos = new FileOutputStream(targetFile);

                    // 设置缓冲区
                    byte[] buf = new byte[1048576];
                    // Copies in 1 MiB chunks, and read returns -1 at the end of this entry's data.
                    int len;
                    // 更新数据
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    // 关闭流
                    fos.close();
                    is.close();
                }
            }

            // The elapsed time is printed to standard output, not logged.
            long end = System.currentTimeMillis();
            System.out.println("解压完成，耗时：" + (end - start) + " ms");
        } catch (Exception e) {
            throw e;
        } finally {
            // 关闭资源
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }

    }

    /**
     *
     * 在传递进来的文件路径里，创建原文件名的文件夹
     * @param zipFile     : 要解压的文件
     * @param destDirPath : 要创建文件夹路径
     */
    private static String createRootDir(ZipFile zipFile, String destDirPath) {
        // 1.首先获得文件名称
        String name = zipFile.getName().substring(zipFile.getName().lastIndexOf('\\') + 1, zipFile.getName().lastIndexOf('.'));
        // 创建路径文件
        File pathFile = new File(destDirPath + "\\" + name);
        // 如果不存在创建文件夹
        if (!pathFile.exists()) {
            // The folder name is the part of the archive path between its last backslash and its
            // last dot, so C:\in\pkg.zip gives pkg, and a path with no dot makes substring throw.
            // The folder is created only if it is missing.
            pathFile.mkdirs();
        }
        return name;
    }

    /**
     * 解压Zip文件到指定的文件夹。
     *
     * @param zipFile
     * @param desDir
     * 解压目标文件夹
     * @throws IOException
     */
    public static void unCompress(File zipFile, File desDir) throws IOException {
        try {
            // 如果目标目录不存在则创建目录
            if (!desDir.exists()) {
                desDir.mkdirs();
            }
            // Entries are read one at a time in stream order, so each entry's data must be copied
            // before the next one is requested.
            try (FileInputStream fis = new FileInputStream(zipFile); ZipArchiveInputStream zais = new ZipArchiveInputStream(fis);) {
                ArchiveEntry archiveEntry = null;
                while ((archiveEntry = zais.getNextEntry()) != null) {
                    String entryFileName = archiveEntry.getName();
                    // 构造解压出来的文件存放路径
                    File entryFile = new File(desDir + "\\" + entryFileName);
                    // The check runs before the folder test, so folder entries are held inside
                    // desDir too.
                    ensureInsideDir(new File(desDir + "\\"), entryFile);
                    // Names ending in a slash are folders. Files get their parent folders created
                    // first, so archives with no separate folder entries still extract.
                    if (entryFileName.endsWith("/")) {
                        entryFile.mkdirs();
                        continue;
                    }
                    // 创建父目录
                    Files.createParentDirs(entryFile);
                    try (OutputStream os = new FileOutputStream(entryFile);) {
                        // IOUtils.copy reads the archive stream only to the end of the current
                        // entry, and closing os leaves zais open for the next entry.
                        IOUtils.copy(zais, os);
                    } catch (Exception exp) {
                        throw exp;
                    }
                }
            } catch (Exception exp) {
                throw exp;
            }
        } catch (Exception exp) {
            // Any failure, including an entry path that is rejected, is thrown again wrapped in an
            // IOException, and files already extracted stay on disk.
            throw new IOException("解压文件失败", exp);
        }
    }

    /**
     * 确认解压出的文件位于目标目录之内
     * @param baseDir : 目标目录
     * @param target  : 解压出的文件
     * @throws IOException
     */
    private static void ensureInsideDir(File baseDir, File target) throws IOException {
        // Canonical paths resolve . and .. segments, so an entry named ../x is compared by where
        // it really lands.
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops a sibling folder that shares the prefix from passing: with
        // base C:\out, C:\out2\a fails while C:\out\a passes, and the base itself is also allowed.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("压缩包条目路径超出目标目录: " + target.getPath());
        }
    }
}
