/*
 * Carries the outcome of matching one inspection feature: rule and feature identity, the verdict
 * code with its score deduction and completion flag, collection and analysis timestamps, the
 * command sets involved, and matched log lines, plus nested holders for config-template sections,
 * keyword hits and a basic-inspect table. Apart from the static getResultText lookup, every method
 * reads or writes a single field, so there is no validation and no required call order. Setters
 * keep the exact reference they receive and getters return that same object, so collections are
 * shared with whoever set or read them. Results nest through configTemplateRule, which holds
 * further instances of this class.
 */
package com.prirarix.pctool.crt.extension.inspect.entity;

import com.prirarix.pctool.crt.extension.utils.I18nUtils;

import java.util.List;
import java.util.Set;

/**
 * @Description: 单个特征匹配结果
 **/
public class CmdFeatureResult {

    // 特征配置参数
    protected String ruleId;

    /**
     * 特征ID
     */
    protected String featureId;

    /**
     * 特征名称
     */
    protected String featureName;

    /**
     * 故障域
     */
    protected String faultType;

    /**
     * 风险类型
     */
    protected Integer riskType;

    /**
     * 故障级别
     */
    protected String faultLevel;

    // 特征结果
    /**
     * 巡检结果
     */
    protected int result;

    /**
     * 是否巡检完成
     */
    protected boolean done;

    /**
     * 扣减分
     */
    protected int deductedScore;

    /**
     * 针对匹配日志得到的修复建议
     */
    protected String suggestion;

    /**
     * 用于记录匹配日志的特征描述
     */
    protected String description;

    /**
     * 收集数据开始时间
     */
    protected Long collectStartTime;

    /**
     * 收集数据结束时间
     */
    protected Long collectEndTime;

    /**
     * 分析数据开始时间
     */
    protected Long analysisStartTime;

    /**
     * 分析数据结束时间
     */
    protected Long analysisEndTime;

    /**
     * 未采集到的指令列表
     */
    protected Set<String> unCollectCommands;

    /**
     * 超时未反馈的指令列表
     */
    protected Set<String> timeoutCollectCommands;

    /**
     * 特征涉及的所有日志关键字
     */
    protected Set<String> usedCommands;

    /**
     * 特征合并时，历史合并进来的ruleId
     */
    protected Set<String> ruleIds;

    /**
     * 命中到的日志的指定行
     */
    protected List<MatchInfo> matchLogContents;

    /**
     * 历史版本兼容使用
     * 查看系统状态
     */
    private List<ComL3Info> comL3List;

    /**
     * 0:文本类
     * 1:日志类
     */
    private Integer version;

    /**
     * 异常信息
     */
    private String errorMessage;

    /**
     * 多异常匹配时，每个异常的概率信息
     */
    private String occurProbability;

    /**
     * 是否来自分组规则
     */
    private Boolean callByTpl = true;

    /**
     * 是否是配置模板规则
     */
    private Boolean isConfigTemplateRule = false;

    /**
     * 配置模板的段，用于关联配置模板
     */
    private ConfigTemplateInfo configTemplateInfo;

    /**
     * 对应配置模板段中的每个模块规则，用于关联配置模板
     */
    private List<ConfigTemplateModule> configTemplateModule;

    /**
     * 需要执行的扩展的配置模板命令特征，用于关联配置模板
     */
    private List<CmdFeatureResult> configTemplateRule;

    /**
     * 异常类型
     */
    protected int exceptionType;

    /**
     * 匹配关键字具体日志内容，用于关键字分析
     */
    private List<KeywordInfo> keywordInfoList;

    /**
     * 以当前时间为基准，过滤的日志时间范围值，用于日志过滤
     */
    private String logFilterTimeVal;

    /**
     * 以当前时间为基准，过滤的日志时间范围单位，用于日志过滤
     */
    private String logFilterTimeUnit;

    /**
     * 适配设备类型
     */
    private Integer suitableDevice;

    /**
     * 基本指令展示
     */
    private BasicInspect basicInspect;

