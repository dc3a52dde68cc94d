/*
 * Holds the details of one diagnostic feature rule as a Serializable bean and derives command data
 * and script text from its algorithm JSON. The algorithmType string decides how algorithm is read.
 * For the RIIP and RIIP_STATISTIC source types, matched against the FeatureSourceEnum texts
 * ignoring case, algorithm is an object whose "cmdInfos" array and "js" string are extracted. For
 * any other type, the whole text is read as a JSON array. getRiipScript builds its value on each
 * call from algorithm and configTemplateScript, and equals, hashCode and toString read it through
 * that getter. Set algorithmType and algorithm before calling convert2ClassType or getRiipScript,
 * since both branch on and parse the current values.
 */
package com.prirarix.pctool.plugins.template.pojo.bo;

import cn.hutool.core.util.StrUtil;

import com.google.gson.JsonObject;
import com.prirarix.pctool.crt.template.entity.enums.FeatureSourceEnum;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 特征详情
 */
public class FeatureDetailDto implements Serializable {

    /**
     * 特征Id
     */
    private String featureId;

    /**
     * 规则类型
     */
    private String ruleType;

    /**
     * 测试项
     */
    private String faultType;

    /**
     * 功能类型
     */
    private String functionType;

    /**
     * 特征描述
     */
    private String faultRemark;

    /**
     * 诊断结论
     */
    private String conclusion;

    /**
     * 诊断建议
     */
    private String advice;

    /**
     * 负责人
     */
    private String admin;

    /**
     * 关联告警id
     */
    private String warnId;

    /**
     * 修改时间
     */
    private Date modifiedDate;

    /**
     * 最后修改人
     */
    private String modifier;

    /**
     * 风险等级
     */
    private String faultLevel;

    /**
     * 状态
     */
    private String status;

    /**
     * 算法备注
     */
    private String algorithmRemark;

    /**
     * 创建时间
     */
    private Date createdDate;

    /**
     * 规则Id
     */
    private String ruleId;

    /**
     * 规则分数
     */
    private Integer score;

    /**
     * 规则算法数据（JSON）
     */
    private String algorithm;
    /**
     * 算法脚本
     */
    private String riipScript;
    /**
     * 算法类型
     */
    private String algorithmType;

    /**
     * riip规则：配置模板脚本
     */
    private String configTemplateScript;
    /**
     * 分词
     */
    private String keywordScript;

    /**
     * 模板算法：模板数据
     */
    private String configAlgorithm;

    /**
     * 是否包含配置模板
     */
    private String isConfigTemplate;

    /**
     * 模板信息
     */
    private String configTplInfo;

    /**
     * 采集异常改判
     */
    private Boolean exceptionDeductMark = false;

    /**
     * 规则适用设备类型
     */
    private Integer suitableDevice;

    /**
     * 是否调用配置模板
     */
    private Boolean callByTpl = true;

    /**
     * 规则适用业务
     */
    private String business;

    /**
     * 规则适用产品型号
     */
    private Map<String, List<String>> prodMap;

    /**
     * 规则适用产品型号（前端选择信息）
     */
    private String prodSel;

    /**
     * Starts as false from the field initialiser, so a fresh instance reports false.
     * setExceptionDeductMark accepts null, however, and this getter then returns null, so callers
     * that unbox it into a boolean must allow for that.
     */
    public Boolean getExceptionDeductMark() {
        return exceptionDeductMark;
    }

    /**
     * Null until setSuitableDevice is called, because the field has no initialiser.
     */
    public Integer getSuitableDevice() {
        return suitableDevice;
    }

    /**
     * Starts as true from the field initialiser, unlike the other Boolean here. It returns null
     * after setCallByTpl(null).
     */
    public Boolean getCallByTpl() {
        return callByTpl;
    }

