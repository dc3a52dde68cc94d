package com.prirarix.pctool.plugins.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeTaskDTO;
import com.prirarix.pctool.plugins.toolkit.dto.vo.UpgradeTaskPackageHistoryDTO;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeTaskPackageHistory;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeTaskResult;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TranslateProtocol;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageState;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageType;
import com.prirarix.pctool.plugins.toolkit.handle.PatchUpgradeHandle;
import com.prirarix.pctool.plugins.toolkit.service.PatchUpgradeService;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The records of a patch upgrade task (no device session): the page's form plus the chosen devices
 * give one task package and one result row per device, each task carrying its device's connection data
 * and the form's transfer settings; the lists the page shows and the delete read those rows back.
 */
class PatchUpgradeRecordsJobTest {

    @Test
    void taskPackageAndResultsAreRecordedPerDevice() throws Exception {
        ToolkitTestEnv.toolkitService();
        Device device = new Device();
        device.setName("access-1");
        device.setIp("10.9.9.9");
        device.setPort(23);
        device.setProtocol("telnet");
        device.setUsername("admin");
        device.setModel("S2910");
        device.setUserId("engineer-1");
        device.setIsDeleted(0);
        ToolkitTestEnv.make(DeviceDao.class).insert(device);

        UpgradeTaskPackageHistoryDTO pack = new UpgradeTaskPackageHistoryDTO();
        pack.setTaskName("patch-1");
        pack.setType(UpgradeTaskPackageType.UPLOAD_PATCH);
        PatchUpgradeTaskDTO form = new PatchUpgradeTaskDTO().setTranslateIp("10.9.9.1").setTranslateProtocol(TranslateProtocol.TFTP)
                .setPatchFilePath("/patches").setPatchFileName("p1.bin").setReleaseNoteMd5("abc");
        PatchUpgradeService service = ToolkitTestEnv.make(PatchUpgradeService.class);
        List<PatchUpgradeTaskDTO> tasks = service.buildTaskList(Collections.singletonList(device.getId()), pack, form);

        assertEquals(1, tasks.size());
        PatchUpgradeTaskDTO task = tasks.get(0);
        assertEquals("10.9.9.9", task.getDeviceIp());
        assertEquals("telnet", task.getProtocol());
        assertEquals("10.9.9.1", task.getTranslateIp());
        assertEquals("p1.bin", task.getPatchFileName());

        PatchUpgradeHandle page = ToolkitTestEnv.make(PatchUpgradeHandle.class);
        List<UpgradeTaskPackageHistory> packages = page.taskPackageList();
        assertEquals(List.of("patch-1"), packages.stream().map(UpgradeTaskPackageHistory::getTaskName).toList());
        assertEquals(UpgradeTaskPackageState.PROGRESS, packages.get(0).getState());
        assertEquals(task.getPId(), packages.get(0).getId());
        assertTrue(page.hasRunningTask());
        List<UpgradeTaskResult> results = page.taskResultList(task.getPId());
        assertEquals("待进行", results.get(0).getTaskEndState());
        assertEquals(task.getId(), results.get(0).getId());

        assertTrue(page.deleteTaskPackage(task.getPId()));
        assertTrue(page.taskPackageList().isEmpty());
        assertFalse(page.hasRunningTask());
    }

    @Test
    void eachConnectionTestOfASerialDeviceRecordsItsState() throws Exception {
        ToolkitTestEnv.toolkitService();
        DeviceDao deviceDao = ToolkitTestEnv.make(DeviceDao.class);
        Device device = new Device();
        device.setName("console-1");
        device.setIp("10.9.9.10");
        device.setProtocol("serial");
        device.setUserId("engineer-1");
        device.setIsDeleted(0);
        device.setLastState(DeviceState.ONLINE);
        deviceDao.insert(device);
        PatchUpgradeService service = ToolkitTestEnv.make(PatchUpgradeService.class);

        service.connectionTest(device.getId(), false);
        assertEquals(DeviceState.OFFLINE, deviceDao.getById(device.getId()).getLastState());
        // seen online again since, then tested once more from the page
        device.setLastState(DeviceState.ONLINE);
        deviceDao.updateById(device);
        service.connectionTest(device.getId(), false);
        assertEquals(DeviceState.OFFLINE, deviceDao.getById(device.getId()).getLastState());
    }
}
