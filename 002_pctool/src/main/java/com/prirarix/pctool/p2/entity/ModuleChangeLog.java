package com.prirarix.pctool.p2.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模块变化信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModuleChangeLog {

    /**
     * 模块名字
     */
    private String moduleName;

    /**
     * featureId
     */
    private String featureId;

    /**
     * 模块id
     */
    private String moduleId;

    /**
     * 是否强制更新
     */
    private Boolean isForceUpdate;

    /**
     * 更新明细列表
     */
    private Changelog changelog;
    
}
