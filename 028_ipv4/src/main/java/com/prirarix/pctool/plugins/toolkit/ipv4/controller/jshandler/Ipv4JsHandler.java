/*
 * Registers itself with ToolkitService as the handler for tool id "ipv4_sub_calc". On exec it
 * opens one subnet-calculator dialog, or brings an already open one to the front. The open dialog
 * is stored through setCurrentWindow, and every @CefMethod here acts on that stored window. The
 * stored window is cleared when the dialog is destroyed or when closeDialog runs. requestClose
 * only notifies the page, while closeDialog actually closes the window.
 */
package com.prirarix.pctool.plugins.toolkit.ipv4.controller.jshandler;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.ipv4.i18n.Ipv4NLSMessage;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * js调用java公共控制类
 *
 */
@Creatable
@Singleton
public class Ipv4JsHandler extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle, CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(Ipv4JsHandler.class);
    /**
     * PAGE is the outer page; MAIN_PAGE is passed to it URL-encoded in the src query parameter.
     */
    public static final String PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.ipv4/web/ipv4/index.html";
    public static final String MAIN_PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.ipv4/web/ipv4/main.vue";
    /**
     * Module name set on every custom event this class sends to the page.
     */
    public static final String MODULE_NAME = "IPv4";

    /**
     * Static, so shared by all instances. It is reset to false when a dialog opens and set to true
     * in closeDialog.
     */
    private static final AtomicBoolean closeFlag = new AtomicBoolean(false);
    @Inject
    private ToolkitService toolkitService;

    /**
     * Runs after injection, so toolkitService is already set when registering.
     */
    @PostConstruct
    public void register() {
        this.toolkitService.register(this);
    }

    @Override
    public boolean useful(String toolId) {
        // Exact, case-sensitive match; any other id is left to other handlers.
        return "ipv4_sub_calc".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // Keeps one dialog at a time: an open, unclosed dialog is only activated and no new one is
        // created.
        CefDialog cefDialog = getCurrentWindow();
        if (cefDialog != null && !cefDialog.isClosed()) {
            cefDialog.activeWindow();
            return;
        }
        // 创建窗口
        cefDialog = CefDialogUtils.openEmptyDialog(null, false, Rect.of(1100, 650), Ipv4NLSMessage.ipv4_ipv4_subnet_calculator);
        // 加载页面
        StringBuilder sb = new StringBuilder(256);
        // The title and src are encoded as UTF-8 query values. That charset is always supported,
        // so the catch only logs.
        try {
            sb = sb.append(PAGE).append("?title=")
                    .append(URLEncoder.encode(Ipv4NLSMessage.ipv4_ipv4_subnet_calculator, StandardCharsets.UTF_8.name()))
                    .append("&src=").append(URLEncoder.encode(MAIN_PAGE, StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.toString());
        }

        // Exposes this object's @CefMethod methods to the loaded page.
        cefDialog.bindJavaMethods(this);
        cefDialog.loadUrl(sb.toString());
        // Stores the dialog so later exec calls and page callbacks find it.
        setCurrentWindow(cefDialog);
        closeFlag.set(false);
        cefDialog.addWindowCloseEventHandler(event -> {
        });
        // Clearing on destroy lets the next exec open a fresh dialog.
        cefDialog.addWindowDestroyEventHandler(event -> {
            setCurrentWindow(null);
        });
    }

    @CefMethod
    public void showTab(@CefParam("activeName") String tabName) {
        // Sends the tab name to the page as a "goTab" event.
        JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, "goTab", tabName));
    }

    @CefMethod
    public void requestSmall() {
        getCurrentWindow().minimizedWindow();
    }

    @CefMethod
    public void requestBig() {
        getCurrentWindow().restoreWindow();
    }

    @CefMethod
    public void requestClose() {
        CustomEvent event = new CustomEvent();
        event.setModule(MODULE_NAME);
        event.setEvent("closeDialogListener");
        event.setDetail(Boolean.TRUE);
        // Dispatches "closeDialogListener" with detail true on a separate thread; the window
        // itself stays open here.
        ThreadUtils.run(() -> JfxCefUtils.dispatchEvent(getCurrentWindow(), event));
    }

    @CefMethod
    public void closeDialog() {
        // 设置关闭标志
        closeFlag.set(true);
        // Asks the window to close, then drops the stored reference.
        getCurrentWindow().requestClose();
        setCurrentWindow(null);
    }

    @Override
    public Object getCefJavaField(String filedName) {
        // Field lookups from the page are handed to JfxCefUtils.
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
