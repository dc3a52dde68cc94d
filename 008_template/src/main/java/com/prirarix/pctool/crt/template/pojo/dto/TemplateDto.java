/*
 * Carries one whole parsed template as a single serializable object. It holds the base template
 * entry, the collect entries, the driver rule, the detection features, the statistic collects and
 * rules, and the state-check features. Instances are what the zip parser produces and what the
 * BSON utilities write to disk and read back.
 */
package com.prirarix.pctool.crt.template.pojo.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.StateCheckFeatureEntry;
import com.prirarix.pctool.crt.template.entity.StatisticCollectEntry;
import com.prirarix.pctool.crt.template.entity.StatisticFeatureEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the getters, setters, equals/hashCode, a builder and both constructors. Unknown
 * properties in incoming JSON or BSON are skipped instead of failing the read.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateDto implements Serializable {
    /**
     * 模板基础信息
     */
    private TemplateEntry templateEntry;

    /**
     * 采集信息
     */
    private List<CollectEntry> collectEntry;

    /**
     * 驱动规则
     */
    private DriverEntry driverEntry;

    /**
     * 检测规则
     */
    private List<FeatureEntry> featureEntries;

    /**
     * 统计采集
     */
    private List<StatisticCollectEntry> statisticCollectEntries;

    /**
     * 统计规则
     */
    private List<StatisticFeatureEntry> statisticFeatureEntries;

    /**
     * 状态检测
     */
    private List<StateCheckFeatureEntry> stateCheckFeatureEntries;
}
