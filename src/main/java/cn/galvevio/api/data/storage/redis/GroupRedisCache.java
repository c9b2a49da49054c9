/*
 * Keeps, per user and flag, a Redis list of member strings, plus a short-lived marker key showing
 * that a set-caching run is in progress. Every method builds its key from toUid and flag and picks
 * one server by the CRC32 of the decimal uid modulo consistNum. It then runs a single Redis
 * command on that server. Writes retry up to three times on JedisException and report success as a
 * boolean, while reads try once and fall back to a fixed value. Before any call, consistNum must
 * be positive and match the server list, set either through setJedisPort or through setServers and
 * setConsistNum together.
 */
package cn.galvevio.api.data.storage.redis;

import cn.galvevio.api.commons.redis.jedis.JedisPort;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.storage.StorageAble.Type;
import cn.galvevio.api.util.FriendshipStatLogItem;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipStatModule;

import java.util.Collections;
import java.util.List;

import redis.clients.jedis.exceptions.JedisException;

public class GroupRedisCache {

    /**
     * Divisor for shard selection; a value of zero makes getServerNum throw ArithmeticException.
     */
    private int consistNum;

    private List<JedisPort> servers;

    // Seconds, as expire takes them: ten minutes.
    private final static int SET_CACHING_EXPIRE = 10*60;

