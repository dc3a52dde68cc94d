/*
 * Adds a clickable icon to the workbench top bar that opens the 人工服务 dialog. init builds a label
 * with an 18-pixel-high icon, a tooltip and a hand cursor. getNode hands that label to the
 * workbench, so init must run first or getNode returns null. action loads the dialog from the
 * plugin's FXML through the injected per-instance loader.
 */
package com.prirarix.pctool.help.extension;

import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractTopMenuExtension;

import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;

public class ArtificialServiceTopMenu extends AbstractTopMenuExtension {

	@Inject
	@LocalInstance
	private FXMLLoader loader;
	private Label artificialServiceLbl;

	@Override
	protected void init() {
		artificialServiceLbl = new Label();
		artificialServiceLbl.setTooltip(new Tooltip("人工服务"));
		artificialServiceLbl.setCursor(Cursor.HAND);
		// preserveRatio scales the width to match the fixed 18-pixel height, so the icon keeps its
		// proportions.
		ImageView imageView = new ImageView("/image/artificial-service-icon.png");
		imageView.setFitHeight(18);
		imageView.setPreserveRatio(true);
		artificialServiceLbl.setGraphic(imageView);

	}

	@Override
	public Node getNode() {
		return artificialServiceLbl;
	}

	@Override
	public int getOrder() {
		return 2;
	}

	@Override
	public void action(StackPane contentPane, IEclipseContext context) {
		// The contentPane and context arguments are not used; the dialog opens on its own.
		DialogUtils.openWithFxml(loader, "人工服务", "platform:/plugin/com.prirarix.pctool.help/fxml/artificial-service.fxml");

	}

}
