/*
 * Adds an always-enabled 帮助说明 entry at order 1 to the settings menu; its open delegates entirely
 * to HelpService.showDialog.
 */
package com.prirarix.pctool.help.extension;

import com.prirarix.pctool.help.service.HelpService;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractSettingMenuExtension;

import javax.inject.Inject;

public class HelpSettingMenu extends AbstractSettingMenuExtension {

	@Inject
	private HelpService helpService;

	@Override
	public String getName() {
		return "帮助说明";
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public void open() {
		helpService.showDialog();
	}

}
