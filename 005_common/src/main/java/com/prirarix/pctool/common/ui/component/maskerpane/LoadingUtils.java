/*
 * Shows and hides one shared loading overlay inside a pane. Every scene-graph change is queued
 * onto the JavaFX thread with Platform.runLater, so these methods can be called from any thread.
 */
package com.prirarix.pctool.common.ui.component.maskerpane;

import com.prirarix.pctool.common.util.misc.ThreadUtils;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.layout.Pane;

public class LoadingUtils {

    /**
     * One node shared by the whole application; a JavaFX node has only one parent, so showing it
     * in another pane moves it there.
     */
    private static MaskerPaneExt masker = new MaskerPaneExt();

    public static void show(Pane container) {
        LoadingUtils.show("努力加载中....", container);
    }

    public static void show(String title, Pane container) {
        if (Objects.isNull(container)) {
            return;
        }
        Platform.runLater(() -> {
            // Skipping when the overlay is already present avoids adding the same child twice,
            // which the children list rejects.
            boolean isExist = container.getChildren().contains(masker);
            if (isExist) {
                return;
            }
            masker.setText(title);
            container.getChildren().add(masker);
        });
    }

    public static void close(Pane container) {
        if (Objects.isNull(container)) {
            return;
        }
        Platform.runLater(() -> container.getChildren().remove(masker));
    }

    /**
     * Show and close both post to runLater, so the add runs before the remove. An interrupted
     * sleep ends the wait early, but close still runs.
     */
    public static void show(Pane container, long delay) {
        ThreadUtils.run(() -> {
            LoadingUtils.show("努力加载中....", container);
            try {
                TimeUnit.MILLISECONDS.sleep(delay);
            } catch (InterruptedException e) {
            }
            LoadingUtils.close(container);
        });
    }

}
