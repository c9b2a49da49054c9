// Stand-in for the maker's cn.galvevio.api.commons.redis.jedis.JedisPipelineWriteCallback: the
// writes to send in one pipeline.
package cn.galvevio.api.commons.redis.jedis;

public interface JedisPipelineWriteCallback {

	void call(JedisWritePipeline pipeline);
}
