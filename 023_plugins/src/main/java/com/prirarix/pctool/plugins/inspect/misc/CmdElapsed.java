/*
 * Mutable record of one collected command: its id, a timestamp, the elapsed milliseconds and an
 * error flag; InspectRuleStatistic creates one per endCollectItem call, then sums and filters them
 * by command id.
 */
package com.prirarix.pctool.plugins.inspect.misc;

/**
 * 巡检规则收集时间
 */
public class CmdElapsed {
    // 收集时间
    private Long startTime;
    // 收集耗时
    private Long elapsed;
    // 规则ID
    private Integer cmdId;
    // 收集是否出错，1 表示出错
    private Integer error;

    public Long getStartTime() {
        return startTime;
    }

    public Long getElapsed() {
        return elapsed;
    }

    public Integer getCmdId() {
        return cmdId;
    }

    public Integer getError() {
        return error;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setElapsed(Long elapsed) {
        this.elapsed = elapsed;
    }

    public void setCmdId(Integer cmdId) {
        this.cmdId = cmdId;
    }

    public void setError(Integer error) {
        this.error = error;
    }
}
