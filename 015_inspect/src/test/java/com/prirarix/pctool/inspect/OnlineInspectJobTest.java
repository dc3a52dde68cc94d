package com.prirarix.pctool.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;
import com.prirarix.pctool.inspect.domain.TaskPackage;
import com.prirarix.pctool.inspect.dto.RuleResultVo;
import com.prirarix.pctool.inspect.dto.TaskPackageConfigDto;
import com.prirarix.pctool.inspect.dto.TaskPackageHistoryVo;
import com.prirarix.pctool.inspect.dto.TaskResultVo;
import com.prirarix.pctool.inspect.extension.InspectHistoryHomeRightBox;
import com.prirarix.pctool.inspect.service.InspectService;
import com.prirarix.pctool.inspect.util.EntityUtils;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * Online inspection as the page starts it: InspectService.addToTaskPackage over a device of the stand-in,
 * the dispatcher collects with the plugin's driver and templates, runs the rules, and the page reads the task
 * and rule results back; the home counter counts the package.
 */
class OnlineInspectJobTest {

    private static DeviceVo device(int port, String password) {
        DeviceVo vo = new DeviceVo();
        vo.setId("dev-" + password);
        vo.setName("R1");
        vo.setIp("127.0.0.1");
        vo.setPort(port);
        vo.setProtocol("telnet");
        vo.setUsername("admin");
        vo.setPassword(password);
        vo.setType(DeviceType.SWITCHER);
        vo.setModel("S5750");
        vo.setPluginId(InspectTestEnv.PLUGIN_ID);
        vo.setCustomerName("医院A");
        return vo;
    }

    private static TaskPackage inspect(DeviceVo vo) throws Exception {
        TaskPackageConfigDto config = new TaskPackageConfigDto();
        config.setTaskName("医院A - 巡检");
        InspectService inspectService = InspectTestEnv.make(InspectService.class);
        return InspectTestEnv.runToEnd(() -> inspectService.addToTaskPackage(config, Collections.singletonList(vo)));
    }

    @Test
    void inspectsADeviceAndKeepsItsResults() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            TaskPackage taskPackage = inspect(device(standIn.telnetPort(), "secret"));
            assertEquals(0, taskPackage.getAbortedTaskCount());

            TaskPackageType[] types = {TaskPackageType.DEVICE, TaskPackageType.FILE, TaskPackageType.SCHEDULED, TaskPackageType.SERIAL};
            TaskPackageHistoryVo history = EntityUtils.toVo(
                    InspectTestEnv.make(TaskPackageHistoryService.class).selectAllWithLoginUser(types)).stream()
                    .filter(h -> h.getId().equals(taskPackage.getTaskPackageId())).findFirst().get();
            InspectService inspectService = InspectTestEnv.make(InspectService.class);
            List<TaskResultVo> tasks = inspectService.showTaskDetail(history);
            assertEquals(1, tasks.size());
            TaskResultVo task = tasks.get(0);
            assertEquals("正常完成", task.getTaskEndState());
            // R1 finds the old version (-20); R3 calls a function the plugin lacks: kept as a task error, counted OK
            assertEquals(80, task.getRuleResultScore());
            assertEquals(2, task.getRuleResultOkItemsCount());
            assertEquals("R3", task.getTaskErrorList().get(0).getId());

            List<RuleResultVo> rules = inspectService.showRuleResult(task);
            assertEquals(RuleResultType.PROBLEM, rules.get(0).getRuleResultType());
            assertEquals("升级到11.9", rules.get(0).getSuggestion());
            assertEquals(20, rules.get(0).getScoreDeduction());

            assertTrue(InspectTestEnv.make(InspectHistoryHomeRightBox.class).getText().matches("巡检[1-9]\\d*次"));
        }
    }

    @Test
    void aRefusedLoginAbortsTheTask() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("R1", "G1ABC123").listen(0, 0)) {
            TaskPackage taskPackage = inspect(device(standIn.telnetPort(), "wrong"));
            assertEquals(1, taskPackage.getAbortedTaskCount());
            assertEquals("设备登录失败，请检查连接信息", taskPackage.getTaskItems().get(0).getAbortReason());
        }
    }
}
