/*
 * Base for the settings JavaScript handlers, holding one static dialog reference that every
 * subclass shares.
 */
package com.prirarix.pctool.setting.controller.jshandler;

import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;

public abstract class AbstractSettingJsHandler implements CefJavaController {
    protected static CefDialog baseDialog;
}
