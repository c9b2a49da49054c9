// Stand-in for the maker's cn.galvevio.api.commons.redis.jedis.JedisWritePipeline: the write
// commands a pipeline callback may queue, handed on to a jedis Pipeline.
package cn.galvevio.api.commons.redis.jedis;

import redis.clients.jedis.Pipeline;

public class JedisWritePipeline {

	private final Pipeline pipeline;

	public JedisWritePipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	/** Replies Long: 1 for a new field, 0 for an overwritten one. */
	public void hset(byte[] key, byte[] field, byte[] value) {
		pipeline.hset(key, field, value);
	}
}