    /**
     * Maps the algorithm JSON onto a list of beanClass instances, choosing the JSON shape through
     * isRiip and isStatistic. Example: with algorithmType matching the RIIP text and algorithm
     * {"cmdInfos":[{..},{..}],"js":".."}, the two array elements become two beans and the js
     * member is ignored. With any other type, algorithm itself must be the array [{..},{..}].
     */
    public <T> List<T> convert2ClassType(Class<T> beanClass) {
        if (isRiip() || isStatistic()) {
            // The RIIP shapes wrap their command list in an object, so the text is first parsed
            // into a generic JsonObject rather than straight into the target type.
            JsonObject jsonObject = GsonUtils.toBean(this.getAlgorithm(), JsonObject.class);
            // getAsJsonArray gives null when the object has no "cmdInfos" member. The array is
            // turned back into text so that the same GsonUtils.toList call used in the other
            // branch can build the typed list.
            return GsonUtils.toList(GsonUtils.toJson(jsonObject.getAsJsonArray("cmdInfos")), beanClass);
        } else {
            // Non-RIIP types keep the list at the top level, so the raw text goes straight to the
            // list conversion with no intermediate object.
            return GsonUtils.toList(this.getAlgorithm(), beanClass);
        }
    }

    /**
     * Example: configTemplateScript "tplA" with algorithm {"js":"runB"} gives "tplA\n\rrunB". With
     * no js member the result is "tplA\n\r". With a blank configTemplateScript the result is just
     * "runB", or null when js is missing as well.
     */
    public String getRiipScript() {
        // Any other algorithmType, including null or blank, yields null without touching
        // algorithm, so algorithm need not be a JSON object for those types.
        if (!isRiip() && !isStatistic()) {
            return null;
        }
        // Same object parse as in convert2ClassType; the script sits in the "js" member beside
        // "cmdInfos".
        JsonObject jsonObject = GsonUtils.toBean(this.getAlgorithm(), JsonObject.class);
        // A missing "js" member leaves the local value null instead of failing, so the template
        // branch below can still produce output.
        String algorithm = jsonObject.get("js") != null ? jsonObject.get("js").getAsString() : null;
        // isNotBlank treats null, empty and whitespace-only template text alike; such a template
        // adds nothing, and the js text is returned unchanged.
        if (StrUtil.isNotBlank(this.getConfigTemplateScript())) {
            // The template comes first, then a newline and a carriage return, then the js text.
            // emptyToDefault turns a null or empty js into "", so the result is then the template
            // followed by just those two characters.
            algorithm = StrUtil.format("{}\n\r{}", this.getConfigTemplateScript(),
                    StrUtil.emptyToDefault(algorithm, ""));
        }
        // The local named algorithm holds script text here, not the JSON stored in the field of
        // the same name.
        return algorithm;
    }

    private boolean isRiip() {
        // The blank check runs first so that a null algorithmType returns false instead of
        // throwing from equalsIgnoreCase. Because case is ignored, a stored value that differs
        // from the enum text only in letter case still counts as RIIP.
        return StringUtils.isNotBlank(this.getAlgorithmType()) && this.getAlgorithmType().equalsIgnoreCase(FeatureSourceEnum.RIIP.getText());
    }

    private boolean isStatistic() {
        // Same test against the RIIP_STATISTIC text. In every use shown, this check is paired with
        // isRiip, so both types take the same path.
        return StringUtils.isNotBlank(this.getAlgorithmType()) && this.getAlgorithmType().equalsIgnoreCase(FeatureSourceEnum.RIIP_STATISTIC.getText());
    }

    public String getFeatureId() {
        return this.featureId;
    }

    public String getRuleType() {
        return this.ruleType;
    }

    public String getFaultType() {
        return this.faultType;
    }

    public String getFunctionType() {
        return this.functionType;
    }

    public String getFaultRemark() {
        return this.faultRemark;
    }

    public String getConclusion() {
        return this.conclusion;
    }

    public String getAdvice() {
        return this.advice;
    }

    public String getAdmin() {
        return this.admin;
    }

    public String getWarnId() {
        return this.warnId;
    }

    /**
     * Returns the stored Date object itself, so mutating it changes this instance, including its
     * equals and hashCode results; the same holds for getCreatedDate.
     */
    public Date getModifiedDate() {
        return this.modifiedDate;
    }

