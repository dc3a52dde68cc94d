/*
 * Gathers the figures for one stability-rule excel report: the score, the rule total, counts of
 * normal, risk, problem and manual-confirm items, the task result and one ReportItemVo list per
 * group. Counts and lists are set independently, so nothing here keeps riskNumber equal to
 * riskList's size or ruleTotal equal to the sum of the four counts. Equality, hashing and the text
 * form cover every field, so their results also depend on the equals, hashCode and toString of the
 * task result and list items.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.entity.TaskResult;

import java.util.List;

/**
 * 稳定性规则报告—excel对象
 */
public class ReportRulesVo {

    /**
     * 分数
     */
    private int score;

    /**
     * 规则总数
     */
    private int ruleTotal;

    /**
     * 正常数量
     */
    private int normalNumber;

    /**
     * 风险数量
     */
    private int riskNumber;

    /**
     * 问题数量
     */
    private int questionNumber;

    /**
     * 需要人工确认数量
     */
    private int confirmNumber;

    /**
     * 任务数据
     */
    private TaskResult taskResult;

    /**
     * 正常项
     */
    private List<ReportItemVo> normalList;
    /**
     * 风险项
     */
    private List<ReportItemVo> riskList;
    /**
     * 问题项
     */
    private List<ReportItemVo> questionList;
    /**
     * 人工确认
     */
    private List<ReportItemVo> confirmList;

    public int getScore() {
        return score;
    }

    public int getRuleTotal() {
        return ruleTotal;
    }

    public int getNormalNumber() {
        return normalNumber;
    }

    public int getRiskNumber() {
        return riskNumber;
    }

    public int getQuestionNumber() {
        return questionNumber;
    }

    public int getConfirmNumber() {
        return confirmNumber;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public List<ReportItemVo> getNormalList() {
        return normalList;
    }

    public List<ReportItemVo> getRiskList() {
        return riskList;
    }

    public List<ReportItemVo> getQuestionList() {
        return questionList;
    }

    public List<ReportItemVo> getConfirmList() {
        return confirmList;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setRuleTotal(int ruleTotal) {
        this.ruleTotal = ruleTotal;
    }

    public void setNormalNumber(int normalNumber) {
        this.normalNumber = normalNumber;
    }

    public void setRiskNumber(int riskNumber) {
        this.riskNumber = riskNumber;
    }

    public void setQuestionNumber(int questionNumber) {
        this.questionNumber = questionNumber;
    }

    public void setConfirmNumber(int confirmNumber) {
        this.confirmNumber = confirmNumber;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public void setNormalList(List<ReportItemVo> normalList) {
        this.normalList = normalList;
    }

    public void setRiskList(List<ReportItemVo> riskList) {
        this.riskList = riskList;
    }

    public void setQuestionList(List<ReportItemVo> questionList) {
        this.questionList = questionList;
    }

    public void setConfirmList(List<ReportItemVo> confirmList) {
        this.confirmList = confirmList;
    }

    /**
     * Compares the six ints first, without calling into other classes, then each object field with
     * a null-aware check; the first difference returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // instanceof is false for null as well as other types, so no separate null test is needed.
        if (!(o instanceof ReportRulesVo)) return false;
        final ReportRulesVo other = (ReportRulesVo) o;
        // Asking the other object's canEqual keeps equality symmetric: if a subclass overrides
        // canEqual to accept only its own type, a base instance and a subclass instance refuse
        // each other in both directions.
        if (!other.canEqual((Object) this)) return false;
        if (this.getScore() != other.getScore()) return false;
        if (this.getRuleTotal() != other.getRuleTotal()) return false;
        if (this.getNormalNumber() != other.getNormalNumber()) return false;
        if (this.getRiskNumber() != other.getRiskNumber()) return false;
        if (this.getQuestionNumber() != other.getQuestionNumber()) return false;
        if (this.getConfirmNumber() != other.getConfirmNumber()) return false;
        final Object this$taskResult = this.getTaskResult();
        final Object other$taskResult = other.getTaskResult();
        // Two null task results count as equal; a null on only one side makes the objects unequal.
        if (this$taskResult == null ? other$taskResult != null : !this$taskResult.equals(other$taskResult)) return false;
        final Object this$normalList = this.getNormalList();
        final Object other$normalList = other.getNormalList();
        // List.equals compares element by element in order, so the same items in a different order
        // make two reports unequal.
        if (this$normalList == null ? other$normalList != null : !this$normalList.equals(other$normalList))
            return false;
        final Object this$riskList = this.getRiskList();
        final Object other$riskList = other.getRiskList();
        if (this$riskList == null ? other$riskList != null : !this$riskList.equals(other$riskList)) return false;
        final Object this$questionList = this.getQuestionList();
        final Object other$questionList = other.getQuestionList();
        if (this$questionList == null ? other$questionList != null : !this$questionList.equals(other$questionList))
            return false;
        final Object this$confirmList = this.getConfirmList();
        final Object other$confirmList = other.getConfirmList();
        if (this$confirmList == null ? other$confirmList != null : !this$confirmList.equals(other$confirmList))
            return false;
        return true;
    }

    /**
     * A subclass that overrides this to test for its own type stops equals from matching it
     * against a plain ReportRulesVo.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ReportRulesVo;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result = result * 59 + fieldHash, starting from 1; int overflow
        // wraps without error and the value is still a usable hash.
        final int PRIME = 59;
        int result = 1;
        // Worked example: score 80 gives 1 * 59 + 80 = 139, then ruleTotal 10 gives 139 * 59 + 10
        // = 8211, and so on through the remaining fields.
        result = result * PRIME + this.getScore();
        result = result * PRIME + this.getRuleTotal();
        result = result * PRIME + this.getNormalNumber();
        result = result * PRIME + this.getRiskNumber();
        result = result * PRIME + this.getQuestionNumber();
        result = result * PRIME + this.getConfirmNumber();
        final Object $taskResult = this.getTaskResult();
        // A null field contributes 43 in place of a hash, so equal objects, nulls included, still
        // get the same hash code as equals requires.
        result = result * PRIME + ($taskResult == null ? 43 : $taskResult.hashCode());
        final Object $normalList = this.getNormalList();
        result = result * PRIME + ($normalList == null ? 43 : $normalList.hashCode());
        final Object $riskList = this.getRiskList();
        result = result * PRIME + ($riskList == null ? 43 : $riskList.hashCode());
        final Object $questionList = this.getQuestionList();
        result = result * PRIME + ($questionList == null ? 43 : $questionList.hashCode());
        final Object $confirmList = this.getConfirmList();
        result = result * PRIME + ($confirmList == null ? 43 : $confirmList.hashCode());
        return result;
    }

    /**
     * Builds the text from the getters, so the task result and lists print through their own
     * toString, and long item lists make a long string.
     */
    @Override
    public String toString() {
        return "ReportRulesVo(score=" + this.getScore() + ", ruleTotal=" + this.getRuleTotal() + ", normalNumber=" + this.getNormalNumber() + ", riskNumber=" + this.getRiskNumber() + ", questionNumber=" + this.getQuestionNumber() + ", confirmNumber=" + this.getConfirmNumber() + ", taskResult=" + this.getTaskResult() + ", normalList=" + this.getNormalList() + ", riskList=" + this.getRiskList() + ", questionList=" + this.getQuestionList() + ", confirmList=" + this.getConfirmList() + ")";
    }
}
