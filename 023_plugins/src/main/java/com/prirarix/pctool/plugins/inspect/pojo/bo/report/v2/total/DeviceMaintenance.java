package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import java.sql.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备的运维信息表
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceMaintenance {
    //设备别名
    private String name;
    //即型号
    private String model;
    //设备序列号即SN码
    private String serialNumber;
    //设备当前的软件版本
    private String softwareVersion;

    //过保状态
    private String oowStatus;
    //过保时间
    private String oowDate;
    //生命周期告警
    private String lifeCycleStatus;
    //停产时间
    private Date eomDate;
    //停服时间
    private Date eosDate;
    //停服时间（文本）
    private String eosDateText;
}
