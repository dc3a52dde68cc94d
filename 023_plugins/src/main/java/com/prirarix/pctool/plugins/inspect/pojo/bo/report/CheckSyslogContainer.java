/*
 * Holds one entry of a syslog check: a serial number, the matched keyword, an error reason,
 * advice, an example log line, a device count and device text, plus an integer sort key, a
 * java.io.File reference and two page-overflow flags. Unlike the neighbouring report types, every
 * setter and the full constructor store values exactly as given, with no blank-value handling. Any
 * null or blank text therefore reaches readers unchanged.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import java.io.File;

public class CheckSyslogContainer {
    private String serialNum;
    private String keywordMatch;
    private String errorReason;
    private String advice;
    private String logExample;
    private Integer deviceNum;
    private String device;
    private Integer splitSort;
    /**
     * Only a java.io.File path object is kept; nothing here opens or reads the file, or checks
     * that it exists.
     */
    private File file;
    // 描述 是否超出一页
    private boolean descriptionExceed;
    // 建议 是否超出一页
    private boolean adviceExceed;

    /**
     * All references start null and both flags false, so a caller reading before setting gets null
     * for deviceNum, splitSort and file.
     */
    public CheckSyslogContainer() {
    }

    /**
     * Assigns all eleven fields in parameter order; since deviceNum and splitSort are Integer,
     * passing null for them is accepted here.
     */
    public CheckSyslogContainer(String serialNum, String keywordMatch, String errorReason, String advice, String logExample, Integer deviceNum, String device, Integer splitSort, File file, boolean descriptionExceed, boolean adviceExceed) {
        this.serialNum = serialNum;
        this.keywordMatch = keywordMatch;
        this.errorReason = errorReason;
        this.advice = advice;
        this.logExample = logExample;
        this.deviceNum = deviceNum;
        this.device = device;
        this.splitSort = splitSort;
        this.file = file;
        this.descriptionExceed = descriptionExceed;
        this.adviceExceed = adviceExceed;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public String getKeywordMatch() {
        return keywordMatch;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public String getAdvice() {
        return advice;
    }

    public String getLogExample() {
        return logExample;
    }

    public Integer getDeviceNum() {
        return deviceNum;
    }

    public String getDevice() {
        return device;
    }

    public Integer getSplitSort() {
        return splitSort;
    }

    public File getFile() {
        return file;
    }

    public boolean isDescriptionExceed() {
        return descriptionExceed;
    }

    public boolean isAdviceExceed() {
        return adviceExceed;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public void setKeywordMatch(String keywordMatch) {
        this.keywordMatch = keywordMatch;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public void setLogExample(String logExample) {
        this.logExample = logExample;
    }

    public void setDeviceNum(Integer deviceNum) {
        this.deviceNum = deviceNum;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setSplitSort(Integer splitSort) {
        this.splitSort = splitSort;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setDescriptionExceed(boolean descriptionExceed) {
        this.descriptionExceed = descriptionExceed;
    }

    public void setAdviceExceed(boolean adviceExceed) {
        this.adviceExceed = adviceExceed;
    }
}
