/*
 * Holds one inspection rule as read from JSON: its identity, conclusion, score, advice, fault
 * details and the matching logic in one of several forms, namely an algorithm type, a js
 * expression, a config template script, level-2 or level-3 command info, or a list of CmdRule
 * entries. Both Jackson and Gson can fill it, and the rule list accepts either the "algorithm" or
 * the "ruleList" key. Two derived checks classify the rule: isCbgRule tests the two template
 * fields, and isDCNDepartment tests business. The nested RsRule and VarInfo classes describe regex
 * extraction and variables for each CmdRule.
 */
package com.prirarix.pctool.crt.extension.inspect.entity;

import cn.hutool.core.text.CharSequenceUtil;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Jackson skips unknown keys instead of failing, so rule payloads with extra fields still load;
 * the derived cbgRule-style properties that Jackson writes on output are also dropped when read
 * back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CmdFeature {

    /**
     * 告警ID
     */
    protected String id;
    /**
     * 告警名称
     */
    protected String ruleId;
    /**
     * 结论
     */
    protected String conclusion;
    /**
     * 算法名称，特征规则释义：算法逻辑是基于采集命令、展开提取关键指标，常用于单一命令值对比场景
     */
    protected String algorithmType;
    /**
     * 复杂逻辑通过特征js方式处理，支持表达式方式处理，常用于多命令相互引用对比场景 或者 单一命令值+正则提取场景的组合
     */
    protected String js;
    /**
     * cbg规则算法匹配逻辑表达式常用于判断配置模板是否一致, 搜索替换"$##"
     */
    protected String configTemplateScript;

    /**
     * 适用于什么设备,默认全设备，当匹配版本号时才执行当前规则
     */
    private Integer suitableDevice;
    /**
     * 分数
     */
    protected int score;
    /**
     * 建议
     */
    protected String advice;
    /**
     * 备注
     */
    protected String faultRemark;
    /**
     * 故障级别
     */
    protected String faultLevel;
    /**
     * 故障类型
     */
    protected String faultType;
    /**
     * 风险类别
     */
    protected Integer riskType;
    /**
     * 版本
     */
    protected Integer version;
    /**
     * 关联命令
     */
    protected String com_2;
    /**
     * 高级算法，自定义公式命令提取 + 对比场景（注意规则前置约束！）
     */
    protected ComL2Info comL2Info;
    /**
     * 特征ID
     */
    protected String faultId;

    protected String logFilterTimeVal;
    protected String logFilterTimeUnit;
    protected String keywordScript;

    /**
     * 匹配的全部规则列表，示例 [{"type":1,"rsId":12,"cmd":"show running-config","cmd_mode":"all","ver":2,"expression":"5 &lt;6","expType":"yes","reg":"xxx","rsRegList":[{"rsId":0,"name":"x","reg":"xxx"}]}]
     */
    @SerializedName(value = "algorithm", alternate = "ruleList")
    @JsonAlias({"algorithm", "ruleList"})
    private List<CmdRule> algorithm;

    /**
     * Unlike algorithm, this list has no alternate JSON key, so only the field name is matched.
     */
    private List<ComL3Info> comL3List;

    /**
     * Jackson neither reads nor writes this field, so a Jackson-parsed rule keeps the default of
     * 120 seconds (2 * 60) unless the setter is called in code; Gson does not honour Jackson
     * annotations and would still fill it from a matching key.
     */
    @JsonIgnore
    private int executeTimeoutSeconds = 2 * 60;

    /**
     * 发生概率
     */
    private String occurProbability;


    /**
     * case7/8 异常日志扣分项，异常时不受扣分上限影响
     */
    protected Boolean exceptionDeductMark = false;

    /**
     * 是否为规则运行时通过eem定时任务触发调用,
     * 当规则内容包含log=o/d命令时，此时为false(规则进程内置注册eem方式调用)
     */
    private Boolean callByTpl = true;

    /**
     * A non-blank value here makes isCbgRule true even when configTemplateScript is empty.
     */
    private String configTplInfo;

    // 业务将预期值存在命令拓展信息上（仅DCN）
    protected String business;

    /**
     * Returns true when configTemplateScript or configTplInfo has any non-whitespace text; null,
     * "" and "  " all count as absent, so a rule with "  " and null is not a cbg rule. Because it
     * is a public boolean is-getter, Jackson also writes its result as a property.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public boolean isCbgRule() {
        return CharSequenceUtil.isNotBlank(this.configTemplateScript) || CharSequenceUtil.isNotBlank(this.configTplInfo);
    }

    /**
     * Compares business to "DCN" without regard to case, so "dcn" or "Dcn" give true; a null
     * business gives false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public boolean isDCNDepartment() {
        if (business == null) {
            return false;
        }
        return "DCN".equalsIgnoreCase(business);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public void setAlgorithmType(String algorithmType) {
        this.algorithmType = algorithmType;
    }

    public void setJs(String js) {
        this.js = js;
    }

    public void setConfigTemplateScript(String configTemplateScript) {
        this.configTemplateScript = configTemplateScript;
    }

    public void setSuitableDevice(Integer suitableDevice) {
        this.suitableDevice = suitableDevice;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public void setFaultRemark(String faultRemark) {
        this.faultRemark = faultRemark;
    }

    public void setFaultLevel(String faultLevel) {
        this.faultLevel = faultLevel;
    }

    public void setFaultType(String faultType) {
        this.faultType = faultType;
    }

    public void setRiskType(Integer riskType) {
        this.riskType = riskType;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * The Jackson property is named "com" through this setter and getCom, because the protected
     * com_2 field is not auto-detected; Gson works on fields and would use the key "com_2"
     * instead.
     */
    public void setCom(String com) {
        this.com_2 = com;
    }

    public void setComL2Info(ComL2Info comL2Info) {
        this.comL2Info = comL2Info;
    }

    public void setFaultId(String faultId) {
        this.faultId = faultId;
    }

    public void setLogFilterTimeVal(String logFilterTimeVal) {
        this.logFilterTimeVal = logFilterTimeVal;
    }

    public void setLogFilterTimeUnit(String logFilterTimeUnit) {
        this.logFilterTimeUnit = logFilterTimeUnit;
    }

    public void setKeywordScript(String keywordScript) {
        this.keywordScript = keywordScript;
    }

    /**
     * Repeats the field's aliases so that a payload using either "algorithm" or "ruleList" reaches
     * this setter under Jackson.
     */
    @JsonAlias({"algorithm", "ruleList"})
    public void setAlgorithm(List<CmdRule> algorithm) {
        this.algorithm = algorithm;
    }

    public void setComL3List(List<ComL3Info> comL3List) {
        this.comL3List = comL3List;
    }

    /**
     * Marked ignored so that Jackson cannot set the timeout from a payload; callers in code still
     * can.
     */
    @JsonIgnore
    public void setExecuteTimeoutSeconds(int executeTimeoutSeconds) {
        this.executeTimeoutSeconds = executeTimeoutSeconds;
    }

    public void setOccurProbability(String occurProbability) {
        this.occurProbability = occurProbability;
    }

    /**
     * Defaults to false, but the setter accepts null, so getExceptionDeductMark may return null
     * after deserialization of an explicit null.
     */
    public void setExceptionDeductMark(Boolean exceptionDeductMark) {
        this.exceptionDeductMark = exceptionDeductMark;
    }

    /**
     * Defaults to true, meaning the rule is treated as fired by the timed template task unless a
     * payload or caller sets it otherwise.
     */
    public void setCallByTpl(Boolean callByTpl) {
        this.callByTpl = callByTpl;
    }

    public void setConfigTplInfo(String configTplInfo) {
        this.configTplInfo = configTplInfo;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getId() {
        return id;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getConclusion() {
        return conclusion;
    }

    public String getAlgorithmType() {
        return algorithmType;
    }

    public String getJs() {
        return js;
    }

    public String getConfigTemplateScript() {
        return configTemplateScript;
    }

    public Integer getSuitableDevice() {
        return suitableDevice;
    }

    public int getScore() {
        return score;
    }

    public String getAdvice() {
        return advice;
    }

    public String getFaultRemark() {
        return faultRemark;
    }

    public String getFaultLevel() {
        return faultLevel;
    }

    public String getFaultType() {
        return faultType;
    }

    public Integer getRiskType() {
        return riskType;
    }

    public Integer getVersion() {
        return version;
    }

    public String getCom() {
        return com_2;
    }

    public ComL2Info getComL2Info() {
        return comL2Info;
    }

    public String getFaultId() {
        return faultId;
    }

    public String getLogFilterTimeVal() {
        return logFilterTimeVal;
    }

    public String getLogFilterTimeUnit() {
        return logFilterTimeUnit;
    }

    public String getKeywordScript() {
        return keywordScript;
    }

    public List<CmdRule> getAlgorithm() {
        return algorithm;
    }

    public List<ComL3Info> getComL3List() {
        return comL3List;
    }

    public int getExecuteTimeoutSeconds() {
        return executeTimeoutSeconds;
    }

    public String getOccurProbability() {
        return occurProbability;
    }

    public Boolean getExceptionDeductMark() {
        return exceptionDeductMark;
    }

    public Boolean getCallByTpl() {
        return callByTpl;
    }

    public String getConfigTplInfo() {
        return configTplInfo;
    }

    public String getBusiness() {
        return business;
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class RsRule implements Serializable {

        private Integer rsId;

        private String name;

        private List<VarInfo> varList = new ArrayList<>();

        private String reg;

        private Integer v;
    }

    /**
     * One named variable belonging to an RsRule's varList, with an expression and a filter, each
     * kept as raw text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class VarInfo implements Serializable {

        private String varName;

        private String varExp;

        private String varFilter;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class CmdRule implements Serializable {

        /**
         * The localized "yes" text is looked up once, when CmdRule is first initialized, so isHit
         * compares against the message that was active at that moment.
         */
        private final static String TYPE_YES = I18nUtils.getMessage("pctool_riip_ext_diagnose_yes");

        private final static String TYPE_NO = I18nUtils.getMessage("pctool_riip_ext_diagnose_no");

        /**
         * Returns true only when expType equals the localized "yes" text exactly; a null or
         * differently cased expType gives false. As a public boolean is-getter, its result is also
         * written by Jackson as a property.
         */
        public boolean isHit() {
            return TYPE_YES.equals(this.expType);
        }

        private Integer id;

        private String cmd;

        private String cmdMode;

        private String reg;

        private Integer ver;

        /**
         * 适用于什么设备,默认全设备，确定版本号时才执行当前规则
         */
        @JsonIgnore
        private Integer suitableDevice;

        /**
         * 结果精度 yes,no
         */
        private String expType;

        /**
         * 规则引用的命令模式 1 单条命令 2 提取式命令
         */
        private Integer type;

        /**
         * 逻辑表达式 $? 需要替换为运算结果  $secret-match_n$
         */
        private String expression;

        /**
         * 是否间隔采集，1为间隔采集，0为单个值采集
         */
        private Integer isIntervalCollection;

        /**
         * 正则处理集合
         */
        private List<RsRule> rsRegList;

        /**
         * 规则匹配脚本在ROOT目录下的位置
         */
        private String scriptPath;
    }
}
