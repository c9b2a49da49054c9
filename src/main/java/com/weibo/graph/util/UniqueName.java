package com.weibo.graph.util;

import java.util.concurrent.ConcurrentMap;

/**
 * A name that is unique within the map it registers in: a second instance with a name already in
 * the map is rejected with IllegalArgumentException.
 */
public class UniqueName {

    private final String name;

    public UniqueName(ConcurrentMap<String, Boolean> map, String name) {
        GenericUtil.checkNotNull(map, "map");
        GenericUtil.checkNotNull(name, "name");
        if (map.putIfAbsent(name, Boolean.TRUE) != null) {
            throw new IllegalArgumentException(String.format("'%s' is already in use", name));
        }
        this.name = name;
    }

    public final String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
