/*
 * Stands in for the maker's whitelist service (com.weibo.api.auth.whitelist), which hands out
 * named lists of entries. This one answers from its settings: each list is a comma-separated
 * value, keyed by the list's name (the graph.whitelist.* settings of graph.properties).
 */
package com.weibo.api.auth.whitelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhiteListService {
    private volatile Map<String, List<WhiteIP>> whiteLists = Collections.emptyMap();

    /**
     * @param settings list name to its entries, separated by commas.
     */
    public void setWhiteLists(Map<String, String> settings) {
        Map<String, List<WhiteIP>> lists = new HashMap<String, List<WhiteIP>>();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            List<WhiteIP> entries = new ArrayList<WhiteIP>();
            if (setting.getValue() != null) {
                for (String entry : setting.getValue().split(",")) {
                    if (!entry.trim().isEmpty()) {
                        entries.add(new WhiteIP(entry.trim()));
                    }
                }
            }
            lists.put(setting.getKey(), Collections.unmodifiableList(entries));
        }
        this.whiteLists = lists;
    }

    /**
     * @return the entries of the named list; empty for a list not set.
     */
    public List<WhiteIP> getWhiteList(String name) {
        List<WhiteIP> entries = whiteLists.get(name);
        return entries == null ? Collections.<WhiteIP>emptyList() : entries;
    }
}
