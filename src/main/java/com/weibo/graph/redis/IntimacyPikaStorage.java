/*
 * Stores intimacy data for user ids on Redis-protocol servers through Jedis. It holds a raw value
 * per ordered pair of users, a per-user total, a per-user hash of counts by level, sorted-set rank
 * lists, and an opaque interaction record. Most data methods build a byte key, pick a server,
 * check that it is alive and issue one command or one pipeline. A JedisException becomes a logged
 * failure value: null, false, 0, -1 or an empty collection. Pair values and records use
 * intimacyShardingSupport, totals, levels and non-tag lists use intimacyExtShardingSupport, and
 * tag lists use the single intimacyRankJedisPort.
 */
package com.weibo.graph.redis;

import cn.galvevio.api.commons.redis.balancer.JedisMSServer;
import cn.galvevio.api.commons.redis.jedis.JedisPipelineWriteCallback;
import cn.galvevio.api.commons.redis.jedis.JedisWritePipeline;
import cn.galvevio.api.commons.util.ApiLogger;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.weibo.api.common.jedis.JedisMSShardingSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import reactor.tuple.Tuple2;

import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisException;

public class IntimacyPikaStorage {

    /**
     * Suffixes appended to the decimal uid, so one uid maps to a distinct key for each kind of
     * data, for example 123.u, 123.l and 123.ir.
     */
    private static final String USER_SUFFIX = ".u";
    private static final String LEVEL_SUFFIX = ".l";
    private static final String RANK_SUFFIX = ".r";
    private static final String FRIENDS_SUFFIX = ".f";
    private static final String TAG_SUFFIX = ".t";
    private static final String INTERACTION_RECORD_SUFFIX = ".ir";

    /** 排行榜类型 */
    public static final int RANK_TYPE = 0;
    /** 互粉榜类型 */
    public static final int FRIENDS_TYPE = 1;
    /** 标签榜类型 */
    public static final int TAG_TYPE = 2;

    /**
     * Shard selector for pair values and interaction records, keyed by the uid string. Until its
     * setter runs, a data method using it throws NullPointerException on getServer.
     */
    private JedisMSShardingSupport intimacyShardingSupport;
    /**
     * Shard selector for user totals, level hashes and rank and friends lists, keyed by the uid or
     * rankKey string.
     */
    private JedisMSShardingSupport intimacyExtShardingSupport;
    /**
     * Single server for every tag list, whatever the rankKey. While it is unset, tag operations
     * see a null server and return their failure value.
     */
    private JedisMSServer intimacyRankJedisPort;

    /**
     * Reads the value for the ordered pair from the shard of sourceUid, so all pairs with the same
     * source sit on one shard. A missing or dead server and a Jedis failure all return null, which
     * callers cannot tell apart from whatever get returns for an absent key.
     */
    public byte[] getFansIntimacy(long sourceUid, long targetUid) {
        byte[] cacheKey = getIntimacyValueKey(sourceUid, targetUid);
        JedisMSServer jedis = intimacyShardingSupport.getServer(Long.toString(sourceUid));

        byte[] output;
        try {
            if (jedis == null || !jedis.isAlive()) {
                return null;
            }
            output = jedis.get(cacheKey);
        } catch (JedisException e) {
            ApiLogger.error(String.format("getFansIntimacy error [%s-%s] ", sourceUid, targetUid), e);
            return null;
        }

        return output;
    }

    /**
     * A null value is rejected before any key is built. Order matters: (1, 2) and (2, 1) are
     * different keys, and the write goes to the shard of sourceUid.
     */
    public boolean setFansIntimacy(long sourceUid, long targetUid, byte[] bytesValue) {
        if (bytesValue == null) {
            return false;
        }
        byte[] cacheKey = getIntimacyValueKey(sourceUid, targetUid);
        JedisMSServer jedis = intimacyShardingSupport.getServer(Long.toString(sourceUid));
        boolean bSuccess;
        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            bSuccess = jedis.set(cacheKey, bytesValue);
        } catch (JedisException e) {
            ApiLogger.error(String.format("setFansIntimacy error [%s-%s] ", sourceUid, targetUid), e);
            return false;
        }

