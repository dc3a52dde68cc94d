/*
 * Adds window dragging and edge resizing to JavaFX stages and dialogs. Dragging is delegated to a
 * DragStageListener or DragNodeListener created on each call. Resizing installs two handlers on
 * the root. A mouse-moved handler records, in static flags, which edge zone the pointer is in. A
 * mouse-dragged handler reads those flags to set the new size, so a move must be seen before a
 * drag has any effect.
 */
package com.prirarix.pctool.common.util.fx;

import com.jfoenix.controls.JFXAlert;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class DragUtils {

	/**
	 * 鼠标当前所处的窗口边缘区域
	 * */
	private static boolean isRight, isBottomRight, isLeft, isBottomLeft, isBottom;

	/**
	 * 为控件添加窗口拖动功能
	 * 
	 * @param stage
	 * @param node
	 *            控件
	 */
	public static void addDragFunction(Stage stage, Node node) {
		new DragStageListener(stage).enableDrag(node);
	}
	
	public static void removeDragFunction(Stage stage, Node node) {
	    new DragStageListener(stage).disableDrag(node);
    }

	/**
	 * 为控件添加窗口拖动功能
	 * 
	 * @param dragNode
	 * @param node
	 */
	public static void addDragFunction(JFXAlert<Void> dragNode, Node node) {
		new DragNodeListener(dragNode).enableDrag(node);
	}
	
	public static void removeDragFunction(JFXAlert<Void> dragNode, Node node) {
        new DragNodeListener(dragNode).disableDrag(node);
    }

	/**
	 * 添加窗口调整大小功能
	 * 
	 * @param stage
	 * @param root
	 * @param resizeWidth
	 */
	public static void addResizeFunction(Stage stage, Parent root, int resizeWidth) {
	    root.setOnMouseMoved(event -> {
	        event.consume();
	        double x = event.getSceneX();
	        double y = event.getSceneY();
	        double width = stage.getWidth();
	        double height = stage.getHeight();
	        Cursor cursorType = Cursor.DEFAULT;

	        isBottom = false;
	        isBottomRight = false;
	        isRight = false;
	        isBottomLeft = false;
	        isLeft = false;

	        // resizeWidth is the border band in pixels. For an 800x600 stage with 5: y of 595 or
	        // more with x up to 5 is bottom-left, with x of 795 or more is bottom-right, and
	        // otherwise bottom. Above that band, only x of 795 or more counts as right.
	        if (y >= height - resizeWidth) {
	            if (x <= resizeWidth) {
	                isBottomLeft = true;
	                cursorType = Cursor.NE_RESIZE;
	            }
	            else if (x >= width - resizeWidth) {
	                isBottomRight = true;
	                cursorType = Cursor.SE_RESIZE;
	            }
	            else {
	                isBottom = true;
	                cursorType = Cursor.S_RESIZE;
	            }
	        }
	        else if (x >= width - resizeWidth) {
	            isRight = true;
	            cursorType = Cursor.E_RESIZE;
	        }
	        root.setCursor(cursorType);
	    });

	    root.setOnMouseDragged(event -> {
	        double x = event.getSceneX();
	        double y = event.getSceneY();
	        double nextXaxis = stage.getX();
	        double nextYaxis = stage.getY();
	        double nextWidth = stage.getWidth();
	        double nextHeight = stage.getHeight();

	        // The new size is the pointer's scene coordinate, so dragging to scene x 900 makes the
	        // width 900, clamped below at the stage minimum; the position is written back
	        // unchanged.
	        if (isRight || isBottomRight) {
	            nextWidth = x;
	        }
	        if (isLeft) {
	        }
	        if (isBottomRight || isBottom) {
	            nextHeight = y;
	        }

	        if (nextWidth <= stage.getMinWidth()) {
	            nextWidth = stage.getMinWidth();
	        }
	        if (nextHeight <= stage.getMinHeight()) {
	            nextHeight = stage.getMinHeight();
	        }

	        stage.setX(nextXaxis);
	        stage.setY(nextYaxis);
	        stage.setWidth(nextWidth);
	        stage.setHeight(nextHeight);
	    });
	}

	/**
	 * 移除窗口调整大小功能
	 * 
	 * @param root
	 */
    public static void removeResizeFunction(VBox root) {
	    root.setOnMouseMoved(null);
	    root.setOnMouseDragged(null);
    }
}
