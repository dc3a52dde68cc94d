package com.prirarix.pctool.plugins.inspect;

import static org.junit.jupiter.api.Assertions.*;
import com.prirarix.pctool.crt.extension.inspect.entity.*;
import com.prirarix.pctool.crt.template.entity.*;
import com.prirarix.pctool.crt.template.entity.enums.*;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.*;
import com.prirarix.pctool.plugins.inspect.controller.jshandler.InspectPageJsHandler;
import com.prirarix.pctool.plugins.inspect.dao.*;
import com.prirarix.pctool.plugins.inspect.entity.*;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.pojo.bo.*;
import com.prirarix.pctool.plugins.inspect.service.*;
import com.prirarix.pctool.plugins.template.service.TemplateService;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Offline inspection of an imported CRT log with a template imported as the template page does. */
class OfflineInspectJobTest {

    static final String TEMPLATE_ID = "T_OFFLINE";

    static final String VERSION = "System description      : Prirarix Switch(S5750) By Prirarix Networks\r\n"
            + "System software version : RGOS 11.4(1)B12\r\nSystem serial number    : G1ABC123\r\n";

    /** A CRT session log as the collection script writes it. */
    static final String CRT_LOG = "splitter:!---cmd\r\nR1#!---cmd show version\r\nR1#show version\r\n" + VERSION
            + "R1#!---cmd show clock\r\nR1#show clock\r\n10:00:00 UTC Mon, Jan 1 2024\r\nR1#\r\n";

    /** The template's CLI driver: logs in to the stand-in device, reads the device from a log offline. */
    static final String DRIVER = String.join("\n",
            "function telnetLogin() {",
            "  crt.Screen.WaitForStrings(['Username:'], 5); crt.Screen.Send(user.getUsername() + '\\r\\n');",
            "  crt.Screen.WaitForStrings(['Password:'], 5); crt.Screen.Send(user.getPassword() + '\\r\\n');",
            "  return crt.Screen.WaitForStrings(['#', 'invalid'], 5) == 1;",
            "}",
            "function getDeviceInfo() { crt.Screen.Send('show version\\r\\n'); return parse(crt.Screen.ReadString(['#'], 5)); }",
            "function getDeviceInfoOffline() { return parse($.get('show version')); }",
            "function parse(t) {",
            "  return {name: 'R1', model: /\\((\\S+)\\) By/.exec(t)[1], type: 2,",
            "    softwareVersion: /software version\\s*:\\s*([^\\r\\n]*)/.exec(t)[1],",
            "    serialNumber: /serial number\\s*:\\s*(\\S+)/.exec(t)[1]};",
            "}");

    private static String packageId;
    private static boolean installed;

    /** Installs the template as the template page imports it (once per JVM). */
    static synchronized void installTemplate() throws Exception {
        if (!installed) {
            InspectTestEnv.context();
            Map<String, Object> imported = InspectTestEnv.make(TemplateService.class)
                    .importTemplate(template(Files.createTempDirectory("tpl").toFile()));
            assertEquals(1, imported.get("status"), String.valueOf(imported));
            installed = true;
        }
    }

    /** Runs one offline inspection of the log (once per JVM) and returns its package id. */
    static synchronized String inspectedPackage() throws Exception {
        if (packageId != null) {
            return packageId;
        }
        installTemplate();
        File log = Files.writeString(Files.createTempDirectory("offline").resolve("R1(10.0.0.1).log"), CRT_LOG).toFile();
        OfflineLogInfoDTO logInfo = new OfflineLogInfoDTO();
        logInfo.setName(log.getName());
        logInfo.setPath(log.getPath());
        logInfo.setCharset("UTF-8");
        logInfo.setDeviceName("R1");
        logInfo.setTemplate(new IdName<>(TEMPLATE_ID, "offline"));
        OfflineInspectConfigDTO config = new OfflineInspectConfigDTO();
        config.setTaskName("offline check");
        config.setCustomerName("Acme");
        config.setLogs(List.of(logInfo));
        InspectTestEnv.make(OfflineInspectService.class).createOfflineInspect(config);

        TaskPackageHistoryDao historyDao = InspectTestEnv.make(TaskPackageHistoryDao.class);
        String id = historyDao.selectAll().stream().filter(h -> "offline check".equals(h.getTaskName()))
                .findFirst().orElseThrow(AssertionError::new).getId();
        assertTrue(InspectTestEnv.await(60, () -> {
            TaskBundleState state = historyDao.getById(id).getState();
            return state == TaskBundleState.COMPLETED || state == TaskBundleState.COMPLETED_WITH_DIRTY;
        }), "the package did not finish: " + historyDao.getById(id).getState());
        // the results file is closed just after the task reports its end
        assertTrue(InspectTestEnv.await(10, () -> !InspectService.getRuleResult(id, "1").isEmpty()));
        packageId = id;
        return id;
    }

