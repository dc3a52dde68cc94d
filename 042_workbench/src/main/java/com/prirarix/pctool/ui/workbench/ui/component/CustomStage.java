/*
 * Builds a custom undecorated window frame around a workbench page and manages how that window is
 * sized, maximized and restored. The stage is made transparent, and this pane becomes a padded,
 * shadowed root. That root holds a head (a colour bar, plus a title row with a top-menu area and
 * minimize, maximize and close buttons) above a content pane that holds the workbench page. The
 * constructor builds the UI and sizes the stage against the primary screen. After injection,
 * postAction loads top-menu extensions and registers this instance in the Eclipse context.
 * Maximize and restore share the maximized flag and originalBox, and swap padding and drag/resize
 * behaviour.
 */
package com.prirarix.pctool.ui.workbench.ui.component;

import com.jfoenix.svg.SVGGlyph;
import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.common.util.fx.DragUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractTopMenuExtension;
import com.prirarix.pctool.ui.workbench.extensionpoint.TopMenuService;
import com.prirarix.pctool.ui.workbench.ui.page.WorkbenchPage;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts itself as the root node: its padding and "shadow1" style surround primaryPane with a
 * transparent margin, and that margin is dropped to zero while maximized.
 */
@Creatable
public class CustomStage extends BasePage {
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomStage.class);

    private VBox primaryPane = new VBox();//全体
    private VBox headVbox;//标题栏+menu
    private StackPane contentPane = new StackPane();//内容区
    private HBox buttonsContainer;//buttons and title
    private HBox topMenuContainer;//menu
    /**
     * Flips on every maximize call and selects which branch runs there, so setting it by hand
     * changes what the next toggle does.
     */
    private boolean maximized = false;//最大化标志
    /**
     * Set only when entering the maximized state and cleared on restore; it holds the stage
     * position together with its minimum width and height, which the restore branch applies.
     */
    private BoundingBox originalBox;//非最大化下的窗口
    /**
     * Will be created when maximize the stage.
     */
    private BoundingBox maximizedBox;
    /**
     * 标题栏----最大化按钮
     */
    protected Button btnMax;
    protected Button btnFull;
    /**
     * 标题栏----关闭按钮
     */
    protected Button btnClose;
    /**
     * 标题栏----最小化按钮
     */
    protected Button btnMin;

    /**
     * 最大化下的非最大化按钮图标
     */
    private SVGGlyph resizeMin;
    /**
     * 非最大化下的最大化按钮图标
     */
    private SVGGlyph resizeMax;
    /**
     * 未设置，默认是窗口的标题
     */
    protected StringProperty title = new SimpleStringProperty();
    /**
     * 展示的标题
     */
    protected Text titleText;
    /**
     * 也为标题
     */
    protected Node graphic;
    /**
     * 标题容器
     */
    protected HBox graphicContainer;
    private Stage primaryStage;

    private WorkbenchPage workbenchPane;

    /**
     * Injected only after construction, so this and context can be used from postAction onward but
     * not from initUi.
     */
    @Inject
    private TopMenuService topMenuService;

    @Inject
    private IEclipseContext context;

    /**
     * The stage must not be shown yet, because initUi calls initStyle on it; the whole UI is built
     * and the stage sized here, before injection.
     */
    public CustomStage(Stage primaryStage,
                       WorkbenchPage workbenchPage) {
        super();
        this.primaryStage = primaryStage;
        this.workbenchPane = workbenchPage;
        initUi();
    }

    @PostConstruct
    @Override
    public void postAction() {
        initTopMenu();
        // Registers this frame under its own class in the Eclipse context, so code using that
        // context can look it up.
        context.set(CustomStage.class, this);
    }

    @Override
    public void initUi() {
        // TRANSPARENT removes the native decorations and lets the padded margin show through;
        // JavaFX rejects initStyle once the stage has been shown.
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryPane.getStyleClass().addAll("jfx-decorator", "font-awesome");
        primaryPane.getStylesheets().add("platform:/plugin/com.prirarix.pctool.ui.workbench/css/workbench.css");

        // Order matters: buttons must exist before initContainers adds them, and headVbox and
        // primaryPane must exist before setSize, whose maximize calls attach or detach drag and
        // resize on them.
        initPrimaryPaneShadow();
        initButtons();
        initContainers(true, true, true);
        setSize(1366.0, 768.0, 1024d, 769d);
    }

    private void initPrimaryPaneShadow() {
        getStyleClass().add("shadow1");
        getChildren().add(primaryPane);
        setPadding(new Insets(10));
        setStyle("-fx-background-color: transparent;");
        // The transparent padding is not picked merely because it lies within this pane's bounds.
        setPickOnBounds(false);
    }

    private void initButtons() {
        btnClose = new Button("\uf00d");
        btnClose.getStyleClass().addAll("btn-close", "font-awesome");
        btnClose.setCursor(Cursor.HAND);
        btnClose.setOnAction(event -> {
            // Fires a close request instead of closing directly, so any close-request handler on
            // the stage runs and can consume the event to keep the window open.
            primaryStage.fireEvent(new WindowEvent(primaryStage, WindowEvent.WINDOW_CLOSE_REQUEST));
        });
        btnClose.setTooltip(new Tooltip("关闭"));
        btnClose.setTranslateY(-3);

        btnMin = new Button("\uf2d1 ");
        btnMin.getStyleClass().addAll("btn-min", "font-awesome");
        btnMin.setCursor(Cursor.HAND);
        btnMin.setOnAction(event -> primaryStage.setIconified(true));
        btnMin.setTooltip(new Tooltip("最小化"));

        btnMax = new Button("\uf2d0");
        btnMax.getStyleClass().addAll("btn-max", "font-awesome");
        btnMax.setCursor(Cursor.HAND);
        // Icon, text and tooltip of this button are swapped inside maximize on each toggle.
        btnMax.setOnAction(event -> maximize(resizeMin, resizeMax));
    }


    /**
     * 在最大化与还原之间切换窗口状态
     *
     * @param resizeMin 最大化后按钮的图标
     * @param resizeMax 还原后按钮的图标
     */
    private void maximize(SVGGlyph resizeMin,
                          SVGGlyph resizeMax) {
        // Entering: the first screen that overlaps the current window rectangle is chosen, and the
        // stage fills its visual bounds, which exclude areas such as taskbars.
        if (!maximized) {
            originalBox = new BoundingBox(primaryStage.getX(), primaryStage.getY(), primaryStage.getMinWidth(), primaryStage.getMinHeight());
            Screen screen = Screen.getScreensForRectangle(primaryStage.getX(), primaryStage.getY(), primaryStage
                    .getWidth(), primaryStage.getHeight()).get(0);
            Rectangle2D bounds = screen.getVisualBounds();
            maximizedBox = new BoundingBox(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
            primaryStage.setX(maximizedBox.getMinX());
            primaryStage.setY(maximizedBox.getMinY());
            primaryStage.setWidth(maximizedBox.getWidth());
            primaryStage.setHeight(maximizedBox.getHeight());
            btnMax.setGraphic(resizeMin);
            btnMax.setTooltip(new Tooltip("还原"));
            btnMax.setText("\uf2d2");
            // With zero padding the frame reaches the screen edges; dragging by the head and
            // resizing by the edges are switched off while maximized.
            setPadding(new Insets(0));
            DragUtils.removeDragFunction(primaryStage, headVbox);
            DragUtils.removeResizeFunction(primaryPane);
        } else {
            // Requires an earlier entering call, because originalBox is only set in the branch
            // above.
            primaryStage.setX(originalBox.getMinX());
            primaryStage.setY(originalBox.getMinY());
            primaryStage.setWidth(originalBox.getWidth());
            primaryStage.setHeight(originalBox.getHeight());
            originalBox = null;
            btnMax.setGraphic(resizeMax);
            btnMax.setTooltip(new Tooltip("最大化"));
            btnMax.setText("\uf2d0");
            // Restored padding is 7, whereas initPrimaryPaneShadow starts with 10; the resize
            // function gets 15 as its argument.
            setPadding(new Insets(7));
            DragUtils.addDragFunction(primaryStage, headVbox);
            DragUtils.addResizeFunction(primaryStage, primaryPane, 15);
        }
        maximized = !maximized;
    }


    /**
     * The base containers for every node.
     *
     * @param fullScreen Not used.
     * @param max        Add maximize button to stage?
     * @param min        Add minimize button to stage?
     */
    private void initContainers(boolean fullScreen,
                                boolean max,
                                boolean min) {
        buttonsContainer = new HBox();
        buttonsContainer.getStyleClass().add("jfx-decorator-buttons-container");
        buttonsContainer.setAlignment(Pos.CENTER_RIGHT);
        buttonsContainer.setMinWidth(180);
        titleText = new Text();
        titleText.getStyleClass().addAll("jfx-decorator-text", "de-sai-hei-bold");
        // Chain of bindings: the stage title drives title, which drives titleText. While bound,
        // title cannot be set directly, so change the stage title instead.
        titleText.textProperty().bind(title);
        // title与Stage的标题绑定
        title.bind(primaryStage.titleProperty());
        graphicContainer = new HBox();
        graphicContainer.setPickOnBounds(false);
        graphicContainer.setAlignment(Pos.CENTER_LEFT);
        graphicContainer.getChildren().setAll(titleText);
        graphicContainer.getStyleClass().add("jfx-decorator-title-container");
        HBox.setHgrow(graphicContainer, Priority.ALWAYS);
        buttonsContainer.getChildren().setAll(graphicContainer);
        topMenuContainer = new HBox();
        topMenuContainer.setAlignment(Pos.CENTER_RIGHT);
        topMenuContainer.setSpacing(15);
        buttonsContainer.getChildren().add(topMenuContainer);
        // Buttons are laid out right of the menu area in the order minimize, maximize, close, each
        // included only if its flag allows.
        List<Button> btns = new ArrayList<>();
        if (min) {
            btns.add(btnMin);
        }
        if (max) {
            btns.add(btnMax);
            buttonsContainer.addEventHandler(MouseEvent.MOUSE_CLICKED, (final MouseEvent event) -> {
                // A double-click anywhere in the title row toggles maximize. Button.fire does
                // nothing on a disabled button, so disabling btnMax in setSize also disables this
                // shortcut.
                if (event.getClickCount() == 2) {
                    btnMax.fire();
                }
            });
        }
        btns.add(btnClose);
        buttonsContainer.getChildren().addAll(btns);
        contentPane.getStyleClass().add("jfx-decorator-content-container");
        contentPane.setMinSize(0, 0);
        contentPane.getChildren().add(workbenchPane);
        // Zero minimum sizes let the content area and workbench shrink with the window instead of
        // forcing it wider.
        workbenchPane.setMinSize(0, 0);
        VBox.setVgrow(contentPane, Priority.ALWAYS);
        headVbox = new VBox();
        headVbox.getStyleClass().add("top-pane");
        // 增加颜色条
        HBox headColorVbox = new HBox();
        headColorVbox.setOpacity(1.0);
        // The preferred width is read once from the workbench's current width and is not bound;
        // the bar keeps a fixed height of 5 and a minimum width of 100.
        headColorVbox.setPrefSize(workbenchPane.widthProperty().get(), 5);
        headColorVbox.setMinHeight(5);
        headColorVbox.setMaxHeight(5);
        headColorVbox.setMinWidth(100);
        headColorVbox.setStyle("-fx-background-color:linear-gradient(to right, " +
                "#E39197, #E39197, #FD987F, #FD987F,#F1A3A5" +
                ")");
        headVbox.getChildren().addAll(headColorVbox, buttonsContainer);
        // The head sits on top, and contentPane takes all remaining height through its Vgrow.
        primaryPane.getChildren().addAll(headVbox, contentPane);
    }

    public void setSize(double width,
                        double height,
                        double minWidth,
                        double minHeight) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The AWT bounds are used only for the window origin in the first branch; all size
        // decisions use the JavaFX primary screen's visual bounds.
        Rectangle rect = ge.getMaximumWindowBounds();

        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        double pcWidth = primScreenBounds.getWidth();
        double pcHeigth = primScreenBounds.getHeight();
        // Screen too small, e.g. 1024x768 against a minimum of 1024x769: the window is fixed to
        // the screen size, btnMax is disabled and the window is maximized.
        if (pcWidth <= minWidth || pcHeigth <= minHeight) {
            primaryStage.setX(rect.getX());
            primaryStage.setY(rect.getY());
            primaryStage.setMinWidth(pcWidth);
            primaryStage.setMinHeight(pcHeigth);
            primaryStage.setMaxWidth(pcWidth);
            primaryStage.setMaxHeight(pcHeigth);
            primaryStage.setWidth(pcWidth);
            primaryStage.setHeight(pcHeigth);
            btnMax.setDisable(true);
            maximize(resizeMin, resizeMax);
        } else if (pcWidth <= width || pcHeigth <= height) {
            primaryStage.setX((pcWidth / 2) - (minWidth / 2));
            primaryStage.setY((pcHeigth / 2) - (minHeight / 2));
            primaryStage.setMinWidth(minWidth);
            primaryStage.setMinHeight(minHeight);
            primaryStage.setMaxWidth(pcWidth);
            primaryStage.setMaxHeight(pcHeigth);
            primaryStage.setWidth(pcWidth);
            primaryStage.setHeight(pcHeigth);
            maximize(resizeMin, resizeMax);
        } else {
            // Large screen, e.g. 1920x1040: X = 960 - 683 = 277, Y = 520 - 384 = 136, size
            // 1366x768.
            primaryStage.setX((pcWidth / 2) - (width / 2));
            primaryStage.setY((pcHeigth / 2) - (height / 2));
            primaryStage.setMinWidth(width);
            primaryStage.setMinHeight(height);
            primaryStage.setWidth(width);
            primaryStage.setHeight(height);
            // 先最大化再还原，以记录原始窗口并启用拖拽与缩放
            maximize(resizeMin, resizeMax);
            // After the first call maximized is already true; setting it here ensures that the
            // next call takes the restore branch.
            maximized = true;
            maximize(resizeMin, resizeMax);
        }
    }

    private void initTopMenu() {
        // The top menu is loaded through a ThreadUtils task. SafeRunner passes any exception from
        // run to handleException, which logs it.
        ThreadUtils.run(() -> {
            ISafeRunnable runnable = new ISafeRunnable() {
                @Override
                public void handleException(Throwable e) {
                    LOGGER.error("顶部菜单拓展点加载错误", e);
                }

                @Override
                public void run() throws Exception {
                    List<AbstractTopMenuExtension> extensionList = topMenuService.getExtensionList();
                    for (AbstractTopMenuExtension extension : extensionList) {
                        // Each click on an extension's node hands it the content pane and context,
                        // so the extension can act on the content area.
                        extension.getNode().setOnMouseClicked(event ->
                                extension.action(contentPane, context));
                        // Scene-graph changes belong on the FX thread, so each addition is queued
                        // with runLater; nodes are queued in the order of the extension list.
                        Platform.runLater(() -> {
                            Node node = extension.getNode();
                            topMenuContainer.getChildren().add(node);
                        });
                    }
                    // Extensions' postAction runs in another ThreadUtils task after all additions
                    // are queued; runLater is asynchronous, so the nodes may not yet be in
                    // topMenuContainer when postAction runs.
                    ThreadUtils.run(() -> {
                        for (AbstractTopMenuExtension extension : extensionList) {
                            extension.postAction();
                        }
                    });
                }
            };
            SafeRunner.run(runnable);
        });
    }
}
