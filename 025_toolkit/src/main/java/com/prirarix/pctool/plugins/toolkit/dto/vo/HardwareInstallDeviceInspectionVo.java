/*
 * Mutable holder for a device inspection result: image URL list, exception text, no-check reason
 * and check flag.
 */
package com.prirarix.pctool.plugins.toolkit.dto.vo;

import lombok.Data;

import java.util.List;

@Data
public class HardwareInstallDeviceInspectionVo  {

    private List<String> imgUrl;

    private String exceptionDesc;

    private String noCheckReason;

    /**
     * Boxed, so null can mean unset.
     */
    private Integer isCheck;
}
