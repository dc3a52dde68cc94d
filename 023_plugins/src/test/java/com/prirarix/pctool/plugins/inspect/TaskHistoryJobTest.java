package com.prirarix.pctool.plugins.inspect;

import static org.junit.jupiter.api.Assertions.*;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.IdName;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.inspect.util.PageBean;
import com.prirarix.pctool.plugins.inspect.controller.jshandler.InspectPageJsHandler;
import com.prirarix.pctool.plugins.inspect.dao.*;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.entity.*;
import com.prirarix.pctool.plugins.inspect.enums.*;
import com.prirarix.pctool.plugins.inspect.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.inspect.pojo.bo.*;
import com.prirarix.pctool.plugins.inspect.service.OfflineInspectService;
import com.prirarix.pctool.plugins.inspect.service.TaskPackageHistoryService;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** The inspection tab's task list: the user's packages, newest first, paged, searched; deletion; a task run again. */
class TaskHistoryJobTest {

    private static TaskPackageHistory history(String id, String name, TaskPackageType type, long created) throws Exception {
        TaskPackageHistory history = new TaskPackageHistory();
        history.setId(id);
        history.setTaskName(name);
        history.setType(type);
        history.setState(TaskBundleState.COMPLETED);
        history.setTaskCount(1);
        history.setCreateTime(new Date(created));
        history.setUserId("1");
        InspectTestEnv.make(TaskPackageHistoryDao.class).insert(history);
        return history;
    }

    @Test
    void pagesSearchesAndDeletes() throws Exception {
        InspectTestEnv.context();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) {
            history("h-" + i, "package " + i, TaskPackageType.DEVICE, now + i * 1000L);
        }
        // another user's package and a log collection package are not listed on the inspection tab
        TaskPackageHistory foreign = history("h-x", "package x", TaskPackageType.FILE, now);
        foreign.setUserId("2");
        InspectTestEnv.make(TaskPackageHistoryDao.class).updateById(foreign);
        history("h-c", "package c", TaskPackageType.LOG_COLLECT, now);
        TaskResult result = new TaskResult();
        result.setTaskPackageId("h-2");
        result.setDeviceName("core-switch");
        InspectTestEnv.make(TaskResultDao.class).insert(result, true);
        File folder = new File(InspectPathUtilsExt.getTaskPackagesDir(), "h-2");
        assertTrue(new File(folder, "tasks").mkdirs());

        InspectPageJsHandler handler = InspectTestEnv.make(InspectPageJsHandler.class);
        PageBean<TaskPackageHistoryDTO> page = handler.listPackages(1, 2, "", "", "package");
        assertEquals(3, page.getTotal());
        assertEquals(List.of("h-3", "h-2"), ids(page.getData()));
        assertEquals(List.of("h-1"), ids(handler.listPackages(2, 2, "", "", "package").getData()));
        // the search key matches a device of the package as well as its name
        assertEquals(List.of("h-2"), ids(handler.listPackages(1, 10, "", "", "core").getData()));

        handler.deletePackages(List.of("h-2"));
        assertNull(InspectTestEnv.make(TaskPackageHistoryService.class).selectByPrimaryKey("h-2"));
        assertTrue(InspectTestEnv.make(TaskResultDao.class).listTask("h-2").isEmpty());
        assertFalse(folder.exists());
        assertEquals(2, handler.listPackages(1, 10, "", "", "package").getTotal());
    }

    /** A failed task of a package that has ended runs again: the package ends once more and nothing stays counted as running. */
    @Test
    void restartsAFailedTaskOfAnEndedPackage() throws Exception {
        OfflineInspectJobTest.installTemplate();
        File log = Files.createTempDirectory("restart").resolve("R1(10.0.0.2).log").toFile();
        Files.writeString(log.toPath(), OfflineInspectJobTest.CRT_LOG);
        OfflineLogInfoDTO logInfo = new OfflineLogInfoDTO();
        logInfo.setName(log.getName());
        logInfo.setPath(log.getPath());
        logInfo.setCharset("UTF-8");
        logInfo.setDeviceName("R1");
        logInfo.setTemplate(new IdName<>(OfflineInspectJobTest.TEMPLATE_ID, "offline"));
        OfflineInspectConfigDTO config = new OfflineInspectConfigDTO();
        config.setTaskName("restart check");
        config.setLogs(List.of(logInfo));
        TaskDispatcher dispatcher = TaskDispatcher.INSTANCE;
        TaskBundle bundle;
        // the dispatcher's lock holds back the package's end until the package is read from it;
        // the log, gone before the task reads it, fails the task
        synchronized (dispatcher) {
            InspectTestEnv.make(OfflineInspectService.class).createOfflineInspect(config);
            assertTrue(log.delete());
            bundle = dispatcher.getBundlesMap().values().stream().filter(b -> "restart check".equals(b.getName()))
                    .findFirst().orElseThrow(AssertionError::new);
        }
        assertTrue(InspectTestEnv.await(60, () -> !dispatcher.getBundlesMap().containsKey(bundle.getId())));
        BaseTask<?, TaskInfoDTO> task = bundle.getTasks().get(0);
        assertEquals(BaseTask.State.ABORTED, task.getState());

        Files.writeString(log.toPath(), OfflineInspectJobTest.CRT_LOG);
        task.resetState();
        dispatcher.restartFailedTask(bundle, task);
        assertTrue(InspectTestEnv.await(60, () -> !dispatcher.getBundlesMap().containsKey(bundle.getId())));
        assertEquals(BaseTask.State.COMPLETED, task.getState());
        assertFalse(InspectTestEnv.await(2, dispatcher::existRunningTask));
    }

    private static List<String> ids(List<TaskPackageHistoryDTO> list) {
        return list.stream().map(TaskPackageHistory::getId).collect(Collectors.toList());
    }
}
