/*
 * Builds a JFoenix alert around a body that a subclass supplies. The constructor lays out a
 * shadowed JFXDialogLayout and calls initUi and createButtonBar to fill the body and the actions.
 * It then adds a title heading with a close button and drag support, and finally passes postAction
 * to ThreadUtils. The show methods set the window modality and either show the alert or raise its
 * open window, while close, toFront and dispose act on the same dialog field. The subclass hooks
 * run inside the base constructor, so they run before the subclass's own fields are initialized.
 */
package com.prirarix.pctool.common.ui.base;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.fx.DragUtils;
import com.prirarix.pctool.common.util.fx.WebViewUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * @projectName PCTool
 * @description: 弹窗基类
 *               initUi 由子类定义弹窗主体；
 */
public abstract class BaseDialog extends StackPane {
	/**
	 * The alert built in the constructor; every show, close and toFront call goes through it, and
	 * dispose sets it to null.
	 */
	protected JFXAlert<Void> dialog;
	protected IEclipseContext context;
	protected String title = "提示";
	protected int width = 880;
	protected int height = 580;
	/**
	 * Filled by createButtonBar and then passed as the layout's actions; an empty list leaves the
	 * dialog with no bottom buttons.
	 */
	protected List<Button> buttonList = new ArrayList<>();

	/**
	 * 构造函数
	 * 弹窗UI样式设定
	 * @param context IEclipseContext ，弹窗相关联UI的的IEclipseContext对象
	 * @param ownerStage Stage , 当前弹窗所在的stage对象
	 */
	public BaseDialog(IEclipseContext context, Stage ownerStage) {
		this.context = context;
		JFXDialogLayout dialogLayout = new JFXDialogLayout();
		dialogLayout.setEffect(
				new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.26), 30.0D, 0.3D, 0.0D, 10.0D));
		// width and height are read here, before initUi runs, so changing them inside initUi does
		// not change the preferred size.
		dialogLayout.setPrefWidth(width);
		dialogLayout.setPrefHeight(height);
		// These calls run from the superclass constructor, so subclass field initializers have not
		// yet run when initUi and createButtonBar execute.
		initUi(this);
		dialogLayout.setBody(this);
		createButtonBar(buttonList);
		dialogLayout.setActions(buttonList);
		dialog = new JFXAlert<>(ownerStage);
		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.setAnimation(JFXAlertAnimation.NO_ANIMATION);
		dialog.setOverlayClose(false);
		dialog.setContent(dialogLayout);
		dialog.getDialogPane().toFront();
		CssLoaderUtils.addDefaultStyle(dialog.getDialogPane().getStylesheets());
		dialog.getDialogPane().getStylesheets()
				.addAll(DialogUtils.class.getResource("/css/dialog.css").toExternalForm());
		// title is read only after initUi has run, so a subclass can set it there; setting it
		// after construction leaves this label unchanged.
		Label titleLbl = new Label(this.title);
		StackPane.setAlignment(titleLbl, Pos.CENTER_LEFT);
		JFXButton closeBtn = new JFXButton("\uf00d");
		closeBtn.getStyleClass().addAll("closeBtn", "font-awesome");
		closeBtn.setCursor(Cursor.HAND);
		StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);
		closeBtn.setOnAction((event) -> close());
		dialogLayout.setHeading(titleLbl, closeBtn);
		// The label has a parent only once setHeading has placed it, so drag handling must be
		// attached after that call.
		DragUtils.addDragFunction(dialog, titleLbl.getParent());
		// WebViewUtils.cleanup receives the alert whenever it is hidden, whichever show method
		// opened it.
		dialog.setOnHidden((event) -> {
			WebViewUtils.cleanup(dialog);
		});
		// postAction is handed over only after the layout, heading and stylesheets are complete.
		ThreadUtils.run(this :: postAction);
	}

	/**
	 * 弹框主题UI的初始化
	 * 只能设置BaseDaillog中stackPane的构成。
	 * @param stackPane StackPane，dialog的UI主体
	 */
	public abstract void initUi(StackPane stackPane);

	/**
	 * 根据buttonList设置对话框底部按钮
	 * 不做设置不会显示，需要暴露的按钮可使用JFXButton
	 * @param buttonList List
	 */
	public void createButtonBar(List<Button> buttonList) {
	}

	/**
	 * 刷新弹出框内容事件
	 */
	public void refresh() {
	}

	/**
	 * UI线程执行后的执行函数
	 */
	public void postAction() {
	}

	/**
	 * 展示弹出框
	 */
	public void show() {
		// The modality is set only when it differs, since a stage accepts it only before it is
		// first shown.
		if (this.dialog != null && this.dialog.getModality() != Modality.NONE) {
			this.dialog.initModality(Modality.NONE);
		}
		// An alert that is already on screen has its window brought forward instead of being shown
		// a second time.
		if (this.dialog.isShowing()) {
			this.toFront();
		} else {
			this.dialog.show();
		}
	}

	/**
	 * 以模态窗口弹出
	 */
	public void showModal() {
		if (this.dialog != null && this.dialog.getModality() != Modality.WINDOW_MODAL) {
			// WINDOW_MODAL blocks input to the owner stage passed to the constructor while this
			// dialog is open.
			this.dialog.initModality(Modality.WINDOW_MODAL);
		}
		if (this.dialog.isShowing()) {
			this.toFront();
		} else {
			this.dialog.show();
		}
	}

	/**
	 * 以指定的模态弹出
	 * @param modality Modality 模态窗口模式
	 */
	public void showWebView(Modality modality) {
		if (this.dialog == null) {
			this.dialog.initModality(Modality.WINDOW_MODAL);
		} else {
			// initModality is applied only when the modality changes; a Stage accepts it only
			// before it is first shown.
			if (this.dialog.getModality() != modality) {
				this.dialog.initModality(modality);
			}
			if (this.dialog.isShowing()) {
				this.toFront();
			} else {
				// The webview stylesheet is added right before showing, so it is listed after
				// dialog.css on the same pane.
				this.dialog.getDialogPane().getStylesheets()
						.addAll(DialogUtils.class.getResource("/css/dialog-webview.css").toExternalForm());
				this.dialog.show();
			}
		}
	}

	public void close() {
		this.dialog.close();
	}

	@Override
	public void toFront() {
		// The window is found through the dialog pane's scene, so the pane must already belong to
		// a scene in a window.
		Stage stage = (Stage) this.dialog.getDialogPane().getScene().getWindow();
		stage.toFront();
	}

	public JFXAlert<Void> getDialog() {
		return this.dialog;
	}

	/**
	 * 资源释放
	 */
	public void dispose() {
		// Once the reference is cleared, show, close and toFront have no alert to act on, so
		// dispose is the last call made on a dialog.
		this.dialog = null;
		this.buttonList.clear();
	}

}
