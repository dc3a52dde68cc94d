/*
 * Launches a speed-test tool whose start-script path is stored in the toolkit table, shows it in a
 * small dialog, and handles its download and install steps. exec checks that the stored path
 * exists and reuses an open dialog. Otherwise it runs the script through SpeedTestService and
 * records a failed start in startupStatus. The page then calls getSpeedTestInfo to read the
 * service address and that status. Closing the dialog runs the matching stop script and resets the
 * status, while the download methods pass their work to the service and the shared download
 * manager.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolKitExCmdDto;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.Toolkit;
import com.prirarix.pctool.plugins.toolkit.entity.enums.StartupStatus;
import com.prirarix.pctool.plugins.toolkit.i18n.ToolkitNLSMessage;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.DownloadManageService;
import com.prirarix.pctool.plugins.toolkit.service.SpeedTestService;
import com.prirarix.pctool.plugins.toolkit.task.DownloadTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class SpeedTestToolkitHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpeedTestToolkitHandle.class);

    @Inject
    private ToolkitDao toolkitDao;

    @Inject
    private SpeedTestService speedTestService;

    public static final String PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/speed_test/index.vue";


    /**
     * 端口号
     */
    private static final String PORT = "9999";

    /**
     * 访问地址
     */
    private static final String SPEED_TEST_URI = "/speedtest";

    /**
     * 标记当前测速工具运行状态
     */
    private String startupStatus = StartupStatus.STARTUP_SUCCESS.getText();

    @Override
    public boolean useful(String toolId) {
        // Matches only this exact tool id, so this handle serves that one toolkit entry.
        return "speed_test_tool".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // 判断工具地址是否可用
        Toolkit entity = toolkitDao.createLambdaQuery()
                .andEq(Toolkit::getToolId, toolkitDto.getToolId())
                .single("URL");
        // No record for the tool id means the tool was never downloaded or linked, so the user is
        // told so and nothing is started.
        if (entity == null) {
            CefDialogUtils.showInnerMessage(ToolkitNLSMessage.toolkit_speed_test_download_or_associate, "error");
            return;
        }

        String url = entity.getUrl();
        File file = new File(url);
        // A record whose path no longer points to an existing file gets the same message, so a
        // deleted install is caught before any script runs.
        if (!file.exists()) {
            CefDialogUtils.showInnerMessage(ToolkitNLSMessage.toolkit_speed_test_download_or_associate, "error");
            return;
        }

        CefDialog cefDialog = getCurrentWindow();
        // An open dialog is brought to the front instead of running the start script a second
        // time.
        if (cefDialog != null) {
            cefDialog.activeWindow();
            LOGGER.info("cefDialog，{}", cefDialog.getResult());
            return;
        }

        LOGGER.info(ToolkitNLSMessage.toolkit_speed_test_popup_not_found_create);

        // 运行命令
        if (!speedTestService.runBat(url)) {
            // Only a failure is recorded here. The status starts as success and is reset to
            // success when the dialog closes, so the page reads the result of this start.
            startupStatus = StartupStatus.STARTUP_FAIL.getText();
        }
        String startFilePath = url;

        cefDialog = CefDialogUtils.openDialog(
                null,
                false,
                Rect.of(530, 280),
                ToolkitNLSMessage.toolkit_speed_test_intranet_speed_test_tool,
                PAGE,
                this,
                CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN
        );

        // On close, a path ending in start.bat becomes the same path ending in stop.bat. A path
        // without start.bat is run unchanged.
        cefDialog.addWindowDestroyEventHandler(event -> {
            // 弹窗关闭停止测速服务
            String shutdown = startFilePath.replace("start.bat", "stop.bat");
            speedTestService.runBat(shutdown);
            // 弹窗关闭后重置运行状态
            startupStatus = StartupStatus.STARTUP_SUCCESS.getText();
            LOGGER.info(ToolkitNLSMessage.toolkit_speed_test_intranet_speed_test_tool_destroyed);
        });

        setCurrentWindow(cefDialog);
        LOGGER.info(ToolkitNLSMessage.toolkit_speed_test_command_start_popup);


    }

    /**
     * 获取测速工具信息
     */
    @CefMethod
    public Map<String, Object> getSpeedTestInfo() {
        Map<String, Object> result = new HashMap<>();
        String ipAddress = speedTestService.getLocalIpAddress();
        result.put("url", "http://" + ipAddress + ":" + PORT + SPEED_TEST_URI);
        result.put("startupStatus", startupStatus);
        return result;
    }

    @Override
    public boolean isNeedDownloadForUpdate() {
        // Always reports that an update needs a fresh download.
        return true;
    }

    @Override
    public boolean isNeedDownload(ToolkitDto.Toolkit toolkitDto) {

        Toolkit entity = toolkitDao.createLambdaQuery()
                .andEq(Toolkit::getToolId, toolkitDto.getToolId())
                .single("URL");
        // A missing record, a blank path or a path to a missing file all mean the tool must be
        // downloaded first.
        if (entity == null || StringUtils.isBlank(entity.getUrl())) {
            return true;
        }
        File file = new File(entity.getUrl());
        return !file.exists();
    }

    @Override
    public void download(ToolkitDto.Toolkit toolkitDto) {
        speedTestService.download(toolkitDto);
    }

    @Override
    public void install(ToolkitDto.Toolkit toolkitDto) {
        speedTestService.install(toolkitDto);
    }

    @Override
    public void cancelDownload(ToolkitDto.Toolkit toolkitDto) {
        // Download tasks are looked up in the shared manager by tool id. If none is found, nothing
        // is running and the request is only logged.
        DownloadTask downloadTask = DownloadManageService.INSTANCE.getTask(toolkitDto.getToolId());
        if (downloadTask == null) {
            LOGGER.info(ToolkitNLSMessage.toolkit_speed_test_task_not_found, toolkitDto.getToolId());
            return;
        }
        downloadTask.cancel();
    }

    @Override
    public void handleExtensionCommand(ToolkitDto.Toolkit toolkit, ToolKitExCmdDto cmd) {
        ToolkitHandle.super.handleExtensionCommand(toolkit, cmd);
    }
}
