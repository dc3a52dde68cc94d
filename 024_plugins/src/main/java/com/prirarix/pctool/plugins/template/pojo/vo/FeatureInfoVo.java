/*
 * Holds one feature record read from and written to JSON with Gson, plus nested rule types
 * (CmdRule, RsRule, VarInfo) that describe the rule entries in ruleList. Every field has a
 * hand-written getter and setter. Equals, hashCode and toString walk all fields in the same fixed
 * order. prodSel2ProdMap turns the prodSel JSON tree into a product-to-station map and caches it
 * in prodMap, which equals and hashCode also read. Later changes to prodSel do not reach prodMap
 * unless prodMap is set back to null.
 */
package com.prirarix.pctool.plugins.template.pojo.vo;

import com.google.gson.annotations.SerializedName;
import com.prirarix.pctool.crt.utils.GsonUtils;
import com.prirarix.pctool.plugins.template.pojo.bo.ModelNodeDto;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>特征信息封装实体<p>
 */

public class FeatureInfoVo implements Serializable {

    /**
     * Gson reads either "id" or "featureId" into this field; when writing, Gson uses only the
     * value name "id".
     */
    @SerializedName(value = "id", alternate = "featureId")
    private String id;
    private String ruleType;
    private String faultType;
    private String functionType;
    private String faultRemark;
    private String conclusion;
    private String advice;
    private String admin;
    private String faultId;
    private String warnId;
    private String hit;
    /**
     * Gson accepts "modifiedDate" or "upt" when reading and writes the key "modifiedDate"; the
     * accessors keep the name upt.
     */
    @SerializedName(value = "modifiedDate", alternate = "upt")
    private String upt;
    private String modifier;
    private String faultLevel;
    private String link;
    private String status;
    /**
     * Exposed through getCom and setCom, and printed by toString under the label "com".
     */
    private String com_2;
    private String testAdmin;
    private String business;
    private String belongStation;
    private Integer version;
    private String audit;
    private String closeType;
    private String closeTime;
    private String closeReason;
    private String sid;
    /**
     * Set through setRuleList before the feature file is written; the template parsers read it as
     * the feature's algorithm ("ruleList").
     */
    private List<CmdRule> ruleList;
    private String algorithmChange;
    private String algorithmRemark;
    /**
     * Same scheme as upt: "createdDate" or "crt" are both read, and "createdDate" is written.
     */
    @SerializedName(value = "createdDate", alternate = "crt")
    private String crt;
    private String ruleId;
    /**
     * Primitive, so it is 0 when absent; equals compares it with == and hashCode adds it directly.
     */
    private int score;
    private String algorithmType;
    private String configTplInfo;
    /**
     * Starts as false rather than null, so an object made through the no-argument constructor
     * never holds null here until a setter or the JSON puts it there.
     */
    private Boolean exceptionDeductMark = false;
    /**
     * No initializer, so it is null until set.
     */
    private Boolean callByTpl;

    /**
     * Cache filled by prodSel2ProdMap; null means it has not been built yet, and a null passed to
     * setProdMap forces a rebuild on the next call.
     */
    private Map<String, List<String>> prodMap;
    /**
     * Starts at 0 rather than null.
     */
    private Integer suitableDevice = 0;
    /**
     * JSON array of ModelNodeDto trees four levels deep: top node, series, product, station; only
     * product and station labels are used.
     */
    private String prodSel;
    private String keywordScript;

    /**
     * Builds (once) a map from product label to its station labels out of the prodSel tree;
     * an unparsable selection yields an empty map.
     */
    public Map<String, List<String>> prodSel2ProdMap() {
        // Built only once: after the first call, the cached map is returned even if prodSel has
        // changed, and a failed parse stays cached as an empty map.
        if (prodMap == null) {
            try {
                Map<String, List<String>> map = new HashMap<>();
                // Any exception here or in the walk below is caught, and the partly built map is
                // dropped. This includes malformed JSON or a node whose children list is null,
                // which makes the for-each throw.
                List<ModelNodeDto> leaves = GsonUtils.toList(prodSel, ModelNodeDto.class);
                // The top and series levels only carry the walk; their labels are never recorded.
                for (ModelNodeDto leaf : leaves) {
                    for (ModelNodeDto series : leaf.getChildren()) {
                        for (ModelNodeDto prod : series.getChildren()) {
                            // computeIfAbsent merges products that share a label across different
                            // series into one list. For example, product P under series A with
                            // station S1 and under series B with S1 and S2 gives P mapped to [S1,
                            // S2].
                            List<String> list = map.computeIfAbsent(prod.getLabel(), it -> new ArrayList<>());
                            for (ModelNodeDto station : prod.getChildren()) {
                                String stationStr = station.getLabel();
                                // The linear contains check drops duplicate station labels and
                                // keeps them in first-seen order.
                                if (!list.contains(stationStr)) {
                                    list.add(stationStr);
                                }
                            }
                        }
                    }
                }
                // Assigned only after the whole walk succeeds, so a failure never leaves a
                // half-filled cache.
                prodMap = map;
            } catch (Exception ignored) {
                // An empty map is cached, so the next call returns it at once instead of parsing
                // again.
                prodMap = new HashMap<>();
            }
        }
        // Returns the cached map itself, not a copy; changing it changes this object's state as
        // seen by equals, hashCode and getProdMap.
        return prodMap;
    }


