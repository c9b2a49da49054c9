// Stand-in for the maker's cn.galvevio.api.commons.redis.balancer.JedisMSServer (a master/slave
// Redis pair): here one real server takes both the reads and the writes.
package cn.galvevio.api.commons.redis.balancer;

import cn.galvevio.api.commons.redis.jedis.JedisPipelineWriteCallback;
import cn.galvevio.api.commons.redis.jedis.JedisWritePipeline;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Tuple;

public class JedisMSServer extends JedisPort {

	public JedisMSServer(String host, int port) {
		super(host, port);
	}

	public byte[] get(byte[] key) {
		return execute(jedis -> jedis.get(key));
	}

	public Boolean set(byte[] key, byte[] value) {
		return "OK".equals(execute(jedis -> jedis.set(key, value)));
	}

	public boolean set(String key, byte[] value) {
		return set(key.getBytes(StandardCharsets.UTF_8), value);
	}

	public Long del(byte[] key) {
		return execute(jedis -> jedis.del(key));
	}

	public byte[] hget(byte[] key, byte[] field) {
		return execute(jedis -> jedis.hget(key, field));
	}

	public Map<byte[], byte[]> hgetAll(byte[] key) {
		return execute(jedis -> jedis.hgetAll(key));
	}

	public Long hset(byte[] key, byte[] field, byte[] value) {
		return execute(jedis -> jedis.hset(key, field, value));
	}

	/**
	 * Sends the writes the callback issues in one round trip.
	 *
	 * @return their replies, in call order
	 */
	public List<Object> pipeline(JedisPipelineWriteCallback callback) {
		return execute(jedis -> {
			Pipeline pipeline = jedis.pipelined();
			callback.call(new JedisWritePipeline(pipeline));
			return pipeline.syncAndReturnAll();
		});
	}

	public Long zadd(byte[] key, double score, byte[] member) {
		return execute(jedis -> jedis.zadd(key, score, member));
	}

	public Long zrem(byte[] key, byte[] member) {
		return execute(jedis -> jedis.zrem(key, member));
	}

	/**
	 * @return the member's rank from the highest score (0), or null if absent
	 */
	public Long zrevrank(byte[] key, byte[] member) {
		return execute(jedis -> jedis.zrevrank(key, member));
	}

	public Long zcard(byte[] key) {
		return execute(jedis -> jedis.zcard(key));
	}

	/**
	 * Members ranked start to end (both included) from the highest score.
	 */
	public Set<Tuple> zrevrangeWithScores(byte[] key, int start, int end) {
		return execute(jedis -> jedis.zrevrangeWithScores(key, start, end));
	}
}
