// Stand-in for the maker's cn.galvevio.api.commons.redis.balancer.JedisPort: a Redis server as the
// balancer hands it out, with the sorted-set commands its callers use.
package cn.galvevio.api.commons.redis.balancer;

import java.util.Set;

import redis.clients.jedis.Tuple;

public class JedisPort extends cn.galvevio.api.commons.redis.jedis.JedisPort {

	public JedisPort(String host, int port) {
		super(host, port);
	}

	/**
	 * @return 1 for a new member, 0 when only its score changed
	 */
	public long zadd(String key, double score, String member) {
		return execute(jedis -> jedis.zadd(key, score, member));
	}

	public long zrem(String key, String member) {
		return execute(jedis -> jedis.zrem(key, member));
	}

	/**
	 * Members scored from max down to min, both included, skipping offset and taking count.
	 */
	public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
		return execute(jedis -> jedis.zrevrangeByScoreWithScores(key, max, min, offset, count));
	}
}
