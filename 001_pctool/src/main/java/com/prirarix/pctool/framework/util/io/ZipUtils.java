/*
 * Extracts zip archives to disk and writes single files into a zip stream owned by the caller.
 * Both extraction paths pass each entry name through resolveEntry, which rejects names that would
 * land outside the destination folder. unZip reads entries from a ZipFile and renames the
 * archive's top folder to the archive's own base name. uncompress streams entries with Commons
 * Compress and keeps their names.
 */
package com.prirarix.pctool.framework.util.io;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * zip解压
 */
public class ZipUtils {
  private ZipUtils() {}

  /**
   * 将文件扩展到指定文件路径
   * 
   * @param srcFile zip文件名称
   * @param destDirPath 存放目录
   */
  public static void unZip(File srcFile, String destDirPath) throws IOException {
    if (!srcFile.exists()) {
      throw new FileNotFoundException(
          srcFile.getPath() + FrameworkNLSMessage.framework_msg_download_state_filenotfound);
    }

    try (ZipFile zipFile = new ZipFile(srcFile)) {
      // Creates destDirPath/<archive base name>, e.g. "data" for data.zip, and returns that name
      // to replace the top folder below.
      String rootDirName = createRootDir(zipFile, destDirPath);
      Enumeration<?> entries = zipFile.entries();
      // The first entry names the archive's top folder; an empty archive throws here. A first
      // entry that is a file is unpacked with the rest, under the folder its path starts with.
      ZipEntry ze = (ZipEntry) entries.nextElement();
      String dirName = ze.getName();
      if (!ze.isDirectory()) {
        entries = zipFile.entries();
        // For a first entry "proj/a.txt" this keeps "proj/"; with no slash, indexOf gives -1 and
        // the name becomes empty, so no entry is renamed and all land straight under destDirPath.
        dirName = dirName.substring(0, dirName.indexOf('/') + 1);
      }
      // Drops the trailing slash, e.g. "proj/" becomes "proj"; Math.max keeps an empty name at
      // zero length.
      dirName = dirName.substring(0, Math.max(dirName.length() - 1, 0));
      while (entries.hasMoreElements()) {
        ze = (ZipEntry) entries.nextElement();
        String entryName = ze.getName();
        // Replaces only the leading folder name; later path segments keep their names.
        entryName = entryName.startsWith(dirName + "/")
            ? rootDirName + entryName.substring(dirName.length()) : entryName;
        // Example: in data.zip, "proj/x/a.txt" becomes "data/x/a.txt", while an entry outside the
        // top folder keeps its path; either way the resolved path must stay inside destDirPath.
        Path entryPath = resolveEntry(Paths.get(destDirPath), entryName);
        if (ze.isDirectory()) {
          Files.createDirectories(entryPath);
        } else {
          File file = entryPath.toFile();
          File parentFile = file.getParentFile();
          Files.createDirectories(parentFile.toPath());
          // createFile throws if the target file already exists, so unzipping over earlier output
          // stops at the first such file.
          Files.createFile(file.toPath());
          try (InputStream is = zipFile.getInputStream(ze);
              FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
              fos.write(buf, 0, len);
            }
          }
        }
      }
    }
  }

  /**
   * Normalizes both paths so ".." segments are applied before the check; e.g. entry "../x"
   * resolves beside the base, not under it, and raises an IOException.
   */
  private static Path resolveEntry(Path baseDir, String entryName) throws IOException {
    Path base = baseDir.toAbsolutePath().normalize();
    Path target = base.resolve(entryName).normalize();
    if (!target.startsWith(base)) {
      throw new IOException("Entry is outside of the target dir: " + entryName);
    }
    return target;
  }

  /**
   * Uses the archive's file name without its extension; an existing folder of that name is reused
   * as is.
   */
  private static String createRootDir(ZipFile zipFile, String destDirPath) throws IOException {
    File file = new File(zipFile.getName());
    String name = FileUtil.mainName(file);
    File pathFile = new File(destDirPath, name);
    if (!pathFile.exists()) {
      Files.createDirectories(pathFile.toPath());
    }
    return name;
  }

  /**
   * 解压缩.
   *
   * @param zipFile 源文件
   * @param desDir 目标文件夹
   * @throws IOException 发生异常时抛出
   */
  public static void uncompress(File zipFile, File desDir) throws IOException {
    Path desPath = desDir.toPath();
    String desPathString = desPath.toString();
    if (!desDir.exists()) {
      Files.createDirectories(desPath);
    }

    try (FileInputStream fis = new FileInputStream(zipFile);
        ZipArchiveInputStream zais = new ZipArchiveInputStream(fis)) {
      ArchiveEntry archiveEntry;

      while ((archiveEntry = zais.getNextEntry()) != null) {
        String entryFileName = archiveEntry.getName();
        Path entryFile = resolveEntry(Paths.get(desPathString), entryFileName);
        // A directory is recognised only by a trailing slash in its entry name.
        if (entryFileName.endsWith("/")) {
          Files.createDirectories(entryFile);
        } else {
          // Parent folders are created here, so a file entry may come before its folder entry.
          Files.createDirectories(entryFile.getParent());
          try (OutputStream os = Files.newOutputStream(entryFile)) {
            // The archive stream reports end of data at the end of the current entry, so this
            // copies that entry's bytes only; newOutputStream overwrites an existing file.
            IOUtils.copy(zais, os);
          }
        }
      }
    } catch (Exception exp) {
      // Every failure, including a rejected entry path, gets the same message; the wrapped cause
      // keeps the detail.
      throw new IOException("Failed to decompress the file", exp);
    }
  }

  /**
   * 将文件打包为zip
   * 
   * @param fileName 文件的名称
   * @param inputFile 输入文件
   * @param outputStream 输出流
   * @throws IOException Exception
   */
  public static void compressToZip(String fileName, File inputFile, ZipOutputStream outputStream)
      throws IOException {
    // Writes nothing when the path is missing or is a directory. The new entry stays open until
    // the caller's next putNextEntry, finish or close.
    if (inputFile.exists()) {
      if (inputFile.isFile()) {
        try (FileInputStream fileInputStream = new FileInputStream(inputFile);
            BufferedInputStream bins = new BufferedInputStream(fileInputStream, 512)) {
          ZipEntry entry =
              new ZipEntry(StringUtils.isNotBlank(fileName) ? fileName : inputFile.getName());
          outputStream.putNextEntry(entry);

          byte[] buffer = new byte[512];
          int len;
          while ((len = bins.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
          }
          outputStream.flush();
        }
      }
    }
  }
}
