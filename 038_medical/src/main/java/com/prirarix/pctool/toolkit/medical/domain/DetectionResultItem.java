/*
 * Holds the result of one detection item. Gson parses it from the JSON a detection function
 * returns, and it is then marshalled into detection-result.xml as part of DetectionResultTemplate.
 */
package com.prirarix.pctool.toolkit.medical.domain;

import com.prirarix.pctool.toolkit.medical.util.ListMapXmlAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 单组检测项检测结果
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionResultItem {

    /**
     * Both collections start empty because Gson builds objects through this no-argument
     * constructor. A result JSON without acMap or apResultList therefore still gives empty
     * collections, not null.
     */
    public DetectionResultItem() {
        apResultList = new ArrayList<HashMap<String, String>>();
        acMap = new HashMap<String, String>();
    }

    /**
     * 存储采集到的AC结果。
     * 只存在1组AC结果，用Map结构存储，key为字段名称，value为字段值
     */
    private Map<String, String> acMap;

    /**
     * 存储采集到的多组AP结果。
     * 存在多组AP结果，用List结构存储，List的索引为组索引，每组AP结果用Map结构存储，key为字段名称，value为字段值
     */
    @XmlJavaTypeAdapter(ListMapXmlAdapter.class)
    private List<HashMap<String, String>> apResultList;

    /**
     * Taken as-is from the result JSON and written out unchanged with the rest of the item.
     */
    private String apFieldXmlName;

    public Map<String, String> getAcMap() {
        return acMap;
    }

    public void setAcMap(Map<String, String> acMap) {
        this.acMap = acMap;
    }

    public List<HashMap<String, String>> getApResultList() {
        return apResultList;
    }

    public void setApResultList(List<HashMap<String, String>> apResultList) {
        this.apResultList = apResultList;
    }

    public String getApFieldXmlName() {
        return apFieldXmlName;
    }

    public void setApFieldXmlName(String apFieldXmlName) {
        this.apFieldXmlName = apFieldXmlName;
    }

}