    @Data
    public static class RsRule {
        private Integer rsId;
        private String name;
        /**
         * Starts as an empty list so callers can add to it without a null check.
         */
        private List<VarInfo> varList = new ArrayList<>();
        private String reg;
        private Integer v;

    }

    /**
     * Fields are public and also get Lombok accessors, so they can be reached either way.
     */
    @Data
    public static class VarInfo {
        public String varName;
        public String varExp;
        public String varFilter;
    }

    @Data
    public static class CmdRule {
        /**
         * These constants are instance fields, not static ones. Lombok therefore generates getters
         * for them (no setters, as they are final) and counts them in equals and hashCode. Gson,
         * which skips only static and transient fields by default, writes them into the JSON as
         * well.
         */
        private final String TYPE_YES = "诊断是";
        private final String TYPE_NO = "诊断否";

        private Integer id;
        private String cmd;
        private String cmdMode;
        private String reg;
        private Integer ver;
        private Integer type;
        private String expType;
        private String expression;
        /**
         * Null until set; no initializer, unlike RsRule.varList.
         */
        private List<RsRule> rsRegList;

        /**
         * True only when expType equals TYPE_YES exactly; null, TYPE_NO or any other text gives
         * false.
         */
        public boolean isHit() {
            return TYPE_YES.equals(expType);
        }
    }

    public String getId() {
        return id;
    }

    public String getRuleType() {
        return ruleType;
    }

    public String getFaultType() {
        return faultType;
    }

    public String getFunctionType() {
        return functionType;
    }

    public String getFaultRemark() {
        return faultRemark;
    }

    public String getConclusion() {
        return conclusion;
    }

    public String getAdvice() {
        return advice;
    }

    public String getAdmin() {
        return admin;
    }

    public String getFaultId() {
        return faultId;
    }

    public String getWarnId() {
        return warnId;
    }

    public String getHit() {
        return hit;
    }

    public String getUpt() {
        return upt;
    }

    public String getModifier() {
        return modifier;
    }

    public String getFaultLevel() {
        return faultLevel;
    }

