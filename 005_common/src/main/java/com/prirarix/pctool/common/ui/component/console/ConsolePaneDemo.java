/*
 * A standalone JavaFX app that opens a ConsolePane in an 880 by 580 window and makes its area
 * editable. It prints each change of the caret paragraph, and its button appends ten timestamped
 * lines.
 */
package com.prirarix.pctool.common.ui.component.console;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * @projectName PCTool
 * @description: ConsolePane组件demo
 */
public class ConsolePaneDemo extends Application {
    @Override
    public void start(Stage primaryStage) throws Exception {
        ConsolePane consolePane = new ConsolePane();
        consolePane.getArea().setEditable(true);
        consolePane.getArea().currentParagraphProperty().addListener(((observable, oldValue, newValue) -> {
            //当前的段落数改变的时候执行
            System.out.println("newValue = " + newValue);
        }));

        HBox hBox = new HBox();
        Button addTextBtn = new Button("插入文本");
        addTextBtn.setOnAction(event -> {
            for (int i = 0; i < 10; i++) {
                // Each line is the current time in milliseconds, followed by three backspace
                // characters and two CRLF pairs.
                consolePane.getArea().appendText(System.currentTimeMillis() + "\b\b\b\r\n\r\n");
            }
            // ConsoleTextArea.appendText queues its work with Platform.runLater, and this handler
            // already runs on the FX thread, so the value printed here comes from before the ten
            // appends.
            System.out.println(consolePane.getArea().getCurrentParagraph());

        });
        hBox.getChildren().add(addTextBtn);
        consolePane.setTop(hBox);

        Scene scene = new Scene(consolePane);

        primaryStage.setScene(scene);
        primaryStage.setWidth(880);
        primaryStage.setHeight(580);
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }

}
