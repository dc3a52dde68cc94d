/*
 * JavaScript-callable handler that lets a settings page start the help document download. It
 * delegates to the injected HelpDocumentService and hands it the shared settings dialog.
 */
package com.prirarix.pctool.setting.controller.jshandler;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.setting.service.HelpDocumentService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class HelpDocumentJsHandler extends AbstractSettingJsHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HelpDocumentJsHandler.class);

    @Inject
    private HelpDocumentService helpDocumentService;

    @Override
    public Object getCefJavaField(String filedName) {
        // Field lookups from the page are resolved by JfxCefUtils.getFieldFinder.
        return JfxCefUtils.getFieldFinder(filedName);
    }


    /**
     * 下载帮助文档
     */
    @CefMethod
    public void downloadFile() {
        // baseDialog is the static dialog last opened by SettingJsHandler, so the download is tied
        // to that window; it is null if no settings dialog has been opened yet.
        helpDocumentService.downloadFile(baseDialog);
    }

}
