/*
 * Registers the device management entry in the workbench bottom menu and records a page view each
 * time that page has loaded.
 */
package com.prirarix.pctool.basic.extension;

import com.prirarix.pctool.basic.ui.page.DeviceManagerPage;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractBottomMenuExtension;

import javax.inject.Inject;

/**
 * 设备管理底部菜单扩展
 */
public class BasicBottomMenu extends AbstractBottomMenuExtension {

    public static final String BOTTOM_TEXT = "设备管理";

    @Inject
    private StatService statService;

    /**
     * 构造函数
     */
    public BasicBottomMenu() {
        // Passes the menu label, the icon URI, order 1 and the DeviceManagerPage class to the
        // superclass constructor.
        super(BOTTOM_TEXT, "platform:/plugin/com.prirarix.pctool.basic/image/menu-basic.png", 1,
              DeviceManagerPage.class);
    }

    @Override
    public void afterLoading() {
        String id = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/device-page";
        // Records a page view under this fixed statistics id through the injected StatService.
        this.statService.pv(id, "用户点击了设备管理");
    }
}
