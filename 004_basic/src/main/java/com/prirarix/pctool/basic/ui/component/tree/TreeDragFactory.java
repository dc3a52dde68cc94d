/*
 * Returns a new editable TreeView whose cells come from a fresh TaskCellFactory.
 */
package com.prirarix.pctool.basic.ui.component.tree;

import javafx.scene.control.TreeView;

public class TreeDragFactory {
    
    public static TreeView<CustomItem> getTreeDrag() {
        TreeView<CustomItem> tree = new TreeView<>();
        tree.setEditable(true);
        tree.setCellFactory(new TaskCellFactory());
        return tree;
    }
}
