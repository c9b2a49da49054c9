// Stand-in for the maker's cn.galvevio.api.commons.redis.jedis.JedisPort: one Redis server (a jedis
// pool), with the shard range of hash numbers it serves; every call goes to the real server.
package cn.galvevio.api.commons.redis.jedis;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Failures reach the caller as JedisException (a lost connection as JedisConnectionException).
 */
public class JedisPort {

	protected interface Command<R> {
		R run(Jedis jedis);
	}

	private final JedisPool pool;

	/**
	 * The shard range served, both ends included; by default every hash number.
	 */
	private int hashFrom = 0;
	private int hashTo = Integer.MAX_VALUE;

	public JedisPort(String host, int port) {
		this.pool = new JedisPool(new JedisPoolConfig(), host, port);
	}

	/**
	 * @param range "from-to", e.g. "0-511"
	 */
	public void setHashRange(String range) {
		String[] ends = range.trim().split("-");
		this.hashFrom = Integer.parseInt(ends[0].trim());
		this.hashTo = Integer.parseInt(ends[1].trim());
	}

	public boolean contains(int hash) {
		return hash >= hashFrom && hash <= hashTo;
	}

	protected <R> R execute(Command<R> command) {
		try (Jedis jedis = pool.getResource()) {
			return command.run(jedis);
		}
	}

	public boolean isAlive() {
		try {
			return "PONG".equals(execute(jedis -> jedis.ping()));
		} catch (JedisException e) {
			return false;
		}
	}

	public boolean exists(String key) {
		return execute(jedis -> jedis.exists(key));
	}

	public Long del(String key) {
		return execute(jedis -> jedis.del(key));
	}

	public Long expire(String key, int seconds) {
		return execute(jedis -> jedis.expire(key, seconds));
	}

	/**
	 * Stores the flag as "true" or "false".
	 */
	public boolean set(String key, boolean value) {
		return "OK".equals(execute(jedis -> jedis.set(key, String.valueOf(value))));
	}

	public String hget(String key, String field) {
		return execute(jedis -> jedis.hget(key, field));
	}

	public List<String> hmget(String key, List<String> fields) {
		return execute(jedis -> jedis.hmget(key, fields.toArray(new String[fields.size()])));
	}

	public Map<String, String> hgetAll(String key) {
		return execute(jedis -> jedis.hgetAll(key));
	}

	public Long hset(String key, String field, String value) {
		return execute(jedis -> jedis.hset(key, field, value));
	}

	public boolean hmset(String key, Map<byte[], byte[]> fieldsWithValues) {
		return "OK".equals(execute(jedis -> jedis.hmset(key.getBytes(StandardCharsets.UTF_8), fieldsWithValues)));
	}

	/**
	 * @return true once the field is gone, whether or not it was there
	 */
	public boolean hdel(String key, String field) {
		return execute(jedis -> jedis.hdel(key, field)) != null;
	}

	/**
	 * @return the number of fields removed
	 */
	public Long hmdelete(String key, List<String> fields) {
		if (fields.isEmpty()) {
			return 0L;
		}
		return execute(jedis -> jedis.hdel(key, fields.toArray(new String[fields.size()])));
	}

	public Long lpush(String key, String... values) {
		return execute(jedis -> jedis.lpush(key, values));
	}

	public Long lrem(String key, int count, String value) {
		return execute(jedis -> jedis.lrem(key, count, value));
	}

	public List<String> lrange(String key, int start, int end) {
		return execute(jedis -> jedis.lrange(key, start, end));
	}

	public Long llen(String key) {
		return execute(jedis -> jedis.llen(key));
	}

	/**
	 * Sends the commands the callback issues in one round trip.
	 *
	 * @return their replies, in call order
	 */
	public List<Object> pipeline(JedisPipelineReadCallback callback) {
		return execute(jedis -> {
			Pipeline pipeline = jedis.pipelined();
			callback.call(new JedisReadPipeline(pipeline));
			return pipeline.syncAndReturnAll();
		});
	}

	public void close() {
		pool.destroy();
	}
}
