/*
 * Home-screen quick entry for the subnet mask calculator. The home page reads its icon path,
 * title, order and validate flag. On open it builds a 700x600 web-view pane through SubNetUtils,
 * shows it in a dialog, then records a page view through the injected StatService.
 */
package com.prirarix.pctool.toolkit.subnet.extension;

import static com.prirarix.pctool.toolkit.subnet.util.SubnetContants.BUNDLE_PATH_PREFIX;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.home.extensionpoint.IHomeQuickEntry;
import com.prirarix.pctool.toolkit.subnet.util.SubNetUtils;

import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class SubnetToolkitQuickEntry implements IHomeQuickEntry {

    /**
     * Must be injected before open is called, because open uses it without a null check.
     */
    @Inject
    private StatService statService;

    @Override
    public String getIcon() {
        return BUNDLE_PATH_PREFIX + "/image/subnet.png";
    }

    @Override
    public String getName() {
        return "子网掩码计算器";
    }

    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void open(StackPane region, IEclipseContext context) {
        StackPane subNet = SubNetUtils.showSubNet(700, 600);

        // Modality.NONE leaves the home window usable while the calculator dialog stays open.
        DialogUtils.showWithWebView("子网掩码计算器", subNet, Modality.NONE);
        // 页面埋点统计
        String id = "pctool/com.prirarix.pctool.home/quick-entry/subcalc";
        statService.pv(id, "用户从首页打开了子网掩码计算器");
    }
}
