/*
 * Base for entries in the settings popup: SettingMenuService keeps those whose validate is true,
 * sorted by getOrder, and SettingTopMenu lists getName and calls open on click.
 */
package com.prirarix.pctool.ui.workbench.extensionpoint;

import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

public abstract class AbstractSettingMenuExtension {

	@Inject
	protected Stage primaryStage;

	@Inject
	protected IEclipseContext context;

	public abstract String getName();

	protected int getOrder() {
		return 0;
	}

	protected boolean validate() {
		return true;
	}

	public abstract void open();
	
}
