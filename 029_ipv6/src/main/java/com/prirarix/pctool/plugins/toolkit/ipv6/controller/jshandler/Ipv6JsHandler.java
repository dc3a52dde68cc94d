/*
 * Registers itself with ToolkitService as the handler for the "ipv6_subnet" tool, opens or
 * refocuses a single IPv6 subnet calculator dialog, and answers window requests from that page.
 * The open dialog is held in the binder's current-window slot: exec fills it, while the destroy
 * handler and closeDialog clear it. Closing takes two calls: requestClose only sends a
 * closeDialogListener event to the page, while closeDialog sets closeFlag and actually closes the
 * window.
 */
package com.prirarix.pctool.plugins.toolkit.ipv6.controller.jshandler;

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
import com.prirarix.pctool.plugins.toolkit.ipv6.constants.Ipv6Constants;
import com.prirarix.pctool.plugins.toolkit.ipv6.i18n.Ipv6NLSMessage;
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
 * Ipv6JsHandler.
 */
@Creatable
@Singleton
public class Ipv6JsHandler extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle,
    CefJavaController {

  /**
   * 声明一个日志对象.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Ipv6JsHandler.class);

  /**
   * 页面视图路径.
   */
  public static final String PAGE =
      "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.ipv6/web/ipv6/index.html";

  /**
   * 首页视图路径.
   */
  public static final String MAIN_PAGE =
      "http://platform/plugin/com.prirarix.pctool.plugins.toolkit.ipv6/web/ipv6/main.vue";

  /**
   * 关闭窗口标志.
   */
  private static final AtomicBoolean closeFlag = new AtomicBoolean(false);

  /**
   * toolkitService.
   */
  @Inject
  private ToolkitService toolkitService;

  /**
   * 初始化方法.
   */
  @PostConstruct
  public void register() {
    // 注册ipv6功能
    this.toolkitService.register(this);
  }

  /**
   * Matching is exact, so only the id "ipv6_subnet" routes here; null or other ids return false.
   */
  @Override
  public boolean useful(String toolId) {
    return "ipv6_subnet".equals(toolId);
  }

  @Override
  public void exec(ToolkitDto.Toolkit toolkitDto) {
    // An open dialog is reused: it is brought to the front and no second dialog is created.
    CefDialog window = this.getCurrentWindow();
    if (window != null && !window.isClosed()) {
      window.activeWindow();
      return;
    }
    // 设置IPv6子网计算器的弹框配置
    CefDialog cefDialog = CefDialogUtils.openEmptyDialog(null, false, Rect.of(1100, 650),
        Ipv6NLSMessage.ipv6_subnet_calculator);
    // Builds PAGE?title=...&src=... with both values URL-encoded, so the localized title and the
    // nested page URL survive as query parameters.
    StringBuilder builder = new StringBuilder(256);
    try {
      builder = builder.append(PAGE)
          .append("?title=")
          .append(URLEncoder.encode(Ipv6NLSMessage.ipv6_subnet_calculator,
              StandardCharsets.UTF_8.name()))
          .append("&src=")
          .append(URLEncoder.encode(MAIN_PAGE, StandardCharsets.UTF_8.name()));
    } catch (UnsupportedEncodingException e) {
      // UTF-8 support is required by the Java platform, so this branch should not run; if it did,
      // whatever was already appended is still loaded.
      LOGGER.error(e.toString());
    }
    // Methods are bound before the URL loads so they are available once the page runs.
    cefDialog.bindJavaMethods(this);
    cefDialog.loadUrl(builder.toString());
    this.setCurrentWindow(cefDialog);
    // 关闭标志
    closeFlag.set(false);
    cefDialog.addWindowCloseEventHandler(event -> {
    });
    // Destroying the window clears the slot, so the next exec opens a fresh dialog instead of
    // reusing a dead one.
    cefDialog.addWindowDestroyEventHandler(event -> this.setCurrentWindow(null));
  }

  /**
   * ShowTab方法.
   *
   * @param tabName tab页标识
   */
  @CefMethod
  public void showTab(@CefParam("activeName") String tabName) {
    // 分发事件
    JfxCefUtils.dispatchEvent(this.getCurrentWindow(),
        new CustomEvent(Ipv6Constants.MODULE_NAME, "goTab", tabName));
  }

  /**
   * 当前窗口最小化显示.
   */
  @CefMethod
  public void requestSmall() {
    // Acts on the dialog stored by exec.
    this.getCurrentWindow().minimizedWindow();
  }

  /**
   * 恢复当前最小化窗口.
   */
  @CefMethod
  public void requestBig() {
    this.getCurrentWindow().restoreWindow();
  }

  /**
   * 关闭.
   */
  @CefMethod
  public void requestClose() {
    // Closes nothing itself; it tells the page through a closeDialogListener event whose detail is
    // true.
    CustomEvent event = new CustomEvent();
    event.setModule(Ipv6Constants.MODULE_NAME);
    event.setEvent("closeDialogListener");
    event.setDetail(true);

    ThreadUtils.run(() -> JfxCefUtils.dispatchEvent(this.getCurrentWindow(), event));
  }

  /**
   * 关闭弹框.
   */
  @CefMethod
  public void closeDialog() {
    // Marks the close as confirmed, closes the window, then clears the slot so a later exec
    // creates a new dialog.
    closeFlag.set(true);
    this.getCurrentWindow().requestClose();
    this.setCurrentWindow(null);
  }

  @Override
  public Object getCefJavaField(String filedName) {
    // Field lookups from the page are passed to JfxCefUtils with the requested name as given.
    return JfxCefUtils.getFieldFinder(filedName);
  }


}
