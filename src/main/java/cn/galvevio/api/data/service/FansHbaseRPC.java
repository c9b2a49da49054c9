package cn.galvevio.api.data.service;

import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipCarrier;

/**
 * A user's fans in the key-list store: one row per followed uid, newest fan first. Times are in
 * milliseconds.
 */
public interface FansHbaseRPC {

    boolean addFan(long fromUid, long toUid, long time, int appId, long ip);

    /**
     * @param time the follow time the fan was added with
     */
    boolean delFans(long fromUid, long toUid, long time);

    /**
     * count fans from position index, with their follow times; null when the store fails.
     */
    UserAttentions getFansByCount(long uid, int index, int count);

    /**
     * count fan uids from position index, each once; result[0], when given, is set false if the
     * row held a uid twice.
     */
    long[] getFansUidByCount(long uid, int index, int count, boolean[] result);

    /**
     * The first 5000 fans with their source app and follow time.
     */
    UserFriendShipCarrier getFansAttributes(long id);

    /**
     * The fans who followed after oldTime and up to newTime, from offset on, at most count (a
     * negative count is 5000).
     */
    UserFriendShipCarrier getFansBetweenAddtimes(long id, long newTime, long oldTime, int offset, int count);
}
