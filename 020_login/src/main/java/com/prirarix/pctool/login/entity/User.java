package com.prirarix.pctool.login.entity;

import java.util.Date;

import org.beetl.sql.core.annotatoin.Column;
import org.beetl.sql.core.annotatoin.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户信息, table user_info. is_login, improve_tip_show and join_improve hold "1" or "0".
 */
@Getter
@Setter
@Table(name = "user_info")
public class User extends BaseUser {

    private String userName;

    private String account;

    @Column("mobilephone")
    private String mobilePhone;

    private String email;

    private String company;

    private String departmentCode;

    private String departmentName;

    private String postCode;

    private String postName;

    private String photoUrl;

    private String token;

    private String isLogin;

    private Integer syncSwitch;

    private String improveTipShow;

    private String joinImprove;

    private Date createdDate;

    @Column("modifed_date")
    private Date modifiedDate;
}
