/*
 * Binds the offline login dialog's page to its window, so the page can ask the dialog to close.
 */
package com.prirarix.pctool.login.controller.jshandler.binder;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;

public class OfflineLoginDialogBinder extends DefaultCefWindowBinder<CefWindow> {


    /**
     * Overridden only to add CefMethod; the behaviour is the inherited close.
     */
    @Override
    @CefMethod
    public void requestClose() {
        super.requestClose();
    }
}