    /**
     * Static, so it never reads this instance's result field; callers pass the code, typically
     * from getResult(). Each case resolves a fixed message key through I18nUtils.getMessage, so
     * the returned text comes from that helper's lookup rather than from anything stored here. For
     * example, getResultText(2) returns the message for key pctool_riip_ext_problem.
     */
    public static String getResultText(int result) {
        switch (result) {
            case 0:
                return I18nUtils.getMessage("pctool_riip_ext_normal");
            case 1:
                return I18nUtils.getMessage("pctool_riip_ext_risk");
            case 2:
                return I18nUtils.getMessage("pctool_riip_ext_problem");
            case 3:
                return I18nUtils.getMessage("pctool_riip_ext_confirm");
            case 4:
                return I18nUtils.getMessage("pctool_riip_ext_exception");
            // Catches every code outside 0 through 4, negatives included, so an unrecognised
            // result still yields a label instead of an exception; 5 and -1 both resolve the
            // pctool_riip_ext_unknown key.
            default:
                return I18nUtils.getMessage("pctool_riip_ext_unknown");
        }
    }

    /**
     * ruleId is the single rule this result was configured from; the separate ruleIds set, filled
     * through setRuleIds, gathers merged rule ids, and nothing here keeps the two consistent.
     */
    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public void setFaultType(String faultType) {
        this.faultType = faultType;
    }

    public void setRiskType(Integer riskType) {
        this.riskType = riskType;
    }

    public void setFaultLevel(String faultLevel) {
        this.faultLevel = faultLevel;
    }

