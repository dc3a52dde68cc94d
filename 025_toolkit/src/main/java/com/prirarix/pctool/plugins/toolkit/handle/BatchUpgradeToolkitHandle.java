package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.toolkit.dao.DeviceDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.toolkit.entity.TaskResult;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TaskPackageState;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TaskPackageType;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.BatchUpgradeService;
import com.prirarix.pctool.plugins.toolkit.service.TaskPackageHistoryService;
import com.prirarix.pctool.plugins.toolkit.service.UpgradeRecordService;
import com.prirarix.pctool.plugins.toolkit.service.UpgradeSupportDeviceService;
import com.prirarix.pctool.plugins.toolkit.task.BatchUpgradeTask;
import com.prirarix.pctool.plugins.toolkit.util.BatchUpgradeUtils;
import com.prirarix.pctool.plugins.toolkit.util.CmdShell;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新版软件批量升级（工具 new_software_upgrade，由升级模式选择页打开）：在本机的升级管理服务（底座）上
 * 为选中的设备建模板、加设备、上传升级文件并跟踪升级日志（{@link BatchUpgradeTask}），任务包记在
 * TASK_PACKAGE_HISTORY（类型 DEVICE_UPGRADE）。
 */
@Creatable
@Singleton
public class BatchUpgradeToolkitHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    public static final String PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/batch_upgrade/index.vue";

    /**
     * 运行中的升级任务，键为任务包 id；任务结束时自行移除
     */
    private static final Map<String, BatchUpgradeTask> TASKS = new ConcurrentHashMap<>();

    private static volatile CefDialog dialog;

    @Inject
    private DeviceDao deviceDao;
    @Inject
    private BatchUpgradeService batchUpgradeService;
    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;
    @Inject
    private StatisticsService statisticsService;
    @Inject
    private UpgradeSupportDeviceService upgradeSupportDeviceService;
    @Inject
    private UpgradeRecordService upgradeRecordService;

    @Override
    public boolean useful(String toolId) {
        return "new_software_upgrade".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkit) {
        CefDialog current = getCurrentWindow();
        if (current != null && !current.isClosed()) {
            current.activeWindow();
            return;
        }
        current = CefDialogUtils.openDialog(null, false, Rect.of(1200, 720), "设备批量升级", PAGE, this,
                CefDialogUtils.PARAM_DEF_WIN_BTN);
        current.addWindowDestroyEventHandler(event -> dialog = null);
        setCurrentWindow(current);
        dialog = current;
    }

    public static Map<String, BatchUpgradeTask> getTasks() {
        return TASKS;
    }

    public static CefDialog getDialog() {
        return dialog;
    }

    /**
     * 升级管理服务的 RSA 公钥（Base64 的 PKCS#1）
     */
    public static String getRsaPublicKey() {
        return BatchUpgradeUtils.getRsaPublicKey();
    }

    /**
     * 用公钥加密（提交给升级管理服务的密码、SNMP 团体名）
     */
    public static String publicEncrypt(String text, String publicKey) {
        return BatchUpgradeUtils.publicEncrypt(text, publicKey);
    }

    /**
     * 占用本机端口（TCP 或 UDP）的进程名，没有进程占用时为空串（Windows：netstat -ano 与 tasklist）
     */
    public static String getProcessNameByPort(int port) throws IOException, InterruptedException {
        CmdShell.CmdResult netstat = CmdShell.exec("netstat -ano");
        for (String line : StringUtils.defaultString(netstat.getMessage()).split("\\r?\\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 4 || !parts[1].endsWith(":" + port)) {
                continue;
            }
            String pid = parts[parts.length - 1];
            CmdShell.CmdResult task = CmdShell.exec("tasklist /FI \"PID eq " + pid + "\" /FO CSV /NH");
            String csv = StringUtils.defaultString(task.getMessage()).trim();
            if (csv.startsWith("\"")) {
                return csv.substring(1, csv.indexOf('"', 1));
            }
        }
        return "";
    }

    @CefMethod
    public List<Customer> loadCustomers() {
        return batchUpgradeService.loadCustomers();
    }

    @CefMethod
    public List<DeviceGroup> loadGroups(@CefParam("customerId") String customerId) {
        return batchUpgradeService.loadGroups(customerId);
    }

    @CefMethod
    public List<DeviceDTO> listDevices(@CefParam("customerId") String customerId, @CefParam("groupId") String groupId) {
        return batchUpgradeService.listDevicesWithGroupName(customerId, groupId);
    }

    /**
     * 选择升级文件，取消时为 null
     */
    @CefMethod
    public String chooseUpgradeFile() {
        File file = FileDialogUtils.openFileDialog("", "选择升级文件",
                FileDialogUtils.getFileTypeMap(new String[]{"*.bin"}, "升级文件"), getCurrentWindow());
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * 开始升级
     *
     * @param ip       升级管理服务地址
     * @param token    升级管理服务的令牌
     * @param taskName 任务名称
     * @param ids      设备 id
     * @param filePath 升级文件
     * @param validate 是否先升级一台验证
     * @param config   客户、分组等（customerName、groupName）
     * @return 任务包 id
     */
    @CefMethod
    public String upgrade(@CefParam("ip") String ip, @CefParam("token") String token,
                          @CefParam("taskName") String taskName, @CefParam("ids") List<String> ids,
                          @CefParam("filePath") String filePath, @CefParam("validate") boolean validate,
                          @CefParam("config") Map<String, Object> config) {
        if (ids == null || ids.isEmpty()) {
            throw new BusinessException("请选择升级设备");
        }
        TaskPackageHistory history = new TaskPackageHistory();
        history.setTaskName(taskName);
        history.setType(TaskPackageType.DEVICE_UPGRADE);
        history.setState(TaskPackageState.PROGRESS);
        history.setRemark(TaskPackageState.PROGRESS.getText());
        history.setTaskCount(ids.size());
        history.setProgress(0);
        history.setBeginTime(new Date());
        taskPackageHistoryService.insert(history);

        BatchUpgradeTask task = new BatchUpgradeTask();
        task.setDialog(getCurrentWindow());
        task.setHistory(history);
        task.setIds(ids);
        task.setFile(new File(filePath));
        task.setValidate(validate);
        task.setConfig(config == null ? Collections.emptyMap() : config);
        task.setDeviceDao(deviceDao);
        task.setDto(UserUtils.get());
        task.setTaskPackageHistoryService(taskPackageHistoryService);
        task.setStatisticsService(statisticsService);
        task.setUpgradeSupportDeviceService(upgradeSupportDeviceService);
        task.setUpgradeRecordService(upgradeRecordService);
        task.setIp(ip);
        task.setToken(token);
        TASKS.put(history.getId(), task);
        ThreadUtils.run(task);
        return history.getId();
    }

    /**
     * 取消整个任务包中尚未开始的设备
     */
    @CefMethod
    public void cancel(@CefParam("taskPackageId") String taskPackageId) {
        BatchUpgradeTask task = TASKS.get(taskPackageId);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * 取消任务包中一台尚未开始的设备
     */
    @CefMethod
    public boolean cancelSingle(@CefParam("taskPackageId") String taskPackageId, @CefParam("taskId") String taskId) {
        BatchUpgradeTask task = TASKS.get(taskPackageId);
        return task != null && task.cancelSingle(taskId);
    }

    @CefMethod
    public List<TaskPackageHistory> taskPackageList() {
        return taskPackageHistoryService.selectAllWithLoginUser(new TaskPackageType[]{TaskPackageType.DEVICE_UPGRADE});
    }

    /**
     * 运行中任务包的设备明细
     */
    @CefMethod
    public List<TaskResult> taskResultList(@CefParam("taskPackageId") String taskPackageId) {
        BatchUpgradeTask task = TASKS.get(taskPackageId);
        return task == null ? Collections.emptyList() : task.getTaskResults();
    }
}
