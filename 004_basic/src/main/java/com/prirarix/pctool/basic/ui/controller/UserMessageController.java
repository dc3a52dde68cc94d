/*
 * Drives a message-center pane that lists system or personal push messages, fetched one page at a
 * time from the app HTTP service. The tab buttons, the read-all button and a scroll listener
 * change the shared paging state (msgType, pageNo, total, loading) and then call initData.
 * initData fetches on a worker thread and passes the rows to updateUi, which adds cards on the FX
 * thread. Clicking a card dispatches on the payload's push type to extensions, the browser, a
 * dialog or the point views, then marks a personal message read. Switching tabs or marking all
 * read calls resetData before initData, so the list and page counter restart.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.dto.UserMessageDto;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.extension.UserInfoTopMenu;
import com.prirarix.pctool.basic.extension.UserMessageTopMenuExtension;
import com.prirarix.pctool.basic.extensionpoint.MessageExtension;
import com.prirarix.pctool.basic.extensionpoint.MessageExtensionService;
import com.prirarix.pctool.basic.service.AppHttpClientService;
import com.prirarix.pctool.basic.service.UserMessageService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.BasicWebViewUtils;
import com.prirarix.pctool.basic.util.HomeUtils;
import com.prirarix.pctool.common.enums.MessagePushType;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogParam;
import com.prirarix.pctool.common.ui.component.dialog.DialogType;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息中心Ctrl.
 */
public class UserMessageController extends BaseFxController {
    private final static Logger LOGGER = LoggerFactory.getLogger(UserMessageController.class);
    @FXML
    private VBox contentVbox;
    @FXML
    private StackPane mainPane;
    @FXML
    private Button systemMsgBtn;
    @FXML
    private Button personalMsgBtn;
    @FXML
    private JFXButton readBtn;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private HBox topHbox;
    @FXML
    private VBox mainVbox;
    @FXML
    private Label unreadCountLbl;
    /**
     * Owner stage for the login dialog; it is also kept on top while the point top-menu action
     * runs.
     */
    @Inject
    private Stage primaryStage;
    @Inject
    private IEclipseContext context;
    @Inject
    private MessageExtensionService messageExtensionPointService;
    @Inject
    private UserService userService;
    @Inject
    private UserMessageService userMessageService;
    @Inject
    private StatService statService;
    @Inject
    private UserMessageTopMenuExtension userMessageTopMenuExtension;
    @Inject
    private AppHttpClientService httpClientService;

    /**
     * Path segment placed between the plugin prefix and the action name in every statService.func
     * call here.
     */
    final private static String STAT_PAGE = "message-center/";

    /**
     * Filled lazily on the first card click in messageJump, which runs before docMsgHandle and
     * videoMsgHandle loop over it.
     */
    private List<MessageExtension> messageExtensionList;
    private final static String DEFAULT_STYLE = "-fx-background-color: #F8F8F8";
    /**
     * Marks the selected tab by adding red text and a red border to the default background.
     */
    private final static String FOCUS_STYLE =
        "-fx-background-color: #F8F8F8;-fx-text-fill: #F25566;-fx-border-color: #F25566;";

    /** 系统消息. */
    private final static String SYSTEM_MSG = "0";
    /** 个人消息. */
    private final static String PERSONAL_MSG = "1";

    /**
     * Holds SYSTEM_MSG or PERSONAL_MSG and is sent as the msgType query parameter, so the first
     * load shows system messages.
     */
    private String msgType = "0";

    private final static int PAGE_SIZE = 30;

    /**
     * One-based page number: the scroll listener increments it and resetData sets it back to 1.
     */
    private int pageNo = 1;

    /**
     * Row count reported by the server; the scroll listener compares it with the number of cards
     * shown to decide whether another page exists.
     */
    private int total = 0;

    /**
     * Blocks a second page request while one is running; it is set on entry to initData and
     * cleared on the FX thread once the fetch ends.
     */
    private boolean loading = false;

