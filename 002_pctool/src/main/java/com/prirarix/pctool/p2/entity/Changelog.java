/*
 * JAXB-bound changelog document with an overview attribute and an ordered list of items wrapped in
 * a changelogItems element. Field access means binding reads and writes the fields directly
 * instead of going through the accessors.
 */
package com.prirarix.pctool.p2.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 升级日志.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Changelog {

    /**
     * Mapped to an attribute of the root element, not to a child element.
     */
    @XmlAttribute
    private String overview;

    /**
     * 升级日志.
     */
    @XmlElementWrapper(name = "changelogItems")
    @XmlElement(name = "changelogItem")
    private List<ChangelogItem> changelogItems = new ArrayList<>();

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove entries change this object.
     */
    public List<ChangelogItem> getChangelogItems() {
        return changelogItems;
    }

    /**
     * Replaces the list reference; ChangelogScrollPane's filter uses this to attach a newly
     * filtered list to a fresh instance.
     */
    public void setChangelogItems(List<ChangelogItem> changelogItems) {
        this.changelogItems = changelogItems;
    }
}
