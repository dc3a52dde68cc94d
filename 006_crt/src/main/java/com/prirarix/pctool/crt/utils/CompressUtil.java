package com.prirarix.pctool.crt.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Plain zip files: read one entry as text, pack a file or a directory.
 */
public final class CompressUtil {

    private CompressUtil() {
    }

    /**
     * The UTF-8 text of one entry of a zip file.
     *
     * @throws IOException also when the entry is not in the zip
     */
    public static String extractEntry(File zip, String entryName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                throw new IOException("no entry " + entryName + " in " + zip);
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Packs one file into a new zip, under its own name.
     */
    public static void compressFile(File file, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            add(out, file.toPath(), file.getName());
        }
    }

    /**
     * Packs the files of a directory (with its sub-directories) into a new zip; entry names are
     * relative to the directory.
     */
    public static void compressDir(File dir, File zip) throws IOException {
        Path root = dir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (Path file : files) {
                add(out, file, root.relativize(file).toString().replace('\\', '/'));
            }
        }
    }

    private static void add(ZipOutputStream out, Path file, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file, out);
        out.closeEntry();
    }
}
