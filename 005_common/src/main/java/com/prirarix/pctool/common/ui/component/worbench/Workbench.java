package com.prirarix.pctool.common.ui.component.worbench;

import com.prirarix.pctool.common.util.fx.DragUtils;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/**
 * The frame of a secondary tool window (video player, cloud bridge): an undecorated stage with its
 * own title bar (stage title, top menus, minimise, maximise, close), dragging, resizing and a page
 * area that keeps the pages opened with nextPage for prevPage. Nodes added to the children of the
 * workbench itself lie over the whole window.
 */
public class Workbench extends StackPane {

    private final Stage stage;

    private final VBox frame = new VBox();

    private final HBox header = new HBox();

    private final HBox topMenuContainer = new HBox();

    private final StackPane pageContainer = new StackPane();

    private final Deque<Node> previousPages = new ArrayDeque<>();

    private final Button btnMax = new Button("\uf2d0");

    /**
     * 最大化前的窗口位置和大小，未最大化时为null
     */
    private Rectangle2D restoreBounds;

    public Workbench(Stage stage) {
        this.stage = stage;
        // Must run before the stage is first shown.
        stage.initStyle(StageStyle.TRANSPARENT);
        getStyleClass().addAll("workbench", "font-awesome");
        initHeader();
        frame.getStyleClass().add("workbench-frame");
        pageContainer.getStyleClass().add("workbench-page");
        VBox.setVgrow(pageContainer, Priority.ALWAYS);
        frame.getChildren().addAll(header, pageContainer);
        getChildren().add(frame);
        DragUtils.addDragFunction(stage, header);
        DragUtils.addResizeFunction(stage, frame, 5);
    }

    private void initHeader() {
        Label title = new Label();
        title.textProperty().bind(stage.titleProperty());
        title.getStyleClass().add("workbench-title");
        HBox titleBox = new HBox(title);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        topMenuContainer.setAlignment(Pos.CENTER_RIGHT);
        topMenuContainer.setSpacing(15);

        Button btnMin = headerButton("\uf2d1", "btn-min", "最小化");
        btnMin.setOnAction(event -> stage.setIconified(true));
        btnMax.getStyleClass().addAll("btn-max", "font-awesome");
        btnMax.setCursor(Cursor.HAND);
        btnMax.setTooltip(new Tooltip("最大化"));
        btnMax.setOnAction(event -> toggleMaximize());
        Button btnClose = headerButton("\uf00d", "btn-close", "关闭");
        // A close request, not close(): the stage's close-request handlers run and may consume it.
        btnClose.setOnAction(event -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));

        header.getStyleClass().add("workbench-header");
        header.setAlignment(Pos.CENTER_RIGHT);
        header.getChildren().addAll(titleBox, topMenuContainer, btnMin, btnMax, btnClose);
        header.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                toggleMaximize();
            }
        });
    }

    private static Button headerButton(String glyph, String styleClass, String tip) {
        Button button = new Button(glyph);
        button.getStyleClass().addAll(styleClass, "font-awesome");
        button.setCursor(Cursor.HAND);
        button.setTooltip(new Tooltip(tip));
        return button;
    }

    private void toggleMaximize() {
        if (restoreBounds == null) {
            restoreBounds = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
            Rectangle2D screen = Screen.getScreensForRectangle(restoreBounds).stream().findFirst()
                    .orElse(Screen.getPrimary()).getVisualBounds();
            setStageBounds(screen);
            btnMax.setText("\uf2d2");
            btnMax.setTooltip(new Tooltip("还原"));
        } else {
            setStageBounds(restoreBounds);
            restoreBounds = null;
            btnMax.setText("\uf2d0");
            btnMax.setTooltip(new Tooltip("最大化"));
        }
    }

    private void setStageBounds(Rectangle2D bounds) {
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
    }

    /**
     * Sets the window size and its minimum, and centres it on the screen.
     */
    public void setSize(double width, double height, double minWidth, double minHeight) {
        stage.setMinWidth(minWidth);
        stage.setMinHeight(minHeight);
        stage.setWidth(width);
        stage.setHeight(height);
        stage.centerOnScreen();
    }

    /**
     * Shows the page and forgets the earlier ones.
     */
    public void setPage(Node page) {
        previousPages.clear();
        pageContainer.getChildren().setAll(page);
    }

    /**
     * Shows the page; prevPage goes back to the one shown before.
     */
    public void nextPage(Node page) {
        if (!pageContainer.getChildren().isEmpty()) {
            previousPages.push(pageContainer.getChildren().get(0));
        }
        pageContainer.getChildren().setAll(page);
    }

    /**
     * Goes back to the page shown before the last nextPage; nothing happens on the first page.
     */
    public void prevPage() {
        if (!previousPages.isEmpty()) {
            pageContainer.getChildren().setAll(previousPages.pop());
        }
    }

    /**
     * Adds a node to the title bar, left of the window buttons.
     */
    public void addTopMenu(Node menu) {
        topMenuContainer.getChildren().add(menu);
    }
}
