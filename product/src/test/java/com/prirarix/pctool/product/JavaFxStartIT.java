package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The JavaFX generation's start: the application extension of 003 makes its MainApp by e4 DI, which shows 042's
 * workbench (CustomStage around WorkbenchPage) with the menus the parts contribute.
 */
class JavaFxStartIT {

    @Test
    void javafxStartShowsTheWorkbench() throws Exception {
        StartIT.launch(StartIT.application("com.prirarix.pctool.app.application"));
        CompletableFuture<Stage> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            List<Window> windows = Window.getWindows().stream().filter(Window::isShowing).collect(Collectors.toList());
            shown.complete(windows.isEmpty() ? null : (Stage) windows.get(0));
        });
        Stage stage = shown.get(30, TimeUnit.SECONDS);
        assertEquals("com.prirarix.pctool.ui.workbench.ui.component.CustomStage", stage.getScene().getRoot().getClass().getName());
        assertTrue(stage.getTitle().contains("v1.0.0"), stage.getTitle());

        // a picture of the window, to look at
        CompletableFuture<Object> picture = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                ImageIO.write(SwingFXUtils.fromFXImage(stage.getScene().snapshot(null), null), "png",
                        new File("workbench.png"));
                picture.complete(null);
            } catch (Exception e) {
                picture.completeExceptionally(e);
            }
        });
        picture.get(30, TimeUnit.SECONDS);
    }
}
