/*
 * Pairs the drop target (newParent) with the dragged item (dropItem) for the move callback. It is
 * built before the tree changes, so the callback can still reject the move.
 */
package com.prirarix.pctool.basic.ui.component.tree;

import javafx.scene.control.TreeItem;

/**
 * 拖拽 dto 传输对象
 */
public class TreeItemDropDto {
	
	public TreeItemDropDto(TreeItem< CustomItem > newParent, TreeItem< CustomItem > dropItem) {
		this.newParent = newParent;
		this.dropItem = dropItem;
	}
	
	// 父节点
	private TreeItem<CustomItem> newParent;
	
    // 拖拽枝干
	private TreeItem<CustomItem> dropItem;

	public TreeItem< CustomItem > getNewParent() {
		return newParent;
	}

	public void setNewParent( TreeItem< CustomItem > newParent ) {
		this.newParent = newParent;
	}

	public TreeItem< CustomItem > getDropItem() {
		return dropItem;
	}

	public void setDropItem( TreeItem< CustomItem > dropItem ) {
		this.dropItem = dropItem;
	}
}
