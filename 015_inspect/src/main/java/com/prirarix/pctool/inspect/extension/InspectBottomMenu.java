/*
 * Bottom-menu extension for the inspection page. The superclass gets the name, icon, position
 * value and page class; after loading, the superclass's page field is cached under the
 * inspect-main FXML path and a page view is recorded.
 */
package com.prirarix.pctool.inspect.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.inspect.ui.page.InspectMainPage;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractBottomMenuExtension;

import javax.inject.Inject;

public class InspectBottomMenu extends AbstractBottomMenuExtension {
	public static final String INSPECT_BOTTOM_MENU_NAME = "健康体检";

	@Inject
	private StatService statService;

	public <T> InspectBottomMenu() {
		super(INSPECT_BOTTOM_MENU_NAME, "platform:/plugin/com.prirarix.pctool.inspect/image/menu-inspect.png", 2, InspectMainPage.class);
	}

	@Override
	public void afterLoading() {
		// Stores page in the FxmlLoaderUtils cache map, keyed by the inspect-main.fxml platform
		// path.
		FxmlLoaderUtils.getCacheMap().put("platform:/plugin/com.prirarix.pctool.inspect/fxml/inspect-main.fxml", page);
		String id = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/inspect-page";
		// Runs on every afterLoading call, so each call records one more page view under this
		// fixed id.
		statService.pv(id, "用户点击了健康巡检");
	}
}
