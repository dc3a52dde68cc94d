package com.prirarix.pctool.common.entity;

import lombok.Data;

/**
 * cpu 信息的实体
 */
@Data
public class CpuInfo {
    /** cpu 厂商型号 */
    private String cpuType;

    /** cpu 占用率 */
    private String cpuRate;

    /** CPU评分 */
    private int score;

    /** cpu 名称 */
    private String cpuName;
}