    /**
     * Pushes all given strings to the head of the list in one lpush, so the last argument ends up
     * first; e.g. pushing "a","b" onto ["c"] gives ["b","a","c"]. Returns false only after three
     * failed attempts, each one logged.
     */
    public boolean addGroupMemberReverse(long toUid, int flag, String... uidGid) {
        String key = StorageAble.getCacheKey(toUid + "." + flag, Type.group_member_reverse);
        JedisPort con = getServer(toUid);
        // The retry count is local, so each call gets its own three tries, and a failed attempt is
        // retried at once with no pause.
        int reTry = 3;

        while (reTry > 0) {
            try {
                con.lpush(key, uidGid);
                return true;
            } catch (JedisException e) {
                ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.CACHE, "Redis Command llen or lpush", FriendshipHallMark.ADD)
                        .detail(Pair.of("exception", e))
                        .detail(Pair.of("key", key))
                        .build());
                reTry--;
            }
        }
        return false;
    }

    /**
     * Removes every occurrence of uidGid, since lrem with count 0 drops all equal elements;
     * removing an element that is not there still returns true.
     */
    public boolean delGroupMemberReverse(long toUid, int flag, String uidGid) {
        String key = StorageAble.getCacheKey(toUid + "." + flag, Type.group_member_reverse);
        JedisPort con = getServer(toUid);
        int reTry = 3;

        while (reTry > 0) {
            try {
                con.lrem(key, 0, uidGid);
                return true;
            } catch (JedisException e) {
                ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.CACHE, "Redis Command lrem", FriendshipHallMark.DEL)
                        .detail(Pair.of("exception", e))
                        .detail(Pair.of("key", key))
                        .build());
                reTry--;
            }
        }

        return false;
    }

    /**
     * Reads a page by position with an inclusive stop of cursor + count - 1, so cursor 20 and
     * count 10 read indexes 20 to 29. With cursor 0 and count 0 the stop is -1, which Redis reads
     * as the last element, so the whole list comes back. Failure yields an empty list.
     */
    public List<String> getGroupMemberReverse(long toUid, int cursor, int count, int flag) {
        String key = StorageAble.getCacheKey(toUid + "." + flag, Type.group_member_reverse);
        JedisPort con = getServer(toUid);
        try {
            return con.lrange(key, cursor, cursor + count - 1);
        } catch (JedisException e) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.CACHE, "Redis Command lrange", FriendshipHallMark.QUERY)
                    .detail(Pair.of("exception", e))
                    .detail(Pair.of("key", key))
                    .build());
            return Collections.emptyList();
        }
    }

    /**
     * A missing key counts as length 0, and so does a failed call; intValue truncates lengths
     * beyond the int range.
     */
    public int groupMemberReverseCounter(long toUid, int flag) {
        String key = StorageAble.getCacheKey(toUid + "." + flag, Type.group_member_reverse);
        JedisPort con = getServer(toUid);
        try {
            return con.llen(key).intValue();
        } catch (JedisException e) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.CACHE, "Redis Command llen", FriendshipHallMark.QUERY)
                    .detail(Pair.of("exception", e))
                    .detail(Pair.of("key", key))
                    .build());
            return 0;
        }
    }

    /**
     * On failure this reports true, so a caller checking existence keeps treating the list as
     * present rather than absent.
     */
    public boolean existKeyForGrouMemberReverse(long toUid, int flag) {
        String key = StorageAble.getCacheKey(toUid + "." + flag, Type.group_member_reverse);
        JedisPort con = getServer(toUid);
        try {
            return con.exists(key);
        } catch (JedisException e) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.CACHE, "Redis Command exist", FriendshipHallMark.QUERY)
                    .detail(Pair.of("exception", e))
                    .detail(Pair.of("key", key))
                    .build());
            return true;
        }
    }

    /**
     * The expiry is applied only when set returns true, and the ten-minute limit clears the marker
     * even if endSetCaching is never called.
     */
    public void startSetCaching(long toUid, int flag) {
        String key = StorageAble.getCacheKey(toUid + "." + flag, Type.group_member_reverse_set_caching);
        JedisPort con = getServer(toUid);
        try {
            if (con.set(key, true)) {
                con.expire(key, SET_CACHING_EXPIRE);
            }
        } catch (JedisException e) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.CACHE, "Redis Command set", FriendshipHallMark.ADD)
                    .detail(Pair.of("exception", e))
                    .detail(Pair.of("key", key))
                    .build());
        }
    }

    /**
     * Clears the marker written by startSetCaching; a failure is only logged, and the marker then
     * lasts until its expiry.
     */
    public void endSetCaching(long toUid, int flag) {
        String key = StorageAble.getCacheKey(toUid + "." + flag, Type.group_member_reverse_set_caching);
        JedisPort con = getServer(toUid);
        try {
            con.del(key);
        } catch (JedisException e) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.CACHE, "Redis Command del", FriendshipHallMark.DEL)
                    .detail(Pair.of("exception", e))
                    .detail(Pair.of("key", key))
                    .build());
        }
    }

    /**
     * Reports whether the marker exists; on failure it reports false, the opposite default from
     * existKeyForGrouMemberReverse.
     */
    public boolean setCaching(long toUid, int flag) {
        String key = StorageAble.getCacheKey(toUid + "." + flag, Type.group_member_reverse_set_caching);
        JedisPort con = getServer(toUid);
        try {
            return con.exists(key);
        } catch (JedisException e) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.CACHE, "Redis Command exists", FriendshipHallMark.QUERY)
                    .detail(Pair.of("exception", e))
                    .detail(Pair.of("key", key))
                    .build());
            return false;
        }
    }

    public int getConsistNum() {
        return consistNum;
    }

    public void setConsistNum(int consistNum) {
        this.consistNum = consistNum;
    }

    /**
     * Replaces only the list; consistNum keeps its earlier value, so it must be set separately to
     * match.
     */
    public void setServers(List<JedisPort> servers) {
        this.servers = servers;
    }

    private JedisPort getServer(long uid) {
        return servers.get(getServerNum(uid));
    }

    /**
     * Hashes the uid's decimal text rather than its binary form, so a uid maps to the same index
     * as long as consistNum stays the same.
     */
    private int getServerNum(long uid) {
        return Util.crc32(Long.toString(uid).getBytes()) % consistNum;
    }

    /**
     * Ties consistNum to the list size, so the modulus always equals the number of servers.
     */
    public void setJedisPort(List<JedisPort> servers) {
        this.servers = servers;
        this.consistNum = servers.size();
    }

    /**
     * Stops at the first server that is not alive; an empty list gives true.
     */
    public boolean isAlive() {
        for (JedisPort server : servers) {
            if (!server.isAlive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prints the shard index a fixed uid would get with eight servers.
     */
    public static void main(String[] args) {
        System.out.println(Util.crc32(Long.toString(1772390053L).getBytes()) % 8);
    }
}
