/*
 * Holds the hardware identifiers behind an ESN (CPU id, mainboard serial, disk serial and a
 * cloud-terminal flag) and turns them into ESN strings. Each string is the character 0 followed by
 * Sha256Utils' hex digest of the CPU id, with or without the mainboard serial appended. Equality
 * needs a non-empty CPU id on both sides and compares the fields that suit this object's flag.
 */
package com.prirarix.pctool.login.esn;

import com.prirarix.pctool.login.util.Sha256Utils;

import org.apache.commons.lang.StringUtils;

/**
 * 为原厂拿到PC ESN信息，依赖的关键信息是： CPU签名，主板ID,云终端判别标识
 */
public class EsnObj {

    /**
     * Length a stored ESN must have for toString(String) to produce a value.
     */
    private static final int DEFAULT_ESN_LEN = 65;

    /**
     * cpu处理器ID.
     */
    private String cpuProcessorId = "";

    /**
     * 主板ID:序列号(SN).
     */
    private String mainboardId = "";

    /**
     * 硬盘序列号.
     */
    private String diskSerialNumber = "";

    /**
     * 是否是云终端，true 标识是云终端；false标识是标准PC机.
     */
    private boolean isCloudDeskFlg = false;

    public boolean isCloudDesk() {
        return isCloudDeskFlg;
    }

    public void setCloudDesk(boolean isCloudDeskFlag) {
        this.isCloudDeskFlg = isCloudDeskFlag;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EsnObj)) {
            return false;
        }
        EsnObj esnobj = (EsnObj) obj;
        if (StringUtils.isEmpty(cpuProcessorId) || StringUtils.isEmpty(esnobj.cpuProcessorId)) {
            return false;
        }
        // The branch follows only this object's flag; the other object's flag is not compared. A
        // cloud terminal compares CPU id and disk serial and ignores the mainboard.
        if (isCloudDeskFlg) {
            return esnobj.cpuProcessorId.equals(cpuProcessorId)
                    && esnobj.diskSerialNumber.equals(diskSerialNumber);

        } else {
            // A physical PC must have both a mainboard and a disk serial of its own before all
            // three fields are compared.
            if (StringUtils.isEmpty(mainboardId) || (StringUtils.isEmpty(diskSerialNumber))) {
                return false;
            }
            return esnobj.cpuProcessorId.equals(cpuProcessorId) && esnobj.mainboardId.equals(mainboardId)
                    && esnobj.diskSerialNumber.equals(diskSerialNumber);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard 31-based combination. 1231 and 1237 are the values Boolean.hashCode uses for
        // true and false.
        result = prime * result + ((cpuProcessorId == null) ? 0 : cpuProcessorId.hashCode());
        result = prime * result + ((diskSerialNumber == null) ? 0 : diskSerialNumber.hashCode());
        result = prime * result + (isCloudDeskFlg ? 1231 : 1237);
        result = prime * result + ((mainboardId == null) ? 0 : mainboardId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The ids are joined without a separator. With CPU ABC and an empty mainboard, this hashes
        // the same text ABC that cpuIdtoString hashes.
        String esnNumber = cpuProcessorId + mainboardId;
        // A char followed by a String is string concatenation, not arithmetic, so the result
        // starts with 0.
        return '0' + Sha256Utils.sha256AsHex(esnNumber);
    }

    public String toString(String esnStr) {
        String esnNumber = cpuProcessorId + mainboardId;
        // Unlike toString(), this returns an empty string when the passed ESN is null or not 65
        // characters long. The passed value is only length-checked, never hashed.
        if (null == esnStr || DEFAULT_ESN_LEN != esnStr.length()) {
            return "";
        }
        return '0' + Sha256Utils.sha256AsHex(esnNumber);
    }

    public String cpuIdtoString() {
        String esnNumber = cpuProcessorId;
        return '0' + Sha256Utils.sha256AsHex(esnNumber);
    }

    public void setCpuProcessorId(String cpuProcessorId) {
        this.cpuProcessorId = cpuProcessorId;
    }

    public String getCpuProcessorId() {
        return cpuProcessorId;
    }

    public void setMainboardId(String mainboardId) {
        this.mainboardId = mainboardId;
    }

    public String getMainboardId() {
        return mainboardId;
    }

    public void setDiskSerialNumber(String diskSerialNumber) {
        this.diskSerialNumber = diskSerialNumber;
    }

    public String getDiskSerialNumber() {
        return diskSerialNumber;
    }
}
