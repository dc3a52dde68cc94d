package com.prirarix.pctool.setting.pojo.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消息中心的一页消息：页码、每页条数、总数、本页消息及未读条数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserMessagePageDto {
    private Integer pageNo;
    private Integer pageSize;
    private int total;
    private List<UserMessageDto> data;
    private int unreadCount;
}
