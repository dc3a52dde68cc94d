package com.prirarix.pctool.common.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import lombok.Data;

/**
 * 未捕获异常日志收集
 */
@Data
public class UnCatchExceptionLog extends BaseEntity {

    /** 机器 UUID */
    private String machineUuid;

    /** 操作系统版本, eg: Window7 */
    private String os;

    /** 操作系统位数, eg: 64bit */
    private String osBits;

    /** 已用物理内存, eg: 1G */
    private String currentMemory;

    /** 物理内存总量, eg: 4G */
    private String physicalMemory;

    /** JVM 最大内存, eg: 64M */
    private String jvmMax;

    /** JVM 总内存, eg: 32M */
    private String jvmTotal;

    /** JVM 空闲内存, eg: 28M */
    private String jvmFree;

    /** CPU 占用率, eg: 9.32% */
    private String cpuPercent;

    /** CPU 型号 , eg: i7-6700 */
    private String cpuType;

    /** CPU 线程数 eg: 8 线程数 */
    private Integer cpuCoreNum;

    /** CPU 频率, eg: 3.4GHz */
    private String cpuFrequency;

    /** CPU核心数量 eg: 4核 */
    private String cpuNum;

    /** 创建时间 */
    private Date createTime;

    /** IP地址 */
    private String ip;

    /** 异常的 id */
    private String errorId;

    /** 异常的信息 */
    private String errorMsg;

    /** 异常栈信息 */
    private String errorLog;

    /** 用户名称 */
    private String userName;

    /** 登录用户名 */
    private String userId;

    /** 产品 PCTool 版本*/
    private String version;

    /** 是否已发送到服务器 */
    private String send;
}
