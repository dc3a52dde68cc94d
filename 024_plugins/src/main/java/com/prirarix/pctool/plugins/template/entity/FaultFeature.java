/*
 * Holds one fault rule record: its product scope, fault and alarm codes, conclusion and advice,
 * the people responsible, audit and open or close state, hit count, and sync data such as version
 * and sid. It has no logic of its own. Lombok @Data generates its accessors, equals, hashCode and
 * toString, and Serializable lets it be written with Java serialization.
 */
package com.prirarix.pctool.plugins.template.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * The generated equals and hashCode use every field, so changing a record while it sits in a
 * HashSet or is a HashMap key makes it unfindable.
 */
@Data
public class FaultFeature implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed fields such as this stay null until set, but the primitive int algorithmChange starts
     * at 0, which means the algorithm is unchanged.
     */
    private Integer id;

    // 市场型号
    private String productSel;

    // 产品线
    private String productLines;

    // 故障描述
    private String faultRemark;

    // 规则类型
    private String ruleType;

    // 故障类型
    private String faultType;

    // 防火墙/网关 功能场景
    private String functionType;

    // 结论，告警名称+告警问题
    private String conclusion;

    // 建议解决方案
    private String advice;

    // 算法责任人
    private String admin;

    // 产品系列
    private String productSeries;

    // 算法名称+版本
    private String algorithm;

    // 故障code
    private String faultId;

    // 告警事件码
    private String warnId;

    // 命中量
    private Integer hit;

    private Integer del;

    // 更新时间
    private Date upt;

    // 修改人
    private String modifier;

    // 故障级别
    private String faultLevel;

    // 产品线
    private String link;

    // 状态,开启、关闭
    private String status;

    // 兼容字段
    private String com;

    // 算法测试责任人
    private String testAdmin;

    // 业务名称
    private String business;

    // 所属场站
    private String belongStation;

    // 同步RIIP版本
    private Integer version;

    // 人工审核状态/跨场站数据状态：New-跨厂站过来的新增,brother-跨场站过来的修改,unaudited-未审核,audited-已审核,publish-已发布
    private String audit;

    // 自动/人工关闭
    private String closeType;

    private Date closeTime;

    private String closeReason;

    // 同步需要传入目前字段，(RIIP新增)，其余字段通过版本号同步
    private Integer sid;

    //'0'-算法未改变,'1'-算法已改变
    private int algorithmChange;

    // 算法备注
    private String algorithmRemark;

    // 创建时间
    private Date crt;

    // 告警事件分类
    private String algorithmType;

    // riip侧ruleId
    private String riipRuleId;

}
