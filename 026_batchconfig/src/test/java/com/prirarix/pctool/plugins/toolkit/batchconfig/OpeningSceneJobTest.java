package com.prirarix.pctool.plugins.toolkit.batchconfig;

import static com.prirarix.pctool.plugins.toolkit.batchconfig.BatchConfigTestEnv.make;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigDiffPageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigOpeningConfigExecBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigOpeningCreateTaskBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigOpeningSceneBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningConfigFileDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigOpeningTaskDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskMatchType;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigOpeningCreateTaskService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening scene: files named after serial numbers are imported into a task; a new switch on the console line
 * (a pseudo terminal: no COM port here) gets the default password and the file of its serial number, once.
 */
class OpeningSceneJobTest {

    @TempDir
    Path files;

    private File file(String name, String text) throws Exception {
        return Files.write(files.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    void aNewSwitchOnTheConsoleGetsTheFileOfItsSerialNumber() throws Exception {
        BatchConfigTestEnv.context();
        List<BatchConfigOpeningConfigFileDto> imported = make(BatchConfigOpeningCreateTaskService.class).getConfigFileList(Arrays.asList(
                file("G1EEE555.txt", "configure terminal\ninterface GigabitEthernet 0/1\ndescription to-core\nend\nwrite\n"),
                file("empty.txt", " \r\n"),
                file("G1FFF666.txt", "configure terminal\nsnmp-server location hall\nend\n")), null);
        // a file without commands is left out
        assertEquals(Arrays.asList("G1EEE555", "G1FFF666"),
                imported.stream().map(BatchConfigOpeningConfigFileDto::getFileName).collect(Collectors.toList()));

        DeviceStandIn fresh = new DeviceStandIn("R1", "G1EEE555");
        try (Pty console = new Pty()) {
            new Thread(() -> {
                try {
                    fresh.console(console.in(), console.out());
                } catch (Exception closed) {
                }
            }).start();

            BatchConfigOpeningTaskDto form = new BatchConfigOpeningTaskDto();
            form.setTaskName("site-A");
            form.setTaskTime("-0101");
            form.setComPort(console.port);
            form.setBaudRate("9600");
            form.setDefaultPassword("Admin@123");
            form.setMatchMethod(TaskMatchType.BY_SN.getText());
            form.setCommandExecuteInterval(0);
            form.setEnableAutoSave(false);
            make(BatchConfigOpeningCreateTaskBinder.class).createTask(form, imported);
            BatchConfigOpeningSceneBinder taskList = make(BatchConfigOpeningSceneBinder.class);
            BatchConfigOpeningTaskDto task = taskList.taskList().get(0);
            assertEquals("site-A-0101", task.getTaskName());

            BatchConfigOpeningConfigExecBinder exec = make(BatchConfigOpeningConfigExecBinder.class);
            exec.configExec(exec.getTaskInfoByTaskId(task.getId()));

            assertEquals("Admin@123", fresh.consolePassword);
            assertTrue(fresh.config.contains(" description to-core"), fresh.config.toString());
            List<BatchConfigOpeningConfigFileDto> records = exec.listConfigFileInfoByTaskId(task.getId(), false);
            BatchConfigOpeningConfigFileDto done = records.get(0);
            assertEquals(TaskBundleState.COMPLETED.getText(), done.getTaskState());
            assertEquals("192.168.1.1", done.getDeviceIp());
            assertEquals(Arrays.asList(true, false), records.stream().map(BatchConfigOpeningConfigFileDto::getIsExecuted).collect(Collectors.toList()));
            assertEquals(1, taskList.taskRecordData(task.getId()).getDeviceCount());
            assertTrue(new BatchConfigDiffPageBinder(task.getId(), String.valueOf(done.getIndex()))
                    .readConfigFileText("next").contains(" description to-core"));

            // the same switch again: it has had its configuration
            exec.configExec(exec.getTaskInfoByTaskId(task.getId()));
            assertEquals(1, fresh.config.stream().filter(" description to-core"::equals).count());
        }
    }
}
