package com.prirarix.pctool.titlebox.dto;

import lombok.Data;

/**
 * 用户积分信息（云端 /getUserPoint 的 data）
 */
@Data
public class UserPointDto {
    /** 总积分 */
    private Integer totalPoint;
    /** 等级 */
    private String level;
    /** 排名 */
    private Integer ranking;
    /** 连续签到天数 */
    private Integer continuousCheckIn;
    /** 今日是否已签到 */
    private Boolean hasSignIn;
    /** 积分绑定手机号 */
    private String phone;
}
