package cn.galvevio.api.data.service;

import java.util.Set;

/**
 * Special follows ("top friends").
 */
public interface TopFriendService {

    boolean isTopFriend(long fromUid, long toUid);

    /**
     * @return those of toUids fromUid marks as special
     */
    Set<Long> checkTopFriends(long fromUid, Set<Long> toUids);

    boolean destroyTopAttention(long fromUid, long toUid);
}
