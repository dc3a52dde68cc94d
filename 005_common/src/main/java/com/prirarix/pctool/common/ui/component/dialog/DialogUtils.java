/*
 * Builds and shows JFoenix alert dialogs with a fixed look: a draggable heading with a close
 * button, a body region, and optional action buttons. Most public overloads fill in defaults and
 * pass down to open(title, content, btnList, modality). That method wraps the body in a layout
 * sized from the body's preferred size, creates a transparent alert, adds key handling and
 * stylesheets, and shows it. open(DialogParam) builds the same kind of dialog step by step from a
 * parameter object. WINDOW_MODAL dialogs from the first path take their owner window from the
 * static parentPane, so setParentPane must be called first.
 */
package com.prirarix.pctool.common.ui.component.dialog;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextArea;
import com.prirarix.pctool.common.ui.controller.ProgressController;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.fx.DragUtils;
import com.prirarix.pctool.common.util.fx.WebViewUtils;

import java.io.IOException;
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javafx.geometry.Pos.CENTER;
import static javafx.stage.Modality.WINDOW_MODAL;

public class DialogUtils {
    /**
     * Used only by fxmlLoad, to log a bad URL or a failed load.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DialogUtils.class);

    /**
     * Its scene's window becomes the owner of WINDOW_MODAL dialogs in open(). dialogCssHandle also
     * compares a DialogParam's parent pane against it.
     */
    public static StackPane parentPane;

    /**
     * 信息框
     * 支持在非ui线程中调用
     * @param content
     */
    public static void info(String content) {
        // Platform.runLater queues the work on the FX thread, so this can be called from a
        // background thread. The alert is discarded, and the yes button just closes it.
        Platform.runLater(() -> {
                infoWithCallback( "提示", content, dialog -> dialog.close());
        });
    }

    /**
     * 信息框
     * 不支持在非ui线程中调用
     * @param content
     */
    public static void info(Region content) {
        // There is no runLater here, so the caller must already be on the FX thread. The region's
        // preferred size becomes the dialog size.
        infoWithCallback( "提示", content, "确定", dialog -> dialog.close());
    }

    /**
     * 信息框
     * 支持在非ui线程中调用
     * @param content
     */
    public static void warn(String content) {
        // Same path as info(String), with the warning title.
        Platform.runLater(() -> {
                infoWithCallback( "警告", content, dialog -> dialog.close());
        });
    }

    /**
     * 信息框
     * 不支持在非ui线程中调用
     * @param content
     */
    public static void warn(Region content) {
        infoWithCallback( "警告", content, "确定", dialog -> dialog.close());
    }



    /**
     *  提示框的属性都要先设置
     *  支持在非ui线程中调用
     *  这里的Text类，文本就算是很长很长，他不会自动换行，但是可以设置样式,让他自动换行存在bug
     *  故目前没有解决方案
     *  其他Label label 类可以设置自动换行问题 setWrapText  可以实现换行
     */
    public static void infoWithMoreText(String content) {
        // The 360x240 box, not the Text, fixes the dialog size, because open() copies the body's
        // preferred width and height into the layout.
        Platform.runLater(() -> {
            Text contentNode = new Text(content);
            HBox box = new HBox();
            box.setPrefWidth(360);
            box.setPrefHeight(240);
            box.getChildren().add(contentNode);
            contentNode.setStyle("-fx-font-size: 14");
            box.setAlignment(CENTER);
            infoWithCallback("提示", box, "确定", dialog -> dialog.close());
        });
    }

    /**
     *  提示框的属性都要先设置
     *  支持在非ui线程中调用
     *  text panel
     */
    public static void infoWithMoreTextArea(String content) {
        // The read-only text area sits in a larger 600x400 box, which gives a correspondingly
        // larger dialog than the Text variant.
        Platform.runLater(() -> {
            JFXTextArea jfxTextArea = new JFXTextArea(content);
            jfxTextArea.setEditable(false);
            jfxTextArea.getStyleClass().add("default-background-color");
            HBox box = new HBox();
            box.setPrefWidth(600);
            box.setPrefHeight(400);
            box.getChildren().add(jfxTextArea);
            jfxTextArea.setStyle("-fx-font-size: 14");
            box.setAlignment(CENTER);
            infoWithCallback("提示", box, "确定", dialog -> dialog.close());
        });
    }

