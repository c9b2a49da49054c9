/*
 * Each counter is a decimal string in its own Redis key. The private get, set, delete and change
 * helpers each borrow a pooled connection for one command, and getMulti reads many keys with one
 * MGET. Page counters return null when absent, while group and reverse counters map absence to 0.
 * Both setters must run before any other call.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.data.service.AggregateCounterService;
import cn.galvevio.api.data.service.CounterService;
import cn.galvevio.api.data.storage.StorageAble;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The graph's counters in Redis, one string key each: the page counters under
 * StorageAble.getCacheKey(id, counter_page_att / counter_page_fans), the group counters under
 * "&lt;gid&gt;.cgl" (likes) and "&lt;gid&gt;.cgm" (members), the reverse memberships under
 * "&lt;uid&gt;.&lt;flag&gt;.cgmr". The users' follower counters are those of the
 * AggregateCounterService. Redis errors (JedisException) reach the caller.
 */
public class CounterServiceImpl implements CounterService {

    private static final String GROUP_LIKE_SUFFIX = ".cgl";
    private static final String GROUP_MEMBER_SUFFIX = ".cgm";
    private static final String GROUP_MEMBER_REVERSE_SUFFIX = ".cgmr";

    private JedisPool jedisPool;
    private AggregateCounterService aggregateCounterService;

    @Override
    public int getApiFollowersCounter(long uid) {
        // Absent follower counters come back as 0 through the aggregate service.
        return aggregateCounterService.getFollowersCounter(uid);
    }

    @Override
    public Integer getPageAttentionCount(long uid) {
        // Null means the counter was never set, which callers can tell apart from 0.
        return get(pageAttentionKey(uid));
    }

    @Override
    public boolean setPageAttentionCount(long uid, int count) {
        return set(pageAttentionKey(uid), count);
    }

    @Override
    public boolean delPageAttentionCounter(long uid) {
        return delete(pageAttentionKey(uid));
    }

    @Override
    public Map<String, Integer> getMultiPageAttentionCount(long[] uids) {
        // The result is keyed by the cache key string rather than by id, and ids without a counter
        // are left out.
        return getMulti(uids, StorageAble.Type.counter_page_att);
    }

    @Override
    public long incrPageAttentionCounter(long uid) {
        // INCRBY starts a missing key at 0, so the first increment gives 1 and the first decrement
        // gives -1.
        return change(pageAttentionKey(uid), 1);
    }

    @Override
    public long decrPageAttentionCounter(long uid) {
        return change(pageAttentionKey(uid), -1);
    }

    @Override
    public Integer getPageFansCount(long pageId) {
        return get(pageFansKey(pageId));
    }

    @Override
    public boolean setPageFansCount(long pageId, int count) {
        return set(pageFansKey(pageId), count);
    }

    @Override
    public boolean delPageFansCounter(long pageId) {
        return delete(pageFansKey(pageId));
    }

    @Override
    public Map<String, Integer> getMultiPageFansCount(long[] pageIds) {
        return getMulti(pageIds, StorageAble.Type.counter_page_fans);
    }

    @Override
    public long incrPageFansCounter(long pageId) {
        return change(pageFansKey(pageId), 1);
    }

    @Override
    public long decrPageFansCounter(long pageId) {
        return change(pageFansKey(pageId), -1);
    }

    @Override
    public int incrGroupLikeCounter(long groupId) {
        // The long reply is cast to int, so values past the int range wrap.
        return (int) change(groupId + GROUP_LIKE_SUFFIX, 1);
    }

    @Override
    public Integer getGroupLikeCounter(long groupId) {
        return orZero(get(groupId + GROUP_LIKE_SUFFIX));
    }

    @Override
    public Map<Long, Integer> getGroupLikeCounters(long[] groupIds) {
        return getGroupCounters(groupIds, GROUP_LIKE_SUFFIX);
    }

    @Override
    public Integer getGroupMemberCounter(long groupId) {
        return orZero(get(groupId + GROUP_MEMBER_SUFFIX));
    }

