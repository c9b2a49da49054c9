/*
 * Keeps each user's contacts in one Redis sorted set named uid plus ".ct", whose members are
 * "toUid|name" strings scored by the given time. Adds and removes return the count Redis reports.
 * getContact pages contacts from newest to oldest and parses each member back into an id and name
 * pair. Every call catches JedisException, logs it and returns 0 or an empty set.
 */
package cn.galvevio.api.data.storage.redis;

import cn.galvevio.api.commons.redis.balancer.JedisPort;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.model.Pair;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisException;

public class UserContactRedisStorage {
    public static final String keySuffix = ".ct";

    public static final String valueSplitter = "|";

    private JedisPort server;

    public void setServer(JedisPort server) {
        this.server = server;
    }

    public JedisPort getServer() {
        return server;
    }

    /**
     * zadd returns 1 for a new member and 0 when an existing member only gets a new score; e.g.
     * uid 5, toUid 7, name "bob" and time 100 store "7|bob" with score 100 under "5.ct".
     */
    public long addContact(long uid, long toUid, String name, long time) {
        try {
            return server.zadd(genKey(uid), time, toUid + valueSplitter + name);
        } catch (JedisException e) {
            ApiLogger.warn("addContact uid=" + uid + "toUid=" + toUid + "name=" + name + ", error:" + e);
            return 0;
        }
    }

    /**
     * The member must match exactly, so the name used when adding is needed; the same toUid under
     * another name is a separate member.
     */
    public long delContact(long uid, long toUid, String name) {
        try {
            return server.zrem(genKey(uid), toUid + valueSplitter + name);
        } catch (JedisException e) {
            ApiLogger.warn("delContact uid=" + uid + "toUid=" + toUid + "name=" + name + ", error:" + e);
            return 0;
        }
    }

    /**
     * Reads scores from time down to -1, highest first, at most count entries from offset 0, and a
     * contact added at exactly time is included.
     */
    public Collection<Pair<Long, String>> getContact(long uid, long time, int count) {
        try {
            Set<Tuple> set = server.zrevrangeByScoreWithScores(Util.toBytes(genKey(uid)), time, -1, 0, count);
            // Collections2.transform returns a lazy view, so each member is parsed whenever the
            // result is iterated, after this try block has already returned.
            Collection<Pair<Long, String>> sortedSet = Collections2.transform(set, new Function<Tuple, Pair<Long, String>>() {
                @Override
                public @Nullable
                Pair<Long, String> apply(Tuple input) {
                    // Pattern.quote makes "|" a literal; unquoted it would split between every
                    // character. Only the first "|" splits, so the name may contain "|" or be empty.
                    String[] s = input.getElement().split(Pattern.quote(valueSplitter), 2);
                    return Pair.of(Long.parseLong(s[0]), s[1]);
                }
            });
            return sortedSet;
        } catch (JedisException e) {
            ApiLogger.warn("getContact uid=" + uid + "error:" + e);
            return Collections.emptySet();
        }
    }

    public static String genKey(long uid) {
        return String.valueOf(uid) + keySuffix;
    }
}