    public String getModifier() {
        return this.modifier;
    }

    public String getFaultLevel() {
        return this.faultLevel;
    }

    public String getStatus() {
        return this.status;
    }

    public String getAlgorithmRemark() {
        return this.algorithmRemark;
    }

    public Date getCreatedDate() {
        return this.createdDate;
    }

    public String getRuleId() {
        return this.ruleId;
    }

    public Integer getScore() {
        return this.score;
    }

    /**
     * Raw JSON text whose expected shape depends on algorithmType. For the two RIIP types it is an
     * object with cmdInfos and js; otherwise it is a bare array.
     */
    public String getAlgorithm() {
        return this.algorithm;
    }

    /**
     * Parsing ignores the case of this value, but equals and hashCode compare it exactly. Two
     * instances whose types differ only in letter case therefore read algorithm the same way yet
     * are unequal.
     */
    public String getAlgorithmType() {
        return this.algorithmType;
    }

    public String getConfigTemplateScript() {
        return this.configTemplateScript;
    }

    public String getKeywordScript() {
        return this.keywordScript;
    }

    public String getConfigAlgorithm() {
        return this.configAlgorithm;
    }

    public String getIsConfigTemplate() {
        return this.isConfigTemplate;
    }

    public String getConfigTplInfo() {
        return this.configTplInfo;
    }

    public String getBusiness() {
        return business;
    }

    /**
     * Returns the map held in the field, so changes made through it show up in equals, hashCode
     * and toString.
     */
    public Map<String, List<String>> getProdMap() {
        return prodMap;
    }

    public String getProdSel() {
        return prodSel;
    }

    public void setFeatureId(final String featureId) {
        this.featureId = featureId;
    }

    public void setRuleType(final String ruleType) {
        this.ruleType = ruleType;
    }

    public void setFaultType(final String faultType) {
        this.faultType = faultType;
    }

    public void setFunctionType(final String functionType) {
        this.functionType = functionType;
    }

    public void setFaultRemark(final String faultRemark) {
        this.faultRemark = faultRemark;
    }

    public void setConclusion(final String conclusion) {
        this.conclusion = conclusion;
    }

    public void setAdvice(final String advice) {
        this.advice = advice;
    }

    public void setAdmin(final String admin) {
        this.admin = admin;
    }

    public void setWarnId(final String warnId) {
        this.warnId = warnId;
    }

