package com.prirarix.pctool.plugins.inspect.domain;

import lombok.Data;

/**
 * 云端 syslog 接口的应答：data 中为该型号、版本的 syslog 条目
 */
@Data
public class ApiResponse {
    private Integer code;
    private String msg;
    private Syslog data;
}
