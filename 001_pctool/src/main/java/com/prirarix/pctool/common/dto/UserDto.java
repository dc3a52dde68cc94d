package com.prirarix.pctool.common.dto;

import com.prirarix.pctool.common.enums.UserType;

import java.util.Date;

import lombok.Data;

/**
 * 当前登录用户信息（未登录或退出登录时为游客）
 */
@Data
public class UserDto {

    /**
     * 用户记录id
     */
    private String id;

    /**
     * 用户工号
     */
    private String userId;

    private String userName;

    /**
     * 用户类型，默认为游客
     */
    private UserType userType = UserType.GUEST;

    private String account;

    private String mobilephone;

    private String email;

    private String company;

    private String departmentCode;

    private String departmentName;

    private String postCode;

    private String postName;

    /**
     * 头像相对工作目录的路径
     */
    private String photoUrl;

    /**
     * 头像的本地完整路径
     */
    private String image;

    /**
     * 云端接口令牌
     */
    private String token;

    /**
     * 是否登录："1" 是，"0" 否
     */
    private String isLogin;

    /**
     * 数据同步开关：1 开，0 关
     */
    private Integer syncSwitch;

    /**
     * 是否显示用户改进计划提示："1" 是，"0" 否
     */
    private String improveTipShow;

    /**
     * 是否加入用户改进计划："1" 是，"0" 否
     */
    private String joinImprove;

    private Date createdDate;

    private Date modifiedDate;
}
