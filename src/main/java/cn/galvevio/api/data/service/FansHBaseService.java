package cn.galvevio.api.data.service;

import cn.galvevio.api.user.UserAttentions;

/**
 * Paged and ranged reads of a user's fan row in the key-list store (the row {@link FansHbaseRPC}
 * writes), newest fan first; follow times in milliseconds.
 */
public interface FansHBaseService {

    /**
     * count fans from position cursor, with their follow times.
     */
    UserAttentions getFans(long uid, int cursor, int count);

    /**
     * The fans after the one at (cursor, filterUid), i.e. who followed before the time cursor, or
     * at it with a larger uid; a filterUid of 0 starts at the time cursor itself. lastAddtime is
     * the follow time of the last fan given, the cursor of the next page.
     */
    UserAttentions getFansByKey(long uid, long filterUid, long cursor, int offset, int count);

    /**
     * The fans whose columns lie from lowKey (included) to highKey (excluded).
     */
    UserAttentions getFansBetweenKeys(long uid, byte[] lowKey, byte[] highKey, int offset, int count);

    /**
     * The earliest count fans who followed at or after regTime, earliest first.
     */
    long[] getFansByRegTime(long uid, long regTime, int count);
}
