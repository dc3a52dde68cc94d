/*
 * Opens a single window that lists the device models the patch upgrade supports, and answers that
 * window's keyword searches through PatchUpgradeService. The window is kept in a static reference:
 * showSupportDialog sets it and requestClose clears it. While the reference is set, a new call
 * only brings the existing window forward.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.toolkit.entity.PatchUpgradeSupportDevice;
import com.prirarix.pctool.plugins.toolkit.service.PatchUpgradeService;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class PatchUpgradeSupportDeviceHandle implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatchUpgradeSupportDeviceHandle.class);

    private static CefDialog baseDialog;

    @Inject
    private PatchUpgradeService patchUpgradeService;

    /**
     * 显示支持设备列表
     */
    @CefMethod
    public void showSupportDialog() {
        // Only null is tested, not whether the window has closed, so the reference has to be
        // cleared through requestClose before a new window can open.
        if (baseDialog != null) {
            baseDialog.activeWindow();
            return;
        }
        String url = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/patch_upgrade/src/views/device/support-device-list.vue";
        // Passing this binds supportList and requestClose to the page.
        baseDialog = CefDialogUtils.openDialog(null, false, new Rect(832, 600), "支持产品列表", url, this, null);
    }

    /**
     * 查询支持的设备列表
     *
     * @param keyword 关键字查询 modelName
     * @return List<PatchUpgradeSupportDevice>
     */
    @CefMethod
    public List<PatchUpgradeSupportDevice> supportList(String keyword) {
        return patchUpgradeService.supportDeviceList(keyword);
    }

    @CefMethod
    public void requestClose() {
        // The window is closed first, then the reference is cleared, so the next showSupportDialog
        // opens a fresh window.
        baseDialog.requestClose();
        baseDialog = null;
    }
    public static void setBaseDialog(CefDialog baseDialog) {
        PatchUpgradeSupportDeviceHandle.baseDialog = baseDialog;
    }

    public static CefDialog getBaseDialog() {
        return baseDialog;
    }
}
