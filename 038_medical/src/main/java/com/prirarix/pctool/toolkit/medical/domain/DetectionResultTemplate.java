/*
 * Root of detection-result.xml. MedicalTask.collect appends one DetectionResultItem per template
 * entry, so position i matches detection item i, and it writes the file only after every item has
 * succeeded.
 */
package com.prirarix.pctool.toolkit.medical.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 检测结果模板Domain类
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionResultTemplate {

    /**
     * Initialized here so that collect can append without a null check. It marshals as a
     * detectionResultItemList wrapper around detectionResultItem elements.
     */
    public DetectionResultTemplate() {
        detectionResultItemList = new ArrayList<>();
    }

    /**
     * 综合所有采集项采集到的结果
     */
    @XmlElementWrapper(name = "detectionResultItemList")
    @XmlElement(name = "detectionResultItem")
    private List<DetectionResultItem> detectionResultItemList;

    public List<DetectionResultItem> getDetectionResultItemList() {
        return detectionResultItemList;
    }

    public void setDetectionResultItemList(List<DetectionResultItem> detectionResultItemList) {
        this.detectionResultItemList = detectionResultItemList;
    }

}
