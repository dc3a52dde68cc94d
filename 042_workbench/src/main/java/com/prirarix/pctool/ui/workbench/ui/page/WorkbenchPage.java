/*
 * Builds the main window: a content area that takes all spare height above a fixed 90 px bottom
 * bar, with menu buttons at the bar's left and a logo image at its right. The constructor builds
 * only the node tree. After injection, postAction fills the bar from bottom-menu extensions and
 * hooks the stage's close request. Each menu click records how long the previous menu was shown,
 * opens the extension, highlights its button and records how long opening took. prevMenuId and
 * prevMenuTimestamp carry the current menu from one click to the next. A close request runs the
 * exit validators, asks for confirmation and reports total usage time.
 */
package com.prirarix.pctool.ui.workbench.ui.page;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractBottomMenuExtension;
import com.prirarix.pctool.ui.workbench.extensionpoint.BottomMenuService;
import com.prirarix.pctool.ui.workbench.extensionpoint.ExitValidateService;
import com.prirarix.pctool.ui.workbench.extensionpoint.IExitValidate;

import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作台主窗体，包含展现页面内容的核心区域
 */
@Singleton
@Creatable
public class WorkbenchPage extends BasePage {
	private Logger LOGGER = LoggerFactory.getLogger(WorkbenchPage.class);

    private AnchorPane anchorPane;
    private VBox vBox;
    private StackPane contentPane;
    private HBox buttonBox;
    private StackPane stackPane;
    private HBox buttonContains;
    private ImageView imageView;

    @Inject
    private Stage primaryStage;

    @Inject
    private BottomMenuService bottomMenuService;

    @Inject
    private ExitValidateService exitValidateService;
    
    @Inject
    private StatService statService;


    /**
     * Kebab-case id of the menu now shown. pageDuration reports this menu and then replaces it on
     * every click.
     */
    private String prevMenuId = "home-bottom-menu"; //初始页面是home
    /**
     * Set when the page object is created, so the first home duration counts from construction
     * rather than from when home was first displayed.
     */
    private long prevMenuTimestamp = System.currentTimeMillis(); //初始化当前所在页面的时间戳

    /**
     * Injected fields are still unset while the constructor runs, so initUi must not touch the
     * stage or the services.
     */
    public WorkbenchPage() {
        this.initUi();
    }

    /**
     * Runs after field injection, because both steps here need the injected stage and extension
     * services.
     */
    @PostConstruct
    @Override
    public void postAction() {
        this.initBottomMenu();
        this.initListener();
    }

