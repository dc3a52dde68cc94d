/*
 * Monitoring record that adds elapsed time and the source IP, MAC and motherboard serial to
 * StatBaseDto. Equality and hashing include the parent's fields.
 */
package com.prirarix.pctool.common.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StatMonDto extends StatBaseDto {
    // 耗时（秒）
    private double elapsedSeconds;
    /**
     * 访问来源ip
     */
    private String sourceIp;
    /**
     * 访问来源MAC
     */
    private String sourceMac;

    /**
     * 来源主板序列号
     */
    private String motherBoardSn;

}
