/*
 * Holds one recorded installation problem's project, device, check step and exception fields;
 * Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.prirarix.pctool.plugins.toolkit.dto.vo;

import lombok.Data;

import java.util.Date;

@Data
public class HardwareInstallProblemRecordVo {
    private String projectCode;
    private String projectName;
    private String serialNumber;
    private String deviceModel;
    private String projectManageName;
    private String stepNameBak;
    private String checkUser;
    private String exceptionDesc;
    /**
     * The generated getter and setter share this mutable Date instance rather than copying it.
     */
    private Date checkDate;
    private String stepId;
    private String id;
}