    @Override
    public Map<Long, Integer> getGroupMemberCounters(long[] groupIds) {
        return getGroupCounters(groupIds, GROUP_MEMBER_SUFFIX);
    }

    @Override
    public boolean setGroupMemberCounter(long groupId, int count) {
        return set(groupId + GROUP_MEMBER_SUFFIX, count);
    }

    @Override
    public long incrGroupMemberReverseCounter(long toUid, int flag) {
        return change(groupMemberReverseKey(toUid, flag), 1);
    }

    @Override
    public long decrGroupMemberReverseCounter(long toUid, int flag) {
        return change(groupMemberReverseKey(toUid, flag), -1);
    }

    @Override
    public int getGroupMemberReverseCounter(long toUid, int flag) {
        return orZero(get(groupMemberReverseKey(toUid, flag)));
    }

    private static String pageAttentionKey(long uid) {
        return StorageAble.getCacheKey(uid, StorageAble.Type.counter_page_att);
    }

    private static String pageFansKey(long pageId) {
        return StorageAble.getCacheKey(pageId, StorageAble.Type.counter_page_fans);
    }

    /**
     * Example: toUid 42 and flag 1 give "42.1.cgmr"; each flag keeps its own counter.
     */
    private static String groupMemberReverseKey(long toUid, int flag) {
        return toUid + "." + flag + GROUP_MEMBER_REVERSE_SUFFIX;
    }

    private static Integer orZero(Integer count) {
        return count != null ? count : 0;
    }

    /**
     * Every group maps to its count, 0 when never counted.
     */
    private Map<Long, Integer> getGroupCounters(long[] groupIds, String suffix) {
        Map<Long, Integer> counters = new HashMap<Long, Integer>(groupIds.length);
        String[] keys = new String[groupIds.length];
        for (int i = 0; i < groupIds.length; i++) {
            keys[i] = groupIds[i] + suffix;
        }
        Map<String, Integer> found = getMulti(keys);
        // Every requested gid gets an entry, 0 when the key is missing; a duplicate gid yields one
        // entry.
        for (int i = 0; i < groupIds.length; i++) {
            counters.put(groupIds[i], orZero(found.get(keys[i])));
        }
        return counters;
    }

    private Map<String, Integer> getMulti(long[] ids, StorageAble.Type type) {
        String[] keys = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            keys[i] = StorageAble.getCacheKey(ids[i], type);
        }
        return getMulti(keys);
    }

    private Integer get(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            String count = jedis.get(key);
            return count != null ? Integer.valueOf(count) : null;
        }
    }

    /**
     * The keys that exist, with their counts.
     */
    private Map<String, Integer> getMulti(String[] keys) {
        Map<String, Integer> counts = new HashMap<String, Integer>(keys.length);
        // An empty array returns at once, because MGET needs at least one key.
        if (keys.length == 0) {
            return counts;
        }
        List<String> values;
        try (Jedis jedis = jedisPool.getResource()) {
            // MGET answers in key order with null for each missing key, so values.get(i) belongs
            // to keys[i].
            values = jedis.mget(keys);
        }
        for (int i = 0; i < keys.length; i++) {
            if (values.get(i) != null) {
                counts.put(keys[i], Integer.valueOf(values.get(i)));
            }
        }
        return counts;
    }

    private boolean set(String key, int count) {
        try (Jedis jedis = jedisPool.getResource()) {
            // SET replies "OK" on success, so any other reply gives false.
            return "OK".equals(jedis.set(key, String.valueOf(count)));
        }
    }

    private boolean delete(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // DEL's reply is ignored, so this is true whether or not the key existed.
            jedis.del(key);
            return true;
        }
    }

    private long change(String key, long delta) {
        try (Jedis jedis = jedisPool.getResource()) {
            // INCRBY is atomic on the server and fails if the stored value is not an integer.
            return jedis.incrBy(key, delta);
        }
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    public void setAggregateCounterService(AggregateCounterService aggregateCounterService) {
        this.aggregateCounterService = aggregateCounterService;
    }
}
