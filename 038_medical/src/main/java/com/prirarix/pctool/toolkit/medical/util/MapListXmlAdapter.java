package com.prirarix.pctool.toolkit.medical.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB 适配器：报告数据 Map 写成 entry 列表。值可以是报告脚本给出的任意 JSON 结构（字符串、数字、列表、嵌套 Map），
 * 以 JSON 文本保存，读回时由 Gson 还原成与脚本结果解析时相同的类型。
 */
public class MapListXmlAdapter extends XmlAdapter<MapListXmlAdapter.Entries, HashMap<String, Object>> {

    private static final Gson GSON = new Gson();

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
    public HashMap<String, Object> unmarshal(Entries entries) {
        if (entries == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Entry entry : entries.entries) {
            map.put(entry.key, GSON.fromJson(entry.value, Object.class));
        }
        return map;
    }

    @Override
    public Entries marshal(HashMap<String, Object> map) {
        if (map == null) {
            return null;
        }
        Entries entries = new Entries();
        for (Map.Entry<String, Object> item : map.entrySet()) {
            Entry entry = new Entry();
            entry.key = item.getKey();
            entry.value = GSON.toJson(item.getValue());
            entries.entries.add(entry);
        }
        return entries;
    }
}