    public void setModifiedDate(final Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setModifier(final String modifier) {
        this.modifier = modifier;
    }

    public void setFaultLevel(final String faultLevel) {
        this.faultLevel = faultLevel;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setAlgorithmRemark(final String algorithmRemark) {
        this.algorithmRemark = algorithmRemark;
    }

    public void setCreatedDate(final Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setRuleId(final String ruleId) {
        this.ruleId = ruleId;
    }

    public void setScore(final Integer score) {
        this.score = score;
    }

    /**
     * Changing algorithm changes what getRiipScript returns for RIIP types, and with it equals and
     * hashCode. This matters while the instance sits in a hash-based collection.
     */
    public void setAlgorithm(final String algorithm) {
        this.algorithm = algorithm;
    }

    public void setRiipScript(String riipScript) {
        this.riipScript = riipScript;
    }

    /**
     * Moving algorithmType between a RIIP type and any other value flips how convert2ClassType and
     * getRiipScript read algorithm, so set it together with an algorithm of the matching shape.
     */
    public void setAlgorithmType(final String algorithmType) {
        this.algorithmType = algorithmType;
    }

    /**
     * Prefixed to the js script by getRiipScript, and only for the two RIIP types; for other types
     * it has no effect on that getter.
     */
    public void setConfigTemplateScript(final String configTemplateScript) {
        this.configTemplateScript = configTemplateScript;
    }

    public void setKeywordScript(final String keywordScript) {
        this.keywordScript = keywordScript;
    }

    public void setConfigAlgorithm(final String configAlgorithm) {
        this.configAlgorithm = configAlgorithm;
    }

    public void setIsConfigTemplate(final String isConfigTemplate) {
        this.isConfigTemplate = isConfigTemplate;
    }

    public void setConfigTplInfo(final String configTplInfo) {
        this.configTplInfo = configTplInfo;
    }

    /**
     * Null is accepted and stored as given, replacing the false default.
     */
    public void setExceptionDeductMark(Boolean exceptionDeductMark) {
        this.exceptionDeductMark = exceptionDeductMark;
    }

    public void setSuitableDevice(Integer suitableDevice) {
        this.suitableDevice = suitableDevice;
    }

    /**
     * Null is accepted and stored as given, replacing the true default.
     */
    public void setCallByTpl(Boolean callByTpl) {
        this.callByTpl = callByTpl;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    /**
     * Stores the caller's map reference directly, so later changes the caller makes to that map
     * affect this object.
     */
    public void setProdMap(Map<String, List<String>> prodMap) {
        this.prodMap = prodMap;
    }

    public void setProdSel(String prodSel) {
        this.prodSel = prodSel;
    }

    /**
     * Compares every property through its getter. The script property is therefore compared as
     * computed by getRiipScript, which parses algorithm again for RIIP types on each call.
     */
    @Override
    public boolean equals(final Object o) {
        // The same reference is equal without walking the properties.
        if (o == this) return true;
        if (!(o instanceof FeatureDetailDto)) return false;
        final FeatureDetailDto other = (FeatureDetailDto) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain
        // FeatureDetailDto. Checking from the other side keeps equals symmetric when either class
        // is the subclass.
        if (!other.canEqual(this)) return false;
        final Object this$featureId = this.getFeatureId();
        final Object other$featureId = other.getFeatureId();
        // Null-safe pattern used for every property below: two nulls are equal, a null and a
        // non-null differ, and otherwise the property's own equals decides.
        if (this$featureId == null ? other$featureId != null : !this$featureId.equals(other$featureId)) return false;
        final Object this$ruleType = this.getRuleType();
        final Object other$ruleType = other.getRuleType();
        if (this$ruleType == null ? other$ruleType != null : !this$ruleType.equals(other$ruleType)) return false;
        final Object this$faultType = this.getFaultType();
        final Object other$faultType = other.getFaultType();
        if (this$faultType == null ? other$faultType != null : !this$faultType.equals(other$faultType)) return false;
        final Object this$functionType = this.getFunctionType();
        final Object other$functionType = other.getFunctionType();
        if (this$functionType == null ? other$functionType != null : !this$functionType.equals(other$functionType))
            return false;
        final Object this$faultRemark = this.getFaultRemark();
        final Object other$faultRemark = other.getFaultRemark();
        if (this$faultRemark == null ? other$faultRemark != null : !this$faultRemark.equals(other$faultRemark))
            return false;
        final Object this$conclusion = this.getConclusion();
        final Object other$conclusion = other.getConclusion();
        if (this$conclusion == null ? other$conclusion != null : !this$conclusion.equals(other$conclusion))
            return false;
        final Object this$advice = this.getAdvice();
        final Object other$advice = other.getAdvice();
        if (this$advice == null ? other$advice != null : !this$advice.equals(other$advice)) return false;
        final Object this$admin = this.getAdmin();
        final Object other$admin = other.getAdmin();
        if (this$admin == null ? other$admin != null : !this$admin.equals(other$admin)) return false;
        final Object this$warnId = this.getWarnId();
        final Object other$warnId = other.getWarnId();
        if (this$warnId == null ? other$warnId != null : !this$warnId.equals(other$warnId)) return false;
        final Object this$modifiedDate = this.getModifiedDate();
        final Object other$modifiedDate = other.getModifiedDate();
        if (this$modifiedDate == null ? other$modifiedDate != null : !this$modifiedDate.equals(other$modifiedDate))
            return false;
        final Object this$modifier = this.getModifier();
        final Object other$modifier = other.getModifier();
        if (this$modifier == null ? other$modifier != null : !this$modifier.equals(other$modifier)) return false;
        final Object this$faultLevel = this.getFaultLevel();
        final Object other$faultLevel = other.getFaultLevel();
        if (this$faultLevel == null ? other$faultLevel != null : !this$faultLevel.equals(other$faultLevel))
            return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$algorithmRemark = this.getAlgorithmRemark();
        final Object other$algorithmRemark = other.getAlgorithmRemark();
        if (this$algorithmRemark == null ? other$algorithmRemark != null : !this$algorithmRemark.equals(other$algorithmRemark))
            return false;
        final Object this$createdDate = this.getCreatedDate();
        final Object other$createdDate = other.getCreatedDate();
        if (this$createdDate == null ? other$createdDate != null : !this$createdDate.equals(other$createdDate))
            return false;
        final Object this$ruleId = this.getRuleId();
        final Object other$ruleId = other.getRuleId();
        if (this$ruleId == null ? other$ruleId != null : !this$ruleId.equals(other$ruleId)) return false;
        final Object this$score = this.getScore();
        final Object other$score = other.getScore();
        if (this$score == null ? other$score != null : !this$score.equals(other$score)) return false;
        final Object this$algorithm = this.getAlgorithm();
        final Object other$algorithm = other.getAlgorithm();
        if (this$algorithm == null ? other$algorithm != null : !this$algorithm.equals(other$algorithm)) return false;
        // The getter runs here on both instances, so for RIIP types each side's algorithm is
        // parsed during the comparison.
        final Object this$riipScript = this.getRiipScript();
        final Object other$riipScript = other.getRiipScript();
        if (this$riipScript == null ? other$riipScript != null : !this$riipScript.equals(other$riipScript))
            return false;
        final Object this$algorithmType = this.getAlgorithmType();
        final Object other$algorithmType = other.getAlgorithmType();
        if (this$algorithmType == null ? other$algorithmType != null : !this$algorithmType.equals(other$algorithmType))
            return false;
        final Object this$configTemplateScript = this.getConfigTemplateScript();
        final Object other$configTemplateScript = other.getConfigTemplateScript();
        if (this$configTemplateScript == null ? other$configTemplateScript != null : !this$configTemplateScript.equals(other$configTemplateScript))
            return false;
        final Object this$keywordScript = this.getKeywordScript();
        final Object other$keywordScript = other.getKeywordScript();
        if (this$keywordScript == null ? other$keywordScript != null : !this$keywordScript.equals(other$keywordScript))
            return false;
        final Object this$configAlgorithm = this.getConfigAlgorithm();
        final Object other$configAlgorithm = other.getConfigAlgorithm();
        if (this$configAlgorithm == null ? other$configAlgorithm != null : !this$configAlgorithm.equals(other$configAlgorithm))
            return false;
        final Object this$isConfigTemplate = this.getIsConfigTemplate();
        final Object other$isConfigTemplate = other.getIsConfigTemplate();
        if (this$isConfigTemplate == null ? other$isConfigTemplate != null : !this$isConfigTemplate.equals(other$isConfigTemplate))
            return false;
        final Object this$configTplInfo = this.getConfigTplInfo();
        final Object other$configTplInfo = other.getConfigTplInfo();
        if (this$configTplInfo == null ? other$configTplInfo != null : !this$configTplInfo.equals(other$configTplInfo))
            return false;
        // Boolean.equals is used, so a null mark differs from both false and true, even though the
        // defaults are non-null.
        final Object this$exceptionDeductMark = this.getExceptionDeductMark();
        final Object other$exceptionDeductMark = other.getExceptionDeductMark();
        if (this$exceptionDeductMark == null ? other$exceptionDeductMark != null : !this$exceptionDeductMark.equals(other$exceptionDeductMark))
            return false;
        final Object this$suitableDevice = this.getSuitableDevice();
        final Object other$suitableDevice = other.getSuitableDevice();
        if (this$suitableDevice == null ? other$suitableDevice != null : !this$suitableDevice.equals(other$suitableDevice))
            return false;
        final Object this$callByTpl = this.getCallByTpl();
        final Object other$callByTpl = other.getCallByTpl();
        if (this$callByTpl == null ? other$callByTpl != null : !this$callByTpl.equals(other$callByTpl)) return false;
        final Object this$business = this.getBusiness();
        final Object other$business = other.getBusiness();
        if (this$business == null ? other$business != null : !this$business.equals(other$business)) return false;
        final Object this$prodMap = this.getProdMap();
        final Object other$prodMap = other.getProdMap();
        // Map equality compares entries regardless of insertion order, but each key's list must
        // match its counterpart element by element in order.
        if (this$prodMap == null ? other$prodMap != null : !this$prodMap.equals(other$prodMap)) return false;
        final Object this$prodSel = this.getProdSel();
        final Object other$prodSel = other.getProdSel();
        if (this$prodSel == null ? other$prodSel != null : !this$prodSel.equals(other$prodSel)) return false;
        // Reached only when every property pair matched.
        return true;
    }

    /**
     * A subclass that adds state should override this to test for its own type, so comparisons
     * across the two types fail in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof FeatureDetailDto;
    }

    @Override
    public int hashCode() {
        // 59 is the multiplier and 43 the value used for a null property; changing either alters
        // every hash but not equality.
        final int PRIME = 59;
        int result = 1;
        final Object $featureId = this.getFeatureId();
        // Each step computes result * 59 plus the property's hash, with 43 standing in for null.
        // With featureId and ruleType both null, the first two steps give 1*59+43 = 102 and then
        // 102*59+43 = 6061. Later steps overflow int and wrap, which does not break the hash
        // contract.
        result = result * PRIME + ($featureId == null ? 43 : $featureId.hashCode());
        final Object $ruleType = this.getRuleType();
        result = result * PRIME + ($ruleType == null ? 43 : $ruleType.hashCode());
        final Object $faultType = this.getFaultType();
        result = result * PRIME + ($faultType == null ? 43 : $faultType.hashCode());
        final Object $functionType = this.getFunctionType();
        result = result * PRIME + ($functionType == null ? 43 : $functionType.hashCode());
        final Object $faultRemark = this.getFaultRemark();
        result = result * PRIME + ($faultRemark == null ? 43 : $faultRemark.hashCode());
        final Object $conclusion = this.getConclusion();
        result = result * PRIME + ($conclusion == null ? 43 : $conclusion.hashCode());
        final Object $advice = this.getAdvice();
        result = result * PRIME + ($advice == null ? 43 : $advice.hashCode());
        final Object $admin = this.getAdmin();
        result = result * PRIME + ($admin == null ? 43 : $admin.hashCode());
        final Object $warnId = this.getWarnId();
        result = result * PRIME + ($warnId == null ? 43 : $warnId.hashCode());
        final Object $modifiedDate = this.getModifiedDate();
        result = result * PRIME + ($modifiedDate == null ? 43 : $modifiedDate.hashCode());
        final Object $modifier = this.getModifier();
        result = result * PRIME + ($modifier == null ? 43 : $modifier.hashCode());
        final Object $faultLevel = this.getFaultLevel();
        result = result * PRIME + ($faultLevel == null ? 43 : $faultLevel.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $algorithmRemark = this.getAlgorithmRemark();
        result = result * PRIME + ($algorithmRemark == null ? 43 : $algorithmRemark.hashCode());
        final Object $createdDate = this.getCreatedDate();
        result = result * PRIME + ($createdDate == null ? 43 : $createdDate.hashCode());
        final Object $ruleId = this.getRuleId();
        result = result * PRIME + ($ruleId == null ? 43 : $ruleId.hashCode());
        final Object $score = this.getScore();
        result = result * PRIME + ($score == null ? 43 : $score.hashCode());
        final Object $algorithm = this.getAlgorithm();
        result = result * PRIME + ($algorithm == null ? 43 : $algorithm.hashCode());
        // As in equals, the script hash comes from the derived getter, so changing algorithm or
        // configTemplateScript on a RIIP instance changes the hash.
        final Object $riipScript = this.getRiipScript();
        result = result * PRIME + ($riipScript == null ? 43 : $riipScript.hashCode());
        final Object $algorithmType = this.getAlgorithmType();
        result = result * PRIME + ($algorithmType == null ? 43 : $algorithmType.hashCode());
        final Object $configTemplateScript = this.getConfigTemplateScript();
        result = result * PRIME + ($configTemplateScript == null ? 43 : $configTemplateScript.hashCode());
        final Object $keywordScript = this.getKeywordScript();
        result = result * PRIME + ($keywordScript == null ? 43 : $keywordScript.hashCode());
        final Object $configAlgorithm = this.getConfigAlgorithm();
        result = result * PRIME + ($configAlgorithm == null ? 43 : $configAlgorithm.hashCode());
        final Object $isConfigTemplate = this.getIsConfigTemplate();
        result = result * PRIME + ($isConfigTemplate == null ? 43 : $isConfigTemplate.hashCode());
        final Object $configTplInfo = this.getConfigTplInfo();
        result = result * PRIME + ($configTplInfo == null ? 43 : $configTplInfo.hashCode());
        final Object $exceptionDeductMark = this.getExceptionDeductMark();
        result = result * PRIME + ($exceptionDeductMark == null ? 43 : $exceptionDeductMark.hashCode());
        final Object $suitableDevice = this.getSuitableDevice();
        result = result * PRIME + ($suitableDevice == null ? 43 : $suitableDevice.hashCode());
        final Object $callByTpl = this.getCallByTpl();
        result = result * PRIME + ($callByTpl == null ? 43 : $callByTpl.hashCode());
        final Object $business = this.getBusiness();
        result = result * PRIME + ($business == null ? 43 : $business.hashCode());
        final Object $prodMap = this.getProdMap();
        result = result * PRIME + ($prodMap == null ? 43 : $prodMap.hashCode());
        final Object $prodSel = this.getProdSel();
        result = result * PRIME + ($prodSel == null ? 43 : $prodSel.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Builds the text through getters, so for RIIP types the output includes the derived
        // script and each call parses algorithm again. Dates and the map appear in their own
        // toString forms.
        return "FeatureDetailDto("
                + "featureId=" + this.getFeatureId()
                + ", ruleType=" + this.getRuleType()
                + ", faultType=" + this.getFaultType()
                + ", functionType=" + this.getFunctionType()
                + ", faultRemark=" + this.getFaultRemark()
                + ", conclusion=" + this.getConclusion()
                + ", advice=" + this.getAdvice()
                + ", admin=" + this.getAdmin()
                + ", warnId=" + this.getWarnId()
                + ", modifiedDate=" + this.getModifiedDate()
                + ", modifier=" + this.getModifier()
                + ", faultLevel=" + this.getFaultLevel()
                + ", status=" + this.getStatus()
                + ", algorithmRemark=" + this.getAlgorithmRemark()
                + ", createdDate=" + this.getCreatedDate()
                + ", ruleId=" + this.getRuleId()
                + ", score=" + this.getScore()
                + ", algorithm=" + this.getAlgorithm()
                + ", riipScript=" + this.getRiipScript()
                + ", algorithmType=" + this.getAlgorithmType()
                + ", configTemplateScript=" + this.getConfigTemplateScript()
                + ", keywordScript=" + this.getKeywordScript()
                + ", configAlgorithm=" + this.getConfigAlgorithm()
                + ", isConfigTemplate=" + this.getIsConfigTemplate()
                + ", configTplInfo=" + this.getConfigTplInfo()
                + ", exceptionDeductMark=" + this.getExceptionDeductMark()
                + ", suitableDevice=" + this.getSuitableDevice()
                + ", callByTpl=" + this.getCallByTpl()
                + ", business=" + this.getBusiness()
                + ", prodMap=" + this.getProdMap()
                + ", prodSel=" + this.getProdSel()
                + ")";
    }
}
