package com.prirarix.pctool.basic.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * 积分排行中的一项：名次、用户、总积分（字段名同云端返回的 JSON）
 */
@Getter
@Setter
public class UserPointItemDto {

    private String id;

    private int rank;

    private String user_id;

    private int total_point;
}
