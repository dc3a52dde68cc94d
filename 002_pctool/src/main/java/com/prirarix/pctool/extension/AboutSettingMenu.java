/*
 * Setting-menu entry, with order key 6, that opens the about dialog over the primary stage. It
 * records a page view under a fixed statistics id each time it is opened, even when building the
 * dialog fails.
 */
package com.prirarix.pctool.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.p2.ui.AboutDialog;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractSettingMenuExtension;

import java.io.IOException;

import javax.inject.Inject;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * About软件菜单扩展.
 *
 */
public class AboutSettingMenu extends AbstractSettingMenuExtension {

    private static final Logger LOGGER = LoggerFactory.getLogger(AboutSettingMenu.class);


    @Inject
    private IProvisioningAgent p2Agent;

    @Inject
    private StatService statService;

    @Override
    public String getName() {
        return "关于软件";
    }

    @Override
    public int getOrder() {
        // Sort key among the setting-menu entries; the update entry uses 2 and the version-history
        // entry uses 3.
        return 6;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void open() {
        try {
            AboutDialog dialog = new AboutDialog(p2Agent, primaryStage);
            dialog.showModal();
        } catch (IOException e) {
            // Only the message is logged and the method carries on, so the page view below is
            // still recorded when the AboutDialog constructor throws.
            LOGGER.error(e.getMessage());
        }
        String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/about-software";
        statService.pv(id, "用户打开系统设置中的关于软件");
    }

}
