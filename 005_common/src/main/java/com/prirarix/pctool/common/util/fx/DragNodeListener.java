package com.prirarix.pctool.common.util.fx;

import com.jfoenix.controls.JFXAlert;

import javafx.scene.Node;

/**
 * Moves a dialog while the mouse drags a node of it (its heading).
 */
public class DragNodeListener {

    private final JFXAlert<Void> dialog;

    /**
     * Distance from the mouse to the dialog's corner when the press began.
     */
    private double offsetX;

    private double offsetY;

    public DragNodeListener(JFXAlert<Void> dialog) {
        this.dialog = dialog;
    }

    public void enableDrag(Node node) {
        node.setOnMousePressed(event -> {
            offsetX = dialog.getX() - event.getScreenX();
            offsetY = dialog.getY() - event.getScreenY();
        });
        node.setOnMouseDragged(event -> {
            dialog.setX(event.getScreenX() + offsetX);
            dialog.setY(event.getScreenY() + offsetY);
        });
    }

    public void disableDrag(Node node) {
        node.setOnMousePressed(null);
        node.setOnMouseDragged(null);
    }
}
