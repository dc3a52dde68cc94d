/*
 * Launches the IT cloud delivery toolkit for the id "it_cloud_delivery" by forwarding to a handler
 * in another module through the CEF query bridge; this class opens no dialog of its own.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IT 云交付工具包 界面
 */
@Creatable
@Singleton
public class ITCloudDeliveryToolkitHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(ITCloudDeliveryToolkitHandle.class);

    @Override
    public boolean useful(String toolId) {
        return "it_cloud_delivery".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // The target is addressed as "class#method", and no argument is passed to it.
        JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.toolkit.itcloud.controller.jshandler.DeliveryToolkitHandler#open", null);
    }
}
