package com.prirarix.pctool.toolkit.medical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.inspect.InspectTestEnv;
import com.prirarix.pctool.toolkit.medical.domain.CustomFieldItem;
import com.prirarix.pctool.toolkit.medical.domain.DetectionResultItem;
import com.prirarix.pctool.toolkit.medical.domain.DetectionResultTemplate;
import com.prirarix.pctool.toolkit.medical.domain.TaskPackage;
import com.prirarix.pctool.toolkit.medical.event.TaskPackageEndEvent;
import com.prirarix.pctool.toolkit.medical.extension.MedicalInspectExt;
import com.prirarix.pctool.toolkit.medical.service.MedicalService;
import com.prirarix.pctool.toolkit.medical.service.ReportService;
import com.prirarix.pctool.toolkit.medical.util.EntityUtils;
import com.prirarix.pctool.toolkit.medical.util.MedicalPathUtils;
import com.prirarix.pctool.toolkit.medical.util.XmlUtils;
import com.prirarix.pctool.toolkit.medical.vo.TaskPackageHistoryVo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * Medical zero-roaming inspection as the medical page runs it: MedicalService.addToTaskPackage over an
 * inner and an outer stand-in AC runs the bundle's driver and detection scripts; the result page's columns
 * (ac-field.xml) read the results; ReportService writes the .doc report. The page opens from 015's tool point.
 */
class MedicalJobTest {

    private static final String[] AP_1 = {"ward-3F-01", "10.1.3.1", "0001.0001.0001", "Run", "AP_RGOS 11.9(6)W3B1"};
    private static final String[] AP_2 = {"ward-3F-02", "10.1.3.2", "0001.0001.0002", "Run", "AP_RGOS 11.9(6)W3B1"};
    private static final String[] AP_3 = {"ward-3F-03", "10.1.3.3", "0001.0001.0003", "Quit", "AP_RGOS 11.1(5)B8"};

    private static Device ac(String name, int port) {
        Device device = new Device();
        device.setName(name);
        device.setIp("127.0.0.1");
        device.setPort(port);
        device.setUsername("admin");
        device.setPassword("secret");
        device.setType(DeviceType.WIRELESS);
        return device;
    }

    @Test
    void inspectsTheAcsAndWritesTheReport() throws Exception {
        try (DeviceStandIn innerAc = new DeviceStandIn("AC1", "G1AC0001").controller("WS6008").listen(0, 0);
             DeviceStandIn outerAc = new DeviceStandIn("AC2", "G1AC0002").controller("WS6008").listen(0, 0)) {
            innerAc.aps.addAll(List.of(AP_1, AP_2, AP_3));
            outerAc.aps.addAll(List.of(AP_1, AP_3));
            CompletableFuture<TaskPackage> ended = new CompletableFuture<>();
            Object handler = new Object() {
                @Subscribe
                public void end(TaskPackageEndEvent event) {
                    ended.complete(event.getTaskPackage());
                }
            };
            EventBusUtils.getEventBus().register(handler);
            InspectTestEnv.make(MedicalService.class)
                    .addToTaskPackage("医院A - 零漫游", "医院A", ac("AC1", innerAc.telnetPort()), ac("AC2", outerAc.telnetPort()));
            TaskPackage taskPackage = ended.get(60, TimeUnit.SECONDS);
            EventBusUtils.getEventBus().unregister(handler);
            assertEquals(0, taskPackage.getAbortedTaskCount());

            // the result page: one row per detection item; every ac-field.xml column finds its value
            File taskDir = new File(MedicalPathUtils.getTasksDir(taskPackage.getTaskPackageId()), "1");
            List<DetectionResultItem> items = XmlUtils.<DetectionResultTemplate>xmlToJava(
                    new File(taskDir, "detection-result.xml"), DetectionResultTemplate.class).getDetectionResultItemList();
            assertEquals(3, items.size());
            for (DetectionResultItem item : items) {
                for (CustomFieldItem field : MedicalPathUtils.getCustomField("ac-field.xml").getCustomFieldItemList()) {
                    assertTrue(item.getAcMap().containsKey(field.getFieldEnName()), field.getFieldEnName());
                }
            }
            assertEquals("ward-3F-03", items.get(0).getApResultList().get(0).get("apName")); // not online
            assertEquals("AP_RGOS 11.1(5)B8", items.get(1).getApResultList().get(0).get("softwareVersion"));
            assertEquals("ward-3F-02", items.get(2).getApResultList().get(0).get("apName")); // not on the outer AC

            TaskPackageHistoryVo history = EntityUtils.toVo(Collections.singletonList(EntityUtils.toEntiry(taskPackage))).get(0);
            InspectTestEnv.make(ReportService.class).createReport(history, false);
            File[] reports = MedicalPathUtils.getReportsDir(taskPackage.getTaskPackageId()).listFiles();
            assertEquals(1, reports.length);
            assertTrue(reports[0].getName().startsWith("客户(医院A)_设备(AC1)_IP(127.0.0.1)_网络优化报告_"), reports[0].getName());
            String text = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(reports[0]).getDocumentElement().getTextContent();
            assertTrue(text.contains("医院AAC1医疗零漫游巡检报告"), text);
            assertTrue(text.contains("AC型号：WS6008"), text);
            assertTrue(text.contains("AP总数：3    在线AP数：2"), text);
            assertTrue(text.contains("存在3项问题"), text);
            assertTrue(text.contains("ward-3F-0210.1.3.20001.0001.0002Run"), text);
        }
    }

