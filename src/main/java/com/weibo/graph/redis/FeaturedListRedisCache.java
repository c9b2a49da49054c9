/*
 * Stores each user's featured list in Redis as one hash keyed by target id, with subclasses
 * converting between their type T and that map through constructMapValues and
 * constructFeaturedList. Each method resolves the key from the user with
 * DefaultCompoundingKeyResolver and the node with pickUpRedis, so all of them address the same
 * hash. Reads pipeline EXISTS with HGETALL or HGET and return null when the hash is missing or the
 * reply is short. Writes renew the expiry, and an empty list is kept as one marker field so it can
 * be told apart from a missing one.
 */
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

public abstract class FeaturedListRedisCache<T> extends RedisCacheSupporter implements FeaturedListCache<T> {

	/**
	 * Marker field written by resetFeaturedList for an empty list; parseStringValueMap drops it,
	 * so it never reaches T or the counts.
	 */
	private static final String EMPTY_HASH_FLAG = "-1";
	private static final String EMPTY_HASH_VALUE = "0";

	private final DefaultCompoundingKeyResolver compoundingKeyResolver;

	public FeaturedListRedisCache(final StorageAble.Type compoundingKey) {
		this.compoundingKeyResolver = new DefaultCompoundingKeyResolver(Preconditions.checkNotNull(compoundingKey, "compounding key"));
	}

