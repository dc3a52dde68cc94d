package com.prirarix.pctool.common.util.fx;

import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * Moves a stage while the mouse drags a node of it (its title bar).
 */
public class DragStageListener {

    private final Stage stage;

    /**
     * Distance from the mouse to the stage's corner when the press began.
     */
    private double offsetX;

    private double offsetY;

    public DragStageListener(Stage stage) {
        this.stage = stage;
    }

    public void enableDrag(Node node) {
        node.setOnMousePressed(event -> {
            offsetX = stage.getX() - event.getScreenX();
            offsetY = stage.getY() - event.getScreenY();
        });
        node.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() + offsetX);
            stage.setY(event.getScreenY() + offsetY);
        });
    }

    public void disableDrag(Node node) {
        node.setOnMousePressed(null);
        node.setOnMouseDragged(null);
    }
}
