/*
 * Holds the mutes of one source user across scopes and can split them into per-scope groups of the
 * same source.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.EnumMap;
import java.util.Map;

/**
 * Mutes of one source user, possibly of several scopes.
 */
public class Mutes extends Relations<Mute> {

    private static final long serialVersionUID = -4503624457616913604L;

    public static Mutes forSource(IdUser source) {
        return new Mutes(checkNotNull(source, "source must not be null"), 10);
    }

    public static Mutes forSource(IdUser source, int initialCapacity) {
        return new Mutes(checkNotNull(source, "source must not be null"), initialCapacity);
    }

    public static Mutes emptyMasksForSource(IdUser source) {
        return new Mutes(checkNotNull(source, "source must not be null"), 0);
    }

    private Mutes(IdUser source, int initialCapacity) {
        super(source, initialCapacity);
    }

    /**
     * These mutes grouped by scope, each group in list order. Only scopes with mutes are keys.
     */
    public Map<Mute.Scope, Mutes> excludes() {
        // EnumMap keeps the keys in Scope declaration order; with no mutes the map comes back
        // empty.
        Map<Mute.Scope, Mutes> excludes = new EnumMap<Mute.Scope, Mutes>(Mute.Scope.class);
        for (Mute mute : this) {
            Mutes scoped = excludes.get(mute.scope());
            if (scoped == null) {
                // The first mute of a scope starts its group with the same source and the default
                // capacity 10; e.g. FOLLOWINGS a, PAGES b, FOLLOWINGS c gives FOLLOWINGS [a, c]
                // and PAGES [b].
                scoped = forSource(source());
                excludes.put(mute.scope(), scoped);
            }
            scoped.add(mute);
        }
        return excludes;
    }
}