	/**
	 * Fields or values that do not parse as longs are dropped silently. Example:
	 * {"-1":"0","42":"1700","x":"5"} gives {42=1700}.
	 */
	private Map<Long, Long> parseStringValueMap(final Map<String, String> map) {
		final Map<Long, Long> result = new HashMap<Long, Long>(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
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

		// Pipeline replies come in command order, EXISTS then HGETALL; fewer than two means the
		// fetch failed.
		if (CollectionUtils.isEmpty(answers) || answers.size() < 2) {
			return null;
		}
		final Boolean exists = answers.get(0) != null ? (Boolean) answers.get(0) : null;
		// A missing key means the list is not cached, which is reported as null rather than as an
		// empty list.
		if (exists == null || !exists) {
			return null;
		}
		// The second reply is the HGETALL result, cast unchecked to a string map.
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
		// A cached empty list holds only the marker, so this returns 0, not null.
		return parseStringValueMap((Map<String, String>) answers.get(1)).size();
	}

	/**
	 * @return null if key not exists or fetch failed.
	 */
	@Override
	@Nullable
	public Boolean existsInFeaturedList(@Nonnull final Long user, @Nonnull final Long uncertain) {
		final JedisPort redis = pickUpRedis(user);
		final String key = compoundingKeyResolver.resolveSingleStringKey(user);
		final String field = String.valueOf(Preconditions.checkNotNull(uncertain, "uncertain"));
		List<Object> answers = redis.pipeline(new JedisPipelineReadCallback() {
			@Override
			public void call(final JedisReadPipeline pipeline) {
				pipeline.exists(key);
				pipeline.hget(key, field);
			}
		});

		if (CollectionUtils.isEmpty(answers) || answers.size() < 2) {
			return null;
		}
		final Boolean exists = answers.get(0) != null ? (Boolean) answers.get(0) : null;
		if (exists == null || !exists) {
			return null;
		}
		// Any stored value counts as membership; only the presence of the field is tested.
		return answers.get(1) != null;
	}

	@Nullable
	public Boolean addToFeaturedList(@Nonnull final Long user, @Nonnull final T featuredList) {
		// Uses the default expiry that RedisCacheSupporter supplies.
		return addToFeaturedList(user, featuredList, defaultSecondsToExpire());
	}

	/**
	 * Merges the entries into a cached list and renews its expiry; a list that is not cached stays
	 * uncached, so a later read goes to the database for the whole list.
	 *
	 * @return null if key not exists, otherwise whether the entries are written
	 */
	@Override
	@Nullable
	public Boolean addToFeaturedList(@Nonnull final Long user, @Nonnull final T featuredList, int secondsToExpire) {
		final JedisPort redis = pickUpRedis(user);
		final String key = compoundingKeyResolver.resolveSingleStringKey(user);
		final Map<byte[], byte[]> fieldsWithValues = encodeMapValues(constructMapValues(featuredList));

		// EXISTS and the later HMSET are separate commands, not one pipeline.
		if (!redis.exists(key)) {
			return null;
		}
		// Nothing is written, so the expiry is not renewed in this case.
		if (fieldsWithValues.isEmpty()) {
			return true;
		}
		// Writing into a hash that holds only the marker leaves the marker beside the new fields;
		// reads drop it anyway.
		final boolean ret = redis.hmset(key, fieldsWithValues);
		redis.expire(key, secondsToExpire);
		return ret;
	}

	@Nullable
	public Boolean removeFromFeaturedList(@Nonnull final Long user, @Nonnull final List<Long> uncertains) {
		return removeFromFeaturedList(user, uncertains, defaultSecondsToExpire());
	}

	/**
	 * Removes the targets from a cached list and renews its expiry. Redis drops a hash with its
	 * last field, so a list emptied here reads as not cached afterwards.
	 *
	 * @return null if key not exists, otherwise whether the entries are removed
	 */
	@Override
	@Nullable
	public Boolean removeFromFeaturedList(@Nonnull final Long user, @Nonnull final List<Long> uncertains, int secondsToExpire) {
		final JedisPort redis = pickUpRedis(user);
		final String key = compoundingKeyResolver.resolveSingleStringKey(user);
		// Null ids are skipped rather than rejected; the list itself must not be null.
		final List<String> fields = new ArrayList<String>(Preconditions.checkNotNull(uncertains, "uncertains").size());
		for (Long uncertain : uncertains) {
			if (uncertain != null) {
				fields.add(String.valueOf(uncertain));
			}
		}

		if (!redis.exists(key)) {
			return null;
		}
		// Any non-null reply counts as success.
		final boolean ret = redis.hmdelete(key, fields) != null;
		redis.expire(key, secondsToExpire);
		return ret;
	}

	public boolean resetFeaturedList(@Nonnull final Long user, @Nonnull final T featuredList) {
		return resetFeaturedList(user, featuredList, defaultSecondsToExpire());
	}

	/**
	 * Replaces the cached list; an empty list is kept as the marker alone, so it reads as cached
	 * and empty.
	 */
	@Override
	public boolean resetFeaturedList(@Nonnull final Long user, @Nonnull final T featuredList, int secondsToExpire) {
		final JedisPort redis = pickUpRedis(user);
		final String key = compoundingKeyResolver.resolveSingleStringKey(user);
		final Map<byte[], byte[]> fieldsWithValues = encodeMapValues(constructMapValues(featuredList));

		// Deleting first keeps fields missing from the new list from surviving. A read between
		// this DEL and the write below sees the list as not cached.
		redis.del(key);
		final boolean ret;
		if (fieldsWithValues.isEmpty()) {
			// An HSET with a non-null reply counts as success.
			ret = redis.hset(key, EMPTY_HASH_FLAG, EMPTY_HASH_VALUE) != null;
		} else {
			ret = redis.hmset(key, fieldsWithValues);
		}
		// Expiry is set after either write, since DEL removed any earlier expiry along with the
		// key.
		redis.expire(key, secondsToExpire);
		return ret;
	}

	@Override
	public boolean deleteFeaturedList(@Nonnull final Long user) {
		// Any non-null reply from DEL counts as success.
		return pickUpRedis(user).del(compoundingKeyResolver.resolveSingleStringKey(user)) != null;
	}

	private Map<byte[], byte[]> encodeMapValues(final Map<Long, Long> values) {
		final Map<byte[], byte[]> fieldsWithValues = new HashMap<byte[], byte[]>(values.size());
		for (Map.Entry<Long, Long> entry : values.entrySet()) {
			// Ids and values are encoded with CodecHandler.encode, the form HMSET stores and
			// parseStringValueMap reads back as strings.
			fieldsWithValues.put(CodecHandler.encode(entry.getKey()), CodecHandler.encode(entry.getValue()));
		}
		return fieldsWithValues;
	}

	/**
	 * @return target id to time in milliseconds, the hash this list is stored as
	 */
	abstract Map<Long, Long> constructMapValues(@Nonnull final T featuredList);

	/**
	 * @return Boolean(exists), Map(featuredList)
	 */
	private List<Object> getExistsKeyAndFeaturedList(@Nonnull final Long user) {
		// Same node and key resolution as the write methods, so reads see what they wrote.
		final JedisPort redis = pickUpRedis(user);
		final String key = compoundingKeyResolver.resolveSingleStringKey(user);
		return redis.pipeline(new JedisPipelineReadCallback() {
			@Override
			public void call(final JedisReadPipeline pipeline) {
				pipeline.exists(key);
				pipeline.hgetAll(key);
			}
		});
	}
}
