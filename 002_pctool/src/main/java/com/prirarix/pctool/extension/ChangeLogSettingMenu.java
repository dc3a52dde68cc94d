/*
 * Setting-menu entry, with order key 3, that opens the version-history dialog modally over the
 * primary stage and then records a page view under a fixed statistics id.
 */
package com.prirarix.pctool.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.p2.ui.ChangelogDialog;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractSettingMenuExtension;

import javax.inject.Inject;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

/**
 * 版本历史扩展.
 *
 */
public class ChangeLogSettingMenu extends AbstractSettingMenuExtension {

    @Inject
    private IProvisioningAgent p2Agent;

    @Inject
    private StatService statService;

    @Override
    public String getName() {
        return "版本历史";
    }

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void open() {
        ChangelogDialog dialog = new ChangelogDialog(p2Agent, primaryStage);
        // showModal ends in stage.show() rather than a blocking wait, so this returns at once and
        // the page view is recorded before the dialog is closed.
        dialog.showModal();
        String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/version-history";
        statService.pv(id, "用户打开系统设置中的版本历史");
    }

}
