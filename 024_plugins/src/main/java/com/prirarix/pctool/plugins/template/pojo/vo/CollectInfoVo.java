package com.prirarix.pctool.plugins.template.pojo.vo;

import lombok.Data;

/**
 * 采集命令（collect.json 的一项）
 */
@Data
public class CollectInfoVo {
    private String id;
    private String name;
    private String cmd;
    private String reg;
    private String cmdMode;
    private Integer suitableDevice;
    private Long elapsed;
    private String source;
    private Integer type;
    private Integer isIntervalCollection;
}
