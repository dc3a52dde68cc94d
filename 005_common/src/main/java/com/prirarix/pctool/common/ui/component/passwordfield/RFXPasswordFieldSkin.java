/*
 * Skin for RFXPasswordField that shows the text either as dots or in the clear, depending on a
 * flag, and adds a right-side button that flips that flag. The flag is read each time the
 * superclass asks maskText for the string to display.
 */
package com.prirarix.pctool.common.ui.component.passwordfield;

import impl.org.controlsfx.skin.CustomTextFieldSkin;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;

public abstract class RFXPasswordFieldSkin extends CustomTextFieldSkin {

    private final RFXPasswordField control;

    private BooleanProperty isMaskText = new SimpleBooleanProperty(true);

    public RFXPasswordFieldSkin(RFXPasswordField passwordField) {
        super(passwordField);
        this.control = passwordField;
        setupViewButtonField(control, control.rightProperty());
    }

    @Override
    protected String maskText(String txt) {
        // 父类构造期间可能先于字段初始化被调用
        if (isMaskText == null) {
            isMaskText = new SimpleBooleanProperty(true);
        }
        // Each character becomes one '●', so "abc" shows as "●●●" and the displayed length always
        // equals the real length.
        if (isMaskText.get()) {
            int n = txt.length();
            StringBuilder passwordBuilder = new StringBuilder(n);
            for (int i = 0; i < n; i++)
                passwordBuilder.append('●');
            return passwordBuilder.toString();
        } else {
            return txt;
        }
    }

    private void setupViewButtonField(RFXPasswordField inputField, ObjectProperty<Node> rightProperty) {
        inputField.getStyleClass().add("rfx-password-field");
        Button maskButton = new Button("\uf06e");
        maskButton.getStyleClass().addAll("mask-button", "font-awesome");
        maskButton.setOnMouseReleased(e -> {
            // Flipping the flag alone leaves the shown text stale; appending and then deleting a
            // space changes the text, so the display is recomputed through maskText with the new
            // flag.
            isMaskText.set(!isMaskText.getValue());
            control.appendText(" ");
            control.deletePreviousChar();
        });
        // Binding both to editable hides the button and frees its layout space whenever the field
        // is read-only.
        maskButton.managedProperty().bind(inputField.editableProperty());
        maskButton.visibleProperty().bind(inputField.editableProperty());
        rightProperty.set(maskButton);
    }

    @Override
    public void dispose() {
    }

}
