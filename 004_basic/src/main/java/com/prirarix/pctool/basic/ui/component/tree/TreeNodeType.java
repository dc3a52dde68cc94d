package com.prirarix.pctool.basic.ui.component.tree;

/**
 * 客户/分组树的节点类型：根、客户、分组
 */
public enum TreeNodeType {
    ROOT,

    CUSTOMER,

    GROUP
}
