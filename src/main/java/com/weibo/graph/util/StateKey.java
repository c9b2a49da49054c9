/*
 * Keys for StateMap slots. Every StateKey passes the same static name registry to UniqueName.
 */
package com.weibo.graph.util;

import java.util.concurrent.ConcurrentHashMap;

public final class StateKey<T> extends UniqueName {

    private static final ConcurrentHashMap<String, Boolean> names = new ConcurrentHashMap<String, Boolean>();
    
    public StateKey(String name) {
        super(names, name);
    }
}