    @Override
    public void init(URL location, ResourceBundle resources) {
        // Order matters: the top bar is removed for anonymous users before listeners are attached,
        // and the first page loads last.
        initUi();
        noLoginHandle();
        initListener();
        initData();
    }

    private void initUi() {
        readBtn.setTooltip(new Tooltip("消息一键已读"));
    }

    /**
     * 未登录处理.
     */
    private void noLoginHandle() {
        if (!userService.isLogin()) {
            // For a user who is not logged in, topHbox is removed from mainVbox, so none of the
            // controls inside it are shown.
            mainVbox.getChildren().remove(topHbox);
        }
    }

    /**
     * 事件注册
     */
    private void initListener() {
        systemMsgBtn.setOnAction(event -> {
            systemMsgBtn.setStyle(FOCUS_STYLE);
            personalMsgBtn.setStyle(DEFAULT_STYLE);
            // Clears the cards and resets pageNo before the type changes, so the new tab's first
            // page does not append below the old tab's rows.
            resetData();
            msgType = SYSTEM_MSG;
            initData();
            statService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "system-message", "用户查看系统消息列表");
        });

        personalMsgBtn.setOnAction(event -> {
            personalMsgBtn.setStyle(FOCUS_STYLE);
            systemMsgBtn.setStyle(DEFAULT_STYLE);
            resetData();
            msgType = PERSONAL_MSG;
            initData();
            statService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "personal-message", "用户查看个人消息列表");
        });

        readBtn.setOnAction(event -> {
            readAll();
        });

        scrollPane.vvalueProperty().addListener((observable, oldVal, newVal) -> {
            double limitValue = 0.7;
            // The ScrollPane vvalue runs from 0 to 1. With total 75 and 30 cards shown, scrolling
            // past 0.7 loads page 2 (rows 31–60), then page 3. At 75 cards the size check stops
            // further requests.
            if (!loading && newVal.doubleValue() > limitValue && total > contentVbox.getChildren().size()) {
                pageNo++;
                initData();
            }
        });
    }

    private void initData() {
        loading = true;
        LoadingUtils.show(mainPane);
        ThreadUtils.run(() -> {
            try {
                String api = MessageFormat.format("/selectPushMessage?msgType={0}&pageNo={1}&pageSize={2}", msgType,
                        pageNo, PAGE_SIZE);
                // The response must be a JSON object with an integer "total" and a "rows" array; a
                // missing field throws and falls into the error dialog below.
                String json = httpClientService.appPost(api);
                JsonObject jsonObject = GsonUtils.getGson().fromJson(json, JsonObject.class);
                total = jsonObject.get("total").getAsInt();
                String rowsJson = jsonObject.get("rows").getAsJsonArray().toString();
                List<UserMessageDto> itemList = GsonUtils.fromJsonArray(rowsJson, UserMessageDto.class);
                // Both calls post their UI work through Platform.runLater, so they can be called
                // from this worker thread.
                updateUi(itemList);
                updateUnreadLbl();
            } catch (Exception e) {
                LOGGER.error("", e);
                DialogUtils.open(new DialogParam().setType(DialogType.ERROR).setParentPane(mainPane)
                        .setTextContent("获取消息列表失败！"));
            } finally {
                LoadingUtils.close(mainPane);
                // Queued after updateUi's runLater, so loading is cleared only after the new cards
                // are added. The scroll listener therefore never sees a stale card count.
                Platform.runLater(() -> loading = false);
            }
        });
    }

    /**
     * 一键已读
     */
    private void readAll() {
        ThreadUtils.run(() -> {
            try {
                User user = UserService.loginUser;
                // Posting with no msgId applies to every message. Afterwards the list is reset and
                // reloaded from page 1 so the unread markers disappear, and the top-menu icon is
                // refreshed.
                httpClientService.appPost("/setPushMessageRead");
                Platform.runLater(() -> {
                    resetData();
                    initData();
                    userMessageTopMenuExtension.updateIcon();
                });
                statService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "read-all", "用户消息一键已读");
            } catch (Exception e) {
                LOGGER.error("", e);
                DialogUtils.open(new DialogParam().setType(DialogType.ERROR).setParentPane(mainPane)
                        .setTextContent("一键已读失败！"));
            }
        });
    }

    /**
     * 刷新未读数量
     * 
     * @throws Exception Exception.
     */
    private void updateUnreadLbl() throws Exception {
        // The count is fetched on the calling worker thread; only the label and button changes run
        // on the FX thread.
        int unreadCount = userMessageService.getUnreadCount();
        Platform.runLater(() -> {
            if (unreadCount == 0) {
                unreadCountLbl.setText("");
                readBtn.setVisible(false);
            } else {
                // An unread count of 5 gives "（5条未读）"; a count of 0 hides the read-all button and
                // clears the label.
                unreadCountLbl.setText(new StringBuilder("（").append(unreadCount).append("条未读）").toString());
                readBtn.setVisible(true);
            }
        });

    }

    private void updateUi(List<UserMessageDto> itemList) {
        Platform.runLater(() -> {
            // A null list shows an info dialog and adds nothing. An empty list adds nothing and
            // shows no dialog.
            if (Objects.isNull(itemList)) {
                DialogUtils.open(new DialogParam().setType(DialogType.INFO).setParentPane(mainPane)
                        .setTextContent("暂无消息"));
                return;
            }
            for (UserMessageDto messageDto : itemList) {
                HBox hBox = createHboxItem(messageDto);
                contentVbox.getChildren().add(hBox);
            }

        });
    }

    /**
     * 数据重置
     */
    private void resetData() {
        scrollPane.setVvalue(0);
        contentVbox.getChildren().clear();
        pageNo = 1;
        // total 0 keeps the scroll listener from requesting more pages until the next response
        // sets total again.
        total = 0;
    }

    private HBox createHboxItem(UserMessageDto messageDto) {
        // The payload arrives as a nested JSON value on the DTO and is parsed separately into
        // Payload for the title, content, type and link.
        UserMessageDto.Payload payload =
            GsonUtils.fromJsonObject(messageDto.getPayload(), UserMessageDto.Payload.class);

        HBox hBox = new HBox();
        VBox vBox = new VBox();
        Label label = new Label();
        ImageView imageView = new ImageView();
        Label name = new Label();
        VBox textBox = new VBox();
        HBox headerBox = new HBox();
        Label title = new Label();
        Label time = new Label();
        HBox contentBox = new HBox();
        Label content = new Label();

        // 列表项
        hBox.setMaxHeight(200.0);
        hBox.setPrefHeight(75.0);
        hBox.setPrefWidth(900.0);
        hBox.setMaxWidth(900.0);
        hBox.setStyle("-fx-background-color: #fff;");
        hBox.getStyleClass().add("shadow2");
        // 左侧展示区
        vBox.setAlignment(Pos.CENTER);
        vBox.setPrefHeight(200.0);
        vBox.setPrefWidth(80.0);
        vBox.setStyle("-fx-border-width: 0 1 0 0; -fx-border-color: #EEEEEE;");
        // 未读标识
        label.setId(messageDto.getMsgId());
        label.setMaxHeight(14.0);
        label.setPrefHeight(14.0);
        label.setPrefWidth(197.0);
        label.setStyle("-fx-font-family: FontAwesome;");
        label.setText("\uf111");
        label.setTextFill(Color.RED);
        // Draws the unread marker as a glyph in the FontAwesome font, coloured red.
        label.setFont(new Font("FontAwesome", 10));
        // 信息icon
        imageView.setFitHeight(35.0);
        imageView.setFitWidth(35.0);
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        // 信息类型
        name.setStyle("-fx-text-fill: #999999;");
        MessagePushType pushType = MessagePushType.get(payload.getPushType());
        name.setText(pushType.getTips());

        // System messages ("0") get the system icon and never an unread marker. Personal messages
        // get the marker only while msgRead is "0".
        if ("0".equals(messageDto.getMsgType())) {
            imageView.setImage(new Image(getClass().getResource("/image/message/system.png").toExternalForm()));
        } else {
            imageView.setImage(new Image(getClass().getResource("/image/message/personal.png").toExternalForm()));
            if ("0".equals(messageDto.getMsgRead())) {
                vBox.getChildren().add(label);
            }
        }
        // 中间展示区
        VBox.setMargin(name, new Insets(5.0, 0.0, 0.0, 0.0));
        HBox.setMargin(vBox, new Insets(0.0, 20.0, 0.0, 0.0));
        HBox.setHgrow(textBox, Priority.ALWAYS);
        textBox.setPrefHeight(200.0);
        textBox.setPrefWidth(100.0);
        // 消息标题
        headerBox.setAlignment(Pos.CENTER_RIGHT);
        headerBox.setPrefHeight(100.0);
        headerBox.setPrefWidth(200.0);

        HBox.setHgrow(title, Priority.ALWAYS);
        title.setMaxHeight(Double.MAX_VALUE);
        title.setMaxWidth(Double.MAX_VALUE);
        title.getStyleClass().add("de-sai-hei-bold");
        // The header row holds the title, which grows to fill the space, followed by the push date
        // on the right.
        title.setText(payload.getPushTitle());
        HBox.setMargin(title, new Insets(0.0, 20.0, 0.0, 0.0));
        // 消息时间
        time.setStyle("-fx-text-fill: #999999;");
        time.setText(messageDto.getPushDate());
        // 消息内容
        contentBox.setAlignment(Pos.CENTER_LEFT);
        contentBox.setPrefHeight(100.0);
        contentBox.setPrefWidth(200.0);

        HBox.setHgrow(content, Priority.ALWAYS);
        content.setMaxWidth(Double.MAX_VALUE);
        content.setStyle("-fx-text-fill: #999999;");
        content.setText(payload.getPushContent());
        content.setFont(new Font(14.0));
        // 重排padding\MARGIN\font
        hBox.setPadding(new Insets(5.0, 15.0, 5.0, 5.0));
        VBox.setMargin(hBox, new Insets(0.0, 10.0, 10.0, 0.0));
        hBox.setCursor(Cursor.DEFAULT);
        vBox.getChildren().add(imageView);
        vBox.getChildren().add(name);
        hBox.getChildren().add(vBox);
        headerBox.getChildren().add(title);
        headerBox.getChildren().add(time);
        textBox.getChildren().add(headerBox);
        contentBox.getChildren().add(content);
        textBox.getChildren().add(contentBox);
        hBox.getChildren().add(textBox);
        // 点击事件
        hBox.setOnMouseClicked(event -> {
            messageJump(messageDto, payload);
        });

        return hBox;
    }

    /**
     * 消息跳转.
     * 
     */
    private void messageJump(UserMessageDto messageDto, UserMessageDto.Payload payload) {
        if (Objects.isNull(messageExtensionList)) {
            // The extension list is fetched once and reused for all later clicks.
            messageExtensionList = messageExtensionPointService.getExtensions();
        }
        MessagePushType pushType = MessagePushType.get(payload.getPushType());
        switch (pushType) {
            case DOC:
                docMsgHandle(messageDto);
                break;
            case VIDEO:
                videoMsgHandle(messageDto);
                break;
            case HREF:
                hrefHandle(payload);
                break;
            case TEXT:
            // TEXT and INFO share the same handling: a dialog titled with the push title and
            // showing the push content.
            case INFO:
                DialogUtils.open(new DialogParam().setType(DialogType.INFO).setParentPane(mainPane)
                        .setTitle(payload.getPushTitle()).setTextContent(payload.getPushContent()));
                break;
            case POINT:
                pointMsgHandle(payload);
                break;
            default:
                // 其他消息不处理
                break;
        }
        // 更新已读
        unreadMsgHandle(messageDto);
        // Refreshes the top-menu icon straight after dispatch, on the FX thread.
        userMessageTopMenuExtension.updateIcon();
    }

    private void unreadMsgHandle(UserMessageDto messageDto) {
        ThreadUtils.run(() -> {
            try {
                // System messages are never marked read. A msgRead of "1" means already read, so
                // no request is sent; only "0" goes on to the server call.
                if (SYSTEM_MSG.equals(messageDto.getMsgType())) {
                    return;
                }
                if (PERSONAL_MSG.equals(messageDto.getMsgRead())) {
                    return;
                }
                User user = UserService.loginUser;
                httpClientService
                        .appPost(new StringBuilder("/setPushMessageRead").append("?msgId=").append(messageDto.getMsgId())
                                .toString());
                Platform.runLater(() -> {
                    // The marker exists only on personal cards that were unread when built.
                    // Switching it to white text makes it blend into the white card background, so
                    // the card looks read without rebuilding the list.
                    Label label = (Label) contentVbox.lookup(new StringBuilder("#").append(messageDto.getMsgId()).toString());
                    // The lookup and restyle run on the FX thread inside Platform.runLater.
                    if (label != null) {
                        label.setStyle("-fx-text-fill:white;");
                    }
                });
                // Re-reads the unread count after the server call, so the header counter drops by
                // one.
                updateUnreadLbl();
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        });
    }

    private void docMsgHandle(UserMessageDto messageDto) {
        // Every extension receives the raw payload JSON and the DOC type; each one decides for
        // itself whether to act.
        for (MessageExtension messageExtension : messageExtensionList) {
            messageExtension.trigger(mainPane, MessagePushType.DOC, messageDto.getPayload());
        }
    }

    private void videoMsgHandle(UserMessageDto messageDto) {
        // Video messages need a logged-in user. Otherwise the login dialog opens over primaryStage
        // and no extension is triggered.
        if (!userService.isLogin()) {
            LoginDialogUtils.showLoginDialog(primaryStage);
            return;
        }
        for (MessageExtension messageExtension : messageExtensionList) {
            messageExtension.trigger(mainPane, MessagePushType.VIDEO, messageDto.getPayload());
        }
    }

    private void hrefHandle(UserMessageDto.Payload payload) {
        try {
            // A malformed href is only logged; no dialog is shown to the user.
            DesktopUtils.browse(new URI(payload.getHref()));
        } catch (URISyntaxException e) {
            LOGGER.error("", e);
        }
    }

    private void pointMsgHandle(UserMessageDto.Payload payload) {
        if (!userService.isLogin()) {
            LoginDialogUtils.showLoginDialog(primaryStage);
            return;
        }
        // pointType 1 runs the user-info top-menu action, built from the injected context, while
        // the stage is kept on top. Any other value opens the point-history page in an 880×580
        // window-modal web-view dialog.
        if (payload.getPointType() == 1) {
            primaryStage.setAlwaysOnTop(true);
            UserInfoTopMenu userInfoTopMenu = ContextInjectionFactory.make(UserInfoTopMenu.class, context);
            userInfoTopMenu.action(null, null);
            primaryStage.setAlwaysOnTop(false);
        } else {
            HomeUtils homeUtils = new HomeUtils();
            StackPane changePersonInfoPane = BasicWebViewUtils.createWebViewPane(
                    "platform:/plugin/com.prirarix.pctool.basic/web/pointHistory.html", homeUtils, 880.0, 580.0);
            DialogUtils.showWithWebView("积分历史", changePersonInfoPane, Modality.WINDOW_MODAL);
        }
    }
}
