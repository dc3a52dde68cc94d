package com.prirarix.pctool.plugins.toolkit.batchconfig;

import static com.prirarix.pctool.plugins.toolkit.batchconfig.BatchConfigTestEnv.make;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigChangeScenePageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigPageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskBundleDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigFormDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskBundle;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleType;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigTaskService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * Scheduled configuration every 60 minutes from a first time: the next whole step runs as a task of its own,
 * the schedule comes back after a restart; a next step past the end time ends it at once.
 */
class ScheduleJobTest {

    private static BatchConfigTaskBundle schedule(String name, LocalDateTime first, LocalDateTime end) throws Exception {
        DeviceStandIn standIn = new DeviceStandIn("R1", "G1CCC333").listen(0, 0);
        return schedule(name, first, end, BatchConfigTestEnv.addDevice(name, standIn));
    }

    private static BatchConfigTaskBundle schedule(String name, LocalDateTime first, LocalDateTime end, Device... devices) throws Exception {
        BatchConfigPageBinder dialog = make(BatchConfigPageBinder.class);
        dialog.setDeviceIds(Arrays.stream(devices).map(Device::getId).collect(Collectors.toList()));
        List<BatchConfigFormDto.Device> targets = new ArrayList<>();
        for (Device device : devices) {
            BatchConfigFormDto.Device target = new BatchConfigFormDto.Device();
            target.setId(device.getId());
            target.setConfigText("configure terminal\nntp server 10.0.0.1\nend");
            targets.add(target);
        }
        BatchConfigFormDto.Schedule schedule = new BatchConfigFormDto.Schedule();
        schedule.setScheduledTime(first);
        schedule.setScheduledEndTime(end);
        schedule.setRepeatMinutes(60L);
        BatchConfigFormDto form = new BatchConfigFormDto();
        form.setTaskName(name);
        form.setConcurrent(1);
        form.setDevices(targets);
        form.setSchedule(schedule);
        dialog.startCmdConfigTask(form);
        return bundle(name);
    }

    private static BatchConfigTaskBundle bundle(String nameRegex) {
        try {
            return make(BatchConfigChangeScenePageBinder.class).listTaskBundles().stream()
                    .filter(it -> it.getTaskName().matches(nameRegex)).findFirst().orElse(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aRepeatingTaskRunsOnItsNextStepAndComesBackAfterARestart() throws Exception {
        // the first time was an hour ago less 3 s: the next step is in 3 s
        BatchConfigTaskBundle scheduled = schedule("nightly-1", LocalDateTime.now().minusMinutes(60).plusSeconds(3), null);
        assertEquals(TaskBundleType.SCHEDULED, scheduled.getType());
        assertEquals(TaskBundleState.TIMING, scheduled.getState());

        // the run is a task of its own, named after the schedule with its start time
        String runName = "nightly-\\d{14}";
        BatchConfigTestEnv.await(() -> bundle(runName) != null && bundle(runName).getState() == TaskBundleState.COMPLETED, 60);
        assertEquals(TaskBundleType.DEFAULT, bundle(runName).getType());

        // a restart reads the schedule back from its folder; cancelling it there shows it is scheduled again
        BatchConfigTaskService restarted = DIUtils.inject(new BatchConfigTaskService());
        restarted.reloadAllScheduledTaskBundleFormLocal();
        restarted.cancelTaskBundle(scheduled.getId());
        BatchConfigTaskBundleDao bundles = make(BatchConfigTaskBundleDao.class);
        assertEquals(TaskBundleState.CANCEL, bundles.getById(scheduled.getId()).getState());
        make(BatchConfigTaskService.class).cancelTaskBundle(scheduled.getId());
    }

    @Test
    void aRepeatingTaskWhoseNextStepIsPastItsEndEndsAtOnce() throws Exception {
        BatchConfigTaskBundle scheduled = schedule("weekly-1", LocalDateTime.now().minusHours(3), LocalDateTime.now().minusHours(1));
        assertEquals(TaskBundleState.TIMING_COMPLETED, scheduled.getState());
    }

    @Test
    void aRepeatingTaskWhoseDeviceIsGoneRunsOnItsOtherDeviceAfterARestart() throws Exception {
        Device kept = BatchConfigTestEnv.addDevice("hourly-A", new DeviceStandIn("R1", "G1DDD444").listen(0, 0));
        Device gone = BatchConfigTestEnv.addDevice("hourly-B", new DeviceStandIn("R1", "G1DDD445").listen(0, 0));
        // the next step is in 5 s
        BatchConfigTaskBundle scheduled = schedule("hourly-1", LocalDateTime.now().minusMinutes(60).plusSeconds(5), null, kept, gone);

        // a sync has removed one of its devices before a restart reads the schedule back
        make(DeviceDao.class).deleteById(gone.getId());
        BatchConfigTaskService restarted = DIUtils.inject(new BatchConfigTaskService());
        restarted.reloadAllScheduledTaskBundleFormLocal();

        // the restarted schedule's run is a task of its own on the device that is left
        BatchConfigChangeScenePageBinder taskList = make(BatchConfigChangeScenePageBinder.class);
        BooleanSupplier runOnKept = () -> taskList.listTaskBundles().stream()
                .filter(it -> it.getTaskName().matches("hourly-\\d{14}"))
                .anyMatch(it -> taskList.listTaskInfos(it.getId()).size() == 1);
        BatchConfigTestEnv.await(runOnKept, 30);
        restarted.cancelTaskBundle(scheduled.getId());
        make(BatchConfigTaskService.class).cancelTaskBundle(scheduled.getId());
        assertTrue(runOnKept.getAsBoolean());
    }
}
