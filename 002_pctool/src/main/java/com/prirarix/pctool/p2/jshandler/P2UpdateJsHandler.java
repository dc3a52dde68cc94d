/*
 * Serves calls from the embedded browser page of the update dialogs. Its CefMethod entries restart
 * the application, show the progress dialog, postpone the reminder, or build a sample changelog
 * dialog. State is shared with the other update code through the static dialog fields of
 * P2UpdateContext, and the injector creates one instance.
 */
package com.prirarix.pctool.p2.jshandler;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.jshandler.AbstractBaseCefDialogJsHandler;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.p2.entity.Changelog;
import com.prirarix.pctool.p2.entity.ChangelogItem;
import com.prirarix.pctool.p2.entity.ModuleChangeLog;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;
import com.prirarix.pctool.p2.misc.P2UpdateContext;
import com.prirarix.pctool.p2.misc.P2UpdateUI;
import com.prirarix.pctool.p2.service.P2UpdateService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * p2自更新Js处理器
 */
@Creatable
@Singleton
public class P2UpdateJsHandler extends AbstractBaseCefDialogJsHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(P2UpdateJsHandler.class);

    @Inject
    private IProvisioningAgent p2Agent;

    @Inject
    private E4Application e4Application;
    @Inject
    private P2UpdateService p2UpdateService;

    /**
     * Kept on the singleton across calls; openUpgrade appends to both lists without clearing them,
     * so after two calls there are four module entries that share one list of six items.
     */
    List<ModuleChangeLog> changeLogs = new ArrayList<>();
    List<ChangelogItem> changelogItems = new ArrayList<>();

    @Deprecated
    @CefMethod
    public void openUpgrade() {
        Changelog newChangelog = new Changelog();
        // Builds three items, each with two lines that end in the loop index; the first item, for
        // example, holds the fix text followed by 0 and the optimize text followed by 0.
        for (int i = 0; i < 3; i++) {
            ChangelogItem changelogItem = new ChangelogItem();
            List<String> items = new ArrayList<>();
            items.add(P2NLSMessage.p2_update_fix_known_issue + i);
            items.add(P2NLSMessage.p2_update_optimize + i);
            changelogItem.setChangeItems(items);
            changelogItems.add(changelogItem);
        }
        newChangelog.setChangelogItems(changelogItems);
        // The same module entry is added twice, both forced and both pointing at one shared
        // changelog.
        changeLogs.add(
            ModuleChangeLog.builder()
                .isForceUpdate(true)
                .moduleName("main-app")
                .featureId("com.prirarix.pctool.main-app")
                .changelog(newChangelog)
                .build());
        changeLogs.add(
            ModuleChangeLog.builder()
                .isForceUpdate(true)
                .moduleName("main-app")
                .featureId("com.prirarix.pctool.main-app")
                .changelog(newChangelog)
                .build());
        // The dialog is kept in P2UpdateContext so other update code can reach it.
        P2UpdateContext.updateTipsDialog = P2UpdateUI.createChangelogUI(changeLogs, true, null, true);
    }

    /**
     * 重启
     */
    @CefMethod
    public void popoverRestart() {
        e4Application.restart();
    }

    /**
     * 升级弹窗立即升级
     */
    @CefMethod
    public void popoverUpgradeNow() {
        // The progress dialog is present only if other update code has set it; when it is, it is
        // made modal before being shown, and otherwise the page gets an info message saying there
        // is no version information.
        if (P2UpdateContext.updateProgressDialog != null) {
            P2UpdateContext.updateProgressDialog.setModal(true);
            P2UpdateContext.updateProgressDialog.showWindow();
        } else {
            CefDialogUtils.showInnerMessage(P2NLSMessage.p2_update_no_version_info, "info");
        }
    }

    @CefMethod
    public void updateRemindLater() {
        p2UpdateService.updateRemindLater();
    }
}
