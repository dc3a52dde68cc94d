package com.prirarix.pctool.plugins.toolkit.batchconfig;

import static com.prirarix.pctool.plugins.toolkit.batchconfig.BatchConfigTestEnv.make;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigChangeScenePageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigDiffPageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigPageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigFormDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskBundleDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskInfoDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigAllFileZipBuildTask;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * Change scene: the command dialog sends a configuration to two stand-in switches (one line is wrong for
 * the second); the task list shows each device's result, built into before/after configurations, logs and a zip.
 */
class ChangeSceneJobTest {

    private static final DeviceStandIn SWITCH_A = new DeviceStandIn("R1", "G1AAA111");
    private static BatchConfigChangeScenePageBinder taskList;
    private static BatchConfigTaskBundleDto bundle;

    @BeforeAll
    static void runABundle() throws Exception {
        Device a = BatchConfigTestEnv.addDevice("access-A", SWITCH_A.listen(0, 0));
        Device b = BatchConfigTestEnv.addDevice("access-B", new DeviceStandIn("R1", "G1BBB222").listen(0, 0));
        BatchConfigPageBinder dialog = make(BatchConfigPageBinder.class);
        dialog.setDeviceIds(Arrays.asList(a.getId(), b.getId()));
        BatchConfigFormDto form = new BatchConfigFormDto();
        form.setTaskName("uplinks-1");
        form.setConcurrent(2);
        form.setDevices(Arrays.asList(
                device(a, "configure terminal\r\ninterface GigabitEthernet 0/1\r\ndescription uplink\r\nend\r\nwrite"),
                device(b, "configure terminal\nend\nshow uplinks")));
        dialog.startCmdConfigTask(form);

        taskList = make(BatchConfigChangeScenePageBinder.class);
        BatchConfigTestEnv.await(() -> taskList.listTaskBundles().get(0).getState() != TaskBundleState.PROGRESS, 90);
        bundle = taskList.listTaskBundles().get(0);
    }

    private static BatchConfigFormDto.Device device(Device device, String configText) {
        BatchConfigFormDto.Device entry = new BatchConfigFormDto.Device();
        entry.setId(device.getId());
        entry.setName(device.getName());
        entry.setConfigText(configText);
        return entry;
    }

    @Test
    void eachDeviceGetsItsCommandsAndItsOwnResult() {
        assertEquals(TaskBundleState.COMPLETED_WITH_DIRTY, bundle.getState());
        assertEquals(2, bundle.getDeviceCount());
        assertEquals(1, bundle.getDeviceFailedCount());
        assertEquals("Campus", bundle.getCustomerName());

        List<BatchConfigTaskInfoDto> results = taskList.listTaskInfos(bundle.getId());
        results.sort(Comparator.comparing(BatchConfigTaskInfoDto::getIndex));
        assertEquals(Arrays.asList("access-A", "access-B"),
                results.stream().map(BatchConfigTaskInfoDto::getDeviceName).collect(Collectors.toList()));
        assertEquals(BaseTask.State.COMPLETED, results.get(0).getState());
        assertEquals(BaseTask.State.ABORTED, results.get(1).getState());
        assertTrue(results.get(1).getErrorMsg().endsWith("% Unknown command."), results.get(1).getErrorMsg());
        // CR LF lines of the text reach the switch as commands of their own
        assertTrue(SWITCH_A.config.contains(" description uplink"), SWITCH_A.config.toString());
    }

    @Test
    void resultsShowTheConfigurationBeforeAndAfterAndPackIntoAZip() throws Exception {
        BatchConfigDiffPageBinder diff = new BatchConfigDiffPageBinder(bundle.getId(), "1");
        String before = diff.readConfigFileText("prev");
        assertTrue(before.contains(" description old") && !before.contains("uplink"), before);
        assertTrue(diff.readConfigFileText("next").contains(" description uplink"));

        BatchConfigTestEnv.startFx();
        File zip = new File("results.zip");
        BatchConfigAllFileZipBuildTask export = new BatchConfigAllFileZipBuildTask(zip, Collections.singletonList(bundle.getId()), null);
        new Thread(export).start();
        export.get();
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<String> entries = zipFile.stream().map(ZipEntry::getName).collect(Collectors.toList());
            // per device: its commands, its log, its configuration before and after
            for (String folder : Arrays.asList("commands/", "logs/", "configs/old/", "configs/new/")) {
                assertEquals(2, entries.stream().filter(e -> e.startsWith("uplinks-1/" + folder)).count(), entries.toString());
            }
            assertTrue(entries.stream().anyMatch(e -> e.matches(
                    "uplinks-1/configs/new/uplinks-1_Campus_127\\.0\\.0\\.1_access-A_\\d{8}-\\d{4}_engineer_1_new\\.txt")), entries.toString());
        }
    }
}
