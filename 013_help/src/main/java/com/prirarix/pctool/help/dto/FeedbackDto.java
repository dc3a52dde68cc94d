package com.prirarix.pctool.help.dto;

import lombok.Data;

/**
 * 意见反馈数据，以JSON形式作为表单字段feedbackData上传
 */
@Data
public class FeedbackDto {

    /**
     * 联系方式
     */
    private String contactWay;

    /**
     * 反馈意见
     */
    private String content;

    private String userId;

    private String userName;

    /**
     * 用户类型的值（UserType.getValue）
     */
    private String userType;
}
