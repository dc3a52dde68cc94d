package com.prirarix.pctool.plugins.device.dw;

import lombok.Data;

/**
 * 云端返回的已认证客户
 */
@Data
public class CustomerDto {
    private String customerCode;
    private String name;
}