    public String getLink() {
        return link;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the com_2 field.
     */
    public String getCom() {
        return com_2;
    }

    public String getTestAdmin() {
        return testAdmin;
    }

    public String getBusiness() {
        return business;
    }

    public String getBelongStation() {
        return belongStation;
    }

    public Integer getVersion() {
        return version;
    }

    public String getAudit() {
        return audit;
    }

    public String getCloseType() {
        return closeType;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public String getCloseReason() {
        return closeReason;
    }

    public String getSid() {
        return sid;
    }

    public List<CmdRule> getRuleList() {
        return ruleList;
    }

    public String getAlgorithmChange() {
        return algorithmChange;
    }

    public String getAlgorithmRemark() {
        return algorithmRemark;
    }

    public String getCrt() {
        return crt;
    }

    public String getRuleId() {
        return ruleId;
    }

    public int getScore() {
        return score;
    }

    public String getAlgorithmType() {
        return algorithmType;
    }

    public String getConfigTplInfo() {
        return configTplInfo;
    }

    public Boolean getExceptionDeductMark() {
        return exceptionDeductMark;
    }

    public Boolean getCallByTpl() {
        return callByTpl;
    }

    public Map<String, List<String>> getProdMap() {
        return prodMap;
    }

    public Integer getSuitableDevice() {
        return suitableDevice;
    }

    public String getProdSel() {
        return prodSel;
    }

    public String getKeywordScript() {
        return keywordScript;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public void setFaultType(String faultType) {
        this.faultType = faultType;
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }

    public void setFaultRemark(String faultRemark) {
        this.faultRemark = faultRemark;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setFaultId(String faultId) {
        this.faultId = faultId;
    }

    public void setWarnId(String warnId) {
        this.warnId = warnId;
    }

    public void setHit(String hit) {
        this.hit = hit;
    }

    public void setUpt(String upt) {
        this.upt = upt;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public void setFaultLevel(String faultLevel) {
        this.faultLevel = faultLevel;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Writes the com_2 field.
     */
    public void setCom(String com) {
        this.com_2 = com;
    }

    public void setTestAdmin(String testAdmin) {
        this.testAdmin = testAdmin;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public void setBelongStation(String belongStation) {
        this.belongStation = belongStation;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }

    public void setCloseType(String closeType) {
        this.closeType = closeType;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public void setCloseReason(String closeReason) {
        this.closeReason = closeReason;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setRuleList(List<CmdRule> ruleList) {
        this.ruleList = ruleList;
    }

    public void setAlgorithmChange(String algorithmChange) {
        this.algorithmChange = algorithmChange;
    }

    public void setAlgorithmRemark(String algorithmRemark) {
        this.algorithmRemark = algorithmRemark;
    }

    public void setCrt(String crt) {
        this.crt = crt;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setAlgorithmType(String algorithmType) {
        this.algorithmType = algorithmType;
    }

    public void setConfigTplInfo(String configTplInfo) {
        this.configTplInfo = configTplInfo;
    }

    public void setExceptionDeductMark(Boolean exceptionDeductMark) {
        this.exceptionDeductMark = exceptionDeductMark;
    }

    public void setCallByTpl(Boolean callByTpl) {
        this.callByTpl = callByTpl;
    }

    /**
     * Replaces the cache directly without looking at prodSel; pass null to have prodSel2ProdMap
     * rebuild from the current prodSel.
     */
    public void setProdMap(Map<String, List<String>> prodMap) {
        this.prodMap = prodMap;
    }

    public void setSuitableDevice(Integer suitableDevice) {
        this.suitableDevice = suitableDevice;
    }

    /**
     * Does not clear prodMap, so an already built map keeps describing the old selection.
     */
    public void setProdSel(String prodSel) {
        this.prodSel = prodSel;
    }

    public void setKeywordScript(String keywordScript) {
        this.keywordScript = keywordScript;
    }

    /**
     * The comparison covers every field, including ruleList and the lazily built
     * prodMap. Two objects with the same prodSel can therefore compare unequal if only one has had
     * prodSel2ProdMap called.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof lets subclasses through this check; canEqual below then lets a subclass that
        // overrides it refuse the match.
        if (!(o instanceof FeatureInfoVo)) {
            return false;
        }
        FeatureInfoVo other = (FeatureInfoVo) o;
        // Called on the other object with this, so both sides must accept each other and the
        // result stays symmetric between a base object and a subclass.
        if (!other.canEqual(this)) {
            return false;
        }
        // Fields are compared in declaration order and the chain stops at the first mismatch;
        // ruleList equality depends on list order and on CmdRule's generated equals.
        return Objects.equals(getId(), other.getId())
                && Objects.equals(getRuleType(), other.getRuleType())
                && Objects.equals(getFaultType(), other.getFaultType())
                && Objects.equals(getFunctionType(), other.getFunctionType())
                && Objects.equals(getFaultRemark(), other.getFaultRemark())
                && Objects.equals(getConclusion(), other.getConclusion())
                && Objects.equals(getAdvice(), other.getAdvice())
                && Objects.equals(getAdmin(), other.getAdmin())
                && Objects.equals(getFaultId(), other.getFaultId())
                && Objects.equals(getWarnId(), other.getWarnId())
                && Objects.equals(getHit(), other.getHit())
                && Objects.equals(getUpt(), other.getUpt())
                && Objects.equals(getModifier(), other.getModifier())
                && Objects.equals(getFaultLevel(), other.getFaultLevel())
                && Objects.equals(getLink(), other.getLink())
                && Objects.equals(getStatus(), other.getStatus())
                && Objects.equals(getCom(), other.getCom())
                && Objects.equals(getTestAdmin(), other.getTestAdmin())
                && Objects.equals(getBusiness(), other.getBusiness())
                && Objects.equals(getBelongStation(), other.getBelongStation())
                && Objects.equals(getVersion(), other.getVersion())
                && Objects.equals(getAudit(), other.getAudit())
                && Objects.equals(getCloseType(), other.getCloseType())
                && Objects.equals(getCloseTime(), other.getCloseTime())
                && Objects.equals(getCloseReason(), other.getCloseReason())
                && Objects.equals(getSid(), other.getSid())
                && Objects.equals(getRuleList(), other.getRuleList())
                && Objects.equals(getAlgorithmChange(), other.getAlgorithmChange())
                && Objects.equals(getAlgorithmRemark(), other.getAlgorithmRemark())
                && Objects.equals(getCrt(), other.getCrt())
                && Objects.equals(getRuleId(), other.getRuleId())
                && getScore() == other.getScore()
                && Objects.equals(getAlgorithmType(), other.getAlgorithmType())
                && Objects.equals(getConfigTplInfo(), other.getConfigTplInfo())
                && Objects.equals(getExceptionDeductMark(), other.getExceptionDeductMark())
                && Objects.equals(getCallByTpl(), other.getCallByTpl())
                && Objects.equals(getProdMap(), other.getProdMap())
                && Objects.equals(getSuitableDevice(), other.getSuitableDevice())
                && Objects.equals(getProdSel(), other.getProdSel())
                && Objects.equals(getKeywordScript(), other.getKeywordScript());
    }

    protected boolean canEqual(Object other) {
        return other instanceof FeatureInfoVo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object[] values = {
                getId(), getRuleType(), getFaultType(), getFunctionType(), getFaultRemark(), getConclusion(),
                getAdvice(), getAdmin(), getFaultId(), getWarnId(), getHit(), getUpt(), getModifier(),
                getFaultLevel(), getLink(), getStatus(), getCom(), getTestAdmin(), getBusiness(),
                getBelongStation(), getVersion(), getAudit(), getCloseType(), getCloseTime(), getCloseReason(),
                getSid(), getRuleList(), getAlgorithmChange(), getAlgorithmRemark(), getCrt(), getRuleId()
        };
        // Int arithmetic wraps on overflow, which only mixes the bits and is harmless for a hash.
        for (Object value : values) {
            result = result * PRIME + (value == null ? 43 : value.hashCode());
        }
        // Score is folded in between ruleId and algorithmType, matching its place in equals;
        // moving it changes every hash value.
        result = result * PRIME + getScore();
        Object[] rest = {
                getAlgorithmType(), getConfigTplInfo(), getExceptionDeductMark(), getCallByTpl(), getProdMap(),
                getSuitableDevice(), getProdSel(), getKeywordScript()
        };
        // prodMap is part of this loop, so the hash changes when prodSel2ProdMap first fills it;
        // an object already stored in a hash-based set or map keyed by this hash would then sit
        // under its old value.
        for (Object value : rest) {
            result = result * PRIME + (value == null ? 43 : value.hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as "null", and ruleList and prodMap print through their own toString,
        // so nested CmdRule entries show every field, including the two type constants.
        return "FeatureInfoVo(id=" + getId() + ", ruleType=" + getRuleType() + ", faultType=" + getFaultType()
                + ", functionType=" + getFunctionType() + ", faultRemark=" + getFaultRemark()
                + ", conclusion=" + getConclusion() + ", advice=" + getAdvice() + ", admin=" + getAdmin()
                + ", faultId=" + getFaultId() + ", warnId=" + getWarnId() + ", hit=" + getHit()
                + ", upt=" + getUpt() + ", modifier=" + getModifier() + ", faultLevel=" + getFaultLevel()
                + ", link=" + getLink() + ", status=" + getStatus() + ", com=" + getCom()
                + ", testAdmin=" + getTestAdmin() + ", business=" + getBusiness()
                + ", belongStation=" + getBelongStation() + ", version=" + getVersion() + ", audit=" + getAudit()
                + ", closeType=" + getCloseType() + ", closeTime=" + getCloseTime()
                + ", closeReason=" + getCloseReason() + ", sid=" + getSid() + ", ruleList=" + getRuleList()
                + ", algorithmChange=" + getAlgorithmChange() + ", algorithmRemark=" + getAlgorithmRemark()
                + ", crt=" + getCrt() + ", ruleId=" + getRuleId() + ", score=" + getScore()
                + ", algorithmType=" + getAlgorithmType() + ", configTplInfo=" + getConfigTplInfo()
                + ", exceptionDeductMark=" + getExceptionDeductMark() + ", callByTpl=" + getCallByTpl()
                + ", prodMap=" + getProdMap() + ", suitableDevice=" + getSuitableDevice()
                + ", prodSel=" + getProdSel() + ", keywordScript=" + getKeywordScript() + ")";
    }
}
