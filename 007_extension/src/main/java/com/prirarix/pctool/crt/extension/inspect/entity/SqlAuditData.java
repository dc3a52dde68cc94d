/*
 * Holds one audited SQL statement with its bound parameters, the id and version of the command it
 * belongs to, and a timestamp, through getters and setters only.
 */
package com.prirarix.pctool.crt.extension.inspect.entity;

import java.util.Collection;

public class SqlAuditData {
    private Integer cmdId;
    private Integer cmdVersion;
    private String sql;
    private Collection<Object> params;
    /**
     * As a primitive, the timestamp reads 0 until it is set, whereas every other field reads null.
     */
    private long timestamp;

    public Integer getCmdId() {
        return cmdId;
    }

    public Integer getCmdVersion() {
        return cmdVersion;
    }

    public String getSql() {
        return sql;
    }

    public Collection<Object> getParams() {
        return params;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCmdId(Integer cmdId) {
        this.cmdId = cmdId;
    }

    public void setCmdVersion(Integer cmdVersion) {
        this.cmdVersion = cmdVersion;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setParams(Collection<Object> params) {
        this.params = params;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
