/*
 * One entry of detection-template.xml, made of a name and the function call text with its
 * arguments. MedicalTask.collect passes that text to CollectService.eval, which must return the
 * item's result as a JSON string.
 */
package com.prirarix.pctool.toolkit.medical.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 检测项模板Domain
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionItem {

    /**
     * 检测项名称
     */
    private String detectionName;

    /**
     * 检测函数（包含入参）
     */
    private String detectionFunction;

    public String getDetectionName() {
        return detectionName;
    }

    public void setDetectionName(String detectionName) {
        this.detectionName = detectionName;
    }

    /**
     * The text is evaluated exactly as written, in the script context loaded by
     * MedicalTask.loadScript.
     */
    public String getDetectionFunction() {
        return detectionFunction;
    }

    public void setDetectionFunction(String detectionFunction) {
        this.detectionFunction = detectionFunction;
    }

}
