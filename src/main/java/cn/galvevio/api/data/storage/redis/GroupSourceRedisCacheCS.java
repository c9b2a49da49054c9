package cn.galvevio.api.data.storage.redis;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.common.base.Preconditions;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

/**
 * The group source cache service: one Redis hash per fromUid ("<fromUid>.gs"), one field per
 * toUid, whose value is the gid set in the bytes the caller gives. Entries do not expire. A Redis
 * error is logged and answered as a failed write or a miss.
 */
public class GroupSourceRedisCacheCS {

    private static final String KEY_SUFFIX = ".gs";

    private JedisPool jedisPool;

    /**
     * Replaces the gid set of (fromUid, toUid).
     *
     * @return false when Redis could not be written.
     */
    public boolean modifyGroupSource(String fromUid, String toUid, byte[] gids) {
        return setGroupSource(fromUid, toUid, gids);
    }

    /**
     * Stores the gid set of (fromUid, toUid).
     *
     * @return false when Redis could not be written.
     */
    public boolean setGroupSource(String fromUid, String toUid, byte[] gids) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.hset(key(fromUid), toUid.getBytes(), gids);
            return true;
        } catch (JedisException e) {
            ApiLogger.warn("set group source failed for " + fromUid + " " + toUid, e);
            return false;
        }
    }

    /**
     * @return false when Redis could not be written.
     */
    public boolean delGroupSource(String fromUid, String toUid) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.hdel(key(fromUid), toUid.getBytes());
            return true;
        } catch (JedisException e) {
            ApiLogger.warn("del group source failed for " + fromUid + " " + toUid, e);
            return false;
        }
    }

    /**
     * @return the gid set of (fromUid, toUid); null when absent or Redis failed.
     */
    public byte[] getGroupSource(String fromUid, String toUid) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.hget(key(fromUid), toUid.getBytes());
        } catch (JedisException e) {
            ApiLogger.warn("get group source failed for " + fromUid + " " + toUid, e);
            return null;
        }
    }

    /**
     * @return the gid sets of toUids, position by position, null for an absent one; null as a
     *         whole when Redis failed.
     */
    public List<byte[]> getGroupSource(String fromUid, byte[][] toUids) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.hmget(key(fromUid), toUids);
        } catch (JedisException e) {
            ApiLogger.warn("multi get group source failed for " + fromUid, e);
            return null;
        }
    }

    private static byte[] key(String fromUid) {
        return (fromUid + KEY_SUFFIX).getBytes();
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = Preconditions.checkNotNull(jedisPool, "jedis pool");
    }
}
