package com.prirarix.pctool.p2.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

import lombok.Data;

/**
 * 升级日志条目: one version of a feature, its date and its list of changes.
 * In XML: {@code <changelogItem version="1.2.0" date="2020-05-01"><changeItem>...</changeItem></changelogItem>}.
 * Items sort by version.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ChangelogItem implements Comparable<ChangelogItem> {

    /**
     * 版本号.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(VersionAdapter.class)
    private Version version;

    /**
     * 发布日期.
     */
    @XmlAttribute
    private String date;

    /**
     * 变更明细.
     */
    @XmlElement(name = "changeItem")
    private List<String> changeItems = new ArrayList<>();

    /**
     * The version as text for the web pages (the JSON of an OSGi Version is an object); set from
     * getFormatVersion() before the item is sent.
     */
    @XmlTransient
    private String formatVersion;

    public String getFormatVersion() {
        return version != null ? version.toString() : formatVersion;
    }

    @Override
    public int compareTo(ChangelogItem o) {
        return version.compareTo(o.getVersion());
    }

    /**
     * Maps the version text of the XML to an OSGi Version and back.
     */
    public static class VersionAdapter extends XmlAdapter<String, Version> {

        @Override
        public Version unmarshal(String v) {
            return Version.parseVersion(v);
        }

        @Override
        public String marshal(Version v) {
            return v == null ? null : v.toString();
        }
    }
}