    @Override
    public void initUi() {
        anchorPane = new AnchorPane();
        vBox = new VBox();
        contentPane = new StackPane();
        buttonBox = new HBox();
        stackPane = new StackPane();
        buttonContains = new HBox();
        imageView = new ImageView();

        this.setPrefHeight(733.0);
        this.setPrefWidth(1366.0);
        this.getStylesheets().add(WorkbenchPage.class.getResource("/css/workbench.css").toString());
        this.setId("rootPane");

        anchorPane.setMaxHeight(Double.MAX_VALUE);
        anchorPane.setMaxWidth(Double.MAX_VALUE);
        anchorPane.setStyle("-fx-background-color: #faf8f8;");
        anchorPane.getStyleClass().add("root");

        // Anchoring all four sides makes the VBox fill the anchor pane as the window resizes.
        AnchorPane.setBottomAnchor(vBox, 0.0);
        AnchorPane.setLeftAnchor(vBox, 0.0);
        AnchorPane.setRightAnchor(vBox, 0.0);
        AnchorPane.setTopAnchor(vBox, 0.0);
        vBox.setMaxHeight(Double.MAX_VALUE);
        vBox.setMaxWidth(Double.MAX_VALUE);
        vBox.setStyle("-fx-background-color: #faf8f8;");
        vBox.setId("workbenchVbox");

        contentPane.setId("contentPane");
        VBox.setVgrow(contentPane, Priority.ALWAYS);

        // Vgrow is set here too, but the 90 px max height below caps the bar, so any extra
        // vertical space goes to contentPane.
        VBox.setVgrow(buttonBox, Priority.ALWAYS);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.setMaxHeight(90.0);
        buttonBox.setMinHeight(90.0);
        buttonBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        buttonBox.setPrefHeight(90.0);
        buttonBox.setPrefWidth(1524.0);
        buttonBox.getStyleClass().add("bottom-menu-bar");
        buttonBox.setId("buttonBox");

        stackPane.setMaxHeight(90.0);
        stackPane.setMinHeight(90.0);
        stackPane.setPrefHeight(90.0);
        stackPane.setPrefWidth(2000.0);

        // The menu buttons and the logo share one stack pane, so only their alignments keep the
        // buttons at the left edge and the logo at the right.
        StackPane.setAlignment(buttonContains, Pos.CENTER_LEFT);
        buttonContains.setAlignment(Pos.CENTER_LEFT);
        buttonContains.setMaxHeight(90.0);
        buttonContains.setMaxWidth(800.0);
        buttonContains.setMinHeight(90.0);
        buttonContains.setPrefHeight(90.0);
        buttonContains.setPrefWidth(800.0);
        buttonContains.setPadding(new Insets(0.0, 0.0, 0.0, 20.0));
        buttonContains.setId("buttonContains");

        StackPane.setAlignment(imageView, Pos.CENTER_RIGHT);
        imageView.setFitHeight(90.0);
        imageView.setFitWidth(580.0);
        imageView.setPickOnBounds(true);
        // The logo is scaled to fit inside 580 by 90 without distorting its aspect ratio.
        imageView.setPreserveRatio(true);
        imageView.setImage(new Image(WorkbenchPage.class.getResource("/image/bottom_logo.png").toExternalForm()));

        vBox.getChildren().add(contentPane);
        stackPane.getChildren().add(buttonContains);
        stackPane.getChildren().add(imageView);
        buttonBox.getChildren().add(stackPane);
        vBox.getChildren().add(buttonBox);
        anchorPane.getChildren().add(vBox);
        this.getChildren().add(anchorPane);

    }

