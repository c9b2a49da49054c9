/*
 * Rejects a uid that equals a Long in the roster, reusing the set and command handling of
 * UidRejectGeneralStrategy.
 */
package com.weibo.graph.strategy;

import com.google.gson.JsonPrimitive;

import java.util.Collection;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * reject uid by roster.
 *
 * <p><b>NON-THREADSAFE</b>.</p>
 */
public final class UidRejectByRosterStrategy extends UidRejectGeneralStrategy<Long> {
    public UidRejectByRosterStrategy(@Nonnull Collection<Long> roster) {
        super(checkNotNull(roster, "roster"));
    }

    @Override
    protected Long convertJsonPrimitive(@Nonnull JsonPrimitive jsonPrimitive) {
        // getAsLong also parses string primitives, so "12" gives 12L.
        return jsonPrimitive.getAsLong();
    }
}
