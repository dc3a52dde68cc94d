package com.prirarix.pctool.basic.entity;

import com.prirarix.pctool.common.enums.UserType;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * 登录用户（表 USER_INFO）。id 为本地主键，userId/userType 为云端用户标识。
 */
@Getter
@Setter
public class User {

    private String id = UUID.randomUUID().toString();

    private String userId;

    private String userName;

    private String account;

    private String password;

    private String mobilephone;

    private String email;

    private String company;

    private UserType userType;

    private boolean login;

    private Date modifedDate = new Date();

    private String photoUrl;

    private String departmentCode;

    private String departmentName;

    private String postCode;

    private String postName;

    private String token;

    private Date createdDate = new Date();

    /**
     * 列 is_login（'1'/'0'）按属性名 isLogin 映射到 login
     */
    public void setIsLogin(boolean isLogin) {
        this.login = isLogin;
    }
}