        return bSuccess;
    }

    public boolean deleteFansIntimacy(long sourceUid, long targetUid) {
        byte[] cacheKey = getIntimacyValueKey(sourceUid, targetUid);
        JedisMSServer jedis = intimacyShardingSupport.getServer(Long.toString(sourceUid));
        Long n;
        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            n = jedis.del(cacheKey);
        } catch (JedisException e) {
            ApiLogger.error(String.format("deleteFansIntimacy error [%s-%s] ", sourceUid, targetUid), e);
            return false;
        }
        // del answers the number of keys removed, 0 or 1 here, so any answer counts as success,
        // even when no value existed.
        return n != null && n >= 0L;
    }

    public long getUserIntimacy(long targetUid) {
        byte[] cacheKey = getCacheKey(targetUid, USER_SUFFIX);
        // Totals live on the ext shards, keyed by targetUid, not on the shards that hold pair
        // values.
        JedisMSServer jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));

        try {
            if (jedis == null || !jedis.isAlive()) {
                return -1L;
            }
            byte[] output = jedis.get(cacheKey);
            // A user with no stored total has a total of 0.
            if (output == null) {
                return 0L;
            }
            // The total is stored as an 8-byte big-endian long. A stored value shorter than 8
            // bytes makes Longs.fromByteArray throw IllegalArgumentException, which the
            // JedisException catch does not handle. -1 also stands for an unreachable server or a
            // failed read, so a stored -1 cannot be told apart from those cases.
            return Longs.fromByteArray(output);
        } catch (JedisException e) {
            ApiLogger.error("getUserIntimacy error: ", e);
            return -1L;
        }
    }

    public boolean setUserIntimacy(long targetUid, long sumScore) {
        byte[] cacheKey = getCacheKey(targetUid, USER_SUFFIX);
        JedisMSServer jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));

        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            // Longs.toByteArray writes the 8-byte form that getUserIntimacy decodes. For example,
            // 5 is stored as seven zero bytes followed by 5.
            Boolean output = jedis.set(cacheKey, Longs.toByteArray(sumScore));
            return output != null && output.booleanValue();
        } catch (JedisException e) {
            ApiLogger.error("setUserIntimacy error: ", e);
            return false;
        }
    }

    public boolean deleteUserIntimacy(long targetUid) {
        byte[] cacheKey = getCacheKey(targetUid, USER_SUFFIX);
        JedisMSServer jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));

        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            Long n = jedis.del(cacheKey);
            return n != null && n >= 0L;
        } catch (JedisException e) {
            ApiLogger.error("deleteUserIntimacy error: ", e);
            return false;
        }
    }

    /**
     * The level hash uses the 4-byte big-endian level as the field and the 4-byte count as the
     * value. A missing field, a dead server and a Jedis failure all return 0.
     */
    public int getLevelCount(long targetUid, int level) {
        byte[] cacheKey = getCacheKey(targetUid, LEVEL_SUFFIX);
        JedisMSServer jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));

        try {
            if (jedis == null || !jedis.isAlive()) {
                return 0;
            }
            byte[] output = jedis.hget(cacheKey, Ints.toByteArray(level));
            if (output == null) {
                return 0;
            }
            return Ints.fromByteArray(output);
        } catch (JedisException e) {
            ApiLogger.error("getLevelCount error: ", e);
            return 0;
        }
    }

    public Map<Integer, Integer> getAllLevels(long targetUid) {
        byte[] cacheKey = getCacheKey(targetUid, LEVEL_SUFFIX);
        JedisMSServer jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));

        try {
            if (jedis == null || !jedis.isAlive()) {
                return Collections.emptyMap();
            }
            // Decodes each field back to level and count. Entries with a null key or value are
            // skipped rather than failing the whole read.
            Map<byte[], byte[]> levelDistributions = jedis.hgetAll(cacheKey);
            if (levelDistributions == null) {
                return Collections.emptyMap();
            }

            Map<Integer, Integer> levels = new HashMap<Integer, Integer>();
            for (Map.Entry<byte[], byte[]> entry : levelDistributions.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    levels.put(Ints.fromByteArray(entry.getKey()), Ints.fromByteArray(entry.getValue()));
                }
            }
            return levels;
        } catch (JedisException e) {
            ApiLogger.error("getAllLevels error: ", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Writes every entry of levelCountMap into the level hash in one pipeline, so three levels go
     * as three HSETs in a single round trip. Existing fields are overwritten, and fields absent
     * from the map are left alone.
     */
    public boolean updateLevelCount(final long targetUid, final Map<Integer, Integer> levelCountMap) {
        if (levelCountMap == null || levelCountMap.isEmpty()) {
            return false;
        }
        final byte[] cacheKey = getCacheKey(targetUid, LEVEL_SUFFIX);
        JedisMSServer jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));
        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            // The callback queues one HSET per map entry, using the final key and map captured
            // from this method.
            List<Object> answers = jedis.pipeline(new JedisPipelineWriteCallback() {
                @Override
                public void call(JedisWritePipeline jedisWritePipeline) {
                    for (Map.Entry<Integer, Integer> entry : levelCountMap.entrySet()) {
                        jedisWritePipeline.hset(
                                cacheKey,
                                Ints.toByteArray(entry.getKey()),
                                Ints.toByteArray(entry.getValue()));
                    }
                }
            });

            boolean flag = true;
            // HSET answers 1 for a new field and 0 for an overwritten one, so success needs each
            // reply to be a non-negative Long. The first other reply makes the result false, even
            // though earlier fields may already be written.
            for (Object o : answers) {
                if (o == null || !(o instanceof Long) || (Long)o < 0) {
                    flag = false;
                    break;
                }
            }

            return flag;
        } catch (JedisException e) {
            ApiLogger.error("updateLevelCount error: ", e);
            return false;
        }
    }

    public boolean setLevelCount(long targetUid, int level, int count) {
        byte[] cacheKey = getCacheKey(targetUid, LEVEL_SUFFIX);
        JedisMSServer jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));
        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            // Same 4-byte encoding as updateLevelCount. Both answers, 0 and 1, count as success.
            Long n = jedis.hset(cacheKey, Ints.toByteArray(level), Ints.toByteArray(count));
            return n != null && n >= 0L;
        } catch (JedisException e) {
            ApiLogger.error("setLevelCount error: ", e);
            return false;
        }
    }

    /**
     * Removes the whole level hash. Afterwards getAllLevels returns an empty map and getLevelCount
     * returns 0 for every level.
     */
    public boolean deleteLevelDist(long targetUid) {
        byte[] cacheKey = getCacheKey(targetUid, LEVEL_SUFFIX);
        JedisMSServer jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));
        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            Long n = jedis.del(cacheKey);
            return n != null && n >= 0L;
        } catch (JedisException e) {
            ApiLogger.error("deleteLevelDist error: ", e);
            return false;
        }
    }

    /**
     * Adds memberKey as 8 bytes, the form getRangeOfRankList decodes, or replaces its score if it
     * is already present. ZADD answers 1 for a new member and 0 for an update, and both count as
     * success.
     */
    public boolean addToRankList(long rankKey, long memberKey, double score, int type) {
        byte[] cacheKey = getRankCacheKey(rankKey, type);
        JedisMSServer jedis;
        // Every tag list lives on one server, while other types are sharded by rankKey. Writes and
        // reads must pass the same type to reach the same list.
        if (type == TAG_TYPE) {
            jedis = intimacyRankJedisPort;
        } else {
            jedis = intimacyExtShardingSupport.getServer(Long.toString(rankKey));
        }

        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            Long n = jedis.zadd(cacheKey, score, Longs.toByteArray(memberKey));
            return n != null && n >= 0L;
        } catch (JedisException e) {
            ApiLogger.error("addToRankList error: ", e);
            return false;
        }
    }

    public boolean delFromRankList(long rankKey, long memberKey, int type) {
        byte[] cacheKey = getRankCacheKey(rankKey, type);
        JedisMSServer jedis;
        if (type == TAG_TYPE) {
            jedis = intimacyRankJedisPort;
        } else {
            jedis = intimacyExtShardingSupport.getServer(Long.toString(rankKey));
        }

        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            // Removing an absent member answers 0 and still returns true.
            Long n = jedis.zrem(cacheKey, Longs.toByteArray(memberKey));
            return n != null && n >= 0L;
        } catch (JedisException e) {
            ApiLogger.error("delFromRankList error: ", e);
            return false;
        }
    }

    /**
     * The suffix depends on type, so a rank list and a friends list with the same rankKey are
     * deleted separately.
     */
    public boolean deleteRankList(long rankKey, int type) {
        byte[] cacheKey = getRankCacheKey(rankKey, type);

        JedisMSServer jedis;
        if (type == TAG_TYPE) {
            jedis = intimacyRankJedisPort;
        } else {
            jedis = intimacyExtShardingSupport.getServer(Long.toString(rankKey));
        }
        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            Long n = jedis.del(cacheKey);
            return n != null && n >= 0L;
        } catch (JedisException e) {
            ApiLogger.error("deleteRankList error: ", e);
            return false;
        }
    }

    public int getRank(long rankKey, long memberKey, int type) {
        byte[] cacheKey = getRankCacheKey(rankKey, type);
        JedisMSServer jedis;
        if (type == TAG_TYPE) {
            jedis = intimacyRankJedisPort;
        } else {
            jedis = intimacyExtShardingSupport.getServer(Long.toString(rankKey));
        }

        try {
            if (jedis == null || !jedis.isAlive()) {
                return -1;
            }
            // zrevrank counts from the highest score, so the top member is 0 and the tenth is 9.
            // An absent member or list gives null and so -1, the same value as a dead server or an
            // error.
            Long n = jedis.zrevrank(cacheKey, Longs.toByteArray(memberKey));
            if (n == null) {
                return -1;
            }
            return n.intValue();
        } catch (JedisException e) {
            ApiLogger.error("getRank error: ", e);
            return -1;
        }
    }

    /**
     * An absent list, a dead server and an error all give 0, the same as an empty list.
     */
    public long getRankListLength(long rankKey, int type) {
        byte[] cacheKey = getRankCacheKey(rankKey, type);
        JedisMSServer jedis;
        if (type == TAG_TYPE) {
            jedis = intimacyRankJedisPort;
        } else {
            jedis = intimacyExtShardingSupport.getServer(Long.toString(rankKey));
        }

        try {
            if (jedis == null || !jedis.isAlive()) {
                return 0L;
            }
            Long n = jedis.zcard(cacheKey);
            if (n == null) {
                return 0L;
            }
            return n;
        } catch (JedisException e) {
            ApiLogger.error("getRankListLength error: ", e);
            return 0L;
        }
    }

    /**
     * Returns the member at rank maxLength-1, the last one a list of maxLength entries holds. For
     * example, maxLength 100 reads rank 99. The result is null when the store is unreachable, and a
     * Tuple2 of two nulls when nothing sits at that position.
     */
    public Tuple2<Long, Double> getLastOfRankList(long rankKey, int maxLength, int type) {
        // With maxLength 0, both bounds become -1, which ZREVRANGE reads as the last position, the
        // lowest-scored member.
        List<Tuple2<Long, Double>> t = getRangeOfRankList(rankKey, maxLength - 1, maxLength - 1, type);
        if (t == null) {
            return null;
        }

        if (!t.isEmpty()) {
            return t.get(0);
        } else {
            return Tuple2.of(null, null);
        }
    }

    /**
     * Reads ranks start to end inclusive, counted from the highest score, so start 0 and end 9
     * give up to ten members; negative bounds count from the end. Members are decoded as 8-byte
     * longs, as addToRankList stores them, in the iteration order of the returned set. A dead
     * server, a null reply or an error gives null; an empty range gives an empty list.
     */
    public List<Tuple2<Long, Double>> getRangeOfRankList(long targetUid, int start, int end, int type) {
        byte[] cacheKey = getRankCacheKey(targetUid, type);
        JedisMSServer jedis;

        if (type == TAG_TYPE) {
            jedis = intimacyRankJedisPort;
        } else {
            jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));
        }
        try {
            if (jedis == null || !jedis.isAlive()) {
                return null;
            }
            Set<Tuple> out = jedis.zrevrangeWithScores(cacheKey, start, end);
            if (out == null) {
                return null;
            }

            List<Tuple2<Long, Double>> list = new ArrayList<Tuple2<Long, Double>>();
            for (Tuple elem : out) {
                if (elem.getBinaryElement() != null) {
                    list.add(Tuple2.of(Longs.fromByteArray(elem.getBinaryElement()), elem.getScore()));
                }
            }
            return list;
        } catch (JedisException e) {
            ApiLogger.error("getRangeOfRankList error: ", e);
            return null;
        }
    }

    /**
     * Returns members scored between min and max inclusive, highest first, skipping offset matches
     * and returning at most count. For example, max 100, min 50, offset 0 and count 20 give the
     * top 20 scores in that band. Null and empty results follow getRangeOfRankList.
     */
    public List<Tuple2<Long, Double>> getRangeOfRankListByScore(long targetUid,
            double max, double min, int offset, int count, int type) {
        byte[] cacheKey = getRankCacheKey(targetUid, type);

        JedisMSServer jedis;
        if (type == TAG_TYPE) {
            jedis = intimacyRankJedisPort;
        } else {
            jedis = intimacyExtShardingSupport.getServer(Long.toString(targetUid));
        }
        try {
            if (jedis == null || !jedis.isAlive()) {
                return null;
            }
            Set<Tuple> out = jedis.zrevrangeByScoreWithScores(cacheKey, max, min, offset, count);
            if (out == null) {
                return null;
            }

            List<Tuple2<Long, Double>> list = new ArrayList<Tuple2<Long, Double>>();
            for (Tuple elem : out) {
                if (elem.getBinaryElement() != null) {
                    list.add(Tuple2.of(Longs.fromByteArray(elem.getBinaryElement()), elem.getScore()));
                }
            }
            return list;
        } catch (JedisException e) {
            ApiLogger.error("getRangeOfRankListByScore error: ", e);
            return null;
        }
    }

    /**
     * Writes an opaque record under the .ir key on the pair-value shards. The server is looked up
     * first, but a null or empty array is then rejected without writing.
     */
    public boolean setInteractionRecord(long targetUid, byte[] bytes) {
        byte[] cacheKey = getCacheKey(targetUid, INTERACTION_RECORD_SUFFIX);
        JedisMSServer jedis = intimacyShardingSupport.getServer(Long.toString(targetUid));

        boolean bSuccess;
        try {
            boolean checkBytes = (bytes != null && bytes.length > 0);
            if (jedis == null || !jedis.isAlive() || !checkBytes) {
                return false;
            }
            bSuccess = jedis.set(cacheKey, bytes);
        } catch (JedisException e) {
            ApiLogger.error("setInteractionRecord error: ", e);
            return false;
        }

        return bSuccess;
    }

    /**
     * Returns what get gives for the record. A dead server or a Jedis failure yields an empty
     * array, not null, so an empty result means no readable record.
     */
    public byte[] getInteractionRecord(long targetUid) {
        byte[] cacheKey = getCacheKey(targetUid, INTERACTION_RECORD_SUFFIX);
        JedisMSServer jedis = intimacyShardingSupport.getServer(Long.toString(targetUid));
        try {
            if (jedis != null && jedis.isAlive()) {
                return jedis.get(cacheKey);
            }
        } catch (JedisException e) {
            ApiLogger.error("getInteractionRecord error: ", e);
        }
        return new byte[0];
    }

    public boolean deleteInteractionRecord(long targetUid) {
        byte[] cacheKey = getCacheKey(targetUid, INTERACTION_RECORD_SUFFIX);
        JedisMSServer jedis = intimacyShardingSupport.getServer(Long.toString(targetUid));
        try {
            if (jedis == null || !jedis.isAlive()) {
                return false;
            }
            Long n = jedis.del(cacheKey);
            return n != null && n >= 0L;
        } catch (JedisException e) {
            ApiLogger.error("DeleteInteractionRecord error: ", e);
            return false;
        }
    }

    /**
     * Builds a 16-byte pair key: sourceUid then targetUid, each 8 bytes big-endian. Source 1 and
     * target 2 give seven zeros, 1, seven zeros, 2. Unlike the other keys, it has no suffix.
     */
    private static byte[] getIntimacyValueKey(long sourceUid, long targetUid) {
        byte[] sourceBytes = Longs.toByteArray(sourceUid);
        byte[] targetBytes = Longs.toByteArray(targetUid);
        return Bytes.concat(sourceBytes, targetBytes);
    }

    /**
     * Type 1 gives .f, type 2 gives .t, and 0 or any other value falls back to .r. For example,
     * rankKey 42 with type 1 gives 42.f.
     */
    private static byte[] getRankCacheKey(long rawKey, int type) {
        String suffix = RANK_SUFFIX;
        if (type == FRIENDS_TYPE) {
            suffix = FRIENDS_SUFFIX;
        } else if (type == TAG_TYPE) {
            suffix = TAG_SUFFIX;
        }
        return (rawKey + suffix).getBytes();
    }

    /**
     * The key is the decimal uid followed by the suffix, encoded with the platform default
     * charset; 123 with .l gives 123.l.
     */
    private static byte[] getCacheKey(long rawKey, String type) {
        return (rawKey + type).getBytes();
    }

    /**
     * The three setters supply the backends and must run before any data method that uses them.
     */
    public void setIntimacyShardingSupport(JedisMSShardingSupport intimacyShardingSupport) {
        this.intimacyShardingSupport = intimacyShardingSupport;
    }

    public void setIntimacyExtShardingSupport(JedisMSShardingSupport intimacyExtShardingSupport) {
        this.intimacyExtShardingSupport = intimacyExtShardingSupport;
    }

    public void setIntimacyRankJedisPort(JedisMSServer intimacyRankJedisPort) {
        this.intimacyRankJedisPort = intimacyRankJedisPort;
    }
}
