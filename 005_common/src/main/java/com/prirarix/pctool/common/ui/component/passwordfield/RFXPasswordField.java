/*
 * Password field that can hold extra nodes on its left and right sides, styled from a classpath
 * stylesheet, with a method to copy its text. It creates an RFXPasswordFieldSkin whose abstract
 * side properties are tied back to this control's own properties, so setLeft and setRight reach
 * the skin.
 */
package com.prirarix.pctool.common.ui.component.passwordfield;

import com.jfoenix.controls.JFXPasswordField;
import com.prirarix.pctool.common.util.fx.ClipboardUtils;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Skin;

public class RFXPasswordField extends JFXPasswordField {

    private ObjectProperty<Node> right = new SimpleObjectProperty<>(this, "right");

    private ObjectProperty<Node> left = new SimpleObjectProperty<>(this, "left");

    public RFXPasswordField() {
        super();
        this.getStyleClass().addAll("rfx-text-field", "rfx-password-field");
    }

    public final ObjectProperty<Node> leftProperty() {
        return left;
    }

    public final Node getLeft() {
        return left.get();
    }

    public final void setLeft(Node value) {
        left.set(value);
    }

    public final ObjectProperty<Node> rightProperty() {
        return right;
    }

    public final Node getRight() {
        return right.get();
    }

    public final void setRight(Node value) {
        right.set(value);
    }

    /**
     * Passes the unmasked text, not the dots on screen, to ClipboardUtils.
     */
    public void copy() {
        ClipboardUtils.setString(getText());
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        // The skin constructor puts its mask button into the right property, so a right node set
        // earlier is replaced once the skin is created.
        return new RFXPasswordFieldSkin(this) {
            @Override
            public ObjectProperty<Node> leftProperty() {
                return RFXPasswordField.this.leftProperty();
            }

            @Override
            public ObjectProperty<Node> rightProperty() {
                return RFXPasswordField.this.rightProperty();
            }
        };
    }

    @Override
    public String getUserAgentStylesheet() {
        return RFXPasswordField.class.getResource("/css/rfx-password-field.css").toExternalForm();
    }
}
