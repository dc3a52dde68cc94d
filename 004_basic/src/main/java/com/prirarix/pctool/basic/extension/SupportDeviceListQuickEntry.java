/*
 * Home-page quick entry that, when opened, shows the supported-device list from an FXML view in a
 * dialog and then records a page view through StatService. It is always enabled, reports order 2
 * for placement among the quick entries, and gives its icon as a platform bundle path.
 */
package com.prirarix.pctool.basic.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.home.extensionpoint.IHomeQuickEntry;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;

public class SupportDeviceListQuickEntry implements IHomeQuickEntry{

    @Inject
    private StatService statService;
    
    @Inject @LocalInstance
    private FXMLLoader loader;

    @Override
    public String getIcon() {
        return "platform:/plugin/com.prirarix.pctool.basic/image/support-device.png";
    }

    @Override
    public String getName() {
        return "支持设备列表";
    }

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void open(StackPane containerPane, IEclipseContext context) {
        // The loader is injected with @LocalInstance, so this entry gets its own FXMLLoader; the
        // containerPane and context arguments are not used.
        DialogUtils.openWithFxml(loader, "可巡检设备列表", "platform:/plugin/com.prirarix.pctool.basic" + "/fxml/support-device-list.fxml");
        String id = "pctool/com.prirarix.pctool.home/quick-entry/support-device";
        statService.pv(id, "用户从首页打开了支持巡检设备列表");
    }

}
