/*
 * Rule record for statistic features, with fields for admin, status, version, audit state,
 * algorithm steps, product lines, publish time, a product-to-versions map and a script. Lombok
 * generates the accessors, builder and constructors, and its equals and hashCode include the
 * BaseEntry fields. Both Jackson and Gson accept alternate JSON keys for the algorithm list and
 * the product map. Unknown JSON properties are ignored by Jackson. allMatchProductInfo reads only
 * the product map to decide whether a given product type and version are covered.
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

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 统计信息条目
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@EqualsAndHashCode(callSuper = true)
public class StatisticFeatureEntry extends BaseEntry {

    private static final long serialVersionUID = -1524631003271448293L;

    /** 规则管理员 */
    private String admin;

    /** 状态 */
    private String status;

    /** 版本 */
    private Integer version;

    /** 规则ID */
    private String ruleId;

    /** 单双机规则 */
    private String algorithmType;

    /** 审批状态 */
    private String auditState;

    /** 算法脚本 */
    @JsonAlias({"algorithm", "ruleList"})
    @SerializedName(value = "algorithm", alternate = {"ruleList"})
    private List<CmdFeature.CmdRule> algorithm;

    /** 版本线 */
    private String productLines;

    /** 上架时间 */
    private String publishTime;

    /** 产品信息 */
    @JsonAlias("prodMap")
    @SerializedName("prodMap")
    private Map<String, List<String>> productInfoMap;

    /** 脚本 */
    private String script;

    /**
     * Returns true once any map key equals productType ignoring case and any version pattern in
     * that key's list, converted by TemplateUtil.getVersionRegex, matches the whole version
     * string, since String.matches requires a full match. When the map is non-empty, productType
     * and version must be non-null.
     */
    public boolean allMatchProductInfo(String productType, String version) {
        // A missing or empty product map covers no product, so the answer is false without
        // touching the arguments.
        if (null == getProductInfoMap() || getProductInfoMap().isEmpty()) {
            return false;
        }
        AtomicBoolean result = new AtomicBoolean(false);
        for (Map.Entry<String, List<String>> entry : getProductInfoMap().entrySet()) {
            // The scan stops at the first entry that matches. The flag starts false and can only
            // be set to true, so the order of the map entries does not change the result.
            if (productType.equalsIgnoreCase(entry.getKey())
                && entry.getValue().stream().anyMatch(item -> version.matches(TemplateUtil.getVersionRegex(item)))) {
                result.set(true);
                break;
            }
        }
        return result.get();
    }
}
