// Stand-in for the maker's cn.galvevio.api.commons.redis.jedis.JedisPipelineReadCallback: the reads
// to send in one pipeline.
package cn.galvevio.api.commons.redis.jedis;

public interface JedisPipelineReadCallback {

	void call(JedisReadPipeline pipeline);
}
