/*
 * Holds the map that MedicalTask.reportHandle parses from the JSON returned by the script call
 * getReportMap() and then marshals to detection-report.xml.
 */
package com.prirarix.pctool.toolkit.medical.domain;

import com.prirarix.pctool.toolkit.medical.util.MapListXmlAdapter;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionReport {

    /**
     * JAXB converts this map through MapListXmlAdapter. When the script call or parsing fails, the
     * map stays at its initial empty value.
     */
    @XmlJavaTypeAdapter(MapListXmlAdapter.class)
    private HashMap<String, Object> reportMap = new HashMap<>();

    public HashMap<String, Object> getReportMap() {
        return reportMap;
    }

    public void setReportMap(HashMap<String, Object> reportMap) {
        this.reportMap = reportMap;
    }

}
