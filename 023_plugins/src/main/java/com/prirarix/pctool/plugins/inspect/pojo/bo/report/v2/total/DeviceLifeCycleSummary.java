package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import lombok.Getter;
import lombok.Setter;

/**
 * 某一单品的设备生命周期分析
 */
@Getter
@Setter
public class DeviceLifeCycleSummary {
    //设备总数
    private int total;
    //在保设备
    private String inInsurance;
    //过保设备
    private String outOfWarranty;
    //停产产品
    private String endOfMarketing;
    //停止维护设备型号
    private String endOfService;
}