    /** A template for S5750 11.x: a script rule on "show version" and a regex rule on "show clock". */
    static File template(File dir) throws Exception {
        TemplateEntry entry = TemplateEntry.builder().name("offline").templateCode(TEMPLATE_ID)
                .type(TemplateTypeEnum.CUSTOM).platform(TemplatePlatformEnum.INSPECT).protocol(TemplateProtocolEnum.CLI)
                .version(1).productInfo(List.of(TemplateEntry.ProductInfo.builder()
                        .productLine("switch").productSerial("S57").productModel("S5750").productPlatform("11.x").build()))
                .build();
        CmdFeature.CmdRule version = new CmdFeature.CmdRule();
        version.setCmd("show version");
        FeatureEntry script = FeatureEntry.builder().callByTpl(true).faultType("资源利用率").faultLevel("最高").conclusion("版本过旧")
                .advice("升级版本").score(10).algorithmType("riip").algorithm(List.of(version))
                .script("function main(){ var v = $.get('show version');"
                        + " return {result: v.indexOf('RGOS 11.4') >= 0 ? PROBLEM : OK}; }").build();
        script.setId("F-VER");
        script.setRuleId("R-VER");
        CmdFeature.CmdRule clock = new CmdFeature.CmdRule();
        clock.setCmd("show clock");
        clock.setReg("UTC .* 2024");
        clock.setExpType("yes");
        FeatureEntry regex = FeatureEntry.builder().callByTpl(true).faultType("配置检查").faultLevel("次要").conclusion("时钟未同步")
                .advice("配置NTP").score(5).algorithmType("regex").algorithm(List.of(clock)).build();
        regex.setId("F-CLK");
        regex.setRuleId("R-CLK");
        DriverEntry driver = DriverEntry.builder().name("cli").script(DRIVER)
                .templateId(TEMPLATE_ID).type(DriverTypeEnum.CLI.getValue()).build();
        driver.setId("D_CLI");
        TemplateDto dto = TemplateDto.builder().templateEntry(entry).driverEntry(driver)
                .collectEntry(List.of(CollectEntry.builder().name("version").cmd("show version").build(),
                        CollectEntry.builder().name("clock").cmd("show clock").build()))
                .featureEntries(List.of(script, regex)).build();
        File bson = new File(Files.createTempDirectory("tpl").toFile(), TEMPLATE_ID + "_v1.bson");
        BsonUtils.saveToBsonFile(bson, dto);
        File rjtpl = new File(dir, TEMPLATE_ID + "_v1.rjtpl");
        Zip4jCipherUtil.zipCipher(rjtpl, bson);
        return rjtpl;
    }

    @Test
    void inspectsAnImportedLog() throws Exception {
        String id = inspectedPackage();
        TaskResult result = InspectTestEnv.make(TaskResultDao.class).listTask(id).get(0);
        assertEquals("S5750", result.getDeviceModel());
        assertEquals("10.0.0.1", result.getDeviceIp());
        // the script rule finds a problem, the regex rule (no risk type: a risk) a risk
        assertEquals(1, result.getRuleResultProblemItemsCount());
        assertEquals(1, result.getRuleResultRiskItemsCount());
        assertEquals(85, result.getRuleResultScore());

        Map<String, Integer> byFeature = InspectTestEnv.make(InspectPageJsHandler.class).getRuleResult(id, result.getTaskId())
                .stream().collect(Collectors.toMap(CmdFeatureResult::getFeatureId, CmdFeatureResult::getResult));
        assertEquals(2, byFeature.get("F-VER"));
        assertEquals(1, byFeature.get("F-CLK"));
    }
}
