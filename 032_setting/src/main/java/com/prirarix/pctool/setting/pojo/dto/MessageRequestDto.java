package com.prirarix.pctool.setting.pojo.dto;

import lombok.Data;

/**
 * 消息中心页面的取消息请求：消息类型（0-系统消息，1-个人消息，为空时按系统消息）、页码、每页条数
 */
@Data
public class MessageRequestDto {
    private String msgType;
    private Integer pageNo;
    private Integer pageSize;
}
