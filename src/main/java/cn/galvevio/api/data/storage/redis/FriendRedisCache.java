package cn.galvevio.api.data.storage.redis;

import cn.galvevio.api.user.UserAttentions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Each user's followings as a Redis hash "&lt;uid&gt;.fdrc": a field per followed uid, plus the
 * field "0" that marks the set as loaded (so an empty set is known too). Without the marker the
 * set is unknown. Failures reach the caller as JedisException.
 */
public class FriendRedisCache {

    private static final String KEY_SUFFIX = ".fdrc";
    private static final String LOADED = "0";
    private static final String MEMBER = "1";

    /**
     * Adds the fields only when the set is loaded, so a missing set never becomes a partial one.
     */
    private static final String ADD_IF_LOADED = "if redis.call('hexists', KEYS[1], '" + LOADED + "') == 1 then "
            + "for i = 1, #ARGV do redis.call('hset', KEYS[1], ARGV[i], '" + MEMBER + "') end end return 1";

    private JedisPool jedisPool;

    /**
     * The followed uids, in no order; null when the set is not loaded.
     */
    public UserAttentions hgetAllFriends(long uid) throws JedisException {
        Map<String, String> fields;
        try (Jedis jedis = jedisPool.getResource()) {
            fields = jedis.hgetAll(key(uid));
        }
        if (!fields.containsKey(LOADED)) {
            return null;
        }
        long[] friends = new long[fields.size() - 1];
        int i = 0;
        for (String field : fields.keySet()) {
            if (!LOADED.equals(field)) {
                friends[i++] = Long.parseLong(field);
            }
        }
        return new UserAttentions(uid, friends, friends.length);
    }

    /**
     * @return the number of followings, -1 when the set is not loaded
     */
    public int getCount(long uid) throws JedisException {
        try (Jedis jedis = jedisPool.getResource()) {
            return (int) (jedis.hlen(key(uid)) - 1);
        }
    }

    /**
     * @return those of toUids that uid follows; null when the set is not loaded
     */
    public Set<Long> isFriends(long uid, long[] toUids) throws JedisException {
        String[] fields = new String[toUids.length + 1];
        fields[0] = LOADED;
        for (int i = 0; i < toUids.length; i++) {
            fields[i + 1] = String.valueOf(toUids[i]);
        }
        List<String> values;
        try (Jedis jedis = jedisPool.getResource()) {
            values = jedis.hmget(key(uid), fields);
        }
        if (values.get(0) == null) {
            return null;
        }
        Set<Long> friends = new HashSet<Long>();
        for (int i = 0; i < toUids.length; i++) {
            if (values.get(i + 1) != null) {
                friends.add(toUids[i]);
            }
        }
        return friends;
    }

    /**
     * Adds toUids to a loaded set; a set not loaded stays so.
     */
    public boolean setFriendFields(long uid, long[] toUids) throws JedisException {
        if (toUids.length == 0) {
            return true;
        }
        List<String> fields = new ArrayList<String>(toUids.length);
        for (long toUid : toUids) {
            fields.add(String.valueOf(toUid));
        }
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.eval(ADD_IF_LOADED, Collections.singletonList(key(uid)), fields);
        }
        return true;
    }

    public boolean delFriendFields(long uid, long[] toUids) throws JedisException {
        if (toUids.length == 0) {
            return true;
        }
        String[] fields = new String[toUids.length];
        for (int i = 0; i < toUids.length; i++) {
            fields[i] = String.valueOf(toUids[i]);
        }
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.hdel(key(uid), fields);
        }
        return true;
    }

    public boolean deleteAll(long uid) throws JedisException {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.del(key(uid));
        }
        return true;
    }

    /**
     * Replaces the set with toUids, marked as loaded.
     */
    public boolean setAll(long uid, long[] toUids) throws JedisException {
        Map<String, String> fields = new HashMap<String, String>(toUids.length + 1);
        fields.put(LOADED, MEMBER);
        for (long toUid : toUids) {
            fields.put(String.valueOf(toUid), MEMBER);
        }
        try (Jedis jedis = jedisPool.getResource()) {
            Transaction transaction = jedis.multi();
            transaction.del(key(uid));
            transaction.hmset(key(uid), fields);
            transaction.exec();
        }
        return true;
    }

    private static String key(long uid) {
        return uid + KEY_SUFFIX;
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }
}
