package com.prirarix.pctool.basic.dto;

import com.prirarix.pctool.common.enums.UserType;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * 数据漫游（云端同步）传输对象的公共部分：记录 id、所属用户的云端标识 userId/userType、
 * 同步与删除标志、版本时间。
 */
@Getter
@Setter
public class DrBaseDto {

    private String id;

    private String userId;

    private UserType userType;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean isSync;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean isDeleted;

    private Date versionDate;

    private Date createdDate;

    public boolean getIsSync() {
        return isSync;
    }

    public void setIsSync(boolean isSync) {
        this.isSync = isSync;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
