/*
 * Builds the settings button for the top bar and a popup listing every settings entry that
 * SettingMenuService returns. init must run before getNode or action, because both use the button
 * and popup that init creates. init makes an empty list view and hands the filling of it to
 * ThreadUtils.run, so items may arrive after the popup exists. Clicking an item calls that
 * extension's open, and moving the mouse off the list hides the popup.
 */
package com.prirarix.pctool.ui.workbench.extension;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXPopup;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractSettingMenuExtension;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractTopMenuExtension;
import com.prirarix.pctool.ui.workbench.extensionpoint.SettingMenuService;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingTopMenu extends AbstractTopMenuExtension {
	private static final Logger LOGGER = LoggerFactory.getLogger(SettingTopMenu.class);

	@Inject
	private @LocalInstance FXMLLoader loader;

	@Inject
	private SettingMenuService settingMenuService;

	private JFXButton settingBtn;
	private JFXPopup popup;

	@Override
	public void init() {
		// The icon is scaled to 16x16 whatever the image file's own size.
		ImageView sysImageView = new ImageView("/image/setting.png");
		sysImageView.setFitHeight(16);
		sysImageView.setFitWidth(16);
		settingBtn = new JFXButton();
		settingBtn.setCursor(Cursor.HAND);
		settingBtn.setRipplerFill(Color.WHITE);
		settingBtn.setTooltip(new Tooltip("系统设置"));
		settingBtn.setGraphic(sysImageView);
		settingBtn.setTranslateX(-10);

		JFXListView<Node> listView = new JFXListView<>();
		// Items are added in the service's order, which is ascending getOrder; only extensions
		// whose validate returned true are included.
		ThreadUtils.run(() -> {
			List<AbstractSettingMenuExtension> settingMenuList = settingMenuService.getExtensionList();
			for (AbstractSettingMenuExtension settingMenu : settingMenuList) {
				Label settingMenuLbl = new Label(settingMenu.getName());
				HBox hBox = new HBox(settingMenuLbl);
				hBox.setAlignment(Pos.CENTER);
				// Each row captures its own extension, so a click opens exactly the entry whose
				// name it shows.
				hBox.setOnMouseClicked(event -> settingMenu.open());
				listView.getItems().add(hBox);
			}
		});
		popup = new JFXPopup(listView);
		// Leaving the list closes the popup, so no separate close control is needed.
		listView.setOnMouseExited(event -> popup.hide());
	}

	@Override
	public Node getNode() {
		return settingBtn;
	}

	@Override
	public int getOrder() {
		// TopMenuService sorts top entries by descending order, so 1 places this button ahead of
		// entries left at the default 0.
		return 1;
	}

	@Override
	public void action(StackPane contentPane, IEclipseContext context) {
		// The popup is anchored to the button and shifted 20 px left and 30 px down from the
		// button's top-right alignment.
		popup.show(settingBtn, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, -20, 30);
	}
}
