package com.prirarix.pctool.toolkit.medical.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 采集日志（collect-result.xml）：任务执行时设备会话收到的全部文本
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LogDomain {

    private String logText;

    public LogDomain() {
    }

    public LogDomain(String logText) {
        this.logText = logText;
    }

    public String getLogText() {
        return logText;
    }

    public void setLogText(String logText) {
        this.logText = logText;
    }
}
