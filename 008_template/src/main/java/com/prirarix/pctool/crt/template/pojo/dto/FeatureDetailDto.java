/*
 * Holds one feature-library rule record: string metadata about the fault, an int score that
 * defaults to 0, and a nested Algorithm holding command entries and script text. Lombok @Data
 * supplies accessors, equals, hashCode and toString for the outer class and both nested classes.
 */
package com.prirarix.pctool.crt.template.pojo.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 特征库JSON结构
 */
@Data
public class FeatureDetailDto implements Serializable {
    private String featureId;
    private String ruleType;
    private String faultType;
    private String functionType;
    private String faultRemark;
    private String conclusion;
    private String advice;
    private String admin;
    private String warnId;
    private String modifiedDate;
    private String modifier;
    private String faultLevel;
    private String status;
    // 扫描结论
    private String algorithmRemark;
    private String createdDate;
    private String ruleId;
    private int score;
    /**
     * Java serialization skips this transient field, and field initializers are not rerun on
     * deserialization. So a deserialized instance holds null here, not the empty Algorithm.
     */
    private transient Algorithm algorithm = new Algorithm();
    // 规则算法类别
    private String algorithmType;

    @Data
    public static class Algorithm {
        private List<CmdInfo> cmdInfos = new ArrayList<>();
        // 规则逻辑判断内容
        private String js;
    }

    @Data
    public static class CmdInfo {
        private Integer id;
        private String cmd;
        private String reg;
        private transient String content;
        private transient String remark;
        private transient String  modifier;
        private transient Date upt;
        private transient Integer del;
        private transient String productType;
        private transient String softVersion;
        private transient String com;
        private transient String admin;
        private transient Integer version;
        private transient String productLine;
        private String cmdMode;
        private Integer type;

    }
}
