/*
 * Holds a task's identity and the millisecond timestamps of its collection and analysis phases.
 * BaseTask writes the timing fields directly, which same-package access allows. It sets a phase's
 * start and end together only when that phase succeeds, so zero means no successful run yet.
 */
package com.prirarix.pctool.crt.extension.inspect.base;

public class BaseTaskInfo {
    protected String id;
    protected String name;
    protected String pId;

    /**
     * Values come from System.currentTimeMillis in BaseTask; end minus start gives a phase's
     * duration, for example 1250 minus 1000 is 250 ms.
     */
    protected long collectStartTime;
    protected long collectEndTime;
    protected long analysisStartTime;
    protected long analysisEndTime;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPId() {
        return pId;
    }

    public long getCollectStartTime() {
        return collectStartTime;
    }

    public long getCollectEndTime() {
        return collectEndTime;
    }

    public long getAnalysisStartTime() {
        return analysisStartTime;
    }

    public long getAnalysisEndTime() {
        return analysisEndTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPId(String pId) {
        this.pId = pId;
    }

    public void setCollectStartTime(long collectStartTime) {
        this.collectStartTime = collectStartTime;
    }

    public void setCollectEndTime(long collectEndTime) {
        this.collectEndTime = collectEndTime;
    }

    public void setAnalysisStartTime(long analysisStartTime) {
        this.analysisStartTime = analysisStartTime;
    }

    public void setAnalysisEndTime(long analysisEndTime) {
        this.analysisEndTime = analysisEndTime;
    }
}
