/*
 * Shows a network status icon in the top menu. init builds the label and icon and schedules the
 * two popups to be built 500 ms later on the JavaFX thread. postAction waits 2 s, then registers a
 * listener and does one refresh. updateNetStatusIcon swaps the icon, hides the popup for the other
 * state and shows the matching popup only while the main window has focus. The connected popup
 * hides itself after 2 s, but the not-connected popup stays until the status changes. action only
 * sets a tooltip for the current status.
 */
package com.prirarix.pctool.home.extension;

import com.jfoenix.controls.JFXPopup;
import com.prirarix.pctool.framework.util.net.NetStatusEvent;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractTopMenuExtension;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class NetStateTopMenu extends AbstractTopMenuExtension {

    /**
     * This label is the node placed in the top menu; the status icon is its graphic.
     */
    protected Label networLbl;

    private JFXPopup noConnectPopup;

    private JFXPopup connectPopup;
    
    /**
     * Kept as a field so updateNetStatusIcon can swap the image in place.
     */
    private ImageView netImageView;
    
    public void init() {
        this.networLbl = new Label();
        // 默认为未连接状态
        netImageView = new ImageView("/image/net-unlink.png");
        netImageView.setFitWidth(16);
        netImageView.setFitHeight(16);
        this.networLbl.setGraphic(netImageView);

        this.initNetStatePane(netImageView);
        
        // 初始化网络状态
        NetUtils.getNetStatus();
        
    }

    public Node getNode() {
        return this.networLbl;
    }

    private void initNetStatePane(ImageView netImageView) {
        // The popups stay null until this task runs, so updateNetStatusIcon must not run before
        // it.
        ThreadUtils.schedule(() -> {
            Platform.runLater(() -> {
                StackPane noConnectPane = new StackPane();
                VBox vBox = new VBox();
                Label lable = new Label("未能成功连接小锐云服务中心");
                Button btn = new Button("查看帮助");

                btn.setOnAction(event -> {
                    DialogUtils.infoWithMoreTextArea("长ping【cloud-service.example】检查连接是否稳定！");
                });
                vBox.getChildren().addAll(lable, btn);
                noConnectPane.getChildren().add(vBox);
                noConnectPane.getStyleClass().addAll("no-connect", "shadow1");
                noConnectPopup = new JFXPopup(noConnectPane);

                StackPane connectPane = new StackPane();
                Label connLbl = new Label("已成功连接小锐云服务中心");
                connectPane.getChildren().add(connLbl);
                connectPane.getStyleClass().addAll("connect", "shadow1");
                connectPopup = new JFXPopup(connectPane);

                // Both panes get the home-main stylesheet, which carries the no-connect, connect
                // and shadow1 style classes set above.
                connectPane.getStylesheets().add("platform:/plugin/com.prirarix.pctool.home/css/home-main.css");
                noConnectPane.getStylesheets().add("platform:/plugin/com.prirarix.pctool.home/css/home-main.css");
            });
        }, 500, TimeUnit.MILLISECONDS);
    }

    private void updateNetStatusIcon() {
        Platform.runLater(() -> {
            // The status is read again here rather than passed in, so every call shows the status
            // at the time it runs on the JavaFX thread.
            if (NetUtils.getNetStatus()) {
                if (noConnectPopup.isShowing()) {
                    noConnectPopup.hide();
                }
                netImageView.setImage(new Image("/image/net-link.png"));
                // If the main window is not focused, only the icon changes: no popup is shown and
                // no hide is scheduled.
                if (!this.primaryStage.isFocused()) {
                    return;
                }
                connectPopup.show(this.networLbl, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, 100, 30);
            } else {
                if (connectPopup.isShowing()) {
                    connectPopup.hide();
                }
                netImageView.setImage(new Image("/image/net-unlink.png"));
                if (!this.primaryStage.isFocused()) {
                    return;
                }
                noConnectPopup.show(this.networLbl, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, 100, 30);
            }

            // Only the connected popup is hidden on this timer.
            ThreadUtils.schedule(() -> {
                Platform.runLater(() -> {
                    if (connectPopup.isShowing()) {
                        connectPopup.hide();
                    }
                });
            }, 2, TimeUnit.SECONDS);
        });

    }

    public int getOrder() {
        return 3;
    }

    /**
     * The tooltip is set for the status at the time of the action and does not follow later
     * changes.
     */
    public void action(StackPane contentPane, IEclipseContext context) {
        if (!NetUtils.getNetStatus()) {
            this.networLbl.setTooltip(new Tooltip("未连接网络"));
        } else {
            this.networLbl.setTooltip(new Tooltip("已连接网络"));
        }
    }

    public void postAction() {
        // The 2 s delay normally lets the 500 ms popup setup finish first. Each later status
        // change refreshes the icon through the listener, and the direct call shows the current
        // status at once.
        ThreadUtils.schedule(() -> {
            NetStatusEvent.registerNetStatusEvent((isContect) -> {
                updateNetStatusIcon();
            });
            updateNetStatusIcon();
        }, 2, TimeUnit.SECONDS);
    }
}
