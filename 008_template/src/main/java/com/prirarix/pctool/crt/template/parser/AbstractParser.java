/*
 * Base class for the template parsers, giving them path formatting and a helper that removes
 * collect entries with repeated commands.
 */
package com.prirarix.pctool.crt.template.parser;

import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateNamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractParser<T> implements IParse<T> {

    /**
     * Fills the placeholder in the named pattern with path via String.format.
     */
    public String formatFeaturePath(TemplateNamed named, String path) {
        return String.format(named.getNamed(), path);
    }

    /**
     * Keeps one entry per getCmd value, and a later entry replaces an earlier one. The result
     * order is not kept. Null is returned instead of an empty list when the input is null or
     * empty.
     */
    protected List<CollectEntry> duplicateRemoval(List<CollectEntry> collectEntryList) {
        Map<String, CollectEntry> collectMap = new ConcurrentHashMap<>();
        if (null != collectEntryList && !collectEntryList.isEmpty()) {
            collectEntryList.forEach(collectEntry-> collectMap.put(collectEntry.getCmd(), collectEntry));
        }
        Collection<CollectEntry> vCol = collectMap.values();
        if (!vCol.isEmpty()) {
            return new ArrayList<>(vCol);
        }
        return null;
    }
}
