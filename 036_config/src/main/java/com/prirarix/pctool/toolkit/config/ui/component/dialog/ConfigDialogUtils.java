/*
 * Builds and shows JFoenix alert dialogs: info, warning, error and confirm boxes, dialogs loaded
 * from FXML, and a progress dialog. Every builder ends in open(title, content, btnList, modality),
 * which wraps the content in a JFXDialogLayout, adds a heading with a draggable title and a close
 * button, applies the shared stylesheets, shows the alert and returns it already visible. String
 * overloads wrap text in fixed-size nodes, FXML overloads load a StackPane through fxmlLoad, and
 * the yes and close callbacks receive the dialog so they can close or reuse it. WINDOW_MODAL
 * dialogs take their owner window from the static parentPane, so setParentPane must run before the
 * first such dialog opens. The void string helpers move onto the JavaFX thread with
 * Platform.runLater, while the Region and returning overloads build nodes directly and must
 * already be called on that thread.
 */
package com.prirarix.pctool.toolkit.config.ui.component.dialog;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextArea;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.ProgressController;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.fx.DragUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: 弹窗帮助类
 *
 */
@SuppressWarnings({"Duplicates", "WeakerAccess"})
public class ConfigDialogUtils {

    // Used only by fxmlLoad, which logs load failures here instead of throwing them to callers.
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigDialogUtils.class);

    // Owner source for every WINDOW_MODAL dialog: open reads parentPane.getScene().getWindow(), so
    // the pane must be set and attached to a shown scene first; while it is null, any WINDOW_MODAL
    // open throws a NullPointerException.
    public static StackPane parentPane;

    /**
     * 简单的提示信息弹窗，单击确定后关闭
     *
     * @param content
     * 			显示的内容
     */
    public static void info(final String content) {
        // Deferred with runLater so it can be called from a worker thread; because of that, the
        // dialog is built later and nothing can be returned.
        Platform.runLater(() -> {
            // infoWithCallback never closes the dialog by itself, so the callback has to close it
            // for the yes button to dismiss the box.
            infoWithCallback("提示", content, (dialog) -> {
                dialog.close();
            });
        });
    }
    
    /**
     * 简单的提示信息弹窗，单击确定后关闭
     *
     * @param content
     * 			显示的内容
     */
    public static void info(final Region content) {
        // No runLater here: the caller has already built the Region, so this overload must be
        // called on the JavaFX thread.
        infoWithCallback("提示", content, "确定", (dialog) -> {
            dialog.close();
        });
    }

    /**
     * 告警信息弹窗，单击确定后关闭
     * 
     * @param content 显示的内容
     */
    public static void warn(String content) {
    	// Same flow as info(String), with only the title changed to the warning text.
    	Platform.runLater(() -> {
            infoWithCallback("警告", content, (dialog) -> {
                dialog.close();
            });
        });
    }

    /**
     * 告警信息弹窗，单击确定后关闭
     * 
     * @param content
     *            告警信息
     */
    public static void warn(Region content) {
        // Like info(Region), this must run on the JavaFX thread because it opens the dialog at
        // once.
        infoWithCallback("警告", content, "确定", (dialog) -> {
            dialog.close();
        });
    }
    
    /**
     * 简单的提示信息弹窗，单击确定后关闭
     *
     * @param content
     * 			显示的内容
     */
    public static void infoWithMoreText(final String content) {
        Platform.runLater(() -> {
            // Text has no wrapping width set, so only line breaks in the content split lines; the
            // box's 360 by 240 preferred size becomes the dialog size in open.
            Text contentNode = new Text(content);
            HBox box = new HBox();
            box.setPrefWidth(360);
            box.setPrefHeight(240);
            box.getChildren().add(contentNode);
            contentNode.setStyle("-fx-font-size: 14");
            box.setAlignment(Pos.CENTER);

            infoWithCallback("提示", box, "确定", (dialog) -> {
                dialog.close();
            });
        });
    }
    
    /**
     * 简单的提示信息弹窗，单击确定后关闭的，带有滚动条的
     *
     * @param content
     * 			显示的内容
     */
    public static void infoWithMoreTextArea(final String content) {
        Platform.runLater(() -> {
        	// A read-only text area lets long content scroll inside a fixed 360 by 260 box instead
        	// of stretching the dialog.
        	JFXTextArea jfxTextArea = new JFXTextArea(content);
        	jfxTextArea.setEditable(false);
        	jfxTextArea.getStyleClass().add("default-background-color");
            HBox box = new HBox();
            box.setPrefWidth(360);
            box.setPrefHeight(260);
            box.getChildren().add(jfxTextArea);
            jfxTextArea.setStyle("-fx-font-size: 14");
            box.setAlignment(Pos.CENTER);

            infoWithCallback("提示", box, "确定", (dialog) -> {
                dialog.close();
            });
        });
    }

    /**
     * 简单提示信息对话框
     *
     * @param content
     * 			显示的内容
     * @param yesCallback
     * 			点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> infoWithCallback(String title, String content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // Defaults to WINDOW_MODAL, so parentPane must already be set.
        return infoWithCallback(title, content, Modality.WINDOW_MODAL, yesCallback);
    }

    /**
     * 简单提示信息对话框
     *
     * @param content
     * 			显示的内容
     * @param yesCallback
     * 			点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> infoWithCallback(String title, String content, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // The 360 by 240 preferred size is copied onto the dialog layout by open, so every string
        // info box has the same size however short the text is.
        Label contentNode = new Label(content);
        contentNode.setStyle("-fx-font-size: 14");
        contentNode.setPrefWidth(360);
        contentNode.setPrefHeight(240);
        contentNode.setAlignment(Pos.CENTER);

        return infoWithCallback(title, contentNode, "确定", modality, yesCallback);
    }

    /**
     * 简单提示信息对话框
     *
     * @param content
     * 			显示的内容
     * @param yesCallback
     * 			点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> infoWithCallback(String title, Region content, String yesText, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        return infoWithCallback(title, content, yesText, Modality.WINDOW_MODAL, yesCallback);
    }
    
    /**
     * 简单提示信息对话框
     *
     * @param content
     * 			显示的内容
     * @param yesCallback
     * 			点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> infoWithCallback(String title, Region content, String yesText, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {

        // The yes button sits at index 0, which is also the button open fires when ENTER is
        // pressed.
        List<JFXButton> btnList = new ArrayList<>();

        JFXButton yesBtn = createYesButton(yesText);

        btnList.add(yesBtn);

        // open has already shown the dialog. Attaching the handler afterwards is fine because both
        // steps run on the JavaFX thread, so no click can arrive in between.
        JFXAlert<Void> jfxAlert = open(title, content, btnList, modality);

        // With a null callback the yes button gets no action from here. The infoWithFxml overloads
        // pass null, so their button does nothing unless the caller adds a handler.
        if (yesCallback != null) {
            yesBtn.setOnAction((event) -> {
                yesCallback.yes(jfxAlert);
            });
        }

        return jfxAlert;
    }

    /**
     * 错误信息弹窗，直接关闭
     *
     * @param content
     * 			显示的内容
     */
    public static void error(String content) {
        // Posted with runLater like info; the callback closes the box because infoWithCallback
        // leaves closing to it.
        Platform.runLater(() -> {
            infoWithCallback("错误", content, (dialog) -> {
                dialog.close();
            });
        });
    }

    /**
     * 错误信息弹窗，直接关闭
     *
     * @param content
     * 			显示的内容
     */
    public static void errorWithText(final String content) {
        // Uses a Text inside a 360 by 240 HBox like infoWithMoreText, so only explicit line breaks
        // wrap the message.
        Platform.runLater(() -> {
            Text contentNode = new Text(content);
            HBox box = new HBox();
            box.setPrefWidth(360);
            box.setPrefHeight(240);
            box.getChildren().add(contentNode);
            contentNode.setStyle("-fx-font-size: 14");
            box.setAlignment(Pos.CENTER);

            infoWithCallback("错误", box, "确定", (dialog) -> {
                dialog.close();
            });
        });
    }

    /**
     * 错误信息弹窗，支持定义关闭回调事件
     *
     * @param context
     * 			显示的内容
     * @param yesCallback
     * 			点击确定按钮的回调
     * @param closeCallback
     * 			关闭窗口的回调
     */
    public static void error(String context, CallbackWhenYes<JFXAlert<Void>> yesCallback, CallbackWhenClose<JFXAlert<Void>> closeCallback) {
        Platform.runLater(() -> {
            // The returned dialog is already showing when the close-request handler is attached
            // below.
            JFXAlert<Void> dialog = infoWithCallback("错误", context, yesCallback);

            // closeCallback must be non-null, because it is called without a check when a close
            // request arrives.
            dialog.setOnCloseRequest((event) -> {
                closeCallback.close(dialog);
            });
        });
    }

    /**
     * 错误信息弹窗，支持定义点击确定按钮的回调
     *
     * @param context
     * 			显示的内容
     * @param yesCallback
     * 			点击确定按钮的回调
     */
    public static void error(String context, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        Platform.runLater(() -> {
            // Whether the dialog closes depends entirely on yesCallback; a null callback leaves
            // the yes button without an action.
            infoWithCallback("错误", context, yesCallback);
        });
    }
    
    /**
     * 创建确认按钮
     *
     * @param btnText
     * 				按钮显示的文字
     * @return
     */
    public static JFXButton createYesButton(String btnText) {
    	// The firstBtn class, against the cancel button's secondBtn, lets stylesheets style the
    	// two bottom buttons differently.
    	JFXButton yesBtn = new JFXButton(btnText);
    	yesBtn.getStyleClass().addAll("bottomBtn", "firstBtn");
    	return yesBtn;
    }

    /**
     * 创建取消按钮
     *
     * @param btnText
     * 				按钮显示的文字
     * @return
     */
    private static JFXButton createCancelButton(String btnText) {
        // Private, because only confirmWithCallback adds a cancel button.
        JFXButton cancleBtn = new JFXButton(btnText);
        cancleBtn.getStyleClass().addAll("bottomBtn", "secondBtn");
        return cancleBtn;
    }

    /**
     * 创建确认弹窗，点击确定按钮后执行具体逻辑
     *
     * @param title
     * 				对话框标题
     * @param content
     * 				内容
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithCallback(String title, String content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
    	// Delegates with the default yes text and WINDOW_MODAL to the Region overload that builds
    	// the buttons.
    	Label contentLbl = createLabel(content);
        JFXAlert<Void> dialog = confirmWithCallback(title, contentLbl, "确定", Modality.WINDOW_MODAL, yesCallback);
        return dialog;
    }

    /**
     * 创建确认弹窗，点击确定按钮后执行具体逻辑
     *
     * @param title
     * 				对话框标题
     * @param content
     * 				内容
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithCallback(String title, String content, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
    	Label contentLbl = createLabel(content);
        JFXAlert<Void> dialog = confirmWithCallback(title, contentLbl, "确定", modality, yesCallback);
        return dialog;
    }

    /**
     * 创建标签
     *
     * @param content
     * 					标签显示的内容
     */
	private static Label createLabel(final String content) {
		// Unlike the label in infoWithCallback, no font-size style is set, so confirm text uses
		// the stylesheet's default size inside the same 360 by 240 area.
		Label contentLbl = new Label(content);
    	contentLbl.setPrefWidth(360);
    	contentLbl.setPrefHeight(240);
    	contentLbl.setAlignment(Pos.CENTER);
		return contentLbl;
	}

    public static JFXAlert<Void> showWithWebView(String title, Region content) {
    	// Defaults to WINDOW_MODAL, so parentPane must be set.
    	return showWithWebView(title, content, Modality.WINDOW_MODAL);
    }
    
    public static JFXAlert<Void> showWithWebView(String title, Region content, Modality modality) {
        // Opened with no buttons, so ENTER is consumed but fires nothing, and only the heading's
        // close button dismisses it.
        JFXAlert<Void> dialog = open(title, content, modality);
        DialogPane dialogPane = dialog.getDialogPane();
        // The extra stylesheet is added after open has shown the dialog, so it takes effect on the
        // next CSS pass. It is resolved from the classpath through DialogUtils.
        dialogPane.getStylesheets().add(DialogUtils.class.getResource("/css/dialog-webview.css").toExternalForm());
		return dialog;
    }

    /**
     * 创建确认弹窗，点击确定按钮后执行具体逻辑
     *
     * @param title
     * 				对话框标题
     * @param content
     * 				内容
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithCallback(String title, Region content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // Same as the String overload, but the caller supplies the content node and its preferred
        // size sets the dialog size.
        JFXAlert<Void> dialog = confirmWithCallback(title, content, "确定", Modality.WINDOW_MODAL, yesCallback);
        return dialog;
    }

    /**
     * 创建确认弹窗，点击确定按钮后执行具体逻辑
     *
     * @param title
     * 				对话框标题
     * @param content
     * 				内容
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithCallback(String title, Region content, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        JFXAlert<Void> dialog = confirmWithCallback(title, content, "确定", modality, yesCallback);
        return dialog;
    }

    /**
     * 创建确认弹窗，点击确定按钮后执行具体逻辑
     *
     * @param title
     * 				对话框标题
     * @param yesText
     * 				点击确定按钮的文字显示
     * @param content
     * 				内容
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithCallback(String title, String content, String yesText, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
    	Label contentLbl = createLabel(content);
        // Builds the same 360 by 240 label as the other string confirm overloads, with a custom
        // yes text.
        return confirmWithCallback(title, contentLbl, yesText, Modality.WINDOW_MODAL, yesCallback);
    }

    /**
     * 创建确认弹窗，点击确定按钮后执行具体逻辑
     *
     * @param title
     * 				对话框标题
     * @param yesText
     * 				点击确定按钮的文字显示
     * @param content
     * 				内容
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithCallback(String title, String content, String yesText, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
    	Label contentLbl = createLabel(content);
        return confirmWithCallback(title, contentLbl, yesText, modality, yesCallback);
    }

    /**
     * 创建确认弹窗，点击确定按钮后执行具体逻辑
     *
     * @param title
     * 				对话框标题
     * @param yesText
     * 				点击确定按钮的文字显示
     * @param content
     * 				内容
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithCallback(String title, Region content, String yesText, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // Yes is added before cancel, so ENTER confirms rather than cancels.
        List<JFXButton> btnList = new ArrayList<>();

        JFXButton yesBtn = createYesButton(yesText);
        btnList.add(yesBtn);

        JFXButton cancleBtn = createCancelButton("取消");
        btnList.add(cancleBtn);

        JFXAlert<Void> dialog = open(title, content, btnList, modality);

        // yesCallback is called without a null check and the dialog is not closed here, so the
        // callback must be non-null and must close the dialog itself if it should disappear.
        yesBtn.setOnAction((event) -> {
            yesCallback.yes(dialog);
        });

        // Cancel always closes directly, without telling the caller.
        cancleBtn.setOnAction((event -> dialog.close()));

        return dialog;
    }

    /**
     * 打开弹窗
     *
     * @param title
     * 				对话框标题
     * @param content
     * 				内容
     * @return
     */
    public static JFXAlert<Void> open(String title, Region content) {
        // With a null button list the action area stays empty, and ENTER is consumed without
        // effect.
        return open(title, content, null, Modality.WINDOW_MODAL);
    }

    /**
     * 打开弹窗
     *
     * @param title
     * 				对话框标题
     * @param content
     * 				内容
     * @param modality
     * 				指定模态类型(父子模态窗口关系)
     * @return
     */
    public static JFXAlert<Void> open(String title, Region content, Modality modality) {
        return open(title, content, null, modality);
    }

    /**
     * 打开弹窗
     *
     * @param title
     * 				对话框标题
     * @param content
     * 				内容
     * @param btnList
     * 				底部放置的按钮列
     * @param modality
     * 				指定模态类型(父子模态窗口关系)
     * @return
     */
    public static JFXAlert<Void> open(String title, Region content, List<JFXButton> btnList, Modality modality) {
    	
    	/* 创建父容器 */
        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        // Gaussian shadow in black at 26% opacity, radius 30, spread 0.3, offset 10 pixels down,
        // drawn around the whole layout.
        dialogLayout.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.26), 30, 0.3, 0, 10));
        
        // 强制控制宽高，控制自动撑开功能
        double layoutWidth = content.getPrefWidth();
		double layoutHeight = content.getPrefHeight();
		dialogLayout.setPrefWidth(layoutWidth);
		dialogLayout.setPrefHeight(layoutHeight);
		
        dialogLayout.setBody(content);

        // A null list leaves the action area unset; open(title, content) and openWithFxml rely on
        // this.
        if (btnList != null) {
            dialogLayout.setActions(btnList);
        }

        // For any modality other than WINDOW_MODAL the stage stays null, so the alert has no owner
        // window and parentPane is not read.
        Stage stage = null;

        if (Modality.WINDOW_MODAL.equals(modality)) {
            stage = (Stage) parentPane.getScene().getWindow();
        }
        JFXAlert<Void> dialog = new JFXAlert<>(stage);
        // Style and modality must be set before show, because JavaFX rejects both once the window
        // is showing.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(modality);
        dialog.setAnimation(JFXAlertAnimation.NO_ANIMATION);
        // Clicks on the overlay outside the layout do not close the dialog; only buttons, keys or
        // callbacks do.
        dialog.setOverlayClose(false);
        dialog.setContent(dialogLayout);
        dialog.getDialogPane().toFront();

        // A filter runs before the focused control sees the event, so consuming SPACE here stops
        // it from pressing whichever button has focus.
        dialog.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.SPACE) {
                event.consume();
            }
        });

        // Set with setOnKeyPressed, so any later setOnKeyPressed on the pane, as progress does,
        // replaces this ENTER handling entirely.
        dialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    // Index 0 is the yes button in every builder here, so ENTER acts as clicking
                    // yes, including running its callback.
                    if (btnList != null && btnList.size() > 0) {
                        JFXButton button = btnList.get(0);
                        button.fire();
                    }

                    // ENTER is consumed even when there are no buttons, so it does not reach other
                    // handlers.
                    keyEvent.consume();
                }
            }
        });

        // dialog.css is added before the default styles, so for rules of equal specificity the
        // later CssLoaderUtils sheets win.
        dialog.getDialogPane().getStylesheets().addAll(
                DialogUtils.class.getResource("/css/dialog.css").toExternalForm());
        
        CssLoaderUtils.addDefaultStyle(dialog.getDialogPane().getStylesheets());
        
        /* 添加头部区域 */
        heading(dialog, dialogLayout, title);

        // show does not block, so the method returns at once and callers can still attach handlers
        // to the visible dialog.
        dialog.show();

        return dialog;
    }

    /**
     * 添加头部区域
     *
     * @param dialog
     * 				弹窗对象
     * @param dialogContent
     * 				弹窗内容
     * @param title
     * 				标题
     */
    private static void heading(JFXAlert<Void> dialog, JFXDialogLayout dialogContent, String title) {
        // The dialogTitle id is the hook for styling the heading title.
        Label title1 = new Label(title);
        title1.setId("dialogTitle");

        JFXButton closeBtn = new JFXButton("\uf00d");
        // The closeBtn class is also how progress finds this button to replace its action.
        closeBtn.getStyleClass().addAll("closeBtn", "font-awesome");
        closeBtn.setCursor(Cursor.HAND);

        StackPane.setAlignment(title1, Pos.CENTER_LEFT);
        StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);

        // Closes without calling any yes or close callback passed to the builders.
        closeBtn.setOnAction((event) -> {
            dialog.close();
        });

        dialogContent.setHeading(title1, closeBtn);

        // The title's parent exists only after setHeading has placed the label, so this call must
        // stay after it.
        DragUtils.addDragFunction(dialog, title1.getParent());
    }

    /**
     * 加载弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @return
     */
    public static JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String fxmlPath) {
        // Defaults the yes text and WINDOW_MODAL; the yes button gets no action because
        // infoWithFxml passes a null callback.
        return infoWithFxml(loader, title,"确定", fxmlPath, Modality.WINDOW_MODAL);
    }

    /**
     * 加载弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @return
     */
    public static JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String fxmlPath, Modality modality) {
        // Same as above with a caller-chosen modality.
        return infoWithFxml(loader, title,"确定", fxmlPath, modality);
    }
    
    /**
     * 加载弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @return
     */
    public static JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String yesText, String fxmlPath) {
        // Same as above with a caller-chosen yes text.
        return infoWithFxml(loader, title, yesText, fxmlPath, Modality.WINDOW_MODAL);
    }
    
    /**
     * 加载弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @return
     */
    public static JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String yesText, String fxmlPath, Modality modality) {
    	
    	// load
		StackPane stackPane = fxmlLoad(loader, fxmlPath);
    	
        // show
        return infoWithCallback(title, stackPane, yesText, modality, null);
    }

    /**
     * 加载弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> infoWithFxmlAndCallback(FXMLLoader loader, String title, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
    	
    	// load
		StackPane stackPane = fxmlLoad(loader, fxmlPath);

    	// show
    	JFXAlert<Void> dialog = infoWithCallback(title, stackPane, "确定", yesCallback);

        // The FXML root is the body, so its preferred size sets the dialog size, and the callback
        // runs when the yes button is clicked or ENTER is pressed.
        return dialog;
    }

    /**
     * 加载弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param yesText
     * 				点击确定按钮的文字显示
     * @param fxmlPath
     * 				fxml路径
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> infoWithFxmlAndCallback(FXMLLoader loader, String title, String yesText, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {

    	// load
		StackPane stackPane = fxmlLoad(loader, fxmlPath);

    	// show
    	JFXAlert<Void> dialog = infoWithCallback(title, stackPane, "下一步", yesCallback);

        // Returned already showing, with the single yes button wired to yesCallback.
        return dialog;
    }

    /**
     * 加载弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithFxmlAndCallback(FXMLLoader loader, String title, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
    	// load
		StackPane stackPane = fxmlLoad(loader, fxmlPath);
    	
    	// show
    	JFXAlert<Void> dialog = confirmWithCallback(title, stackPane, yesCallback);

        // Confirm variant: the yes button runs yesCallback, and cancel closes the dialog.
        return dialog;
    }

    /**
     * 加载弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param yesText
     * 				点击确定按钮的文字显示
     * @param fxmlPath
     * 				fxml路径
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithFxmlAndCallback(FXMLLoader loader, String title, String yesText, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // Fills in WINDOW_MODAL and delegates; note the changed argument order of the target
        // overload, with modality before fxmlPath.
        return confirmWithFxmlAndCallback(loader, title, yesText, Modality.WINDOW_MODAL, fxmlPath, yesCallback);
    }

    /**
     * 加载弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param yesText
     * 				点击确定按钮的文字显示
     * @param modality
     * 				指定模态类型(父子模态窗口关系)
     * @param fxmlPath
     * 				fxml路径
     * @param yesCallback
     * 				点击确定按钮时的回调事件
     * @return
     */
    public static JFXAlert<Void> confirmWithFxmlAndCallback(FXMLLoader loader, String title, String yesText, Modality modality, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
    	 // load
		StackPane stackPane = fxmlLoad(loader, fxmlPath);

        // show
        JFXAlert<Void> dialog = confirmWithCallback(title, stackPane, yesText, modality, yesCallback);

        // Returns the shown dialog; the caller can read the loaded controller from the same loader
        // afterwards.
        return dialog;
    }
    
    /**
     * fxml加载
     * 
     * @param loader
     * 				fxml加载对象
     * @param fxmlPath
     * 				fxml路径
     * @return
     */
    private static StackPane fxmlLoad(FXMLLoader loader, String fxmlPath) {
    	// Clearing the controller and root lets one loader be reused, because FXMLLoader refuses
    	// an fx:controller attribute when a controller is already set.
    	loader.setController(null);
        loader.setRoot(null);

        URL url = null;

        try {
			// fxmlPath must be a full URL with a scheme, like the platform: paths used by
			// progress; a malformed value is logged and the location stays null.
			url = new URL(fxmlPath);
		} catch (MalformedURLException e1) {
			LOGGER.error("fxml加载失败:{}", fxmlPath, e1);
		}
        loader.setLocation(url);
        StackPane stackPane = null;

        try {
            // The generic cast takes effect at the assignment, so an FXML root that is not a
            // StackPane throws ClassCastException here.
            stackPane = loader.<StackPane>load();
        } catch (IOException e) {
            // An IOException is only logged, and the method then returns null to its caller.
            LOGGER.error("打卡弹窗错误", e);
        }
		return stackPane;
	}
    
    /**
     * 打开弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @param btnList
     * 				底部按钮区域
     * @return
     */
    public static JFXAlert<Void> openWithFxmlAndBtns(FXMLLoader loader, String title, String fxmlPath, List<JFXButton> btnList) {
    	// Defaults to WINDOW_MODAL.
    	return openWithFxmlAndBtns(loader, title, fxmlPath, btnList, Modality.WINDOW_MODAL);
    }    

    /**
     * 打开弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @param btnList
     * 				底部按钮区域
     * @return
     */
    public static JFXAlert<Void> openWithFxmlAndBtns(FXMLLoader loader, String title, String fxmlPath, List<JFXButton> btnList, Modality modality) {
        
    	// load
    	StackPane stackPane = fxmlLoad(loader, fxmlPath);
    	
    	// 批量文件下载弹窗的提示标签固定高度
    	if("批量文件下载".equals(title)) {
    		// Only for this title, the FXML must contain a Label with id messageLbl. Setting min,
    		// preferred and max height to 50 keeps the label from resizing as its text changes.
    		Label messageLbl = (Label) stackPane.lookup("#messageLbl");
    		messageLbl.setMinHeight(50);
    		messageLbl.setPrefHeight(50);
    		messageLbl.setMaxHeight(50);
    	}

        // show
        JFXAlert<Void> dialog = open(title, stackPane, btnList, modality);

        return dialog;
    }
    
    /**
     * 打开弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @return
     */
    public static JFXAlert<Void> openWithFxml(FXMLLoader loader, String title, String fxmlPath) {
        // No buttons and WINDOW_MODAL, so only the heading's close button dismisses it until a
        // caller changes that.
        return openWithFxmlAndBtns(loader, title, fxmlPath, null);
    }
    
    /**
     * 打开弹窗
     *
     * @param loader
     * 				fxml加载对象
     * @param title
     * 				弹窗标题
     * @param fxmlPath
     * 				fxml路径
     * @param modality
     * 				指定模态类型(父子模态窗口关系)
     * @return
     */
    public static JFXAlert<Void> openWithFxml(FXMLLoader loader, String title, String fxmlPath, Modality modality) {
        return openWithFxmlAndBtns(loader, title, fxmlPath, null, modality);
    }

    /**
     * 加载进度条
     *
     * @param title
     * 				弹窗标题
     * @param loader
     * 				fxml加载对象
     * @param task
     * 				进度条差事
     * @return
     */
    public static JFXAlert<Void>  progress(String title, FXMLLoader loader, Task<?> task, Modality modality) {
    	// The fixed progress FXML is loaded through the caller's loader, so the loader holds the
    	// progress controller once this returns.
    	JFXAlert<Void> jfxDialog = openWithFxml(loader, title, "platform:/plugin/com.prirarix.pctool.common/fxml/dialog-progress.fxml", modality);
    	
    	// bind close
    	JFXButton closeBtn = (JFXButton) jfxDialog.getDialogPane().lookup(".closeBtn");
    	// The close button is found by the class that heading gave it. Replacing its action means
    	// clicking it shows a notice instead of closing the dialog.
    	closeBtn.setOnAction(event -> {
    		// info posts a second dialog through runLater, which opens over the progress dialog.
    		info("请先取消任务后再关闭窗口！");
    	});

    	// bind esc
    	jfxDialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent keyEvent) {
                // This handler replaces the ENTER handler set in open, so only ESCAPE is handled
                // here, and it is consumed after showing the notice.
                if (keyEvent.getCode() == KeyCode.ESCAPE) {
                	info("请先取消任务后再关闭窗口！");
                    keyEvent.consume();
                }
            }
        });

    	// bind listener
    	ProgressController progressController = loader.<ProgressController>getController();
		// getController is valid only after load, which openWithFxml has already done; the dialog
		// and task are passed on together.
		progressController.bindTask(jfxDialog, task);

        return jfxDialog;
    }
    
    /**
     * 加载进度条
     *
     * @param title
     * 				弹窗标题
     * @param loader
     * 				fxml加载对象
     * @param task
     * 				进度条差事
     * @return
     */
    public static JFXAlert<Void>  progress(String title, FXMLLoader loader, Task<?> task) {
    	// Defaults to WINDOW_MODAL.
    	return progress(title, loader, task, Modality.WINDOW_MODAL);
    }
    
    /**
     * 加载进度条
     *
     * @param title
     * 				弹窗标题
     * @param loader
     * 				fxml加载对象
     * @return
     */
    public static JFXAlert<Void> progress(String title, FXMLLoader loader) {
    	// Unlike the task variant, the close button and key handling from open stay as they are.
    	JFXAlert<Void> jfxDialog = openWithFxml(loader, title, "platform:/plugin/com.prirarix.pctool.common/fxml/dialog-progress.fxml");
    	
    	
    	// bind listener
    	ProgressController progressController = loader.<ProgressController>getController();
		// Same controller lookup as the task variant, but only the dialog is bound.
		progressController.bindListener(jfxDialog);

        return jfxDialog;
    }

    // A single abstract method, so callers pass lambdas that receive the shown dialog.
    public interface CallbackWhenYes<T> {
        public void yes(T dialog);
    }

    // Invoked from a close-request handler with the same dialog instance.
    public interface CallbackWhenClose<T> {
        public void close(T dialog);
    }

	public static StackPane getParentPane() {
		return parentPane;
	}

	// Must be called with a pane already in a shown scene before any WINDOW_MODAL dialog is
	// opened.
	public static void setParentPane(StackPane parentPane) {
		ConfigDialogUtils.parentPane = parentPane;
	}
    
}
