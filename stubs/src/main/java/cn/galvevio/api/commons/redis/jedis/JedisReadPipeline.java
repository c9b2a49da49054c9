// Stand-in for the maker's cn.galvevio.api.commons.redis.jedis.JedisReadPipeline: the read commands
// a pipeline callback may queue, handed on to a jedis Pipeline.
package cn.galvevio.api.commons.redis.jedis;

import redis.clients.jedis.Pipeline;

public class JedisReadPipeline {

	private final Pipeline pipeline;

	public JedisReadPipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	/** Replies Boolean. */
	public void exists(String key) {
		pipeline.exists(key);
	}

	/** Replies String (null if absent). */
	public void hget(String key, String field) {
		pipeline.hget(key, field);
	}

	/** Replies List&lt;String&gt;, one entry (or null) per field. */
	public void hmget(String key, String... fields) {
		pipeline.hmget(key, fields);
	}

	/** Replies Map&lt;String, String&gt;. */
	public void hgetAll(String key) {
		pipeline.hgetAll(key);
	}
}
