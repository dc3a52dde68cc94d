/*
 * Setting-menu entry, with order key 2, that opens the update dialog unless a background update
 * currently holds UpdateDialog's lock. The page view is recorded whether or not the dialog was
 * shown, so the statistics count menu clicks rather than dialogs.
 */
package com.prirarix.pctool.extension;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.p2.ui.UpdateDialog;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractSettingMenuExtension;

import javax.inject.Inject;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

/**
 * 检测更新扩展.
 *
 */
public class UpdateSettingMenu extends AbstractSettingMenuExtension {

    @Inject
    private IProvisioningAgent p2Agent;

    @Inject
    private E4Application e4Application;

    @Inject
    private StatService statService;

    @Override
    public String getName() {
        return "检测更新";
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
    public void open() {
        // 后台更新运行中时不再弹出更新对话框
        if (!UpdateDialog.RUN_IN_BACKGROUND_LOCK.isLocked()) {
            UpdateDialog dialog = new UpdateDialog(p2Agent, e4Application, primaryStage);
            dialog.showModal();
        }
        // Reached on both paths, including when the lock check suppresses the dialog.
        String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/check-update";
        statService.pv(id, "用户打开系统设置中的检测更新");
    }

}
