/*
 * Holds a list of CustomFieldItem entries for JAXB, which reads and writes the fields directly
 * rather than going through the accessors.
 */
package com.prirarix.pctool.toolkit.medical.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomField {

    /**
     * Marshals as a customFieldItemList wrapper element with one customFieldItem element per
     * entry, and the list starts empty rather than null.
     */
    @XmlElementWrapper(name = "customFieldItemList")
    @XmlElement(name = "customFieldItem")
    private List<CustomFieldItem> customFieldItemList = new ArrayList<>();

    public List<CustomFieldItem> getCustomFieldItemList() {
        return customFieldItemList;
    }

    public void setCustomFieldItemList(List<CustomFieldItem> customFieldItemList) {
        this.customFieldItemList = customFieldItemList;
    }

}
