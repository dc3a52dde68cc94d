/*
 * Holds one state-check feature rule (verdict texts, rule metadata, command rule list, script and
 * supported product map) and decides whether the rule applies to a device. Gson and Jackson both
 * read it, with the rule list also accepted under "ruleList" and the product map under "prodMap",
 * while unknown JSON keys are ignored. allMatchProductInfo reads the product map through its
 * getter and tests a product type and host name against it.
 */
package com.prirarix.pctool.crt.template.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lombok generates accessors, constructors and a builder; equality and hash code also cover
 * BaseEntry's fields because callSuper is true.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode(callSuper = true)
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class StateCheckFeatureEntry extends BaseEntry {

    private static final long serialVersionUID = -4377434335391142125L;

    /**
     * 结论
     */
    private String conclusion;

    /**
     * 建议
     */
    private String advice;

    /**
     * 故障备注
     */
    private String faultRemark;

    /**
     * 创建人
     */
    private String admin;

    /**
     * 状态
     */
    private String status;

    /**
     * 规则版本
     */
    private Integer version;

    /**
     * 规则id
     */
    private String ruleId;

    /**
     * 指令特征算法类型
     */
    private String algorithmType;

    /**
     * 审核状态
     */
    private String auditState;

    /**
     * 指令特征算法
     */
    @SerializedName(value = "algorithm", alternate = {
            "ruleList"
    })

    @JsonAlias(
            {
                    "algorithm", "ruleList"
            }
    )
    private List<CmdFeature.CmdRule> algorithm;

    /**
     * 产品线
     */
    private String productLines;

    /**
     * 发布时间
     */
    private String publishTime;

    /**
     * 支持的产品信息，Map<产品类型,List<版本>>
     */
    @SerializedName(value = "prodMap")
    @JsonAlias("prodMap")
    private Map<String, List<String>> productInfoMap;

    /**
     * 脚本
     */
    private String script;

    /**
     * Returns true once some map entry has a key equal to productType ignoring case and at least
     * one listed version whose regex from TemplateUtil matches the whole hostName, since
     * String.matches needs a full match; a null or empty map gives false. For example, with {"AR":
     * ["V1"]}, type "ar" passes the key test and the result then rests on the V1 regex alone.
     */
    public boolean allMatchProductInfo(String productType, String hostName) {
        Map<String, List<String>> productInfoMap = getProductInfoMap();
        if (productInfoMap != null && !productInfoMap.isEmpty()) {
            // A lambda cannot assign a local boolean, so the outcome is recorded in this holder
            // and always equals what anyMatch itself returns.
            AtomicBoolean match = new AtomicBoolean(false);
            // anyMatch stops at the first matching entry, so later entries are not checked.
            productInfoMap.entrySet()
                    .stream()
                    .anyMatch(productInfo -> {
                        // (1)匹配产品类型
                        boolean typeMatch = productType.equalsIgnoreCase(productInfo.getKey())
                                // (2)匹配版本
                                && productInfo.getValue()
                                        .stream()
                                        .anyMatch(version -> hostName.matches(TemplateUtil.getVersionRegex(version)));
                        if (typeMatch) {
                            match.set(true);
                        }
                        return typeMatch;
                    });
            return match.get();
        }
        return false;
    }
}