    @Test
    void logsOutOfTheOuterAcWhenTheTaskEnds() throws Exception {
        try (DeviceStandIn innerAc = new DeviceStandIn("AC1", "G1AC0001").controller("WS6008").listen(0, 0);
             DeviceStandIn outerAc = new DeviceStandIn("AC2", "G1AC0002").controller("WS6008").listen(0, 0)) {
            innerAc.aps.addAll(List.of(AP_1, AP_2));
            outerAc.aps.add(AP_1);
            CompletableFuture<TaskPackage> ended = new CompletableFuture<>();
            Object handler = new Object() {
                @Subscribe
                public void end(TaskPackageEndEvent event) {
                    ended.complete(event.getTaskPackage());
                }
            };
            EventBusUtils.getEventBus().register(handler);
            InspectTestEnv.make(MedicalService.class)
                    .addToTaskPackage("医院B - 零漫游", "医院B", ac("AC1", innerAc.telnetPort()), ac("AC2", outerAc.telnetPort()));
            TaskPackage taskPackage = ended.get(60, TimeUnit.SECONDS);
            EventBusUtils.getEventBus().unregister(handler);
            assertEquals(0, taskPackage.getAbortedTaskCount());

            // the outer AC's session ends with the task, as the inner AC's does
            long deadline = System.currentTimeMillis() + 10000;
            while ((innerAc.sessions() > 0 || outerAc.sessions() > 0) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(0, innerAc.sessions());
            assertEquals(0, outerAc.sessions());
        }
    }

    @Test
    void isContributedToTheInspectionToolPoint() throws Exception {
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
        URL inspectJar = InspectTestEnv.class.getResource("/com/prirarix/pctool/inspect/Activator.class");
        URL medicalClasses = MedicalInspectExt.class.getProtectionDomain().getCodeSource().getLocation();
        for (URL pluginXml : new URL[] {new URL(inspectJar, "/plugin.xml"), new URL(medicalClasses, "plugin.xml")}) {
            try (InputStream in = pluginXml.openStream()) {
                registry.addContribution(in, ContributorFactorySimple.createContributor(pluginXml.toString()), false,
                        pluginXml.toString(), null, token);
            }
        }
        IConfigurationElement[] tools = registry.getConfigurationElementsFor("com.prirarix.pctool.inspect.tool.ext");
        assertEquals(1, tools.length);
        assertTrue(tools[0].createExecutableExtension("class") instanceof MedicalInspectExt);
        registry.stop(token);
    }
}
