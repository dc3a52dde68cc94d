package com.prirarix.pctool.toolkit.diff.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The charset openTxt reads a chosen file with, from its first two bytes. */
class CompareLogUtilsTest {

    @TempDir
    Path dir;

    @Test
    void readsBomFilesAsUtf8AndOthersAsGbk() throws Exception {
        File utf8 = dir.resolve("utf8.log").toFile();
        Files.write(utf8.toPath(), ("\uFEFF配置 vlan 10").getBytes("UTF-8"));
        File gbk = dir.resolve("gbk.log").toFile();
        Files.write(gbk.toPath(), "配置 vlan 10".getBytes(Charset.forName("GBK")));
        // starts with the bytes 0x5c 0x75 (a backslash and "u")
        File escaped = dir.resolve("escaped.txt").toFile();
        Files.write(escaped.toPath(), "\\u0041 vlan 10".getBytes("US-ASCII"));

        assertEquals("\uFEFF配置 vlan 10", FileUtils.readFileToString(utf8, CompareLogUtils.codeString(utf8.getPath())));
        assertEquals("配置 vlan 10", FileUtils.readFileToString(gbk, CompareLogUtils.codeString(gbk.getPath())));
        assertEquals("\\u0041 vlan 10", FileUtils.readFileToString(escaped, CompareLogUtils.codeString(escaped.getPath())));
    }
}