    /**
     * Defaults to WINDOW_MODAL, so parentPane must be set.
     */
    public static JFXAlert<Void> infoWithCallback( String title, String content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        return infoWithCallback( title, content,WINDOW_MODAL, yesCallback);
    }

    public static JFXAlert<Void> infoWithCallback( String title, String content, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // A 360x240 centred label. Its preferred size becomes the dialog body size, as in
        // createLabel.
        Label contentNode = new Label(content);
        contentNode.setStyle("-fx-font-size: 14");
        contentNode.setPrefWidth(360);
        contentNode.setPrefHeight(240);
        contentNode.setAlignment(CENTER);
        return infoWithCallback( title, contentNode, "确定",modality, yesCallback);
    }

    public static JFXAlert<Void> infoWithCallback( String title, Region content, String yesText, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        return infoWithCallback( title, content, yesText,WINDOW_MODAL, yesCallback);
    }

    /**
     * Builds a single-button dialog. open() has already shown the alert when the yes handler is
     * attached, which is fine because no click can happen before this method returns. If the
     * callback is null, the yes button has no action: pressing it, or Enter, does nothing, and
     * only the heading close button closes the dialog.
     */
    public static JFXAlert<Void> infoWithCallback( String title, Region content, String yesText,Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        List<JFXButton> btnList = new ArrayList<>();
        JFXButton yesBtn = createYesButton(yesText);
        btnList.add(yesBtn);
        JFXAlert<Void> jfxAlert=open( title, content,  btnList,modality);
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
     * 信息框
     * 支持在非ui线程中调用
     * @param content
     */
    public static void error(String content) {
        // Error title, plain label body, yes button closes. Callable from any thread thanks to
        // runLater.
        Platform.runLater(() -> {
                infoWithCallback( "错误", content, dialog -> dialog.close());
        });
    }

    /**
     * Same layout as infoWithMoreText, but with the error title.
     */
    public static void errorWithText(String content) {
        Platform.runLater(() -> {
            Text contentNode = new Text(content);
            HBox box = new HBox();
            box.setPrefWidth(360);
            box.setPrefHeight(240);
            box.getChildren().add(contentNode);
            contentNode.setStyle("-fx-font-size: 14");
            box.setAlignment(CENTER);
            infoWithCallback("错误", box, "确定", dialog -> dialog.close());
        });
    }

    /**
     * 错误框
     * 支持在非ui线程中调用
     * @param context
     * @param yesCallback
     */
    public static void error(String context, CallbackWhenYes<JFXAlert<Void>> yesCallback, CallbackWhenClose<JFXAlert<Void>> closeCallback) {
        Platform.runLater(() -> {
            // The yes callback decides what the button does. It does not close the dialog unless
            // the callback closes it.
            JFXAlert<Void> dialog = infoWithCallback( "错误", context, yesCallback);
            // The close callback is registered as the alert's close-request handler, after the
            // dialog has already been shown by open().
            dialog.setOnCloseRequest(event -> {
                closeCallback.close(dialog);
            });
        });
    }

    /**
     * 错误框
     * 支持在非ui线程中调用
     * @param context
     * @param yesCallback
     */
    public static void error(String context, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        Platform.runLater(() -> {
            infoWithCallback( "错误", context, yesCallback);
        });
    }

    /**
     * The "firstBtn" class marks the primary button. Callers add it first to the list, and open()
     * fires the first list entry on Enter.
     */
    public static JFXButton createYesButton(String btnText) {
        JFXButton yesBtn = new JFXButton(btnText);
        yesBtn.getStyleClass().addAll("bottomBtn", "firstBtn");
        return yesBtn;
    }

    /**
     * Style class "secondBtn" distinguishes the cancel button from the primary one.
     */
    private static JFXButton createCancelButton(String btnText) {
        JFXButton cancleBtn = new JFXButton(btnText);
        cancleBtn.getStyleClass().addAll("bottomBtn", "secondBtn");
        return cancleBtn;
    }

    /**
     * String bodies are wrapped by createLabel, so every string-based confirm gets the same
     * 360x240 body.
     */
    public static JFXAlert<Void> confirmWithCallback( String title, String content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
            Label contentLbl = createLabel(content);
            JFXAlert<Void> dialog = confirmWithCallback(title, contentLbl, "确定", WINDOW_MODAL, yesCallback);
            return dialog;
    }

    public static JFXAlert<Void> confirmWithCallback( String title, String content, Modality modality,CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        Label contentLbl = createLabel(content);
        JFXAlert<Void> dialog = confirmWithCallback(title, contentLbl, "确定", modality, yesCallback);
        return dialog;
    }

    /**
     * Shared fixed-size body for plain-text dialogs. The 360x240 preferred size is what open() and
     * dialogLayoutHandle copy into the layout.
     */
    private static Label createLabel(String content) {
        Label contentLbl = new Label(content);
        contentLbl.setPrefWidth(360);
        contentLbl.setPrefHeight(240);
        contentLbl.setAlignment(CENTER);
        contentLbl.setStyle("-fx-font-size: 14");
        return contentLbl;
    }

    /**
     * Opens without buttons, then adds the webview stylesheet to the already-showing dialog. The
     * onHidden handler set here replaces the one open() set, with the same cleanup call.
     */
    public static JFXAlert<Void> showWithWebView( String title, Region content, Modality modality) {

            JFXAlert<Void> dialog = open(title, content, modality);
            DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.getStylesheets().add(DialogUtils.class.getResource("/css/dialog-webview.css").toExternalForm());
            dialog.setOnHidden(event -> WebViewUtils.cleanup(dialog));
            return dialog;
    }

    /**
     * @param title        弹窗的header
     * @return
     */
    public static JFXAlert<Void> confirmWithCallback( String title, Region content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
            JFXAlert<Void> dialog = confirmWithCallback(title, content, "确定", WINDOW_MODAL, yesCallback);
            return dialog;
    }

    public static JFXAlert<Void> confirmWithCallback( String title, Region content, Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        JFXAlert<Void> dialog = confirmWithCallback(title, content, "确定", modality, yesCallback);
        return dialog;
    }

    public static JFXAlert<Void> confirmWithCallback( String title, String content, String yesText,  CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        Label contentLbl = createLabel(content);
        return confirmWithCallback(title, contentLbl, yesText,WINDOW_MODAL, yesCallback);
    }

    public static JFXAlert<Void> confirmWithCallback( String title, String content, String yesText,Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        Label contentLbl = createLabel(content);
        return confirmWithCallback(title, contentLbl, yesText,modality, yesCallback);
    }

    /**
     * Yes runs the callback only, so the callback must close the dialog if that is wanted. Cancel
     * closes it directly. Yes is added first, so Enter triggers it.
     */
    public static JFXAlert<Void> confirmWithCallback( String title, Region content, String yesText,  Modality modality, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        List<JFXButton> btnList = new ArrayList<>();
        JFXButton yesBtn = createYesButton(yesText);
        btnList.add(yesBtn);
        JFXButton cancleBtn = createCancelButton("取消");
        btnList.add(cancleBtn);
        JFXAlert<Void> dialog = open(title, content, btnList, modality);
        yesBtn.setOnAction(event -> {
                yesCallback.yes(dialog);
        });

        cancleBtn.setOnAction(event -> {
            dialog.close();
        });
        return dialog;
    }

    /**
     * No buttons: Enter is consumed and does nothing, and closing happens only through the heading
     * close button.
     */
    public static JFXAlert<Void> open( String title, Region content) {
        return open( title, content, null,WINDOW_MODAL);
    }
    public static JFXAlert<Void> open( String title, Region content, Modality modality) {
        return open( title, content, null, modality);
    }

    /**
     * Central builder used by every overload except open(DialogParam). It returns a dialog that is
     * already showing.
     */
    public static JFXAlert<Void> open( String title, Region content, List<JFXButton> btnList, Modality modality) {
        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        // The layout takes the body's preferred size. A body without an explicit size passes
        // Region.USE_COMPUTED_SIZE (-1), which leaves the layout computing its own size.
        double layoutWidth = content.getPrefWidth();
        double layoutHeight = content.getPrefHeight();
        dialogLayout.setPrefWidth(layoutWidth);
        dialogLayout.setPrefHeight(layoutHeight);
        dialogLayout.setBody(content);
        if (btnList != null) {
            dialogLayout.setActions(btnList);
        }
        // An owner stage is set only for WINDOW_MODAL. APPLICATION_MODAL and NONE dialogs are
        // created without an owner.
        Stage stage = null;
        if(Modality.WINDOW_MODAL.equals(modality)){
            stage = (Stage) parentPane.getScene().getWindow();
        }
        JFXAlert<Void> dialog = new JFXAlert<>(stage);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(modality);
        dialog.setAnimation(JFXAlertAnimation.NO_ANIMATION);
        // Clicking outside the dialog does not close it. dialogHandle sets the opposite for
        // DialogParam dialogs.
        dialog.setOverlayClose(false);
        dialog.setContent(dialogLayout);
        dialog.getDialogPane().toFront();

        // The filter runs in the capture phase, so SPACE is consumed before a focused button sees
        // it and cannot fire that button.
        dialog.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED,keyEvent -> {
            if(keyEvent.getCode() == KeyCode.SPACE){
                keyEvent.consume();
            }
        });

        // Enter fires the first button in the list, which the overloads make the yes button. The
        // key is consumed even when there are no buttons. Callers that later call setOnKeyPressed
        // replace this handler.
        dialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    if(btnList != null && btnList.size() > 0){
                        JFXButton button = btnList.get(0);
                        button.fire();
                    }
                    keyEvent.consume();
                }
            }
        });



        dialog.getDialogPane().getStylesheets().addAll(DialogUtils.class.getResource("/css/dialog.css").toExternalForm());

        // 不是模态弹窗需要设置java fx全局css配置
        if(Modality.NONE.equals(modality)) {
            CssLoaderUtils.addDefaultStyle(dialog.getDialogPane().getStylesheets());
        }
        // The heading must come after setContent, because heading() adds the close button into
        // this layout.
        heading(dialog, dialogLayout, title);
        dialog.setOnHidden(event -> WebViewUtils.cleanup(dialog));

        // show() does not block, so the method returns right away with a visible dialog. Handlers
        // that callers add afterwards apply to an open window.
        dialog.show();

        return dialog;
    }


    /**
     * Puts the title label and a close button into the layout heading. Drag support is attached to
     * the label's parent, which exists only after setHeading. The drag call must therefore stay
     * after it.
     */
    protected static void heading(JFXAlert<Void> dialog, JFXDialogLayout dialogLayout, String title) {
        Label titleLabel = new Label(title);
        titleLabel.setId("dialogTitle");
        // The button text is a single codepoint meant to be drawn through the "font-awesome" style
        // class. progress() and progressHandle find this button through the "closeBtn" class.
        JFXButton closeBtn = new JFXButton("\uF00D");
        closeBtn.getStyleClass().addAll("closeBtn", "font-awesome");
        closeBtn.setCursor(Cursor.HAND);

        StackPane.setAlignment(titleLabel, Pos.CENTER_LEFT);
        StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);

        closeBtn.setOnAction(event -> {
            dialog.close();
        });

        dialogLayout.setHeading(titleLabel,closeBtn);
        DragUtils.addDragFunction(dialog, titleLabel.getParent());
    }

    /**
     * These overloads load the FXML root as the body and use a yes button that just closes the
     * dialog.
     */
    public static JFXAlert<Void> infoWithFxml( FXMLLoader loader, String title, String fxmlPath) {
        return infoWithFxml( loader, title,"确定", fxmlPath,WINDOW_MODAL);
    }

    public static JFXAlert<Void> infoWithFxml( FXMLLoader loader, String title, String fxmlPath,Modality modality) {
        return infoWithFxml( loader, title,"确定", fxmlPath,modality);
    }

    public static JFXAlert<Void> infoWithFxml( FXMLLoader loader, String title,String yesText, String fxmlPath) {
        return infoWithFxml( loader, title,yesText, fxmlPath,WINDOW_MODAL);
    }

    /**
     * The loaded StackPane's preferred size sets the dialog size, as for any region body.
     */
    public static JFXAlert<Void> infoWithFxml( FXMLLoader loader, String title,String yesText, String fxmlPath,Modality modality) {
        StackPane stackPane = fxmlLoad(loader, fxmlPath);
        return infoWithCallback(title, stackPane,yesText,modality,dialog -> dialog.close());
    }

    /**
     * The yes callback replaces the default close behaviour. Modality is WINDOW_MODAL via the
     * four-argument infoWithCallback.
     */
    public static JFXAlert<Void> infoWithFxmlAndCallback( FXMLLoader loader, String title, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
            StackPane stackPane = fxmlLoad(loader, fxmlPath);
            JFXAlert<Void> dialog =infoWithCallback(title, stackPane,"确定", yesCallback);
            return dialog;
    }

    public static JFXAlert<Void> infoWithFxmlAndCallback( FXMLLoader loader, String title,String yesText, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        StackPane stackPane = fxmlLoad(loader, fxmlPath);
        JFXAlert<Void> dialog =infoWithCallback(title, stackPane,yesText, yesCallback);
        return dialog;
    }

    /**
     * A confirm dialog whose body comes from FXML. The loader's controller is available to the
     * caller after this returns.
     */
    public static JFXAlert<Void> confirmWithFxmlAndCallback( FXMLLoader loader, String title, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
            StackPane stackPane = fxmlLoad(loader, fxmlPath);
            JFXAlert<Void> dialog = confirmWithCallback(title, stackPane, yesCallback);
            return dialog;
    }

    public static JFXAlert<Void> confirmWithFxmlAndCallback( FXMLLoader loader, String title, String yesText, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        // Note that in the six-argument overload, modality comes before fxmlPath.
        return confirmWithFxmlAndCallback(loader,title,yesText,WINDOW_MODAL,fxmlPath,yesCallback);
    }

    public static JFXAlert<Void> confirmWithFxmlAndCallback( FXMLLoader loader, String title, String yesText,Modality modality, String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {

        StackPane stackPane = fxmlLoad(loader, fxmlPath);
        JFXAlert<Void> dialog = confirmWithCallback(title, stackPane,yesText,modality, yesCallback);
        return dialog;
    }

    /**
     * Clears controller and root so one loader can be reused across dialogs. Without this, an FXML
     * with fx:controller would clash with a controller left from an earlier load. fxmlPath must be
     * a full URL string, such as the platform:/plugin/... form used below. The FXML root must be a
     * StackPane for the assignment to succeed. A malformed URL or an IOException is logged; in the
     * IOException case null is returned.
     */
    private static StackPane fxmlLoad(FXMLLoader loader,  String fxmlPath) {
        loader.setController(null);
        loader.setRoot(null);
        URL url=null;
        try {
            url = new URL(fxmlPath);
        }catch (MalformedURLException urlException){
            LOGGER.error("fxml加载失败:{}",fxmlPath,urlException);
        }
        loader.setLocation(url);
        StackPane stackPane = null;
        try {
            stackPane = loader.load();
        } catch (IOException ioException) {
            LOGGER.error("打卡弹窗错误", ioException);
        }
        return stackPane;
    }

    public static JFXAlert<Void> openWithFxmlAndBtns( FXMLLoader loader, String title, String fxmlPath, List<JFXButton> btnList) {
        return openWithFxmlAndBtns(loader,title,fxmlPath,btnList,WINDOW_MODAL);
    }

    /**
     * Loads the FXML body and opens it with the caller's buttons. Those buttons need their own
     * handlers, because open() wires only Enter to the first one.
     */
    public static JFXAlert<Void> openWithFxmlAndBtns( FXMLLoader loader, String title, String fxmlPath, List<JFXButton> btnList,Modality modality) {

            StackPane stackPane = fxmlLoad(loader, fxmlPath);

            //同一个批量下载文件
            if ("批量文件下载".equals(title)) {
                Label messageLbl = (Label) stackPane.lookup("#messageLbl");
                messageLbl.setMinHeight(50);
                messageLbl.setPrefHeight(50);
                messageLbl.setMaxHeight(50);
            }

            JFXAlert<Void> dialog = open(title, stackPane, btnList,modality);
            return dialog;
    }

    public static JFXAlert<Void> openWithFxml( FXMLLoader loader, String title, String fxmlPath) {
        return openWithFxmlAndBtns(loader,title,fxmlPath,null);
    }

    public static JFXAlert<Void> openWithFxml( FXMLLoader loader, String title, String fxmlPath,Modality modality) {
        return openWithFxmlAndBtns(loader,title,fxmlPath,null,modality);
    }

    /**
     * Opens the shared progress FXML without buttons and binds the task to the controller the
     * loader created. Closing by the heading button or Escape only shows a message, so the window
     * is closed through the controller's handling of the task.
     */
    public static JFXAlert<Void> progress( String title, FXMLLoader loader, Task<?> task,Modality modality) {

            String fxmlPath = "platform:/plugin/com.prirarix.pctool.common/fxml/dialog-progress.fxml";
            JFXAlert<Void> jfxDialog = openWithFxml(loader, title, fxmlPath,modality);

            //方法未判空是否存在关闭按钮，待优化
            JFXButton closeBtn = (JFXButton)jfxDialog.getDialogPane().lookup(".closeBtn");
            closeBtn.setOnAction(event -> {
                // info() goes through runLater, so the message dialog appears after this event
                // finishes.
                info("请先取消任务后再关闭窗口！");
            });

            // This replaces the Enter handler installed by open(), since setOnKeyPressed holds one
            // handler. The SPACE filter stays, because it was added as a filter.
            jfxDialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent keyEvent) {
                    if (keyEvent.getCode() == KeyCode.ESCAPE) {
                        info("请先取消任务后再关闭窗口！");
                        keyEvent.consume();
                    }
                }
            });

            // getController returns the controller created during fxmlLoad, so this must come
            // after openWithFxml on the same loader.
            ProgressController progressController = loader.getController();
            progressController.bindTask(jfxDialog, task);
            return jfxDialog;
    }

    public static JFXAlert<Void> progress( String title, FXMLLoader loader, Task<?> task) {
        return progress(title,loader,task,WINDOW_MODAL);
    }

    /**
     * Variant without a task. It keeps the normal close button and Enter handling, and binds a
     * listener to the dialog instead of a task.
     */
    public static JFXAlert<Void> progress( String title, FXMLLoader loader) {
        String fxmlPath = "platform:/plugin/com.prirarix.pctool.common/fxml/dialog-progress.fxml";
        JFXAlert<Void> jfxDialog = openWithFxml(loader, title, fxmlPath);
        ProgressController progressController = loader.getController();
        progressController.bindListener(jfxDialog);
        return jfxDialog;
    }

    /**
     * Runs on the FX thread via runLater. The step order matters: body loading creates the
     * loader's controller that progressHandle uses, and dialogHandle adds the heading close button
     * that progressHandle looks up. The show callback is called unconditionally after show(), so
     * the param must supply one.
     */
    public static void open(DialogParam param){
        Platform.runLater(() -> {
            Region content = dialogBodyHandle(param);
            JFXDialogLayout dialogLayout = dialogLayoutHandle(content);
            JFXAlert<Void> dialog = dialogHandle(dialogLayout, param);
            dialogCssHandle(dialog, param);
            dialogBtnHandle(dialog, dialogLayout, param);
            progressHandle(dialog, param);
            dialog.show();
            param.getShowCallback().showed(dialog);
            dialog.setOnHidden(event -> WebViewUtils.cleanup(dialog));
        });
    }


    /**
     * Applies the same close and Escape guards as progress(task) to PROGRESS dialogs, then binds
     * the param's task to the loaded controller.
     */
    private static void progressHandle(JFXAlert<Void> dialog, DialogParam param) {
        if(param.getType().equals(DialogType.PROGRESS)){
            JFXButton closeBtn = (JFXButton)dialog.getDialogPane().lookup(".closeBtn");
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
     * A webview dialog gets only the webview stylesheet and no buttons, whatever its type.
     * Otherwise a non-empty caller list is used as is, with no handlers added, or the defaults are
     * built. getBtnList must not be null, since size() is called on it.
     */
    private static void dialogBtnHandle(JFXAlert<Void> dialog, JFXDialogLayout dialogLayout, DialogParam param) {
        if(param.isWebviewEnable()){
            DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.getStylesheets().add(DialogUtils.class.getResource("/css/dialog-webview.css").toExternalForm());
        // 进度框或隐藏按钮时不设置按钮
        }else if(!param.getType().equals(DialogType.PROGRESS) && !param.isHiddenBtns()){
            List<JFXButton> btnList = new ArrayList<>();
            if(param.getBtnList().size() != 0){
                btnList = param.getBtnList();
            }else{
                btnList = dialogDefaultBtnHandle(dialog, param);
            }
            if (btnList != null) {
                dialogLayout.setActions(btnList);
            }
        }
    }

    /**
     * Every non-CONFIRM type gets a single yes button bound to the yes callback. CONFIRM adds a
     * cancel button that calls the close callback instead of closing the dialog itself.
     */
    private static List<JFXButton> dialogDefaultBtnHandle(JFXAlert<Void> dialog, DialogParam param) {
        List<JFXButton> btnList = new ArrayList<>();
        if(!param.getType().equals(DialogType.CONFIRM)){
            JFXButton yesBtn = createYesButton(param.getYesBtnText());
            btnList.add(yesBtn);
            yesBtn.setOnAction(event -> {
                param.getYesCallback().yes(dialog);
            });
        }else if(param.getType().equals(DialogType.CONFIRM)){
            JFXButton yesBtn = createYesButton(param.getYesBtnText());
            btnList.add(yesBtn);
            yesBtn.setOnAction(event -> {
                param.getYesCallback().yes(dialog);
            });

            JFXButton cancleBtn = createCancelButton("取消");
            btnList.add(cancleBtn);
            cancleBtn.setOnAction(event -> {
                param.getCloseCallback().close(dialog);
            });
        }
        return btnList;
    }



    /**
     * dialog.css is always added. The global default style is added as well for modeless dialogs,
     * or when the param's parent pane is not the registered parentPane. The param's parent pane
     * must be non-null, since equals is called on it.
     */
    private static void dialogCssHandle(JFXAlert<Void> dialog, DialogParam param) {
        // 普通模式加载dialog css样式
        dialog.getDialogPane().getStylesheets().addAll(DialogUtils.class.getResource("/css/dialog.css").toExternalForm());
        // dialog noneModality  application.css
        if(Modality.NONE.equals(param.getModality()) || !param.getParentPane().equals(DialogUtils.getParentPane())) {
            CssLoaderUtils.addDefaultStyle(dialog.getDialogPane().getStylesheets());
        }
    }

    /**
     * Unlike open(), any modality other than NONE, including APPLICATION_MODAL, gets the param's
     * parent window as owner. Clicking the overlay also closes these dialogs.
     */
    private static JFXAlert<Void> dialogHandle(JFXDialogLayout dialogLayout, DialogParam param) {
        Stage stage = null;
        if(!Modality.NONE.equals(param.getModality())){
            stage = (Stage) param.getParentPane().getScene().getWindow();
        }
        JFXAlert<Void> dialog = new JFXAlert<>(stage);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(param.getModality());
        dialog.setAnimation(JFXAlertAnimation.NO_ANIMATION);
        dialog.setOverlayClose(true);
        dialog.setContent(dialogLayout);
        dialog.getDialogPane().toFront();

        // A blank title falls back to the dialog type's text, so an info-type param with no title
        // still gets a heading.
        String title = "";
        // 无参数title的用法
        if(StringUtils.isNotBlank(param.getTitle())) {
            title = param.getTitle();
        // xxinfo的话应该使用默认title
        }else {
            title = param.getType().getText();
        }
        heading(dialog, dialogLayout, title);
        return dialog;
    }

    /**
     * Adds a drop shadow: Gaussian blur, black at 0.26 opacity, radius 30, spread 0.3, offset 10
     * down. The layout is sized from the body exactly as in open().
     */
    private static JFXDialogLayout dialogLayoutHandle(Region content) {
        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        dialogLayout.setEffect(new DropShadow(BlurType.GAUSSIAN , Color.rgb(0, 0,0, 0.26), 30, 0.3, 0 , 10));
        double layoutWidth = content.getPrefWidth();
        double layoutHeight = content.getPrefHeight();
        dialogLayout.setPrefWidth(layoutWidth);
        dialogLayout.setPrefHeight(layoutHeight);
        dialogLayout.setBody(content);
        return dialogLayout;
    }

    /**
     * 依次取fxml、region、文本作为弹窗内容
     * @param param
     * @return
     */
    private static Region dialogBodyHandle(DialogParam param) {
        if (param.getType().equals(DialogType.PROGRESS)) {
            param.setFxmlPath("platform:/plugin/com.prirarix.pctool.common/fxml/dialog-progress.fxml");
        }
        Region content;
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
     * Read by dialogCssHandle to tell dialogs over the main pane from those over other panes.
     */
    public static StackPane getParentPane() {
        return parentPane;
    }

    /**
     * Must be called before any WINDOW_MODAL dialog is opened through open(title, content, ...),
     * which reads this pane's window.
     */
    public static void setParentPane(StackPane parentPane) {
        DialogUtils.parentPane = parentPane;
    }

    /**
     * Called with the dialog when its yes button is pressed. The callback alone decides whether
     * the dialog closes.
     */
    public interface CallbackWhenYes<T> {
        void yes(T dialog);
    }

    /**
     * Called by error(...) on a close request, and by the cancel button of a CONFIRM DialogParam
     * dialog.
     */
    public interface CallbackWhenClose<T> {
        void close(T dialog);
    }

    /**
     * Called by open(DialogParam) right after show(), with the visible dialog.
     */
    public interface CallbackWhenShowed<T> {
        void showed(T dialog);
    }
}
