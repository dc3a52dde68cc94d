/*
 * Connects the patch batch upgrade web page to the Java side: the page calls the @CefMethod
 * methods, which either act on the one shared dialog or hand the work to PatchUpgradeService, with
 * updates pushed back to the page as CustomEvents in the "patchUpgrade" module.
 * openPatchUpgradeDialog has to run first, because the window methods use the static dialog
 * reference it stores; that reference is cleared by closeDialog or when the window is destroyed.
 * Static state also holds the selected IP and a flag that guards the file chooser. Upgrade runs,
 * history recovery, script sync and the close request run through ThreadUtils.run, so those calls
 * return before the work finishes.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeDeviceDto;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeTaskDTO;
import com.prirarix.pctool.plugins.toolkit.dto.vo.UpgradeTaskPackageHistoryDTO;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeTaskPackageHistory;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeTaskResult;
import com.prirarix.pctool.plugins.toolkit.inspect.base.BaseTask;
import com.prirarix.pctool.plugins.toolkit.misc.PatchConstants;
import com.prirarix.pctool.plugins.toolkit.service.PatchUpgradeService;
import com.prirarix.pctool.plugins.toolkit.util.DiagnosisScriptUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.toolkit.util.IpAddressUtils;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.plugins.toolkit.util.PatchUpgradeUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class PatchUpgradeHandle implements CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PatchUpgradeHandle.class);
    /**
     * Static, so every caller shares one window; null means no dialog is open. It is set in
     * openPatchUpgradeDialog and cleared in closeDialog or by the window-destroy handler.
     */
    private static CefDialog baseDialog;

    @Inject
    private PatchUpgradeService patchUpgradeService;

    /**
     * Holds the address last sent by changeIpAddress; getIp returns null until that method has
     * been called. An AtomicReference lets any thread read the latest value.
     */
    private static AtomicReference<String> ipCache = new AtomicReference<>();

    /**
     * True while the chooser opened by uploadFile is showing; a second call in that time gets an
     * empty map instead of a second chooser.
     */
    private static AtomicBoolean openFileDialog = new AtomicBoolean(false);

    /**
     * getCefJavaField
     *
     * @param filedName string
     * @return Object
     */
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }

    /**
     * 补丁版本升级工具入口
     *
     */
    @CefMethod
    public void openPatchUpgradeDialog() {
        // If a dialog exists and is still open, it is brought to the front and no second window is
        // created.
        if (getBaseDialog() != null && !getBaseDialog().isClosed()) {
            getBaseDialog().activeWindow();
            return;
        }
        // The dialog is stored before anything else so the getBaseDialog calls that follow in this
        // method return it.
        CefDialog cefDialog = CefDialogUtils.openEmptyDialog(null, false, Rect.of(1200, 720), "补丁批量升级");
        setBaseDialog(cefDialog);
        StringBuilder builder = new StringBuilder(256);
        try {
            // The page URL carries the title and the Vue source path as UTF-8 URL-encoded query
            // parameters; UTF-8 is a charset every JVM must support, so the catch only logs.
            builder = builder.append("http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/patch_upgrade/index.html")
                    .append("?title=")
                    .append(URLEncoder.encode("补丁批量升级", StandardCharsets.UTF_8.name()))
                    .append("&src=")
                    .append(URLEncoder.encode(
                            "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/patch_upgrade/src/app.vue",
                            StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.toString());
        }
        // Methods are bound before loadUrl so that page scripts can call them as soon as the page
        // loads.
        getBaseDialog().bindJavaMethods(this);
        getBaseDialog().loadUrl(builder.toString());
        // Clearing the static reference on destroy makes the next open create a fresh window
        // rather than activate a closed one.
        getBaseDialog().addWindowDestroyEventHandler(event -> setBaseDialog(null));
        // Unfinished history records are handled by the service in the background, so opening the
        // dialog does not wait for it.
        ThreadUtils.run(this::handleUnFinishHistory);
        // 同步执行脚本
        ThreadUtils.run(DiagnosisScriptUtils::syncLocalScriptFile);
    }

    private void handleUnFinishHistory() {
        patchUpgradeService.handleUnFinishHistory();
    }

    @CefMethod
    public void showTab(@CefParam("activeName") String tabName) {
        // Sends the tab name to the page as a "goTab" event.
        PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "goTab", tabName));
    }

    /**
     * 窗口最小化
     *
     */
    @CefMethod
    public void requestSmall() {
        getBaseDialog().minimizedWindow();
    }

    /**
     * 窗口还原
     *
     */
    @CefMethod
    public void requestBig() {
        getBaseDialog().restoreWindow();
    }

    /**
     * 窗口准备关闭
     *
     */
    @CefMethod
    public void requestClose() {
        // Does not close the window: it only sends "closeDialogListener" with detail true to the
        // page; the window actually closes when closeDialog is called.
        CustomEvent event = new CustomEvent();
        event.setModule("patchUpgrade");
        event.setEvent("closeDialogListener");
        event.setDetail(true);
        ThreadUtils.run(() -> JfxCefUtils.dispatchEvent(getBaseDialog(), event));
    }

    /**
     * 关闭窗口
     *
     */
    @CefMethod
    public void closeDialog() {
        // Asks the window to close, then drops the reference so the next openPatchUpgradeDialog
        // builds a new dialog.
        getBaseDialog().requestClose();
        setBaseDialog(null);
    }

    /**
     * 初始化界面加载完成以后，查询ip地址
     *
     * @return List<Map < String, String>>
     */
    @CefMethod
    public List<Map<String, String>> getIpAddress() {
        return IpAddressUtils.getIpAddress();
    }

    /**
     * changeIpAddress
     */
    @CefMethod
    public void changeIpAddress(String ip) {
        // Stored as given, with no checks.
        ipCache.set(ip);
    }

    @CefMethod
    public String getIp() {
        return ipCache.get();
    }

    @CefMethod
    public List<String> checkFtpAndTftpPort() {
        // Holds the names of the processes using the FTP and TFTP ports, FTP first; it is empty
        // when both lookups return blank or a lookup throws.
        List<String> result = new ArrayList<>();
        try {
            String tftpPort = BatchUpgradeToolkitHandle.getProcessNameByPort(PatchConstants.TFTP_PORT);
            String ftpPort = BatchUpgradeToolkitHandle.getProcessNameByPort(PatchConstants.FTP_PORT);
            if (StringUtils.isNotBlank(ftpPort)) {
                result.add(ftpPort);
            }
            if (StringUtils.isNotBlank(tftpPort)) {
                result.add(tftpPort);
            }
        } catch (Exception e) {
            LOGGER.error("判断端口是否占用失败", e);
        }
        return result;
    }

    @CefMethod
    public String checkPort(String protocol) {
        try {
            // TFTP is tested first because "tftp" also ends with "ftp": "TFTP" resolves to
            // TFTP_PORT, while "ftp" or "sftp" falls through to FTP_PORT. Any other protocol, or
            // an error, gives "".
            if (CharSequenceUtil.endWithIgnoreCase(protocol, "tftp")) {
                return BatchUpgradeToolkitHandle.getProcessNameByPort(PatchConstants.TFTP_PORT);
            }
            if (CharSequenceUtil.endWithIgnoreCase(protocol, "ftp")) {
                return BatchUpgradeToolkitHandle.getProcessNameByPort(PatchConstants.FTP_PORT);
            }
        } catch (Exception e) {
            LOGGER.error("判断端口是否占用失败", e);
        }
        return "";
    }

    @CefMethod
    public Map<String, Object> uploadFile() {
        if (openFileDialog.get()) {
            return Collections.emptyMap();
        }
        openFileDialog.set(true);
        Map<String, Object> result = new HashMap<>(4);
        // The chooser offers only *.bin files.
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.bin"}, "待上传文件");
        File file = FileDialogUtils.openFileDialog("", "选择上传文件", typeMap, getBaseDialog());
        // The flag is reset as soon as the chooser returns, before the file is checked, so a
        // cancelled selection also lets the next call open a chooser.
        openFileDialog.set(false);
        // An empty map means the user cancelled or the chosen file no longer exists.
        if (file == null || !file.exists()) {
            return result;
        }
        // The map holds the file name, the parent directory path under "filePath", the MD5 and the
        // size in bytes.
        String md5Encrypt = FileUtils.getMd5(file);
        result.put("fileName", file.getName());
        result.put("filePath", file.getParentFile().getAbsolutePath());
        result.put("md5", md5Encrypt);
        result.put("fileSize", file.length());
        return result;
    }

    /**
     * 连接测试
     *
     * @param id       产品唯一标识
     * @param fromMain 附加参数，连接测试的操作来源，主界面：true，表格内：false
     */
    @CefMethod
    public void connectionTest(@CefParam("id") String id, @CefParam("fromMain") boolean fromMain) {
        patchUpgradeService.connectionTest(id, fromMain);
    }

    /**
     * 批量连接测试
     *
     * @param ids      产品唯一标识
     * @param fromMain 附加参数，连接测试的操作来源，主界面：true，表格内：false
     */
    @CefMethod
    public void batchConnectionTest(@CefParam("ids") List<String> ids, @CefParam("fromMain") boolean fromMain) {
        patchUpgradeService.batchConnectionTest(ids, fromMain);
    }

    /**
     * 取消连接测试
     */
    @CefMethod
    public void cancelLoginConnection() {
        patchUpgradeService.cancelLoginConnection();
    }

    /**
     * 加载扫描后的产品列表
     *
     * @return List<PatchUpgradeDeviceDto>
     */
    @CefMethod
    public List<PatchUpgradeDeviceDto> deviceList() {
        return patchUpgradeService.deviceList(Collections.emptyList());
    }

    /**
     * 加载补丁任务列表
     *
     * @return List<UpgradeTaskPackageHistory>
     */
    @CefMethod
    public List<UpgradeTaskPackageHistory> taskPackageList() {
        return patchUpgradeService.taskPackageList();
    }

    /**
     * 触发补丁升级
     *
     * @param deviceIdList     待升级的设备列表
     * @param packageHistory   加载的补丁包
     * @param patchUpgradeTask 用户的补丁升级选项
     */
    @CefMethod
    public void patchUpgrade(
            @CefParam("deviceIdList") List<String> deviceIdList,
            @CefParam("packageHistory") UpgradeTaskPackageHistoryDTO packageHistory,
            @CefParam("patchUpgradeTask") PatchUpgradeTaskDTO patchUpgradeTask
    ) {
        // An empty or null device list is rejected here with a BusinessException, so the page sees
        // the error; the upgrade itself runs on a background thread and this method returns before
        // any task finishes.
        if (CollectionUtils.isEmpty(deviceIdList)) {
            throw new BusinessException("数据异常!");
        }
        ThreadUtils.run(() -> patchUpgradeService
                .buildTaskThenExec(deviceIdList, packageHistory, patchUpgradeTask));
    }

    /**
     * 计算出execTaskPid的缩略图展示的数据
     *
     * @param taskPid 当前的任务PID
     * @return String 模拟字符截取的字符串
     */
    @CefMethod
    public String genScreenHtmlByTaskId(@CefParam("taskPid") String taskPid, @CefParam("taskId") String taskId) {
        // Each call first pushes the latest task record to the page, then builds the preview text.
        this.refreshTaskInfo(taskId);

        Optional<BaseTask<PatchUpgradeTaskDTO>> taskOptional = patchUpgradeService.getBaskTaskById(taskPid, taskId);
        if (taskOptional.isPresent()) {
            BaseTask<PatchUpgradeTaskDTO> baseTask = taskOptional.get();
            // Returns the task's simulated screen content as text, or "" when no task matches the
            // PID and id.
            return baseTask.getScreenSimulate().toString();
        }
        return "";
    }

    public void refreshTaskInfo(String taskId) {
        // A blank taskId skips the lookup and sends no event.
        if (StringUtils.isNotBlank(taskId)) {
            UpgradeTaskResult upgradeTaskResult = patchUpgradeService.getTaskInfoById(taskId);;
            PatchUpgradeUtils.dispatchEvent(new CustomEvent("patchUpgrade", "upgradeTaskDataRefresh",
                    MapUtil.of("taskInfoData", upgradeTaskResult)));
        }
    }

    /**
     * 任务列表删除操作
     *
     * @param taskPackageId 删除指定id
     */
    @CefMethod
    public boolean deleteTaskPackage(String taskPackageId) throws SQLException {
        return patchUpgradeService.deleteTaskPackage(taskPackageId);
    }

    /**
     * 创建的任务,在运行的设备,已完成的设备
     *
     * @param taskPackageId 指定的任务id
     */
    @CefMethod
    public List<UpgradeTaskResult> taskResultList(String taskPackageId) {
        return patchUpgradeService.taskResultList(taskPackageId);
    }

    /**
     * 是否存在正在运行的任务
     */
    @CefMethod
    public boolean hasRunningTask() {
        return patchUpgradeService.hasRunningTask();
    }

    /**
     * 定位日志文件
     *
     * @param taskPId        指定任务PID
     * @param type           指定定位的文件夹
     * @return 0:操作失败，1：操作成功
     */
    @CefMethod
    public Integer openLogDir(@CefParam("taskPID") String taskPId, @CefParam("type") Integer type) {
        Boolean flag = patchUpgradeService.openLogDir(taskPId, type);
        // The service's Boolean becomes 1 for TRUE and 0 otherwise, so null also counts as
        // failure.
        return Boolean.TRUE.equals(flag) ? 1 : 0;
    }

    /**
     * 打开指定日志文件
     *
     * @param taskPID  指定任务PID
     * @param deviceIp 日志文件名称
     * @return 0:操作失败，1：操作成功
     */
    @CefMethod
    public Integer openLogFileAndSelect(@CefParam("taskPID") String taskPID,
                                        @CefParam("deviceIp") String deviceIp) {
        Boolean flag = patchUpgradeService.openLogFileAndSelect(taskPID, deviceIp);
        // Same mapping as openLogDir: only TRUE gives 1.
        return Boolean.TRUE.equals(flag) ? 1 : 0;
    }

    /**
     * 获取日志内容
     */
    @CefMethod
    public String getLogFileText(@CefParam("taskPID") String taskPID,
                                 @CefParam("deviceIp") String deviceIp) throws IOException {
        return patchUpgradeService.getLogFileText(taskPID, deviceIp);
    }

    /**
     * 设备列表按选项导出
     *
     * @param ids 指定设备Id
     * @return int
     */
    @CefMethod
    public Integer exportDevice(@CefParam("ids") List<String> ids) {
        // The default file name ends with a 14-digit year-to-second timestamp and the .xls
        // extension.
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.xls"}, "EXCEL");
        File file = FileDialogUtils
                .openSaveDialog("补丁版本升级设备列表" + DateUtil.format(new Date(), DatePattern.PURE_DATETIME_FORMAT) + ".xls",
                        "请选择导出路径",
                        typeMap,
                        getBaseDialog());
        // Returns 0 when the user cancels the save dialog, -1 when the service reports FALSE, and
        // otherwise the number of ids requested. A null flag is treated as success, since only
        // FALSE is checked.
        if (file == null) {
            return 0;
        }
        Boolean flag = patchUpgradeService.exportDeviceToExcel(file, ids);
        if (Boolean.FALSE.equals(flag)) {
            return -1;
        }
        return ids.size();
    }

    /**
     * 动态表头-保存
     *
     * @param columnJson 表头配置JSON
     */
    @CefMethod
    public void columnSetting(String columnJson) {
        // The layout is saved under the user directory at patch-batch-upgrade/table-column.json;
        // touch creates the file and any missing parent folders, and each save replaces the whole
        // content.
        String workspace = InspectPathUtilsExt.getUserDir().getAbsolutePath();
        Path path = Paths.get(workspace, "patch-batch-upgrade", "table-column.json");
        File file = path.toFile();
        if (!file.exists()) {
            FileUtil.touch(file);
        }
        FileUtil.writeBytes(columnJson.getBytes(StandardCharsets.UTF_8), file);
    }

    /**
     * 查询动态表头-初始化查询
     *
     */
    @CefMethod
    public String getTableColumns() {
        String workspace = InspectPathUtilsExt.getUserDir().getAbsolutePath();
        Path path = Paths.get(workspace, "patch-batch-upgrade", "table-column.json");
        File file = path.toFile();
        // With no saved layout the page gets an empty string.
        if (!file.exists()) {
            return "";
        }
        return FileUtil.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * 选中后，直接导出
     *
     * @param ids 指定导出的ID
     * @return 0:取消导出，-1：操作失败，其他：导出的数量
     */
    @CefMethod
    public Integer exportReportAndLog(@CefParam("ids") List<String> ids) {
        // Uses the same return convention as exportDevice: 0 if cancelled, -1 on FALSE, otherwise
        // ids.size().
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.zip"}, "ZIP");
        String filename = "补丁版本升级报告和日志"
                + DateUtil.format(new Date(), DatePattern.PURE_DATETIME_FORMAT)
                + ".zip";

        File file = FileDialogUtils
                .openSaveDialog(filename,
                        "请选择导出路径",
                        typeMap,
                        getBaseDialog());
        if (file == null) {
            return 0;
        }
        Boolean flag = patchUpgradeService.exportReportAndLog(file, ids);
        if (Boolean.FALSE.equals(flag)) {
            return -1;
        }
        return ids.size();
    }

    @CefMethod
    public void updateTaskProgress(@CefParam("taskEndState") String taskEndState,
                                   @CefParam("progress") String progress,
                                   @CefParam("taskId") String taskId) {
        patchUpgradeService.updateTaskProgress(taskEndState, progress, taskId);
    }

    /**
     * Static, so it replaces the dialog for every instance of this handler.
     */
    public static void setBaseDialog(CefDialog baseDialog) {
        PatchUpgradeHandle.baseDialog = baseDialog;
    }

    public static CefDialog getBaseDialog() {
        return baseDialog;
    }
}
