/*
 * Holds the fields shared by entities: the owning user id, sync and deletion flags, and a version
 * timestamp, each with a plain getter and setter. userId starts as a non-null string and
 * versionDate starts as the moment the object is constructed, so a new entity keeps that version
 * time until setVersionDate replaces it.
 */
package com.prirarix.pctool.basic.entity;

import java.util.Date;

/**
 * Base的详细信息
 */
public class BaseEntity {

    /**
     * 用户ID
     */
    protected String userId = "";

    /**
     * 是否已同步
     */
    protected boolean isSync;

    /**
     * 是否已删除
     */
    protected boolean isDeleted;

    /**
     * 版本时间
     */
    protected Date versionDate = new Date();

    /**
     * @Description: 获取用户id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @Description: 设置用户id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @Description: 是否已同步
     */
    public boolean getIsSync() {
        return isSync;
    }

    /**
     * @Description: 设置是否已同步
     */
    public void setIsSync(boolean isSync) {
        this.isSync = isSync;
    }

    /**
     * @Description: 是否已删除
     */
    public boolean getIsDeleted() {
        return isDeleted;
    }

    /**
     * @Description: 设置是否已删除
     */
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * @Description: 获取版本时间
     */
    public Date getVersionDate() {
        // Returns the stored Date itself, so a caller that mutates it also changes this entity's
        // version time.
        return versionDate;
    }

    /**
     * @Description: 设置版本时间
     */
    public void setVersionDate(Date versionDate) {
        this.versionDate = versionDate;
    }
}
