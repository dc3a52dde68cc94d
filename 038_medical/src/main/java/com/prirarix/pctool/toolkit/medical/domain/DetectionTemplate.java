/*
 * Root of detection-template.xml, which MedicalTask.collect unmarshals and then walks in list
 * order, evaluating each item's function.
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
 * DetectionTemplate
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionTemplate {

    /**
     * Starts empty, so a template with no items runs no detection scripts but still produces the
     * result and report files.
     */
    @XmlElementWrapper(name = "detectionItemList")
    @XmlElement(name = "detectionItem")
    private List<DetectionItem> detectionItemList = new ArrayList<>();

    public List<DetectionItem> getDetectionItemList() {
        return detectionItemList;
    }

    public void setDetectionItemList(List<DetectionItem> detectionItemList) {
        this.detectionItemList = detectionItemList;
    }

}
