/*
 * Project inspection summary row with project, device, problem count, checker and status; Lombok
 * @Data supplies accessors, equals, hashCode and toString.
 */
package com.prirarix.pctool.plugins.toolkit.dto.vo;

import lombok.Data;

import java.util.Date;

/**
 * 项目巡检
 */
@Data
public class HardwareInstallProjectInspectionVo {
    private String projectCode;
    private String projectName;
    private String serialNumber;
    private String deviceModel;
    private String projectManageName;
    /**
     * Boxed Integer, so it stays null when unset instead of defaulting to zero; hasReport behaves
     * the same.
     */
    private Integer problemCount;
    private String checkUser;
    private Date checkDate;
    private String checkStatus;
    private Integer hasReport;
    private String id;

}
