/*
 * Base for top-bar entries: TopMenuService injects each one, keeps it when validate is true, calls
 * init, and sorts by getOrder descending; getNode supplies the control, action handles activation.
 */
package com.prirarix.pctool.ui.workbench.extensionpoint;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

public abstract class AbstractTopMenuExtension {

	@Inject
	protected Stage primaryStage;

	@Inject
	protected IEclipseContext context;

	protected void init() {

	}

	public abstract Node getNode();

	protected int getOrder() {
		return 0;
	}

	protected boolean validate() {
		return true;
	}

	public abstract void action(StackPane contentPane, IEclipseContext context);

	public void postAction() {

	}

}
