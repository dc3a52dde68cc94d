package com.prirarix.pctool.plugins.inspect;

import static org.junit.jupiter.api.Assertions.*;
import com.prirarix.pctool.plugins.backup.domain.TaskPackage;
import com.prirarix.pctool.plugins.backup.dto.BackupConfigDto;
import com.prirarix.pctool.plugins.backup.enums.ScheduleRepeat;
import com.prirarix.pctool.plugins.backup.service.BackupConfigService;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.enums.*;
import com.prirarix.pctool.plugins.inspect.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.inspect.pojo.bo.OnlineInspectConfigDTO;
import com.prirarix.pctool.plugins.inspect.service.InspectService;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import standin.device.DeviceStandIn;

/** Scheduled packages: a daily config backup, and a daily inspection kept over a restart. */
class ScheduleJobTest {

    /** Adds the stand-in to the device list with the test template. */
    private static Device register(DeviceStandIn standIn) throws Exception {
        Device device = new Device();
        device.setName("R1");
        device.setIp("127.0.0.1");
        device.setPort(standIn.telnetPort());
        device.setProtocol("telnet");
        device.setEncoding("utf-8");
        device.setUsername("admin");
        device.setPassword("secret");
        device.setModel("S5750");
        device.setType(DeviceType.SWITCHER);
        device.setPluginId(OfflineInspectJobTest.TEMPLATE_ID);
        InspectTestEnv.make(DeviceDao.class).insert(device);
        return device;
    }

    /** The first run (due at once) stores the stand-in's running config; the next run is a day later. */
    @Test
    void backsUpOnScheduleAndMovesToTheNextDay() throws Exception {
        OfflineInspectJobTest.installTemplate();
        try (DeviceStandIn standIn = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            LocalDateTime first = LocalDateTime.now().minusMinutes(10).truncatedTo(ChronoUnit.SECONDS);
            BackupConfigDto config = new BackupConfigDto();
            config.setTaskName("nightly backup");
            config.setCustomerName("Acme");
            config.setDeviceIds(List.of(register(standIn).getId()));
            config.setTaskType("SCHEDULED");
            config.setRepeat(ScheduleRepeat.EVERY_DAY);
            config.setRepeatMinutes(24 * 60L);
            config.setScheduledTime(first);
            config.setScheduledEndTime(first.plusYears(1));
            AtomicReference<TaskPackage> timing = new AtomicReference<>();
            InspectTestEnv.make(BackupConfigService.class).addToTaskPackage(config, timing::set);
            String id = timing.get().getTaskPackageId();
            assertTrue(InspectTestEnv.await(60, () -> first.plusDays(1).equals(timing.get().getScheduledTime())));
            String run = InspectTestEnv.make(TaskPackageHistoryDao.class).selectAll().stream()
                    .filter(h -> "nightly backup".equals(h.getTaskName()) && !h.getId().equals(id))
                    .findFirst().orElseThrow(AssertionError::new).getId();
            // the task folder as the backup task names it (Windows separators)
            Path saved = Paths.get(InspectPathUtilsExt.getUserDir() + "\\backup-config\\task-package\\" + run
                    + "\\tasks\\1//collect-result-next.txt");
            assertTrue(Files.readString(saved).contains("ip address 192.168.1.1"));
            var backups = com.prirarix.pctool.plugins.backup.misc.TaskDispatcher.INSTANCE;
            assertSame(timing.get(), backups.getTaskPackage(id));
            backups.removeScheduleTaskPackage(id);
        }
    }

    /** What createOnlineInspect stored is read back by reloadTimingPackage (run at start-up) and scheduled again. */
    @Test
    void restoresAScheduledInspection() throws Exception {
        OfflineInspectJobTest.installTemplate();
        try (DeviceStandIn standIn = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            Device device = register(standIn);
            LocalDateTime first = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.SECONDS);
            OnlineInspectConfigDTO config = new OnlineInspectConfigDTO();
            config.setType(TaskPackageType.SCHEDULED);
            config.setTaskName("daily check");
            config.setDevices(InspectTestEnv.make(DeviceService.class).listDeviceDTOs(List.of(device)));
            config.getDevices().get(0).setPluginId(OfflineInspectJobTest.TEMPLATE_ID);
            config.setScheduledTime(first);
            config.setRepeatMinutes(24 * 60L);
            InspectService service = InspectTestEnv.make(InspectService.class);
            service.createOnlineInspect(config);
            String id = InspectTestEnv.make(TaskPackageHistoryDao.class).selectAll().stream()
                    .filter(h -> "daily check".equals(h.getTaskName())).findFirst().orElseThrow(AssertionError::new).getId();
            // the program ends
            Method remove = TaskDispatcher.class.getDeclaredMethod("removeScheduledBundle", String.class);
            remove.setAccessible(true);
            remove.invoke(TaskDispatcher.INSTANCE, id);
            service.reloadTimingPackage();
            TaskBundle restored = TaskDispatcher.INSTANCE.getBundle(id);
            assertNotNull(restored, "the scheduled package was not restored");
            assertEquals(first, restored.getScheduledTime());
            assertEquals(1, restored.getTasks().size());
            assertEquals(TaskBundleState.TIMING, InspectTestEnv.make(TaskPackageHistoryDao.class).getById(id).getState());
            TaskDispatcher.INSTANCE.cancelBundle(id);
        }
    }
}
