package com.prirarix.pctool.setting.service;

import lombok.Data;

/**
 * 消息分页查询条件：消息类型（0-系统消息，1-个人消息）、页码、每页条数，及据此拼成的请求地址
 */
@Data
public class MessageQuery {
    private String msgType;
    private Integer pageNo;
    private Integer pageSize;
    private String api;
}