    /**
     * The stored code is what getResultText translates. The field is a primitive int, so an
     * instance whose result was never set reports 0, which getResultText turns into the
     * pctool_riip_ext_normal label.
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Primitive boolean, so a new instance reads as not done until this is called with true.
     */
    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * No range check: any int, including a negative value, is stored as given.
     */
    public void setDeductedScore(int deductedScore) {
        this.deductedScore = deductedScore;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The four timing fields are boxed Long values that stay null until set; code computing a
     * duration from a start and end must check for null first, since unboxing null throws
     * NullPointerException.
     */
    public void setCollectStartTime(Long collectStartTime) {
        this.collectStartTime = collectStartTime;
    }

    public void setCollectEndTime(Long collectEndTime) {
        this.collectEndTime = collectEndTime;
    }

    public void setAnalysisStartTime(Long analysisStartTime) {
        this.analysisStartTime = analysisStartTime;
    }

    public void setAnalysisEndTime(Long analysisEndTime) {
        this.analysisEndTime = analysisEndTime;
    }

    /**
     * Stores the caller's set itself, not a copy, so later changes to that set show through
     * getUnCollectCommands; every collection setter in this class behaves the same way.
     */
    public void setUnCollectCommands(Set<String> unCollectCommands) {
        this.unCollectCommands = unCollectCommands;
    }

    public void setTimeoutCollectCommands(Set<String> timeoutCollectCommands) {
        this.timeoutCollectCommands = timeoutCollectCommands;
    }

    public void setUsedCommands(Set<String> usedCommands) {
        this.usedCommands = usedCommands;
    }

    public void setRuleIds(Set<String> ruleIds) {
        this.ruleIds = ruleIds;
    }

    /**
     * Each MatchInfo pairs a line number with that line's content; the list keeps whatever order
     * the caller built.
     */
    public void setMatchLogContents(List<MatchInfo> matchLogContents) {
        this.matchLogContents = matchLogContents;
    }

    public void setComL3List(List<ComL3Info> comL3List) {
        this.comL3List = comL3List;
    }

    /**
     * Boxed, so it reads as null when never set, and no value is rejected here.
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setOccurProbability(String occurProbability) {
        this.occurProbability = occurProbability;
    }

    /**
     * callByTpl starts as true at construction, so it stays true unless this is called; a null
     * argument is accepted and stored.
     */
    public void setCallByTpl(Boolean callByTpl) {
        this.callByTpl = callByTpl;
    }

    /**
     * Despite its parameter name, this writes the Boolean flag isConfigTemplateRule, which starts
     * as false, and leaves the configTemplateRule list untouched.
     */
    public void setIsConfigTemplateRule(Boolean configTemplateRule) {
        isConfigTemplateRule = configTemplateRule;
    }

    /**
     * Inside this class the name ConfigTemplateInfo resolves to the nested static class below,
     * with id, templateId and name, not the same-named top-level class in this package that holds
     * device role fields.
     */
    public void setConfigTemplateInfo(ConfigTemplateInfo configTemplateInfo) {
        this.configTemplateInfo = configTemplateInfo;
    }

    public void setConfigTemplateModule(List<ConfigTemplateModule> configTemplateModule) {
        this.configTemplateModule = configTemplateModule;
    }

    /**
     * Holds further CmdFeatureResult instances, so results can nest to any depth, each child
     * carrying its own fields and its own configTemplateRule list.
     */
    public void setConfigTemplateRule(List<CmdFeatureResult> configTemplateRule) {
        this.configTemplateRule = configTemplateRule;
    }

    /**
     * Primitive int that defaults to 0 when never set; it is independent of result, and
     * getResultText does not read it.
     */
    public void setExceptionType(int exceptionType) {
        this.exceptionType = exceptionType;
    }

    public void setKeywordInfoList(List<KeywordInfo> keywordInfoList) {
        this.keywordInfoList = keywordInfoList;
    }

    /**
     * The value and the unit of the log filter window are both kept as raw strings; nothing in
     * this class parses or checks them, so pairing them correctly is left to the code that reads
     * them.
     */
    public void setLogFilterTimeVal(String logFilterTimeVal) {
        this.logFilterTimeVal = logFilterTimeVal;
    }

    public void setLogFilterTimeUnit(String logFilterTimeUnit) {
        this.logFilterTimeUnit = logFilterTimeUnit;
    }

    public void setSuitableDevice(Integer suitableDevice) {
        this.suitableDevice = suitableDevice;
    }

    /**
     * BasicInspect is the nested table holder defined below: a sheet title, one header row and the
     * content rows.
     */
    public void setBasicInspect(BasicInspect basicInspect) {
        this.basicInspect = basicInspect;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getFeatureId() {
        return featureId;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getFaultType() {
        return faultType;
    }


    public Integer getRiskType() {
        return riskType;
    }

    public String getFaultLevel() {
        return faultLevel;
    }

    /**
     * Pass this value to getResultText to get its display label.
     */
    public int getResult() {
        return result;
    }

    public boolean isDone() {
        return done;
    }

    public int getDeductedScore() {
        return deductedScore;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public String getDescription() {
        return description;
    }

    public Long getCollectStartTime() {
        return collectStartTime;
    }

    public Long getCollectEndTime() {
        return collectEndTime;
    }

    public Long getAnalysisStartTime() {
        return analysisStartTime;
    }

    public Long getAnalysisEndTime() {
        return analysisEndTime;
    }

    /**
     * Returns the stored set itself, or null if none was set; callers that modify it change this
     * object's state.
     */
    public Set<String> getUnCollectCommands() {
        return unCollectCommands;
    }

    public Set<String> getTimeoutCollectCommands() {
        return timeoutCollectCommands;
    }

    public Set<String> getUsedCommands() {
        return usedCommands;
    }

    public Set<String> getRuleIds() {
        return ruleIds;
    }

    public List<MatchInfo> getMatchLogContents() {
        return matchLogContents;
    }

    public List<ComL3Info> getComL3List() {
        return comL3List;
    }

    public Integer getVersion() {
        return version;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getOccurProbability() {
        return occurProbability;
    }

    /**
     * Returns the boxed Boolean; because setCallByTpl accepts null, unboxing this value into a
     * boolean can throw NullPointerException.
     */
    public Boolean getCallByTpl() {
        return callByTpl;
    }

    public Boolean getIsConfigTemplateRule() {
        return isConfigTemplateRule;
    }

    public ConfigTemplateInfo getConfigTemplateInfo() {
        return configTemplateInfo;
    }

    public List<ConfigTemplateModule> getConfigTemplateModule() {
        return configTemplateModule;
    }

    /**
     * Null when no extended template rules were set, since the list has no initial value.
     */
    public List<CmdFeatureResult> getConfigTemplateRule() {
        return configTemplateRule;
    }

    public int getExceptionType() {
        return exceptionType;
    }

    public List<KeywordInfo> getKeywordInfoList() {
        return keywordInfoList;
    }

    public String getLogFilterTimeVal() {
        return logFilterTimeVal;
    }

    public String getLogFilterTimeUnit() {
        return logFilterTimeUnit;
    }

    public Integer getSuitableDevice() {
        return suitableDevice;
    }

    public BasicInspect getBasicInspect() {
        return basicInspect;
    }

    /**
     * @Description: 日志匹配的行、内容
     **/
    public static class MatchInfo {
        /**
         * 匹配到的行号
         */
        private Long line;

        /**
         * 匹配的内容
         */
        private String content;

        /**
         * Boxed Long: null means no line number was recorded, so unboxing needs a check.
         */
        public Long getLine() {
            return line;
        }

        public String getContent() {
            return content;
        }

        public void setLine(Long line) {
            this.line = line;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * 配置模板信息
     */
    public static class ConfigTemplateInfo {
        /**
         * Plain strings with no defaults; these are the values reached through
         * getConfigTemplateInfo on the outer class.
         */
        private String id;
        private String templateId;
        private String name;


        public String getId() {
            return id;
        }

        public String getTemplateId() {
            return templateId;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * 配置模板的使用指令信息
     */
    public static class ConfigTemplateItem {
        private String type;
        // 指令
        private String cmd;
        /**
         * Stored alongside cmd with no link enforced between the two; the parent command is just
         * another string.
         */
        private String parentCmd;

        public String getType() {
            return type;
        }

        public String getCmd() {
            return cmd;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public String getParentCmd() {
            return parentCmd;
        }

        public void setParentCmd(String parentCmd) {
            this.parentCmd = parentCmd;
        }
    }

    /**
     * 配置模板模块信息
     */
    public static class ConfigTemplateModule {
        private String module;

        /**
         * Items listed for this module; null until setItems is called.
         */
        private List<ConfigTemplateItem> items;

        public String getModule() {
            return module;
        }

        public List<ConfigTemplateItem> getItems() {
            return items;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public void setItems(List<ConfigTemplateItem> items) {
            this.items = items;
        }
    }

    /**
     * Table view of basic command output: one sheet title, one header row, and a list of rows
     * where each row is a list of cell strings. Nothing ties a row's length to the header's, so
     * readers must handle rows that are shorter or longer than the header.
     */
    public static class BasicInspect {
        // 表格的标题
        private String sheet;
        // 表头
        private List<String> header;
        // 内容
        private List<List<String>> content;

        public String getSheet() {
            return sheet;
        }

        public List<String> getHeader() {
            return header;
        }

        /**
         * Returns the outer row list itself, so edits through it change this table.
         */
        public List<List<String>> getContent() {
            return content;
        }

        public void setSheet(String sheet) {
            this.sheet = sheet;
        }

        public void setHeader(List<String> header) {
            this.header = header;
        }

        public void setContent(List<List<String>> content) {
            this.content = content;
        }
    }

    /**
     * Every field of this keyword-hit holder is a String, including the timestamp and log line, so
     * no parsing or format check happens here; unset fields read as null.
     */
    public static class KeywordInfo {
        // 关键字
        private String keywordId;
        // 关键字匹配行日志
        private String keywordMatch;
        // 关键字提取信息
        private String extractInfo;
        // 异常原因
        private String errorReason;
        // 异常原因来源
        private String errorReasonSource;
        // 日志修复建议
        private String advice;
        // 日志修复建议来源
        private String adviceSource;
        // 匹配日志举例
        private String logExample;
        // 日志指令名称
        private String command;
        // 版本
        private String version;
        // 日志行
        private String logLine;
        // 设备日志时间
        private String timeStamp;
        // 批量分析提取字段
        private String extracts;

        public String getKeywordId() {
            return keywordId;
        }

        public String getKeywordMatch() {
            return keywordMatch;
        }

        public String getExtractInfo() {
            return extractInfo;
        }

        public String getErrorReason() {
            return errorReason;
        }

        public String getErrorReasonSource() {
            return errorReasonSource;
        }

        public String getAdvice() {
            return advice;
        }

        public String getAdviceSource() {
            return adviceSource;
        }

        public String getLogExample() {
            return logExample;
        }

        public String getCommand() {
            return command;
        }

        public String getVersion() {
            return version;
        }

        public String getLogLine() {
            return logLine;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getExtracts() {
            return extracts;
        }

        public void setKeywordId(String keywordId) {
            this.keywordId = keywordId;
        }

        public void setKeywordMatch(String keywordMatch) {
            this.keywordMatch = keywordMatch;
        }

        public void setExtractInfo(String extractInfo) {
            this.extractInfo = extractInfo;
        }

        public void setErrorReason(String errorReason) {
            this.errorReason = errorReason;
        }

        public void setErrorReasonSource(String errorReasonSource) {
            this.errorReasonSource = errorReasonSource;
        }

        public void setAdvice(String advice) {
            this.advice = advice;
        }

        public void setAdviceSource(String adviceSource) {
            this.adviceSource = adviceSource;
        }

        public void setLogExample(String logExample) {
            this.logExample = logExample;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setLogLine(String logLine) {
            this.logLine = logLine;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        public void setExtracts(String extracts) {
            this.extracts = extracts;
        }
    }
}
