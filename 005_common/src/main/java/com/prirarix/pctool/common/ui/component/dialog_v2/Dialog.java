/*
 * Builds and shows draggable JFoenix alert windows for info, warning, error, confirm, FXML-content
 * and progress prompts. A Dialog instance holds either a parent Pane or a parent Stage, and most
 * public methods go through open(). open() wraps a content Region in a JFXDialogLayout, picks the
 * owner window, installs key handling and stylesheets, adds a title row with a close button and
 * drag support, then shows the alert. FXML variants first load their content through fxmlLoad, and
 * the progress variants then give the loader's controller the alert and the task. A separate
 * constructor takes a DialogBuilder and runs its own chain of body, layout, alert, CSS, button and
 * progress steps before showing. The void methods that take a String post their work with
 * Platform.runLater, while the methods returning the alert build it on the calling thread.
 */
package com.prirarix.pctool.common.ui.component.dialog_v2;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextArea;
import com.prirarix.pctool.common.ui.component.dialog.DialogType;
import com.prirarix.pctool.common.ui.controller.ProgressController;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.fx.DragUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可拖动提示框工具类
 */
public class Dialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(Dialog.class);
    /**
     * Owner source used by open() for window-modal alerts when stage is null; the pane and stage
     * constructors each set only one of these two fields, and the builder constructor sets
     * neither.
     */
    private Pane parentPane;
    /**
     * When set, it takes precedence over parentPane as the owner of window-modal alerts opened by
     * this instance.
     */
    private Stage stage;

    /**
     * @param parentPane 弹窗依赖的父布局
     */
    public Dialog(Pane parentPane) {
        // Window-modal alerts from this instance take their owner from this pane's scene window at
        // open time, so the pane must be in a scene by then or open() returns null.
        this.parentPane = parentPane;
    }

    /**
     * @param stage 弹窗依赖的父窗口
     */
    public Dialog(Stage stage) {
        this.stage = stage;
    }

    /**
     * Builds and immediately shows an alert from the builder. The order matters: dialogHandle adds
     * the heading with its .button-close before progressHandle looks that button up, and the
     * stylesheets and actions are attached before show(). Instances made this way hold neither a
     * parent pane nor a stage.
     */
    public Dialog(DialogBuilder param) {

        Region dialogBody = dialogBodyHandle(param);

        JFXDialogLayout dialogLayout = dialogLayoutHandle(dialogBody);

        JFXAlert<Void> dialog = dialogHandle(dialogLayout, param);

        dialogCssHandle(dialog, param);

        dialogBtnHandle(dialog, dialogLayout, param);

        progressHandle(dialog, param);

        dialog.show();
    }


    /**
     * 信息提示框
     *
     * @param content 提示内容
     */
    public void info(String content) {
        // Posted with Platform.runLater so callers on any thread can use it; the Region overload
        // below does not do this and builds the alert on the calling thread.
        Platform.runLater(() -> infoWithCallback("提示", content, dialog -> {
            dialog.close();
        }));
    }

    /**
     * 信息提示框
     *
     * @param contentNode 提示内容
     */
    public void info(Region contentNode) {
        // Runs on the calling thread; the OK button only closes the alert.
        infoWithCallback("提示", contentNode, "确定", dialog -> {
            dialog.close();
        });
    }


    /**
     * 信息提示框
     *
     * @param content 提示内容
     */
    public void infoWithMoreText(String content) {
        // Uses a Text node, which unlike a Label does not shorten overflowing text with an
        // ellipsis, centered in a 360x240 HBox whose pref size becomes the dialog body size in
        // open().
        Platform.runLater(() -> {
            Text contentNode = new Text(content);
            HBox box = new HBox();
            box.setPrefWidth(360);
            box.setPrefHeight(240);
            box.getChildren().add(contentNode);
            contentNode.setStyle("-fx-font-size: 14");
            box.setAlignment(Pos.CENTER);
            infoWithCallback("提示", box, "确定", dialog -> {
                dialog.close();
            });
        });
    }

    /**
     * 信息提示框
     *
     * @param content 提示内容
     */
    public void infoWithMoreTextArea(String content) {
        // A read-only JFXTextArea in a 600x400 box gives room for long content; open() copies the
        // box's 600x400 pref size onto the dialog layout.
        Platform.runLater(() -> {
            JFXTextArea jfxTextArea = new JFXTextArea(content);
            jfxTextArea.setEditable(false);
            jfxTextArea.getStyleClass().add("default-background-color");
            HBox box = new HBox();
            box.setPrefWidth(600);
            box.setPrefHeight(400);
            box.getChildren().add(jfxTextArea);
            jfxTextArea.setStyle("-fx-font-size: 14");
            box.setAlignment(Pos.CENTER);
            infoWithCallback("提示", box, "确定", dialog -> {
                dialog.close();
            });
        });
    }

    /**
     * 信息提示框(有回调函数)
     *
     * @param title       标题
     * @param content     内容
     * @param yesCallback 点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> infoWithCallback(String title, String content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        return infoWithCallback(title, content, Modality.WINDOW_MODAL, yesCallback);
    }

    /**
     * 信息提示框(有回调函数)
     *
     * @param title       标题
     * @param content     内容
     * @param modality    模态或者非模态
     * @param yesCallback 点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> infoWithCallback(String title, String content, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // open() copies this label's 360x240 pref size onto the dialog layout, so it fixes the
        // size of the dialog body.
        Label contentNode = new Label(content);
        contentNode.setStyle("-fx-font-size: 14");
        contentNode.setPrefWidth(360);
        contentNode.setPrefHeight(240);
        contentNode.setAlignment(Pos.CENTER);
        return infoWithCallback(title, contentNode, "确定", modality, yesCallback);
    }

    /**
     * 信息提示框(有回调函数)
     *
     * @param title        标题
     * @param contentLabel 内容节点
     * @param yesText      YesBtn命名
     * @param yesCallback  点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> infoWithCallback(String title, Region contentLabel, String yesText, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        return infoWithCallback(title, contentLabel, yesText, Modality.WINDOW_MODAL, yesCallback);
    }

    /**
     * 信息提示框(有回调函数)
     *
     * @param title        标题
     * @param contentLabel 内容节点
     * @param yesText      YesBtn命名
     * @param modality     模态或者非模态
     * @param yesCallback  点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> infoWithCallback(String title, Region contentLabel, String yesText, Modality modality,
                                           CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // Single-button variant. The OK button is the first list entry, so pressing Enter fires it
        // through the handler set in open(). The action is attached after open() has already shown
        // the alert. With a null callback the button gets no action, and the alert can then be
        // dismissed only through its close button, since overlay clicks do not close it.
        List<JFXButton> btnList = new ArrayList<>();
        JFXButton yesBtn = createOkButton(yesText);
        btnList.add(yesBtn);
        JFXAlert<Void> jfxAlert = open(title, contentLabel, btnList, modality);
        if (yesCallback != null) {
            yesBtn.setOnAction(event -> {
                if (Objects.isNull(yesCallback)) {
                    return;
                }
                yesCallback.yes(jfxAlert);
            });
        }
        return jfxAlert;
    }

    /**
     * 信息提示框(包含fxml内容)
     *
     * @param loader  FXMLLoader
     * @param title   标题
     * @param fxmlUrl fxml路径
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String fxmlUrl) {
        return infoWithFxml(loader, title, "确定", fxmlUrl, Modality.WINDOW_MODAL);
    }

    public JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String fxmlUrl, Modality modality) {
        return infoWithFxml(loader, title, "确定", fxmlUrl, modality);
    }

    /**
     * 信息提示框(包含fxml内容)
     *
     * @param loader  FXMLLoader
     * @param title   标题
     * @param fxmlUrl fxml路径
     * @param yesText yes按钮名称
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String yesText, String fxmlUrl) {
        return infoWithFxml(loader, title, yesText, fxmlUrl, Modality.WINDOW_MODAL);
    }

    /**
     * 信息提示框(包含fxml内容)
     *
     * @param loader  FXMLLoader
     * @param title   标题
     * @param yesText yes按钮命名
     * @param fxmlUrl fxml路径
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String yesText, String fxmlUrl, Modality modality) {
        // fxmlLoad returns null if loading fails, and the result is passed on unchanged; the OK
        // button here only closes the alert.
        StackPane stackPane = fxmlLoad(loader, fxmlUrl);
        return infoWithCallback(title, stackPane, yesText, modality, dialog -> dialog.close());
    }

    /**
     * 信息提示框(包含fxml内容)
     *
     * @param loader   FXMLLoader
     * @param title    标题
     * @param fxmlUrl  fxml路径
     * @param yesEvent yes按钮程序
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> infoWithFxmlAndCallback(FXMLLoader loader, String title, String fxmlUrl,
                                                  CallbackWhenYes<JFXAlert<Void>> yesEvent) {
        // Window-modal variant whose OK button runs the caller's callback, so the callback decides
        // whether the alert closes.
        StackPane stackPane = fxmlLoad(loader, fxmlUrl);
        JFXAlert<Void> dialog = infoWithCallback(title, stackPane, "确定", yesEvent);
        return dialog;
    }

    /**
     * 信息提示框(包含fxml内容)
     *
     * @param loader   FXMLLoader
     * @param title    标题
     * @param fxmlUrl  fxml路径
     * @param yesEvent yes按钮程序
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> infoWithFxmlAndCallback(FXMLLoader loader, String title, String yesText, String fxmlUrl,
                                                  CallbackWhenYes<JFXAlert<Void>> yesEvent) {
        StackPane stackPane = fxmlLoad(loader, fxmlUrl);
        JFXAlert<Void> dialog = infoWithCallback(title, stackPane, yesText, yesEvent);
        return dialog;
    }


    /**
     * 提示框
     *
     * @param content 提示内容
     */
    public void warn(String content) {
        // Same flow as info(String), with only the title changed.
        Platform.runLater(() -> infoWithCallback("警告", content, dialog -> dialog.close()));
    }

    /**
     * 提示框
     *
     * @param contentNode 提示内容
     */
    public void warn(Region contentNode) {
        infoWithCallback("警告", contentNode, "确定", dialog -> dialog.close());
    }

    /**
     * 错误提示框
     *
     * @param content 内容
     */
    public void error(String content) {
        Platform.runLater(() -> infoWithCallback("错误", content, dialog -> dialog.close()));
    }

    /**
     * 错误提示框
     *
     * @param content 内容
     */
    public void errorWithText(String content) {
        // Same Text-in-HBox layout as infoWithMoreText, titled as an error and posted to the FX
        // thread.
        Platform.runLater(() -> {
            Text contentNode = new Text(content);
            HBox box = new HBox();
            box.setPrefWidth(360);
            box.setPrefHeight(240);
            box.getChildren().add(contentNode);
            contentNode.setStyle("-fx-font-size: 14");
            box.setAlignment(Pos.CENTER);
            infoWithCallback("错误", box, "确定", dialog -> dialog.close());
        });
    }

    /**
     * 错误提示框(有补救措施)
     *
     * @param context     内容
     * @param yesCallback yes按钮程序
     * @param closeCallback 右上角X按钮程序
     */
    public void error(String context, CallbackWhenYes<JFXAlert<Void>> yesCallback, CallbackWhenClose<JFXAlert<Void>> closeCallback) {
        // The close-request handler is attached after the alert has been shown. closeCallback is
        // called without a null check, so it must be non-null, and it receives the same alert that
        // the yes callback gets.
        Platform.runLater(() -> {
            JFXAlert<Void> dialog = infoWithCallback("错误", context, yesCallback);
            dialog.setOnCloseRequest(event -> closeCallback.close(dialog));
        });
    }

    /**
     * 错误提示框(有补救措施)
     *
     * @param context     内容
     * @param yesCallback yes按钮程序
     */
    public void error(String context, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        Platform.runLater(() -> {
            infoWithCallback("错误", context, yesCallback);
        });
    }

    /**
     * 选择对话框(包含回调函数)
     *
     * @param title        标题
     * @param contentLabel 内容
     * @param yesCallback  点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithCallback(String title, String contentLabel, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // createLabel gives the same 360x240 centered 14px label used by the info variants, so
        // confirm and info dialogs share one body size.
        Label contentLbl = createLabel(contentLabel);
        JFXAlert<Void> dialog = confirmWithCallback(title, contentLbl, "确定", Modality.WINDOW_MODAL, yesCallback);
        return dialog;
    }

    /**
     * 选择对话框(包含回调函数)
     *
     * @param title        标题
     * @param contentLabel 内容
     * @param modality     模态或是非模态
     * @param yesCallback  点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithCallback(String title, String contentLabel, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        Label contentLbl = createLabel(contentLabel);
        JFXAlert<Void> dialog = confirmWithCallback(title, contentLbl, "确定", modality, yesCallback);
        return dialog;
    }

    /**
     * 选择对话框(包含回调函数)
     *
     * @param title        标题
     * @param contentLabel 内容
     * @param yesCallback  点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithCallback(String title, Region contentLabel, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        JFXAlert<Void> dialog = confirmWithCallback(title, contentLabel, "确定", Modality.WINDOW_MODAL, yesCallback);
        return dialog;
    }

    /**
     * 选择对话框(包含回调函数)
     *
     * @param title        标题
     * @param contentLabel 内容
     * @param modality     模态或者非模态
     * @param yesCallback  点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithCallback(String title, Region contentLabel, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        JFXAlert<Void> dialog = confirmWithCallback(title, contentLabel, "确定", modality, yesCallback);
        return dialog;
    }

    /**
     * 选择对话框(包含回调函数)
     *
     * @param title        标题
     * @param contentLabel 内容
     * @param yesText      Yesbtn命名
     * @param yesCallback  点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithCallback(String title, String contentLabel, String yesText, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        Label contentLbl = createLabel(contentLabel);
        return confirmWithCallback(title, contentLbl, yesText, Modality.WINDOW_MODAL, yesCallback);
    }

    /**
     * 选择对话框(包含回调函数)
     *
     * @param title        标题
     * @param contentLabel 内容
     * @param yesText      Yesbtn命名
     * @param modality     模态或者非模态
     * @param yesCallback  点击回调函数
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithCallback(String title, String contentLabel, String yesText, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        Label contentLbl = createLabel(contentLabel);
        return confirmWithCallback(title, contentLbl, yesText, modality, yesCallback);
    }

    /**
     * layout对话框
     *
     * @param title        标题
     * @param contentLabel 内容
     * @param yesText      yes按钮命名
     * @param modality     模态或者非模态
     * @param yesCallback  yes按钮程序（可以实现点击yes按钮后不销毁dialog对话框，让页面内容依然显示）
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithCallback(String title, Region contentLabel, String yesText, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // Two buttons in the order OK, Cancel; because OK comes first, Enter triggers the yes
        // callback. yesCallback is invoked without a null check when OK is clicked, so callers
        // must pass one. Cancel always closes the alert directly, without any callback.
        List<JFXButton> btnList = new ArrayList<>();
        JFXButton yesBtn = createOkButton(yesText);
        btnList.add(yesBtn);
        JFXButton cancelBtn = createCancelButton("取消");
        btnList.add(cancelBtn);
        JFXAlert<Void> dialog = open(title, contentLabel, btnList, modality);
        yesBtn.setOnAction(event -> yesCallback.yes(dialog));
        cancelBtn.setOnAction(event -> dialog.close());
        return dialog;
    }

    /**
     * @param loader       FXMLLoader
     * @param title        标题
     * @param fxmlUrl      fxml路径
     * @param defaultEvent yes按钮程序
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithFxmlAndCallback(FXMLLoader loader, String title, String fxmlUrl,
                                                     CallbackWhenYes<JFXAlert<Void>> defaultEvent) {
        // Window-modal confirm whose body is the loaded FXML root and whose OK text is the
        // default.
        StackPane stackPane = fxmlLoad(loader, fxmlUrl);
        JFXAlert<Void> dialog = confirmWithCallback(title, stackPane, defaultEvent);
        return dialog;
    }

    /**
     * 选择对话框(包含fxml内容+回调函数)
     *
     * @param loader       FXMLLoader
     * @param title        标题
     * @param yesText      Yes按钮命名
     * @param fxmlUrl      fxml路径
     * @param defaultEvent yes按钮程序
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithFxmlAndCallback(FXMLLoader loader, String title, String yesText, String fxmlUrl,
                                                     CallbackWhenYes<JFXAlert<Void>> defaultEvent) {
        // Defaults to window modality; in the target overload the modality parameter comes before
        // the FXML path.
        return confirmWithFxmlAndCallback(loader, title, yesText, Modality.WINDOW_MODAL, fxmlUrl, defaultEvent);
    }


    /**
     * 选择对话框
     *
     * @param loader       FXMLLoader
     * @param title        标题
     * @param yesText      Yes按钮命名
     * @param modality     模态或者非模态
     * @param fxmlUrl      fxml路径
     * @param defaultEvent yes按钮程序
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> confirmWithFxmlAndCallback(FXMLLoader loader, String title, String yesText, Modality modality, String fxmlUrl,
                                                     CallbackWhenYes<JFXAlert<Void>> defaultEvent) {
        StackPane stackPane = fxmlLoad(loader, fxmlUrl);
        JFXAlert<Void> dialog = confirmWithCallback(title, stackPane, yesText, modality, defaultEvent);
        return dialog;
    }

    /**
     * Public so that callers can build extra buttons for openWithFxmlAndBtns with the same
     * rfx-button and button-ok style classes as the built-in OK button.
     */
    public JFXButton createOkButton(String btnName) {
        JFXButton okBtn = new JFXButton(btnName);
        okBtn.getStyleClass().addAll(
                "rfx-button",
                "button-ok"
        );
        return okBtn;
    }

    private static JFXButton createCancelButton(String btnName) {
        JFXButton cancelBtn = new JFXButton(btnName);
        cancelBtn.getStyleClass().addAll(
                "rfx-button",
                "button-cancel"
        );
        return cancelBtn;
    }

    /**
     * Fixed 360x240 pref size with centered 14px text; open() sizes the whole dialog body from
     * these values.
     */
    private static Label createLabel(String content) {
        Label contentLbl = new Label(content);
        contentLbl.setPrefWidth(360);
        contentLbl.setPrefHeight(240);
        contentLbl.setAlignment(Pos.CENTER);
        contentLbl.setStyle("-fx-font-size: 14");
        return contentLbl;
    }


    /**
     * 弹出窗口显示 WebView 内容
     *
     * @param title     标题
     * @param webViewVo 弹窗内容节点
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> showWithWebView(String title, Region webViewVo, Modality modality) {
        // No buttons are passed, so Enter has nothing to fire. The webview stylesheet is added
        // after open() has already shown the alert, alongside dialog_v2.css.
        JFXAlert<Void> dialog = open(title, webViewVo, modality);
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getStylesheets().add(Dialog.class.getResource("/css/dialog-webview.css").toExternalForm());
        return dialog;
    }

    /**
     * 打开弹窗
     *
     * @param title   弹窗标题
     * @param content 弹窗内容节点
     *
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> open(String title, Region content) {
        // Passing null buttons leaves the layout without an action bar.
        return open(title,content,null, Modality.WINDOW_MODAL);
    }

    public JFXAlert<Void> open(String title, Region content,Modality modality) {
        return open(title,content,null,modality);
    }

    /**
     * 打开弹窗
     *
     * @param title   弹窗标题
     * @param content 弹窗内容节点
     */
    public JFXAlert<Void> open(String title, Region content, List<JFXButton> btnList, Modality modality) {
        // The layout takes the content's pref size, so a 360x240 label gives a 360x240 layout.
        // Content with no pref size set passes Region.USE_COMPUTED_SIZE through.
        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        double layoutWidth = content.getPrefWidth();
        double layoutHeight = content.getPrefHeight();
        dialogLayout.setPrefWidth(layoutWidth);
        dialogLayout.setPrefHeight(layoutHeight);
        dialogLayout.setBody(content);
        if (btnList != null) {
            dialogLayout.setActions(btnList);
        }
        // Only window-modal alerts get an owner: the explicit stage wins, otherwise the parent
        // pane's window is used. If the pane is not yet in a scene, the method returns null before
        // creating anything, and callers receive null. Any other modality passes a null owner.
        Stage stage = null;
        if (Modality.WINDOW_MODAL.equals(modality)) {
            if (this.stage == null) {
                if (parentPane.getScene() == null) {
                    return null;
                }
                stage = (Stage) parentPane.getScene().getWindow();
            } else {
                stage = this.stage;
            }
        }
        JFXAlert<Void> dialog = new JFXAlert<>(stage);
        // Transparent style with no animation; clicking outside the dialog does not close it.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(modality);
        dialog.setAnimation(JFXAlertAnimation.NO_ANIMATION);
        dialog.setOverlayClose(false);
        dialog.setContent(dialogLayout);
        dialog.getDialogPane().toFront();
        // An event filter sees the key before the focused control does. It swallows SPACE so that
        // a focused button cannot be triggered by it, and ENTER is handled below instead.
        dialog.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.SPACE) {
                event.consume();
            }
        });

        // Enter fires the first button in the list, which is the OK button in the info and confirm
        // helpers; with no buttons, Enter is only consumed. Being a handler rather than a filter,
        // it runs only if the focused node has not consumed the key first. A later setOnKeyPressed
        // call, as in progress(), replaces it.
        dialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    if (null != btnList && btnList.size() > 0) {
                        JFXButton button = btnList.get(0);
                        button.fire();
                    }
                    keyEvent.consume();
                }
            }
        });
        // Non-modal alerts also get the default application stylesheets, a focus listener that
        // masks the heading while the window is unfocused, and a blue-border style class.
        if (Modality.NONE.equals(modality)) {
            CssLoaderUtils.addDefaultStyle(dialog.getDialogPane().getStylesheets());
            dialogFocusChanged(dialogLayout,dialog);
            dialogLayout.getStyleClass().add("jfx-dialog-layout-blue-border");
        }
        // dialog_v2.css is added last, so its rules come after any default styles added above.
        dialog.getDialogPane().getStylesheets().addAll(
                Dialog.class.getResource("/css/dialog_v2.css").toExternalForm()
        );
        // heading() must come after setContent, because it puts the title row into this layout and
        // then hooks dragging onto the row's parent.
        heading(dialog, dialogLayout, title);
        dialog.show();
        return dialog;
    }

    /**
     * Listens to the focus of the alert's own window. The heading StackPane is private in
     * JFXDialogLayout, so it is read by reflection; if that fails, a new empty StackPane is used
     * instead. When focus is lost, a half-opaque mask with id maskPane is laid over the heading,
     * and the -focused style classes are added to the heading and its close button. When focus
     * returns, the mask is found by its id and removed together with those classes.
     */
    private void dialogFocusChanged(JFXDialogLayout dialogLayout,JFXAlert<Void> dialog) {
        Stage dialogStage = (Stage)dialog.getDialogPane().getScene().getWindow();
        dialogStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            StackPane heading =new StackPane();
            try {
                Field field = JFXDialogLayout.class.getDeclaredField("heading");
                field.setAccessible(true);
                heading = (StackPane)field.get(dialogLayout);
            } catch (Exception ex) {

            }
            if (newValue){
                heading.getChildren().remove(heading.lookup("#maskPane"));
                heading.getStyleClass().remove("jfx-layout-heading-focused");
                heading.lookup(".button-close").getStyleClass().remove("button-close-focused");
            }else {
                StackPane maskPane = new StackPane();
                maskPane.setId("maskPane");

                maskPane.setStyle("-fx-background-color: #FAF8F8");
                maskPane.setOpacity(0.5);

                heading.lookup(".button-close").getStyleClass().add("button-close-focused");
                heading.getStyleClass().add("jfx-layout-heading-focused");
                heading.getChildren().add(maskPane);
                maskPane.toFront();
            }

        });
    }

    /**
     * dialogLayout 添加标题
     *
     * @param dialog 对话框
     * @param dialogLayout 对话框布局
     * @param title 对话框标题
     */
    private void heading(JFXAlert<Void> dialog, JFXDialogLayout dialogLayout, String title) {
        // A title label with id dialogTitle plus a close button; progress() and progressHandle
        // look up the close button by its .button-close class to replace its action.
        Label titleLabel = new Label(title);
        titleLabel.setId("dialogTitle");

        // The label text is a glyph displayed through the font-awesome style class.
        JFXButton closeBtn = new JFXButton("\uf00d");
        closeBtn.getStyleClass().addAll("button-close", "font-awesome");

        closeBtn.setCursor(Cursor.HAND);
        StackPane.setAlignment(titleLabel, Pos.CENTER_LEFT);
        StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);

        // The default action closes the alert; progress dialogs overwrite it afterwards.
        closeBtn.setOnAction(event -> dialog.close());

        dialogLayout.setHeading(titleLabel, closeBtn);

        // titleLabel.getParent() is set only once setHeading has placed the label into the layout,
        // so dragging must be hooked after that call; the label's parent container becomes the
        // drag handle.
        DragUtils.addDragFunction(dialog, titleLabel.getParent());

    }

    /**
     * Clears the loader's controller and root before each load, so that a loader used before can
     * be reused and the FXML creates its own controller. After load, loader.getController()
     * returns that new controller, which the progress methods depend on. fxmlUrl must be a full
     * URL such as one from getResource().toExternalForm(); a malformed one is logged and leaves
     * the location null. An IOException is logged and null is returned, and a root that is not a
     * StackPane fails the cast.
     */
    private static StackPane fxmlLoad(FXMLLoader loader, String fxmlUrl) {
        loader.setController(null);
        loader.setRoot(null);
        URL url = null;
        try {
            url = new URL(fxmlUrl);
        } catch (MalformedURLException urlException) {
            LOGGER.error("fxml加载失败:{}", fxmlUrl, urlException);
        }
        loader.setLocation(url);
        StackPane stackPane = null;
        try {
            stackPane = loader.load();
        } catch (IOException ioe) {
            LOGGER.error("打卡弹窗错误", ioe);
        }
        return stackPane;
    }

    public JFXAlert<Void> openWithFxmlAndBtns(FXMLLoader loader, String title, String fxmlUrl, List<JFXButton> btnList) {
        return openWithFxmlAndBtns(loader,title,fxmlUrl,btnList,Modality.WINDOW_MODAL);
    }
    /**
     * 打开弹窗
     *
     * @param loader  FXMLLoader
     * @param title   弹窗标题
     * @param fxmlUrl fxml路径
     * @param btnList 按钮列表
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> openWithFxmlAndBtns(FXMLLoader loader, String title, String fxmlUrl, List<JFXButton> btnList,Modality modality) {
        StackPane stackPane = fxmlLoad(loader, fxmlUrl);
        // A special case keyed on this exact title: the FXML must then contain a Label with id
        // messageLbl, whose height is pinned to 50 by setting its min, pref and max heights.
        if ("批量文件下载".equals(title)) {
            Label messageLbl = (Label) stackPane.lookup("#messageLbl");
            messageLbl.setMinHeight(50);
            messageLbl.setPrefHeight(50);
            messageLbl.setMaxHeight(50);
        }
        JFXAlert<Void> dialog = open(title, stackPane, btnList, modality);
        return dialog;
    }

    /**
     * 打开弹窗(无自带按钮，按钮在fxml自定义)
     *
     * @param loader  FXMLLoader
     * @param title   弹窗标题
     * @param fxmlUrl fxml 路径
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> openWithFxml(FXMLLoader loader, String title, String fxmlUrl) {
        // Null buttons mean no action bar, so any buttons must be defined in the FXML itself.
        return openWithFxmlAndBtns(loader, title, fxmlUrl, null);
    }

    public JFXAlert<Void> openWithFxml(FXMLLoader loader, String title, String fxmlUrl,Modality modality) {
        return openWithFxmlAndBtns(loader, title, fxmlUrl, null,modality);
    }

    /**
     * 进度条弹窗
     *
     * @param loader 需要和弹窗内的fxml关联的FXMLLoader
     * @param title  进度条弹窗窗口标题
     * @param task   监听的task
     * @param modality 模态
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> progress(String title, FXMLLoader loader, Task<?> task,Modality modality) {
        // The progress FXML is loaded through the caller's loader, so its controller can be
        // reached right after this call.
        JFXAlert<Void> jfxDialog = openWithFxml(loader, title, Dialog.class.getResource("/fxml/dialog-progress.fxml")
                .toExternalForm(),modality);

        // Replaces the close action set by heading(): clicking X or pressing Escape only posts a
        // notice, so the user cannot dismiss the alert this way. Setting onKeyPressed also
        // replaces the Enter handler from open(), which had no buttons to fire here anyway.
        JFXButton closeBtn = (JFXButton)jfxDialog.getDialogPane().lookup(".button-close");
        closeBtn.setOnAction(event -> {
            info("请先取消任务后再关闭窗口！");
        });
        jfxDialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    info("请先取消任务后再关闭窗口！");
                    keyEvent.consume();
                }
            }
        });

        // bindTask receives both the alert and the task; the controller is the new one created by
        // the fresh load in fxmlLoad.
        ProgressController progressController = loader.<ProgressController>getController();
        progressController.bindTask(jfxDialog, task);
        return jfxDialog;
    }

    public JFXAlert<Void> progress(String title, FXMLLoader loader, Task<?> task) {
        return progress(title,loader,task,Modality.WINDOW_MODAL);
    }
    /**
     * 进度条弹窗（用于进度条样式监听器任务传递）
     *
     * @param loader 需要和弹窗内的fxml关联的FXMLLoader
     * @param title  进度条弹窗窗口标题
     * @return 返回dialog对象，用以执行dialog对象的hide方法
     */
    public JFXAlert<Void> progress(String title, FXMLLoader loader) {
        // Same progress layout, but always window-modal and keeping the normal close button and
        // Enter handler; the controller is bound with bindListener instead of a task.
        JFXAlert<Void> jfxDialog = openWithFxml(loader, title, Dialog.class.getResource("/fxml/dialog-progress.fxml").toExternalForm());
        ProgressController progressController = loader.<ProgressController>getController();
        progressController.bindListener(jfxDialog);
        return jfxDialog;
    }

    /**
     * Builder-path counterpart of progress(). It acts only for the PROGRESS type, whose body
     * dialogBodyHandle has already loaded from the progress FXML with the builder's loader, so
     * that loader's controller is the one bound here.
     */
    private void progressHandle(JFXAlert<Void> dialog, DialogBuilder param) {

        if (param.getType().equals(DialogType.PROGRESS)) {
            JFXButton closeBtn = (JFXButton) dialog.getDialogPane().lookup(".button-close");
            closeBtn.setOnAction(event -> {
                info("请先取消任务后再关闭窗口！");
            });
            dialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent keyEvent) {
                    if (keyEvent.getCode() == KeyCode.ESCAPE) {
                        info("请先取消任务后再关闭窗口！");
                        keyEvent.consume();
                    }
                }
            });

            ProgressController progressController = param.getLoader().getController();
            progressController.bindTask(dialog, param.getTask());
        }
    }

    /**
     * Three cases. Webview dialogs get only the webview stylesheet and no actions. PROGRESS
     * dialogs and dialogs with hidden buttons get nothing. All others get the builder's buttons
     * when its list is non-empty, otherwise the defaults. size() is called on getBtnList(), so the
     * builder must supply a non-null list.
     */
    private void dialogBtnHandle(JFXAlert<Void> dialog, JFXDialogLayout dialogLayout, DialogBuilder param) {

        if (param.isWebviewEnable()) {
            DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.getStylesheets().add(Dialog.class.getResource("/css/dialog-webview.css").toExternalForm());
        } else if (!param.getType().equals(DialogType.PROGRESS) && !param.isHiddenBtns()) {
            List<JFXButton> btnList = new ArrayList<>();
            if (param.getBtnList().size() != 0) {
                btnList = param.getBtnList();
            } else {
                btnList = dialogDefaultBtnHandle(dialog, param);
            }
            if (btnList != null) {
                dialogLayout.setActions(btnList);
            }
        }
    }

    /**
     * Non-CONFIRM types get a single OK button. CONFIRM adds a Cancel button that calls the
     * builder's close callback instead of closing directly. Both buttons call their callbacks
     * without null checks, and the OK text comes from the builder.
     */
    private List<JFXButton> dialogDefaultBtnHandle(JFXAlert<Void> dialog, DialogBuilder param) {
        List<JFXButton> btnList = new ArrayList<>();
        if (!param.getType().equals(DialogType.CONFIRM)) {
            JFXButton yesBtn = createOkButton(param.getYesBtnText());
            btnList.add(yesBtn);
            yesBtn.setOnAction((event) -> param.getYesCallback().yes(dialog));
        } else if (param.getType().equals(DialogType.CONFIRM)) {
            JFXButton yesBtn = createOkButton(param.getYesBtnText());
            btnList.add(yesBtn);
            yesBtn.setOnAction((event) -> param.getYesCallback().yes(dialog));

            JFXButton cancelBtn = createCancelButton("取消");
            btnList.add(cancelBtn);
            cancelBtn.setOnAction((event) -> param.getCloseCallback().close(dialog));
        }
        return btnList;
    }

    /**
     * Default styles are added for non-modal dialogs or when the builder's pane differs from this
     * instance's pane. The builder constructor leaves parentPane null, so on that path the equals
     * test is false and the default styles are always added.
     */
    private void dialogCssHandle(JFXAlert<Void> dialog, DialogBuilder param) {
        if (Modality.NONE.equals(param.getModality()) || !param.getParentPane().equals(parentPane)) {
            CssLoaderUtils.addDefaultStyle(dialog.getDialogPane().getStylesheets());
        }
        dialog.getDialogPane().getStylesheets().addAll(
                Dialog.class.getResource("/css/dialog_v2.css").toExternalForm()
        );
    }

    /**
     * Unlike open(), every modality other than NONE gets the builder pane's window as its owner,
     * and clicking the overlay closes the alert. No Space filter or Enter handler is installed on
     * this path.
     */
    private JFXAlert<Void> dialogHandle(JFXDialogLayout dialogLayout, DialogBuilder param) {

        Stage stage = null;
        if (!Modality.NONE.equals(param.getModality())) {
            stage = (Stage) param.getParentPane().getScene().getWindow();
        }
        JFXAlert<Void> dialog = new JFXAlert<>(stage);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(param.getModality());
        dialog.setAnimation(JFXAlertAnimation.NO_ANIMATION);
        dialog.setOverlayClose(true);
        dialog.setContent(dialogLayout);
        dialog.getDialogPane().toFront();

        // A blank builder title falls back to the text of the dialog type.
        String title = "";
        if (StringUtils.isNotBlank(param.getTitle())) {
            title = param.getTitle();
        } else {
            title = param.getType().getText();
        }
        heading(dialog, dialogLayout, title);

        return dialog;
    }

    /**
     * Same sizing as open(): the layout copies the body's pref size.
     */
    private static JFXDialogLayout dialogLayoutHandle(Region content) {
        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        double layoutWidth = content.getPrefWidth();
        double layoutHeight = content.getPrefHeight();
        dialogLayout.setPrefWidth(layoutWidth);
        dialogLayout.setPrefHeight(layoutHeight);
        dialogLayout.setBody(content);
        return dialogLayout;
    }

    /**
     * PROGRESS forces the progress FXML path, overwriting any path already on the builder. Content
     * is then chosen by priority: FXML when both a non-blank path and a loader exist, else the
     * given Region, else a 360x240 label of the text content. A PROGRESS builder without a loader
     * therefore falls through to the Region or the text.
     */
    private static Region dialogBodyHandle(DialogBuilder param) {
        Region content;
        if (param.getType().equals(DialogType.PROGRESS)) {
            param.setFxmlPath(Dialog.class.getResource("/fxml/dialog-progress.fxml").toExternalForm());
        }

        if (StringUtils.isNotBlank(param.getFxmlPath()) && Objects.nonNull(param.getLoader())) {
            content = fxmlLoad(param.getLoader(), param.getFxmlPath());
        } else if (Objects.nonNull(param.getRegionContent())) {
            content = param.getRegionContent();
        } else {
            content = createLabel(param.getTextContent());
        }

        return content;
    }

    /**
     * Yes回调函数
     *
     * @param <T> 泛型
     */
    public interface CallbackWhenYes<T> {
        void yes(T t);
    }

    /**
     * Close回调函数
     *
     * @param <T> 泛型
     */
    public interface CallbackWhenClose<T> {
        void close(T t);
    }

    /**
     * ShowedCallback回调函数
     *
     * @param <T> 泛型
     */
    public interface CallbackWhenShowed<T> {
        void showed(T t);
    }
}
