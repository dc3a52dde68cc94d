/*
 * Builds the graphic for one tree row from two boxes. The left box holds the shortened name label;
 * customer rows also get an arrow and a person icon in front of it. The right box holds the add,
 * edit and delete buttons, chosen by node type and license flag. The action buttons start hidden
 * and are toggled by showOperate and hiddenOperate, while changeRotate, hideArrow and showArrow
 * let the cell renderer drive the expand arrow.
 */
package com.prirarix.pctool.basic.ui.component.tree;

import com.jfoenix.controls.JFXButton;

import java.io.Serializable;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomItem extends AnchorPane implements Serializable {

	/**
	 * Id of the node this row stands for, read by the drop handler to fill customer and group ids
	 * on a device.
	 */
	private String nodeId;

	private Label lblName; // 显示树item名字

	private JFXButton btnEdit; // 编辑按钮

	private JFXButton btnAdd; // 添加按钮

	private JFXButton btnDel; // 删除按钮

	private JFXButton manIcon;

	private JFXButton arrow;

	/**
	 * Decides which leading icons and which action buttons the row gets.
	 */
	private TreeNodeType type;

	/**
	 * Passes isLicenseUser as false, so a customer row gets all three action buttons.
	 */
	public CustomItem(String nodeId, String name, TreeNodeType type) {
		this(nodeId, name, type, false);
	}

	/**
	 * 初始化自定义菜单
	 * 
	 * @param nodeId
	 * @param name
	 * @param type
	 * @param isLicenseUser 是否认证了授权用户
	 */
	public CustomItem(String nodeId, String name, TreeNodeType type, boolean isLicenseUser) {
		this.nodeId = nodeId;
		this.type = type;
		// 超出长度则用省略号代替
		if (name.length() > 8) {
			name = name.substring(0, 8) + "...";
		}
		this.lblName = new Label(name);
		lblName.getStyleClass().addAll("icon-color");
		// Tooltips set here are only defaults: nodeTypeAdapter sets them again per node type.
		btnDel = new JFXButton("\uf00d");
		btnDel.setTooltip(new Tooltip("删除客户"));
		btnDel.getStyleClass().addAll("font-awesome");
		btnDel.getStyleClass().add("del");
		btnAdd = new JFXButton("\uf067");
		btnAdd.getStyleClass().addAll("font-awesome", "icon-color");
		btnAdd.setTooltip(new Tooltip("添加分组"));
		btnEdit = new JFXButton("\uf040");
		btnEdit.getStyleClass().addAll("font-awesome", "icon-color");
		btnEdit.setTooltip(new Tooltip("编辑客户"));
		manIcon = new JFXButton("\uf007");
		manIcon.getStyleClass().add("manIcon");
		manIcon.getStyleClass().addAll("font-awesome");
		
		arrow=new JFXButton("\uf0da");
		arrow.getStyleClass().add("arrow");
		arrow.getStyleClass().addAll("font-awesome");
		
		final HBox hBox = new HBox();
		
		// Arrow and person icon are created for every row but only placed for customer rows.
		if(type==TreeNodeType.CUSTOMER) {
			hBox.getChildren().addAll(arrow,manIcon);
		}

		lblName.setTextAlignment(TextAlignment.CENTER);
		hBox.getChildren().add(lblName);
		hBox.setAlignment(Pos.CENTER_LEFT);
		hBox.setSpacing(5);

		// Group rows are indented 15 px from the left edge; all other rows sit flush.
		AnchorPane.setLeftAnchor(hBox, type == TreeNodeType.GROUP ? 15.0 : 0.0);
		AnchorPane.setTopAnchor(hBox, 6.0);
		getChildren().add(hBox);

		// Buttons are hidden before they are placed, so a row shows no actions until it is
		// hovered.
		hiddenOperate();
		nodeTypeAdapter(isLicenseUser);
	}
	
	
	public void changeRotate(double value) {
		arrow.setRotate(value);
	}
	
	public void hideArrow() {
		arrow.setVisible(false);
	}
	
	public void showArrow() {
		arrow.setVisible(true);
	}

	/**
	 * 根据节点类型对节点按钮进行适配
	 * 
	 * @param isLicenseUser
	 */
	private void nodeTypeAdapter(boolean isLicenseUser) {
		HBox btnBox = new HBox();
		btnBox.getStyleClass().add("font-awesome");
		if (type.equals(TreeNodeType.ROOT)) {
			btnAdd.setTooltip(new Tooltip("添加客户"));
			btnBox.getChildren().addAll(btnAdd);
		} else if (type.equals(TreeNodeType.CUSTOMER)) {
			btnAdd.setTooltip(new Tooltip("添加分组"));
			btnEdit.setTooltip(new Tooltip("编辑客户"));
			btnDel.setTooltip(new Tooltip("删除客户"));
			if (isLicenseUser) {			// 如果是授权用户则只给添加分组功能
				btnBox.getChildren().addAll(btnAdd);
			}else {
				btnBox.getChildren().addAll(btnAdd, btnEdit, btnDel);
			}
		} else if (type.equals(TreeNodeType.GROUP)) {
			btnEdit.setTooltip(new Tooltip("编辑分组"));
			btnDel.setTooltip(new Tooltip("删除分组"));
			btnBox.getChildren().addAll(btnEdit, btnDel);
		}

		btnBox.setAlignment(Pos.CENTER_RIGHT);
		getChildren().add(btnBox);
		// Pins the button box to the row's right edge.
		AnchorPane.setRightAnchor(btnBox, 0.0);
	}

	/**
	 * Only visibility changes, so the hidden buttons keep their layout space.
	 */
	public void hiddenOperate() {
		btnDel.setVisible(false);
		btnAdd.setVisible(false);
		btnEdit.setVisible(false);
	}

	public void showOperate() {
		btnDel.setVisible(true);
		btnAdd.setVisible(true);
		btnEdit.setVisible(true);
	}

}
