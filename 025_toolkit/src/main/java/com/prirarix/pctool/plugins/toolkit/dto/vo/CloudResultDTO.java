package com.prirarix.pctool.plugins.toolkit.dto.vo;

import lombok.Data;

/**
 * 云端接口的返回结构：code 为 0 表示成功，data 为结果
 */
@Data
public class CloudResultDTO {

    private Integer code;

    private String msg;

    private String data;
}
