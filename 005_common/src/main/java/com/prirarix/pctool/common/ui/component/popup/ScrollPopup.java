package com.prirarix.pctool.common.ui.component.popup;

import com.jfoenix.controls.JFXPopup;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;

/**
 * A popup showing a long text in a scrollable box.
 */
public class ScrollPopup extends JFXPopup {

    public ScrollPopup(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(360);
        label.setPadding(new Insets(10));
        ScrollPane scrollPane = new ScrollPane(label);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefWidth(380);
        scrollPane.setMaxHeight(300);
        scrollPane.getStyleClass().add("scroll-popup");
        setPopupContent(scrollPane);
    }
}
