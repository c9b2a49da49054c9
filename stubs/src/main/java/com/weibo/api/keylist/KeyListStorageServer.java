// Stand-in for the maker's key-list (HBase) storage server behind
// cn.galvevio.api.data.keylist.KeyListStorageRPCService: each row is kept for real on the Redis server
// at the given address, its columns in a sorted set of equal scores (so in unsigned byte order, as
// HBase keeps them) and their values in a hash.
package com.weibo.api.keylist;

import cn.galvevio.api.data.keylist.Entity;
import cn.galvevio.api.data.keylist.KeyListStorageRPCService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Transaction;

public class KeyListStorageServer implements KeyListStorageRPCService {

    private static final byte[] ROW_START = "-".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ROW_END = "+".getBytes(StandardCharsets.UTF_8);

    private final JedisPool pool;

    public KeyListStorageServer(String host, int port, int timeoutMillis) {
        this.pool = new JedisPool(new JedisPoolConfig(), host, port, timeoutMillis);
    }

    @Override
    public boolean add(String table, byte[] row, byte[] column, byte[] value) {
        try (Jedis jedis = pool.getResource()) {
            Transaction transaction = jedis.multi();
            transaction.zadd(key("c", table, row), 0, column);
            transaction.hset(key("v", table, row), column, value);
            transaction.exec();
            return true;
        }
    }

    @Override
    public boolean delete(String table, byte[] row, byte[] column) {
        try (Jedis jedis = pool.getResource()) {
            Transaction transaction = jedis.multi();
            redis.clients.jedis.Response<Long> removed = transaction.zrem(key("c", table, row), column);
            transaction.hdel(key("v", table, row), column);
            transaction.exec();
            return removed.get() > 0;
        }
    }

    @Override
    public List<Entity> range(String table, byte[] row, int offset, int count) {
        if (count <= 0 || offset < 0) {
            return Collections.emptyList();
        }
        try (Jedis jedis = pool.getResource()) {
            return withValues(jedis, table, row, jedis.zrange(key("c", table, row), offset, (long) offset + count - 1));
        }
    }

    @Override
    public List<Entity> range(String table, byte[] row, byte[] lowColumn, byte[] highColumn, int offset, int count) {
        if (count <= 0 || offset < 0) {
            return Collections.emptyList();
        }
        byte[] min = lowColumn == null ? ROW_START : bound('[', lowColumn);
        byte[] max = highColumn == null ? ROW_END : bound('(', highColumn);
        try (Jedis jedis = pool.getResource()) {
            return withValues(jedis, table, row, jedis.zrangeByLex(key("c", table, row), min, max, offset, count));
        }
    }

    public void close() {
        pool.destroy();
    }

    private List<Entity> withValues(Jedis jedis, String table, byte[] row, Set<byte[]> columns) {
        List<Entity> entities = new ArrayList<Entity>(columns.size());
        if (columns.isEmpty()) {
            return entities;
        }
        byte[][] fields = columns.toArray(new byte[columns.size()][]);
        List<byte[]> values = jedis.hmget(key("v", table, row), fields);
        for (int i = 0; i < fields.length; i++) {
            entities.add(new Entity(fields[i], values.get(i)));
        }
        return entities;
    }

    /**
     * "keylist:&lt;kind&gt;:&lt;table&gt;:" followed by the row's bytes.
     */
    private static byte[] key(String kind, String table, byte[] row) {
        byte[] prefix = ("keylist:" + kind + ":" + table + ":").getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[prefix.length + row.length];
        System.arraycopy(prefix, 0, key, 0, prefix.length);
        System.arraycopy(row, 0, key, prefix.length, row.length);
        return key;
    }

    private static byte[] bound(char inclusion, byte[] column) {
        byte[] bound = new byte[column.length + 1];
        bound[0] = (byte) inclusion;
        System.arraycopy(column, 0, bound, 1, column.length);
        return bound;
    }
}