    private void initBottomMenu() {
        // Building the menus runs on a worker thread. An exception thrown inside run is passed to
        // handleException and logged, and menus already queued with runLater before the failure
        // still appear.
        ThreadUtils.run(() -> {
            ISafeRunnable runnable = new ISafeRunnable() {
                @Override
                public void handleException(Throwable e) {
                    LOGGER.error("底部菜单拓展点加载错误", e);
                }

                @Override
                public void run() throws Exception {
                    List<AbstractBottomMenuExtension> extensionList = bottomMenuService.getExtensionList();

                    for (AbstractBottomMenuExtension extension : extensionList) {
                        VBox vBox = new VBox();
                        vBox.getStyleClass().add("bottom-menu");
                        vBox.setAlignment(Pos.CENTER);
                        String className = extension.getClass().getSimpleName();
                        // The class's simple name with its first letter lowercased, for example
                        // HomeBottomMenu becomes homeBottomMenu. It serves as the CSS id and as
                        // the source of the menu id used in stats.
                        String id = Character.toLowerCase(className.charAt(0)) + className.substring(1);
                        vBox.setId(id);
                        // The extension's icon string is passed to Image as a URL.
                        Image image = new Image(extension.getIcon());
                        ImageView imageView = new ImageView(image);
                        imageView.setFitWidth(60.0);
                        imageView.setFitHeight(60.0);
                        Label label = new Label(extension.getPageName());
                        vBox.getChildren().addAll(imageView, label);
                        vBox.setOnMouseClicked(event -> {
                            long startTimestamp = System.currentTimeMillis();
                            // The id in kebab case, such as "homeBottomMenu" becoming
                            // "home-bottom-menu". That form is what prevMenuId starts as and what
                            // the stat ids are built from.
                            String menuId = id.replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase();
                            // The previous menu's duration is closed at the click time before open
                            // runs. Loading time therefore covers open plus the highlight change.
                            WorkbenchPage.this.pageDuration(menuId, startTimestamp);
                            extension.open();
                            WorkbenchPage.this.selectMenu(vBox);
                            WorkbenchPage.this.pageLoadingTime(startTimestamp, menuId);
                        });
                        // Preload, the add to the scene graph and the synthetic click that opens
                        // the preselected extension all happen on the FX thread, one menu at a
                        // time, in extension list order.
                        Platform.runLater(() -> {
                            if (extension.isPreload()) {
                                extension.preload();
                            }
                            buttonContains.getChildren().add(vBox);
                            // The synthetic click goes through the same handler as a real one, so
                            // it also reports a home duration and a loading time. If several
                            // extensions are selected, each one fires in turn and the last one
                            // stays highlighted.
                            if (extension.isSelect()) {
                                Event.fireEvent(vBox,
                                        new MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0, MouseButton.PRIMARY, 1,
                                                true, true, true, true, true, true, true, true, true, true, null));
                            }
                        });
                    }
                }

            };
            SafeRunner.run(runnable);
        });
    }

    /**
     * 计算每个页面的加载时间
     *
     * @param startTimestamp 开始加载时间戳
     * @param menuId         加载哪个页面
     */
    private void pageLoadingTime(long startTimestamp, String menuId) {
        long end = System.currentTimeMillis();
        // For example, a start of 1000 and an end of 1250 records 250 ms for menuId.
        String auditString = menuId + "加载时间为：" + (end - startTimestamp);
        String statId = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/" + menuId + "/loading-time";
        statService.duration(statId, (end - startTimestamp), auditString);
    }

    /**
     * 计算每个页面的停留时间
     */
    private void pageDuration(String menuId, long startTimestamp) {

        // For example, after 5000 ms on home, the stat bottom-menu/home-bottom-menu/duration records
        // 5000.
        String id = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/" + prevMenuId + "/duration";
        String auditLog = prevMenuId + "停留时间为：" + (startTimestamp - prevMenuTimestamp);

        // The value is the time between entering the previous menu and this click.
        statService.duration(id, (startTimestamp - prevMenuTimestamp), auditLog);
        //刷新上一页面Id及进入时间戳
        prevMenuTimestamp = startTimestamp;
        prevMenuId = menuId;
    }

    /**
     * Every button is reset to the single class bottom-menu, which drops any other style classes
     * it had. Then the clicked button is switched to bottom-menu-focus.
     */
    private void selectMenu(VBox menuVbox) {
        for (Node menuItem : buttonContains.getChildren()) {
            menuItem.getStyleClass().clear();
            menuItem.getStyleClass().add("bottom-menu");
        }
        menuVbox.getStyleClass().remove("bottom-menu");
        menuVbox.getStyleClass().add("bottom-menu-focus");
    }

    private void initListener() {
        primaryStage.setOnCloseRequest(event -> {
            // Consuming the event keeps the window open. The app then ends only through a dialog
            // callback, which hides the stage and exits the JVM.
            event.consume();
            exitHandle();
        });
    }

    /**
     * 退出处理
     */
    private void exitHandle() {
        try{
            List<IExitValidate> extensionList = exitValidateService.getExtensionList();
            // The first validator that fails shows its own prompt, and the remaining validators
            // are not checked. The generic confirmation appears only when every validator passes.
            for (IExitValidate ev : extensionList) {
                if (!ev.validate()) {
                    DialogUtils.confirmWithCallback("退出警告", ev.getPrompt(), dialog -> {
                        primaryStage.hide();
                        System.exit(0);
                    });
                    return;
                }
            }
            DialogUtils.confirmWithCallback("退出提示", "确定退出？", dialog -> {
                primaryStage.hide();
                System.exit(0);
            });
        }finally {
            // eclipse.startTime is read as epoch milliseconds. For example, a start of 1,000,000
            // and a current time of 4,600,000 gives 3,600,000 ms of usage. This runs in finally,
            // so it follows the validator-warning return as well as the generic prompt.
            long startTime = Long.parseLong(System.getProperty("eclipse.startTime"));
            long usageTime = System.currentTimeMillis() - startTime;
            statService.duration("pctool/com.prirarix.pctool.app/sys/usage-time", usageTime, "软件使用时间：" + usageTime);
		}
        
    }

	/**
	 * Returns the area above the bottom bar that takes all spare height. Nothing in this class
	 * adds children to it.
	 */
	public StackPane getContentPane() {
		return contentPane;
	}

}
