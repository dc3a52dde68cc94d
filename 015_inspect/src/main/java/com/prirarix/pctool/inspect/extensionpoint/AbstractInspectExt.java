/*
 * Base type for inspect tool extensions: each supplies an icon, a text and an action on a
 * StackPane.
 */
package com.prirarix.pctool.inspect.extensionpoint;

import javafx.scene.layout.StackPane;

public abstract class AbstractInspectExt {

    public abstract String getIcon();

    public abstract String getText();

    public abstract void action(StackPane containerPane);
}
