/*
 * Lombok @Data bean for one failed check item on a device: its levels, description, fault level,
 * error message and suggestion.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single;

import lombok.Data;

@Data
@SuppressWarnings("PMD")
public class CheckIndexException {


    private Integer deviceCheckListLevel;
    private Integer deviceCheckLevel;
    private String description;
    private String explain;
    private String faultLevel;
    private String errorMessage;
    private String suggestion;
    private String deckPoint;
    private String device;

}
