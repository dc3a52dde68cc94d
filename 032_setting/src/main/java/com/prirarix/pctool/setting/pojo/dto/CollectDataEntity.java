/*
 * Lombok's @Data generates accessors, equals, hashCode and toString for these three string fields.
 */
package com.prirarix.pctool.setting.pojo.dto;

import lombok.Data;

@Data
public class CollectDataEntity {
    private String idString;
    private String dataString;
    private String auditMsg;
}
