package com.prirarix.pctool.crt.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.crt.extension.inspect.RestfulLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.feature.PreCompiledInspector;
import com.prirarix.pctool.crt.extension.inspect.feature.XLogOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspCrtLogTask;
import com.prirarix.pctool.crt.extension.inspect.misc.RsspLogMap;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.inspect.util.LogFilterUtil;
import com.prirarix.pctool.crt.extension.log.CmdPos;
import com.prirarix.pctool.crt.extension.log.LineRange;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.extension.log.StrictLogMap;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogMapInspectionTest {

    /** A CRT session log as the collect task writes it: the tag line "!---cmd X" before each command. */
    private static final String CRT_LOG = "\uFEFFsplitter:!---cmd\r\n"
            + "R1#!---cmd show version\r\n"
            + "R1#show version\r\n"
            + "System description      : Prirarix Switch(S5750) By Prirarix Networks\r\n"
            + "System software version : RGOS 11.4(1)B12\r\n"
            + "System serial number    : G1ABC123\r\n"
            + "R1#!---cmd show clock\r\n"
            + "R1#show \u001B[32mclock\u001B[0m\r\n"
            + "10:00:00 UTC Mon, Jan 1 2024\r\n"
            + "R1#\r\n";

    @TempDir
    Path tmp;

    private File buildLogMap(boolean invert) throws Exception {
        File crtLog = tmp.resolve("R1(192.168.1.1).log").toFile();
        Files.write(crtLog.toPath(), CRT_LOG.getBytes(StandardCharsets.UTF_8));
        File xlog = tmp.resolve(invert ? "collect.bin" : "collect.xlog").toFile();
        LogMapFactory.covertCrtLogToXLog(crtLog, xlog, invert);
        return xlog;
    }

    @Test
    void logMapIndexesEachCommandOutput() throws Exception {
        File xlog = buildLogMap(true);
        // the inverted file must not hold the log text in clear
        assertTrue(!new String(Files.readAllBytes(xlog.toPath()), StandardCharsets.ISO_8859_1).contains("RGOS"));
        try (LogMap logMap = LogMapFactory.loadMap(xlog)) {
            assertEquals(Arrays.asList("show version", "show clock"), new ArrayList<>(logMap.keySet()));
            String version = logMap.get("show version");
            assertTrue(version.startsWith("R1#show version\r\n") && version.endsWith("\r\nR1#"), version);
            assertTrue(version.contains("RGOS 11.4(1)B12") && !version.contains("show clock"), version);
            // ANSI colour codes are stripped when the index is built
            assertTrue(logMap.get("show clock").startsWith("R1#show clock\r\n10:00:00"), logMap.get("show clock"));
            assertNull(logMap.get("show run"));

            CmdPos[] meta = logMap.getCmdMeta();
            assertEquals("show clock", meta[1].getCommand());
            assertEquals("R1#show clock", logMap.getLine(meta[1].getStartLine()));

            DeviceInfo info = CrtUtils.getDeviceInfo(logMap);
            assertEquals("S5750", info.getModel());
            assertEquals("11.4", CrtUtils.getPlatform(info.getSoftwareVersion()));
        }
        assertEquals(Arrays.asList("show version", "show clock"), CrtUtils.getCommands(xlog));
        assertEquals("192.168.1.1", CrtUtils.getIpFromLogName("R1(192.168.1.1).log"));
    }

    @Test
    void offlineTaskRunsScriptAndRegexRulesOverTheLog() throws Exception {
        File xlog = buildLogMap(false);

        CmdFeature scriptRule = new CmdFeature();
        scriptRule.setId("f-script");
        scriptRule.setAlgorithmType("riip");
        scriptRule.setScore(10);
        scriptRule.setJs("function main(){ var v = $.get('show version');"
                + " return {result: v.indexOf('RGOS 11.4') >= 0 ? PROBLEM : OK}; }");

        CmdFeature regexRule = new CmdFeature();
        regexRule.setId("f-regex");
        regexRule.setAlgorithmType("regex");
        regexRule.setScore(5);
        CmdFeature.CmdRule rule = new CmdFeature.CmdRule();
        rule.setCmd("show clock");
        rule.setReg("UTC .* 2024");
        rule.setExpType("yes");
        regexRule.setAlgorithm(Collections.singletonList(rule));

        List<CmdFeature> features = Arrays.asList(scriptRule, regexRule);
        XLogOfflineTask<BaseTaskInfo> task = new XLogOfflineTask<>(new BaseTaskInfo(), xlog, null, false);
        task.setFeatures(features);
        task.setPreCompiledInspector(new PreCompiledInspector(null, features));
        task.doLogAnalysis();

        assertEquals(BaseTask.State.COMPLETED, task.getState(), String.valueOf(task.getException()));
        Map<String, CmdFeatureResult> results = task.getFeatureResults().stream()
                .collect(Collectors.toMap(CmdFeatureResult::getFeatureId, r -> r));
        assertEquals(2, results.get("f-script").getResult());
        assertEquals(10, results.get("f-script").getDeductedScore());
        // the regex rule's pattern matches the clock line, and a match is what it expects
        assertEquals(2, results.get("f-regex").getResult());
        assertEquals(5, results.get("f-regex").getDeductedScore());
    }

    @Test
    void rangeFilterAppliesToValuesReadBeforeItAndFollowsTheCurrentRule() throws Exception {
        try (LogMap logMap = LogMapFactory.loadMap(buildLogMap(false))) {
            String whole = logMap.get("show version");
            // as a rule's log time filter does: this rule keeps only the first line of the output
            AtomicBoolean firstLineOnly = new AtomicBoolean(true);
            // set through a map that wraps it, as the rules' strict map does
            new StrictLogMap(logMap).setLineRangeFilter((cmd, range) -> firstLineOnly.get()
                    ? new LineRange(range.getStart(), range.getStart() + "R1#show version".length(),
                            range.getStartLine(), range.getStartLine() + 1)
                    : range);
            assertEquals("R1#show version", logMap.get("show version"));
            // the next rule has no time filter
            firstLineOnly.set(false);
            assertEquals(whole, logMap.get("show version"));
        }
    }

    /** A CRT log of the given commands, each "command\noutput line\n...", with today's log stamps where "%s" stands. */
    private LogMap loadLog(String... commands) throws Exception {
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH));
        StringBuilder log = new StringBuilder("\uFEFFsplitter:!---cmd\r\n");
        for (String command : commands) {
            String[] lines = command.split("\n");
            log.append("R1#!---cmd ").append(lines[0]).append("\r\nR1#").append(lines[0]).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                log.append(String.format(lines[i], today)).append("\r\n");
            }
        }
        File crtLog = tmp.resolve("R1(192.168.1.1).log").toFile();
        Files.write(crtLog.toPath(), log.append("R1#\r\n").toString().getBytes(StandardCharsets.UTF_8));
        File xlog = tmp.resolve("collect.xlog").toFile();
        LogMapFactory.covertCrtLogToXLog(crtLog, xlog, false);
        return LogMapFactory.loadMap(xlog);
    }

    private static CmdFeature lastHourOfLogs() {
        CmdFeature feature = new CmdFeature();
        feature.setLogFilterTimeVal("1");
        feature.setLogFilterTimeUnit("H");
        return feature;
    }

    @Test
    void logTimeFilterNarrowsTheSecondRunOfACommandToItsOwnLatestEntries() throws Exception {
        try (LogMap logMap = loadLog("show log\n*%s 04:00:00: first run",
                "show log\n*%s 02:00:00: link down\n*%s 03:00:00: link up\n*%s 03:30:00: login",
                "show clock\n10:00:00 UTC")) {
            CmdPos second = logMap.getCmdMeta()[1];
            LineRange range = LogFilterUtil.getLineRangeByFilterTime(logMap, "show log", lastHourOfLogs(),
                    new LineRange(second.getStart(), second.getEnd(), second.getStartLine(), second.getEndLine()));

            // the entries within an hour of this run's latest one, to the end of this run
            assertEquals(second.getStartLine() + 2, range.getStartLine());
            assertTrue(logMap.getLine(range.getStartLine()).endsWith(" 03:00:00: link up"), logMap.getLine(range.getStartLine()));
            String dropped = "R1#show log\r\n" + logMap.getLine(second.getStartLine() + 1) + "\r\n";
            assertEquals(second.getStart() + dropped.getBytes(StandardCharsets.UTF_8).length, range.getStart());
            assertEquals(second.getEnd(), range.getEnd());
        }
    }

    @Test
    void logTimeFilterOfARuleAppliesToTheLastCommandOfTheLog() throws Exception {
        try (LogMap logMap = loadLog("show version\nRGOS 11.4(1)B12",
                "show log\n*%s 01:00:00: link down\n*%s 02:30:00: link up\n*%s 03:00:00: login")) {
            RsspLogMap rules = new RsspLogMap(logMap);
            rules.setFeature(lastHourOfLogs());
            rules.setLineRangeFilter(rules::handleRiipLogTimeFilter);

            String log = rules.get("show log");
            assertTrue(log.contains("02:30:00: link up") && log.contains("03:00:00: login") && !log.contains("link down"), log);
        }
    }

    @Test
    void restfulLoginKeepsTheDevicesPatchAndVendor() throws Exception {
        // the login script of a RESTful template's driver: the login, then the device's details
        try (RestfulLogCollector collector = new RestfulLogCollector(URI.create("https://127.0.0.1:1"), null, null)) {
            collector.connect();
            collector.login("function restfulLogin() { return true; }"
                    + " function getDeviceInfo() { return {name: 'R1', patchNumber: 'P2', vendorId: 'V9'}; }");
            assertEquals("P2", collector.getDeviceInfo().getPatchVersion());
            assertEquals("V9", collector.getDeviceInfo().getVendorId());
        }
    }

    @Test
    void crtLogTaskKeepsItsConvertedLogAfterAnalysis() throws Exception {
        File crtLog = tmp.resolve("R1(192.168.1.1).log").toFile();
        Files.write(crtLog.toPath(), CRT_LOG.getBytes(StandardCharsets.UTF_8));
        File workspace = tmp.resolve("task").toFile();
        File xlog = new File(workspace, "collect.bin");
        RsspCrtLogTask<BaseTaskInfo> task = new RsspCrtLogTask<>(new BaseTaskInfo(), crtLog, StandardCharsets.UTF_8, xlog, true);
        task.setWorkspace(workspace);
        task.setFeatures(Collections.emptyList());
        task.setPreCompiledInspector(new PreCompiledInspector(null, Collections.emptyList()));
        task.doLogCollect();
        task.doLogAnalysis();

        assertEquals(BaseTask.State.COMPLETED, task.getState(), String.valueOf(task.getException()));
        // the report and the log view read the converted log after the analysis
        try (LogMap logMap = LogMapFactory.loadMap(xlog)) {
            assertEquals(Arrays.asList("show version", "show clock"), new ArrayList<>(logMap.keySet()));
        }
    }
}
