package com.prirarix.pctool.plugins.toolkit.batchconfig;

import static com.prirarix.pctool.plugins.toolkit.batchconfig.BatchConfigTestEnv.make;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.pctool.framework.util.lang.DIUtils;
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
import java.util.Collections;

import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * J78 scheduled configuration every 60 minutes from a first time: the next whole step runs as a task of its own,
 * the schedule comes back after a restart; a next step past the end time ends it at once.
 */
class ScheduleJobTest {

    private static BatchConfigTaskBundle schedule(String name, LocalDateTime first, LocalDateTime end) throws Exception {
        DeviceStandIn standIn = new DeviceStandIn("R1", "G1CCC333").listen(0, 0);
        Device device = BatchConfigTestEnv.addDevice(name, standIn);
        BatchConfigPageBinder dialog = make(BatchConfigPageBinder.class);
        dialog.setDeviceIds(Collections.singletonList(device.getId()));
        BatchConfigFormDto.Device target = new BatchConfigFormDto.Device();
        target.setId(device.getId());
        target.setConfigText("configure terminal\nntp server 10.0.0.1\nend");
        BatchConfigFormDto.Schedule schedule = new BatchConfigFormDto.Schedule();
        schedule.setScheduledTime(first);
        schedule.setScheduledEndTime(end);
        schedule.setRepeatMinutes(60L);
        BatchConfigFormDto form = new BatchConfigFormDto();
        form.setTaskName(name);
        form.setConcurrent(1);
        form.setDevices(Collections.singletonList(target));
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
}
