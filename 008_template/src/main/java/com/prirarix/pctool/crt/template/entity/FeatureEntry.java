/*
 * Holds one feature rule record, read from JSON through both Jackson and Gson annotations, with
 * fault, product, component and script data. Lombok generates accessors, equals/hashCode, toString
 * and a builder, while the class itself adds product matching and a fault id fallback.
 * allMatchProductInfo checks a detected product code and version against productInfoMap.
 * getFaultId falls back to a JSON form of faultBug, and isDCNDepartment checks the business field.
 */
package com.prirarix.pctool.crt.template.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.ComL2Info;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.crt.utils.GsonUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * equals and hashCode include BaseEntry's fields; unknown JSON properties are skipped by Jackson,
 * and the builder keeps the defaults of callByTpl and exceptionDeductMark.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class FeatureEntry extends BaseEntry {

    private String ruleType;

    private String faultType;

    private String functionType;

    private String faultRemark;

    private String conclusion;

    private String advice;

    private String admin;

    private String faultId;

    private FaultBug faultBug;

    private String warnId;

    private String hit;

    private String faultLevel;

    private String link;

    private String status;

    private String com;

    private String testAdmin;

    private String business;

    private String belongStation;

    private Integer version;

    private String audit;

    private String closeType;

    private String closeTime;

    private String closeReason;

    private String sid;

    private String algorithmChange;

    private Integer suitableDevice;

    private String algorithmRemark;

    private String ruleId;

    /**
     * Being a primitive, score reads as 0 when absent, whereas the Integer fields stay null.
     */
    private int score;

    private Integer riskType;

    //ALGORITHM
    private String algorithmType;

    private String script;

    //二级部件
    private ComL2Info comL2Info;

    //三级部件
    private List<ComL3Info> comL3List;

    /**
     * The algorithm list is filled from either an "algorithm" or a "ruleList" key under both Gson
     * and Jackson.
     */
    private String versionUptDesc;

    /**
     * 特征库
     */
    @SerializedName(value = "algorithm", alternate = "ruleList")
    @JsonAlias({"algorithm", "ruleList"})
    private List<CmdFeature.CmdRule> algorithm;

    /**
     * 产品信息
     */
    @SerializedName("prodMap")
    @JsonAlias("prodMap")
    private Map<String, List<String>> productInfoMap;

    /**
     * 通过正则匹配命令行
     */
    private String configTemplateScript;

    /**
     * 关键字算法
     */
    private String keywordScript;

    /**
     * 此告警发生的可能性
     */
    private String occurProbability;

    /**
     * 是否用于模板一键巡检
     */
    @Builder.Default
    private Boolean callByTpl = true;

    /**
     * 用于模板的角色Id
     */
    private List<String> configTemplateRoleIds;

    /**
     * 配置模板需要获取的配置信息
     */
    private String configTplInfo;

    /**
     * 一次性异常扣分标记
     */
    @Builder.Default
    private Boolean exceptionDeductMark = false;

    /**
     * prodCode and prodVersion must be non-null, or String methods throw NullPointerException; a
     * null or empty map yields false.
     */
    public boolean allMatchProductInfo(String prodCode, String prodVersion) {
        if (this.getProductInfoMap() == null || this.getProductInfoMap().isEmpty()) {
            return false;
        }
        // 判断特征库内的产品信息是否能匹配CRT识别的产品信息
        final AtomicBoolean match = new AtomicBoolean(false);
        for (Map.Entry<String, List<String>> entry : this.getProductInfoMap().entrySet()) {
            // The key compare ignores case, so "abc" matches key "ABC"; each listed version is
            // turned into a regex by TemplateUtil, and String.matches requires the whole
            // prodVersion to match it.
            if (prodCode.equalsIgnoreCase(entry.getKey()) && entry.getValue().stream().anyMatch(b -> prodVersion.matches(TemplateUtil.getVersionRegex(b)))) {
                // The first matching entry decides the result; the AtomicBoolean serves only as a
                // flag the loop can set.
                match.set(true); // 匹配到了产品信息相关信息，停止遍历
                break;
            }
        }
        return match.get();
    }

    /**
     * Lombok uses this hand-written getter instead of generating one, and its equals, hashCode and
     * toString then see this fallback value.
     */
    public String getFaultId() {
        // Only null or the empty string fall back; a whitespace id is returned as is.
        if (faultId == null || "".equalsIgnoreCase(faultId)) {
            // With no id, the faultBug lists are serialized by Gson into a JSON string, or null
            // when faultBug is also absent.
            return null == getFaultBug() ? null : GsonUtils.toJson(getFaultBug());
        }
        return faultId;
    }

    /**
     * Returns true only for a business of "DCN" in any letter case; a null business yields false,
     * never a null Boolean.
     */
    public Boolean isDCNDepartment() {
        if (null != business && "DCN".equalsIgnoreCase(business)) {
            return true;
        }
        return false;
    }

    /**
     * Has Lombok accessors but no equals, so FeatureEntry compares faultBug values by reference.
     */
    @Getter
    @Setter
    public static class FaultBug implements Serializable {

        private List<String> bugList;

        private List<String> csosList;

        private List<String> faultList;

        private List<String> hardwareList;

        private List<String> warningIdList;
    }

    /**
     * Declares no equals or hashCode, so comL3List elements compare by reference in
     * FeatureEntry.equals.
     */
    public static class ComL3Info implements Serializable {
        private Integer id;

        private String comCode;

        private String comName;

        private String remark;

        private String sceneId;

        public Integer getId() {
            return this.id;
        }

        public String getComCode() {
            return this.comCode;
        }

        public String getComName() {
            return this.comName;
        }

        public String getRemark() {
            return this.remark;
        }

        public String getSceneId() {
            return this.sceneId;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setComCode(String comCode) {
            this.comCode = comCode;
        }

        public void setComName(String comName) {
            this.comName = comName;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setSceneId(String sceneId) {
            this.sceneId = sceneId;
        }
    }

}
