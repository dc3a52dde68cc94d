package com.prirarix.pctool.setting.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.util.properties.PathUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * Software-log export as SoftwareLogJsHandler#download runs it once the (Win32) save dialog has given the zip file:
 * the task gathers system facts, the daily log, crash files and bin logs into ${workspace}/temp/ErrorLogDir and zips that folder.
 */
class SoftwareLogTaskTest {

    @Test
    void logsOfTheWorkingFolderAreZipped() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started JavaFX
        }
        FileUtils.write(new File(PathUtils.getWorkspaceDir(), "public/log/daily.txt"), "today", StandardCharsets.UTF_8);
        FileUtils.write(new File("hs_err_pid42.log"), "crash", StandardCharsets.UTF_8);
        FileUtils.write(new File("bin/plugins/cef.log"), "cef", StandardCharsets.UTF_8);
        FileUtils.write(new File("bin/readme.txt"), "not a log", StandardCharsets.UTF_8);
        // the program always holds a user (UserService sets it at start)
        UserDto user = new UserDto();
        user.setUserName("Li Lei");
        user.setUserType(UserType.PARTENR);
        UserUtils.setUser(user);
        File tempDir = new File(PathUtils.getWorkspaceDir(), "/temp/ErrorLogDir");
        tempDir.mkdirs();
        File zip = new File("ErrorLog.zip");

        SoftwareLogTask task = new SoftwareLogTask(tempDir, zip);
        task.run();
        task.get();

        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(FileUtils.openInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.remove("ErrorLogDir/infomation.xml").contains("Li Lei"));
        assertEquals("{ErrorLogDir/cef.log=cef, ErrorLogDir/daily.txt=today, ErrorLogDir/hs_err_pid42.log=crash}",
                entries.toString());
        assertFalse(tempDir.exists());
    }
}
