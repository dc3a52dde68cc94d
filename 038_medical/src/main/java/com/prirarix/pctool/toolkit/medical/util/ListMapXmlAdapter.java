package com.prirarix.pctool.toolkit.medical.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB 适配器：AP结果列表（List&lt;HashMap&gt;）的每一组AP结果写成一组 entry（key/value）元素，读回时还原为 HashMap。
 * JAXB 把集合属性上的适配器用于集合的每一项。
 */
public class ListMapXmlAdapter extends XmlAdapter<ListMapXmlAdapter.Entries, HashMap<String, String>> {

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entries {
        @XmlElement(name = "entry")
        private List<Entry> entries = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry {
        private String key;
        private String value;
    }

    @Override
    public HashMap<String, String> unmarshal(Entries entries) {
        if (entries == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        for (Entry entry : entries.entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }

    @Override
    public Entries marshal(HashMap<String, String> map) {
        if (map == null) {
            return null;
        }
        Entries entries = new Entries();
        for (Map.Entry<String, String> item : map.entrySet()) {
            Entry entry = new Entry();
            entry.key = item.getKey();
            entry.value = item.getValue();
            entries.entries.add(entry);
        }
        return entries;
    }
}
