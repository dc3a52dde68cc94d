/*
 * Mutable inspection step node; it holds a list of its own type, so steps can nest to any depth.
 */
package com.prirarix.pctool.plugins.toolkit.dto.vo;

import lombok.Data;

import java.util.List;

@Data
public class HardwareInstallInspectionStepVo {

    /**
     * Child steps; null until set, since the field has no initialiser.
     */
    private List<HardwareInstallInspectionStepVo> hardwareInstallInspectionStepVos;

    private String id;

    private Integer stepOrder;

    private String stepName;

    private String stepDetail;

    private String stepDetailTitle;

    private String imgDetail;

    private String imgDetailTitle;

}
