/*
 * Gives empty bodies for three invoke overloads, aimed at a CefWindow, a CefDialog or no UI
 * container. Each takes a parameter and a result consumer, so a subclass overrides only the forms
 * it uses.
 */
package com.prirarix.pctool.common.misc.extension;

import com.prirarix.pctool.extensionpoint.definition.items.rpc.AbstractRpcExtensionPoint;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;

import java.util.function.Consumer;

public class BaseRpcExtensionPoint extends AbstractRpcExtensionPoint {
    public void invoke(CefWindow window, Object objParam, Consumer<Object> consumer) {
    }

    public void invoke(CefDialog cefDialog, Object objParam, Consumer<Object> consumer) {
    }

    public void invoke(Object objParam, Consumer<Object> consumer) {
    }

}
