package com.weibo.graph.strategy;

import cn.galvevio.api.commons.util.ApiUtil;

import com.google.gson.JsonPrimitive;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * User ids are mapped to a table sequence by hashing them over the table count.
 * This strategy leads to rejection if the resolved table sequence of a user is within a given set.
 * <p>
 * The rejected table sequences are given on construction and can be updated through a manipulation interface.
 * </p>
 *
 * <p><b>NON-THREADSAFE</b>.</p>
 */
public final class UidRejectByTableSequenceStrategy extends UidRejectGeneralStrategy<Integer> {
    private final int tableCount;

    public UidRejectByTableSequenceStrategy(@Nonnull Collection<Integer> tables, int tableCount) {
        super(checkNotNull(tables, "tables"));
        // A non-positive count is rejected before any mapping.
        checkArgument(tableCount > 0, "table count must be > 0");
        this.tableCount = tableCount;
    }

    @Override
    protected boolean matches(@Nullable Object user) {
        // Non-Long users are never rejected.
        if (user == null || !(user instanceof Long)) {
            return false;
        } else {
            final Long id = (Long) user;
            return super.matches(mapUserToDatabaseTable(id));
        }
    }

    private int mapUserToDatabaseTable(Long user) {
        // The +1 shifts the result of getHash4split up by one; table numbers in the roster must
        // use this shifted numbering.
        return ApiUtil.getHash4split(user, tableCount) + 1;
    }

    @Override
    protected Integer convertJsonPrimitive(@Nonnull JsonPrimitive jsonPrimitive) {
        // Roster values are table numbers, not uids.
        return jsonPrimitive.getAsInt();
    }
}
