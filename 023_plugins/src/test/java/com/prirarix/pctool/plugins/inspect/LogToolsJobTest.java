package com.prirarix.pctool.plugins.inspect;

import static org.junit.jupiter.api.Assertions.*;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.controller.jshandler.DecryptionLogViewerJsHandler;
import com.prirarix.pctool.plugins.inspect.domain.LogPathResult;
import com.prirarix.pctool.plugins.inspect.entity.DecryptionLogFile;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.service.*;
import com.prirarix.pctool.plugins.logconvert.entity.ConvertResult;
import com.prirarix.pctool.plugins.logconvert.service.LogConvertService;
import com.prirarix.pctool.plugins.logdesensitize.entity.DesensitizeResult;
import com.prirarix.pctool.plugins.logdesensitize.service.LogDesensitizeService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The log tools: .logx decryption (of a log the program wrote), desensitisation, conversion. */
class LogToolsJobTest {

    @TempDir
    Path tmp;

    @Test
    void decryptsALogxWrittenByTheProgram() throws Exception {
        String packageId = OfflineInspectJobTest.inspectedPackage();
        TaskResult result = ReportService.getTaskResults(packageId).get(0);
        Customer customer = new Customer();
        customer.setName("Acme");
        Path logx = InspectTestEnv.make(LogService.class).createLogSingleTaskPath(customer, result, true, "logs", "task-package");
        assertFalse(new String(Files.readAllBytes(logx), StandardCharsets.ISO_8859_1).contains("G1ABC123"));

        // what importLogx stores after its file dialog
        InspectTestEnv.make(DecryptionLogFileService.class).saveBatch(List.of(
                DecryptionLogViewerJsHandler.getLogFileData(logx.toFile().getName(), logx.toString(), "b-1", 1L)));
        DecryptionLogViewerJsHandler handler = InspectTestEnv.make(DecryptionLogViewerJsHandler.class);
        LogPathResult paths = handler.decryptionLogxFiles("b-1", "");
        assertTrue(InspectTestEnv.await(20, () -> handler.getDecryptionComplete(1, 10, "b-1").getUnconvertedCount() == 0));
        assertEquals(1, handler.getDecryptionComplete(1, 10, "b-1").getCompleteCount());
        assertEquals(100, handler.getDecryptionProgress("b-1", 1).getProgress());
        File txt = Paths.get(paths.getRootPath(), "success", logx.toFile().getName().replace(".logx", ".txt")).toFile();
        String text = Files.readString(txt.toPath());
        assertTrue(text.contains("R1#!---cmd show version") && text.contains("System serial number    : G1ABC123"), text);
    }

    @Test
    void desensitizesALog() throws Exception {
        InspectTestEnv.context();
        Path log = Files.writeString(tmp.resolve("R1.log"), "R1#show running-config\r\n ip address 192.168.10.1 255.255.255.0\r\n"
                + " username admin password 7 0822455D0A16\r\n snmp-server community public ro\r\n"
                + " ip route 0.0.0.0 0.0.0.0 192.168.10.254\r\n mac 00d0.f822.33aa, peer 192.168.10.1\r\nR1#\r\n");
        LogDesensitizeService service = InspectTestEnv.make(LogDesensitizeService.class);
        service.setCurrentTaskId("t-1");
        AtomicReference<List<DesensitizeResult>> done = new AtomicReference<>();
        service.DesensitizeLogBatch(List.of(log.toFile()), null, done::set, null);
        assertTrue(InspectTestEnv.await(30, () -> done.get() != null));
        DesensitizeResult result = done.get().get(0);
        assertTrue(result.isSuccess(), result.getReason());
        String text = Files.readString(Paths.get(result.getDesensitizeLogPath()));
        assertFalse(text.contains("0822455D0A16") || text.contains("public") || text.contains("192.168.10") || text.contains("f822"), text);
        // one address keeps one stand-in, masks and the default route stay
        assertTrue(text.contains(" ip address 10.255.0.2 255.255.255.0") && text.contains("peer 10.255.0.2"), text);
        assertTrue(text.contains("ip route 0.0.0.0 0.0.0.0 10.255.0.3") && text.contains("password 7 ******"), text);
    }

    @Test
    void masksASecretAfterItsTypeWord() throws Exception {
        InspectTestEnv.context();
        Path log = Files.writeString(tmp.resolve("R2.log"), "R2#show running-config\r\n"
                + " local-user admin password cipher %^%#Secr3tValue%^%#\r\nR2#\r\n");
        LogDesensitizeService service = InspectTestEnv.make(LogDesensitizeService.class);
        service.setCurrentTaskId("t-2");
        AtomicReference<List<DesensitizeResult>> done = new AtomicReference<>();
        service.DesensitizeLogBatch(List.of(log.toFile()), null, done::set, null);
        assertTrue(InspectTestEnv.await(30, () -> done.get() != null));
        String text = Files.readString(Paths.get(done.get().get(0).getDesensitizeLogPath()));
        assertFalse(text.contains("Secr3tValue"), text);
    }

    @Test
    void syncStopsWhenTheCloudCountsOtherRecords() throws Exception {
        InspectTestEnv.context();
        DecryptionLogFile record = DecryptionLogViewerJsHandler.getLogFileData("R1.logx", "R1.logx", "b-sync", 1L);
        record.setIsSuccess(true);
        InspectTestEnv.make(DecryptionLogFileService.class).saveBatch(List.of(record));
        InspectTestEnv.ONLINE.set(true);
        assertTrue(InspectTestEnv.await(10, NetUtils::getNetStatus));
        // the cloud stand-in answers without a count of saved records
        InspectTestEnv.make(DecryptionLogViewerJsHandler.class).syncCloud();
        Thread.sleep(1000);
        InspectTestEnv.ONLINE.set(false);
        assertTrue(InspectTestEnv.await(10, () -> !NetUtils.getNetStatus()));
        assertEquals(1, InspectTestEnv.CLOUD.stream().filter(r -> r.contains("saveSyncDecryptionLogx")).count());
    }

    @Test
    void convertsARawLog() throws Exception {
        InspectTestEnv.context();
        Path log = Files.writeString(tmp.resolve("raw.txt"), "R1#show version\r\nSystem software version : RGOS 11.4(1)B12\r\n"
                + "R1#\r\nshow clock\r\n10:00:00 UTC Mon, Jan 1 2024\r\nR1#");
        LogConvertService service = InspectTestEnv.make(LogConvertService.class);
        service.setCurrentTaskId("c-1");
        AtomicReference<List<ConvertResult>> done = new AtomicReference<>();
        service.convertLogBatch(List.of(log.toFile()), null, done::set, null);
        assertTrue(InspectTestEnv.await(30, () -> done.get() != null));
        ConvertResult result = done.get().get(0);
        assertTrue(result.isSuccess(), result.getReason());
        assertTrue(result.isShowVersionExist());
        String text = Files.readString(Paths.get(result.getConvertedLogPath()));
        // a prompt alone on a line carries on with the command of the next line (the last prompt waits in vain)
        assertEquals("splitter:!---cmd\nR1#!---cmd show version\nR1#show version\nSystem software version : RGOS 11.4(1)B12\n"
                + "R1#!---cmd show clock\nR1#show clock\n10:00:00 UTC Mon, Jan 1 2024\n", text);
    }
}
