package com.weibo.graph.redis;

import cn.galvevio.api.commons.redis.jedis.CodecHandler;
import cn.galvevio.api.commons.redis.jedis.JedisPipelineReadCallback;
import cn.galvevio.api.commons.redis.jedis.JedisPort;
import cn.galvevio.api.commons.redis.jedis.JedisReadPipeline;
import cn.galvevio.api.data.storage.StorageAble;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.weibo.graph.cache.FeaturedListCache;
import com.weibo.graph.service.unit.DefaultCompoundingKeyResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;

/**
 * Per-user featured list kept as a Redis hash whose fields and values are decimal longs.
 */
public abstract class FeaturedListRedisCache<T> extends RedisCacheSupporter implements FeaturedListCache<T> {

	/**
	 * Marker field that keeps a user's hash present when the list is empty, since Redis removes a
	 * hash once its last field is gone; it is paired with EMPTY_HASH_VALUE.
	 */
	private static final String EMPTY_HASH_FLAG = "-1";
	private static final String EMPTY_HASH_VALUE = "0";

	private final DefaultCompoundingKeyResolver compoundingKeyResolver;

	public FeaturedListRedisCache(final StorageAble.Type compoundingKey) {
		this.compoundingKeyResolver = new DefaultCompoundingKeyResolver(Preconditions.checkNotNull(compoundingKey, "compounding key"));
	}

	private Map<Long, Long> parseStringValueMap(final Map<String, String> map) {
		final Map<Long, Long> result = new HashMap<Long, Long>(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// The marker is skipped, and any field or value that does not parse as a long is
			// dropped, so the result can be smaller than the hash.
			if (!entry.getKey().equals(EMPTY_HASH_FLAG)) {
				final Long key = Longs.tryParse(entry.getKey());
				final Long value = Longs.tryParse(entry.getValue());
				if (key != null && value != null) {
					result.put(key, value);
				}
			}
		}
		return result;
	}

	abstract T constructFeaturedList(@Nonnull final Long user, @Nonnull final Map<Long, Long> values);

	@Override
	@Nullable
	public T featuredList(@Nonnull final Long user) {
		List<Object> answers = getExistsKeyAndFeaturedList(user);

		// A failed or short pipeline reply is treated as a cache miss.
		if (CollectionUtils.isEmpty(answers) || answers.size() < 2) {
			return null;
		}
		// A missing key gives null (miss), while a key holding only the marker gives an empty map
		// and so an empty list.
		final Boolean exists = answers.get(0) != null ? (Boolean) answers.get(0) : null;
		if (exists == null || !exists) {
			return null;
		}
		return constructFeaturedList(user, parseStringValueMap((Map<String, String>) answers.get(1)));
	}

	/**
	 * @return null if key not exists or fetch failed.
	 */
	@Override
	@Nullable
	public Integer featuredListCount(@Nonnull final Long user) {
		List<Object> answers = getExistsKeyAndFeaturedList(user);

		if (CollectionUtils.isEmpty(answers) || answers.size() < 2) {
			return null;
		}
		final Boolean exists = answers.get(0) != null ? (Boolean) answers.get(0) : null;
		if (exists == null || !exists) {
			return null;
		}
		// Counts parsed entries only, with the marker excluded.
		return parseStringValueMap((Map<String, String>) answers.get(1)).size();
	}

	/**
	 * @return Boolean(exists), Map(featuredList)
	 */
	private List<Object> getExistsKeyAndFeaturedList(@Nonnull final Long user) {
		final JedisPort redis = pickUpRedis(user);
		final String key = compoundingKeyResolver.resolveSingleStringKey(user);
		return redis.pipeline(new JedisPipelineReadCallback() {
			@Override
			public void call(final JedisReadPipeline pipeline) {
				// Both commands go in one pipeline, so reply 0 is the exists flag and reply 1 is
				// the hash; callers rely on this order.
				pipeline.exists(key);
				pipeline.hgetAll(key);
			}
		});
	}
}
