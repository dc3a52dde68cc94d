/*
 * Describes one node of a product tree with an id, a current-node label and a level. Its children
 * are a list of the same type, so a whole tree nests under one root. The getters and setters read
 * and write the fields directly.
 */
package com.prirarix.pctool.plugins.template.pojo.dto;

import java.util.List;

/**
 * @Description :    产品树极简型
 */
public class SzdnProductDto {

    private String id;
    private String currentNode;
    private String level;
    /**
     * Null until it is set, so code that walks the tree has to allow for a null list as well as an
     * empty one.
     */
    private List<SzdnProductDto> childrenNode;

    public String getId() {
        return id;
    }

    public String getCurrentNode() {
        return currentNode;
    }

    public String getLevel() {
        return level;
    }

    public List<SzdnProductDto> getChildrenNode() {
        return childrenNode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCurrentNode(String currentNode) {
        this.currentNode = currentNode;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setChildrenNode(List<SzdnProductDto> childrenNode) {
        this.childrenNode = childrenNode;
    }
}
