/*
 * Maps a row of the product table through the BeetlSQL @Table annotation. Each row has content, a
 * contentId and a parentId, and holds an in-memory list of child Product nodes, so products can be
 * arranged as a tree.
 */
package com.prirarix.pctool.plugins.template.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.beetl.sql.core.annotatoin.Table;

@Table(name = "product")
public class Product extends BaseEntity implements Serializable {

    private String content;

    private String contentId;

    private String parentId;

    /**
     * Because the field is transient, Java deserialization leaves it null rather than an empty
     * list, since this initializer does not run then.
     */
    transient List<Product> childList = new ArrayList<>();

    public String getContent() {
        return content;
    }

    public String getContentId() {
        return contentId;
    }

    public String getParentId() {
        return parentId;
    }

    public List<Product> getChildList() {
        return childList;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up here, and
     * null is accepted.
     */
    public void setChildList(List<Product> childList) {
        this.childList = childList;
    }

    public Product(String content, String contentId, String parentId, List<Product> childList) {
        this.content = content;
        this.contentId = contentId;
        this.parentId = parentId;
        this.childList = childList;
    }

    /**
     * Leaves every field null except childList, which starts as an empty mutable list.
     */
    public Product() {
    }
}
