/*
 * Launches the log desensitize tool for the id "log-desensitize" by forwarding to a handler in
 * another module through the CEF query bridge. If the query throws a NullPointerException, the
 * user is shown an alert instead.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class LogDesensitizeToolkitHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogDesensitizeToolkitHandle.class);

    @Override
    public boolean useful(String toolId) {
        return "log-desensitize".equals(toolId);

    }

    private final AtomicReference<CefDialog> logDesensitizeDialog = new AtomicReference<>();

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        String toolId = toolkitDto.getToolId();
        try {
            // useful already limits calls to this id, so this check repeats that condition, and
            // any other id does nothing.
            if ("log-desensitize".equals(toolId)) {
                JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.logdesensitize.controller.jshandler.LogDesensitizeJsHandler#openLogDesensitize", null);
            }
        }catch (NullPointerException e) {
            CefDialogUtils.showInnerAlert("错误", "没有找到日志脱敏工具，无法启动", "error");
        }
    }

}
