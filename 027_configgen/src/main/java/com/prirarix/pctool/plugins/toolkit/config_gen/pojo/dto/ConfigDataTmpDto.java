package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 配置生成器组装或解析的临时对象。
 */
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class ConfigDataTmpDto implements Serializable {
    /**
     * 命令内容
     */
    private String command;
    /**
     * 设备IP地址
     */
    private String deviceIp;
    /**
     * 设备SN
     */
    private String deviceSn;
    /**
     * 设备名
     */
    private String deviceName;
    /**
     * 安装位置
     */
    private String devicePosition;
    /**
     * 行索引
     */
    private int rowIndex;
}
