/*
 * Adds a toolbox entry to the workbench bottom menu, linked to ToolkitMainPage, and reports a
 * page-view statistic whenever its afterLoading hook runs.
 */
package com.prirarix.pctool.toolkit.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.toolkit.ui.page.ToolkitMainPage;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractBottomMenuExtension;

import javax.inject.Inject;

public class ToolkitBottomMenu extends AbstractBottomMenuExtension {

    public static final String BOTTOM_TEXT = "工具百宝箱";
    @Inject
    private StatService statService;

    /**
     * Hands the superclass the menu text, the plugin icon URI, the value 6 and the page class to
     * open.
     */
    public <T> ToolkitBottomMenu() {
        super(BOTTOM_TEXT, "platform:/plugin/com.prirarix.pctool.toolkit/image/menu-toolkit.png", 6, ToolkitMainPage.class);
    }

    @Override
    public void afterLoading() {
        // The statistic is recorded under this fixed id with a fixed description, whichever user
        // opens it.
        String id = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/toolkit-page";
        statService.pv(id, "用户点击了工具百宝箱");
    }
}
