/*
 * Serves a config-view dialog: it reads a config file's content through the injected service and
 * passes edits back to that service for saving. A read failure is logged and shown inside this
 * dialog, and the page gets an empty string. An update passes the stored parent window to the
 * service, so callers set it first with setParentWindow.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.service.BatchConfigOpeningViewConfigService;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务完成比对配置文件控制器绑定类。
 * 
 */
@Creatable
public class BatchConfigOpeningViewConfigDialogBinder extends DefaultCefWindowBinder<CefDialog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOpeningViewConfigDialogBinder.class);
    /**
     * Null until setParentWindow is called; updateConfigFileContent passes it to the service as it
     * stands.
     */
    protected CefWindow parentWindow;

    @Inject
    private BatchConfigOpeningViewConfigService viewConfigService;

    @Inject
    protected StatisticsService statisticsService;

    /**
     * 获取配置文件内容
     * 
     * @param filePath 入参 文件路径
     * @return String 获取到的配置文件内容
     */
    @CefMethod
    public String getConfigFileContent(String filePath) {
        // If the read throws, the error is logged, an error message is shown in this dialog, and
        // an empty string is returned instead of an error.
        try {
            return viewConfigService.getConfigFileContent(filePath);
        } catch (Exception e) {
            LOGGER.error(BatchConfigNLSMessage.batch_config_view_config_failed, e);
            CefDialogUtils.showInnerMessage(this.getCurrentWindow(),
                BatchConfigNLSMessage.batch_config_view_config_failed_file_not_found, "error");
            return "";
        }
    }

    /**
     * 更新配置文件内容
     * 
     * @param id 入参 任务Id
     * @param fileName 入参 文件名
     * @param command 入参 运行命令
     * @param filePath 入参 文件路径
     * @return String 更新结果消息
     */
    @CefMethod
    public String updateConfigFileContent(@CefParam(value = "id") String id,
        @CefParam(value = "fileName") String fileName, @CefParam(value = "command") String command,
        @CefParam(value = "filePath") String filePath) {
        // Unlike the read path there is no catch here, so a service exception reaches the caller,
        // and the service's returned message goes back to the page unchanged.
        return viewConfigService.updateConfigFileContent(this.parentWindow, id, fileName, command, filePath);
    }

    public void setParentWindow(final CefWindow parentWindow) {
        this.parentWindow = parentWindow;
    }

    public CefWindow getParentWindow() {
        return this.parentWindow;
    }
}
