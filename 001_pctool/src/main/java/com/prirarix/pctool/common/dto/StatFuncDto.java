package com.prirarix.pctool.common.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 功能使用率埋点上报数据
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StatFuncDto extends StatBaseDto {
    /**
     * 附加参数
     */
    private String content;
    /**
     * 软件版本号
     */
    private String appVersion;
}
