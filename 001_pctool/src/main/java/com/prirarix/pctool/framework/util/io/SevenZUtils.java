package com.prirarix.pctool.framework.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * 7z 解压工具
 */
public final class SevenZUtils {

    private SevenZUtils() {
    }

    /**
     * 把 7z 文件解压到目录（目录不存在时创建，同名文件被覆盖）
     *
     * @param archivePath 7z 文件路径
     * @param outDir      解压目录
     */
    public static void decompress(String archivePath, File outDir) throws IOException {
        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(new File(archivePath)).get()) {
            for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
                File target = new File(outDir, entry.getName());
                String outPath = outDir.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(outPath) && !targetPath.startsWith(outPath + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target.toPath());
                    continue;
                }
                Files.createDirectories(target.getParentFile().toPath());
                if (!entry.hasStream()) {
                    Files.deleteIfExists(target.toPath());
                    Files.createFile(target.toPath());
                    continue;
                }
                try (InputStream in = sevenZFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
