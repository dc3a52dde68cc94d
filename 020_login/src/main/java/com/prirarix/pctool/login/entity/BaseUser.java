package com.prirarix.pctool.login.entity;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.datasource.entity.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * User columns other tables refer to: the row id (BaseEntity), the user number and the user type.
 * A user made with no type is a guest, as the "login or offline user" default is.
 */
@Getter
@Setter
public class BaseUser extends BaseEntity {

    /** 用户工号 */
    private String userId;

    /** 用户类型, stored as the enum name */
    private UserType userType = UserType.GUEST;
}
