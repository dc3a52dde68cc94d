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
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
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
        StartIT.launch("com.prirarix.pctool.app.application");
        CompletableFuture<Stage> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            List<Window> windows = Window.getWindows().stream().filter(Window::isShowing).collect(Collectors.toList());
            shown.complete(windows.isEmpty() ? null : (Stage) windows.get(0));
        });
        Stage stage = shown.get(30, TimeUnit.SECONDS);
        assertEquals("com.prirarix.pctool.ui.workbench.ui.component.CustomStage", stage.getScene().getRoot().getClass().getName());
        assertTrue(stage.getTitle().contains("v1.0.0"), stage.getTitle());

        // the bottom menu holds the tabs the parts contribute; a click switches the page
        List<String> tabs = List.of();
        for (int i = 0; i < 100 && tabs.size() < 6; i++) {
            Thread.sleep(100);
            tabs = onFx(() -> ((Pane) stage.getScene().getRoot().lookup("#buttonContains")).getChildren().stream()
                    .map(Node::getId).collect(Collectors.toList()));
        }
        assertEquals(List.of("homeBottomMenu", "basicBottomMenu", "inspectBottomMenu", "toolkitBottomMenu",
                "elearningBottomMenu", "knowlBottomMenu").stream().sorted().collect(Collectors.toList()),
                tabs.stream().sorted().collect(Collectors.toList()));
        Object home = onFx(() -> content(stage));
        onFx(() -> {
            Node basic = stage.getScene().getRoot().lookup("#basicBottomMenu");
            Event.fireEvent(basic, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        Object basic = null;
        for (int i = 0; i < 100 && (basic == null || basic == home); i++) {
            Thread.sleep(100);
            basic = onFx(() -> content(stage));
        }
        assertTrue(basic != home, "the device manager replaced the home page");

        // a picture of the window (device manager tab), to look at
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

    /** The page shown in the workbench's content pane. */
    static Object content(Stage stage) {
        StackPane pane = (StackPane) stage.getScene().getRoot().lookupAll("StackPane").stream()
                .filter(n -> n.getClass() == StackPane.class && "contentPane".equals(n.getId())).findFirst()
                .orElse(null);
        return pane == null || pane.getChildren().isEmpty() ? null : pane.getChildren().get(pane.getChildren().size() - 1);
    }

    static <T> T onFx(java.util.concurrent.Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
