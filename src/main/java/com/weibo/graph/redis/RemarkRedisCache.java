package com.weibo.graph.redis;

import cn.galvevio.api.commons.redis.jedis.CodecHandler;
import cn.galvevio.api.commons.redis.jedis.JedisPipelineReadCallback;
import cn.galvevio.api.commons.redis.jedis.JedisPort;
import cn.galvevio.api.commons.redis.jedis.JedisReadPipeline;
import cn.galvevio.api.data.storage.StorageAble;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.weibo.graph.service.unit.DefaultCompoundingKeyResolver;
import com.weibo.graph.util.CharsetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * 关注人的备注redis缓存<br>
 *
 * @Table: uid:(user,remark)<br>
 */
public class RemarkRedisCache extends RedisCacheSupporter {
	/**
	 * Returned by getRemark when the user is cached but the target has no remark. Also stored as
	 * the value of the placeholder field.
	 */
	public static final String EMPTY_REMARK = "";

	/**
	 * Field written when a user has no remarks, so the hash key still exists and readers can tell
	 * "cached, empty" from "not cached". Every reader skips this field, so a target id of -1 is
	 * never reported.
	 */
	private static final String EMPTY_HASHSET_PLACEHOLDER = "-1";

	private final DefaultCompoundingKeyResolver compoundingKeyResolver;

	public RemarkRedisCache(StorageAble.Type compoundingKey) {
		// Every per-user hash key is derived from this resolver. A null type fails here rather
		// than on first use.
		this.compoundingKeyResolver = new DefaultCompoundingKeyResolver(Preconditions.checkNotNull(compoundingKey, "compounding key"));
	}

	/**
	 * Get remarks of some targets without distinction
	 *
	 * @param user
	 * @param targets
	 * @return {@code null} if the user's cache doesn't exist, otherwise return a map contains target-remark pairs
	 */
	public Map<Long, String> getSpecifiedRemarks(@Nonnull final Long user, @Nonnull final List<Long> targets) {
		final JedisPort redis = pickUpRedis(Preconditions.checkNotNull(user, "user"));
		final String key = compoundingKeyResolver.resolveSingleStringKey(user);

		// Get desired remarks
		final List<String> fieldKeys = new ArrayList<String>(Preconditions.checkNotNull(targets, "targets").size());
		// Null targets are dropped, so the i-th HMGET reply lines up with fieldKeys, not with
		// targets.
		for (Long target : targets) {
			if (target != null)
				fieldKeys.add(String.valueOf(target));
		}

		// EXISTS and the read are sent in one pipeline. Replies come back in call order: index 0
		// is the existence flag and index 1 is the data.
		List<Object> answers = redis.pipeline(new JedisPipelineReadCallback() {

			@Override
			public void call(JedisReadPipeline pipeline) {
				pipeline.exists(key);
				pipeline.hmget(key, fieldKeys.toArray(new String[fieldKeys.size()]));
			}
		});
		// A missing existence reply is treated like an absent key and yields null.
		Boolean exists = null != answers.get(0) ? (Boolean) answers.get(0) : null;
		if (exists != null && exists) {
			// HMGET returns one entry per requested field, null for a field not in the hash; such
			// targets (no remark) are left out.
			List<String> remarks = (List<String>) answers.get(1);
			Map<Long, String> results = new HashMap<Long, String>(remarks.size());
			for (int i = 0; i < fieldKeys.size(); i++) {
				String fieldKey = fieldKeys.get(i);
				// Every field came from a Long, so tryParse cannot fail here.
				if (!fieldKey.equals(EMPTY_HASHSET_PLACEHOLDER) && remarks.get(i) != null)
					results.put(Longs.tryParse(fieldKey), remarks.get(i));
			}

			return results;
		} else {
			return null;
		}
	}

	/**
	 * Get remark of a target from redis cache
	 *
	 * @param user
	 * @param target
	 * @return {@code null} if the user's cache doesn't exist, otherwise return the remark (empty if none)
	 */
	public String getRemark(@Nonnull final Long user, @Nonnull final Long target) {
		final JedisPort redis = pickUpRedis(Preconditions.checkNotNull(user, "user"));
		final String key = compoundingKeyResolver.resolveSingleStringKey(user);
		final String fieldKey = String.valueOf(Preconditions.checkNotNull(target, "target"));
		List<Object> answers = redis.pipeline(new JedisPipelineReadCallback() {

			@Override
			public void call(JedisReadPipeline pipeline) {
				pipeline.exists(key);
				pipeline.hget(key, fieldKey);
			}
		});
		Boolean exists = null != answers.get(0) ? (Boolean) answers.get(0) : null;
		if (exists != null && exists) {
			// A cached user without this target's field gets EMPTY_REMARK, not null. Null only
			// means the user is not cached.
			return null != answers.get(1) ? (String) answers.get(1) : EMPTY_REMARK;
		} else {
			return null;
		}
	}

	/**
	 * Get all remarks of follow-ships maintained by the user
	 *
	 * @param user
	 * @return follower(friend)-remark pairs which the user follows, {@code null} if the user's cache doesn't exist
	 */
	public Map<Long, String> getRemarks(@Nonnull final Long user) {
		JedisPort redis = pickUpRedis(Preconditions.checkNotNull(user, "user"));
		final String key = compoundingKeyResolver.resolveSingleStringKey(user);
		List<Object> answers = redis.pipeline(new JedisPipelineReadCallback() {

			@Override
			public void call(JedisReadPipeline pipeline) {
				pipeline.exists(key);
				pipeline.hgetAll(key);
			}
		});
		Boolean exists = null != answers.get(0) ? (Boolean) answers.get(0) : null;
		if (exists != null && exists) {
			Map<String, String> remarks = (Map<String, String>) answers.get(1);
			Map<Long, String> results = new HashMap<Long, String>(remarks.size());
			for (Map.Entry<String, String> entry : remarks.entrySet()) {
				// Skips the placeholder and any field that does not parse as a long.
				if (!entry.getKey().equals(EMPTY_HASHSET_PLACEHOLDER)) {
					Long hashKey = Longs.tryParse(entry.getKey());
					if (hashKey != null)
						results.put(hashKey, entry.getValue());
				}
			}

			return results;
		} else {
			return null;
		}
	}

	/**
	 * 跟新该用户的备注(清空旧数据)<br>
	 *
	 * @param user
	 * @param newRemarks
	 * @return whether the data is set successfully
	 */
	public boolean setRemarks(@Nonnull final Long user, @Nonnull Map<Long, String> newRemarks) {
		return setRemarks(user, newRemarks, defaultSecondsToExpire());

	}

	/**
	 * 跟新该用户的备注(清空旧数据)<br>
	 *
	 * @param user
	 * @param newRemarks
	 * @return whether the data is set successfully
	 */
	public boolean setRemarks(@Nonnull final Long user, @Nonnull Map<Long, String> newRemarks, int secondsToExpire) {
		JedisPort redis = pickUpRedis(Preconditions.checkNotNull(user, "user"));
		String key = compoundingKeyResolver.resolveSingleStringKey(user);

		// Build hash map
		Map<byte[], byte[]> fieldsWithValues = new HashMap<byte[], byte[]>(Preconditions.checkNotNull(newRemarks, "new remarks").size());
		// Entries with a null remark are dropped. The map is built before the key is deleted
		// below, so old fields are cleared and then fully replaced.
		for (Map.Entry<Long, String> entry : newRemarks.entrySet()) {
			Long field = entry.getKey();
			String value = entry.getValue();

			if (value != null)
				fieldsWithValues.put(CodecHandler.encode(field), value.getBytes(CharsetUtil.UTF_8));
		}

		// Reset the data
		redis.del(key);
		boolean ret;
		// With nothing to store, the placeholder keeps the key present, so the user reads as
		// cached with no remarks. The TTL is applied on both branches.
		if (fieldsWithValues.isEmpty()) {
			// Set empty data placeholder
			ret = redis.hset(key, EMPTY_HASHSET_PLACEHOLDER, EMPTY_REMARK) != null;
			redis.expire(key, secondsToExpire);
		} else {
			ret = redis.hmset(key, fieldsWithValues);
			redis.expire(key, secondsToExpire);
		}

		return ret;
	}

	/**
	 * 更新某些人的备注<br>
	 *
	 * @param user
	 * @param newRemarks
	 * @return whether the data is set successfully
	 */
	public boolean updateRemarks(@Nonnull final Long user, @Nonnull Map<Long, String> newRemarks) {
		return updateRemarks(user, newRemarks, defaultSecondsToExpire());
	}

	/**
	 * 更新某些人的备注<br>
	 *
	 * @param user
	 * @param newRemarks
	 * @return whether the data is set successfully
	 */
	public boolean updateRemarks(@Nonnull final Long user, @Nonnull Map<Long, String> newRemarks, int secondsToExpire) {
		JedisPort redis = pickUpRedis(Preconditions.checkNotNull(user, "user"));
		String key = compoundingKeyResolver.resolveSingleStringKey(user);

		// Build hash map
		boolean ret;
		Map<byte[], byte[]> fieldsWithValues = new HashMap<byte[], byte[]>(Preconditions.checkNotNull(newRemarks, "new remarks").size());
		for (Map.Entry<Long, String> entry : newRemarks.entrySet()) {
			Long field = entry.getKey();
			String value = entry.getValue();

			if (value != null)
				fieldsWithValues.put(CodecHandler.encode(field), value.getBytes(CharsetUtil.UTF_8));
		}

		// Set fields-values if the data is not empty
		if (!fieldsWithValues.isEmpty()) {
			// Writes even when the key is absent, adding fields without the placeholder.
			ret = redis.hmset(key, fieldsWithValues);
			redis.expire(key, secondsToExpire);
		} else {
			// Empty input returns false and leaves the hash and its TTL untouched.
			ret = false;
		}

		return ret;
	}

	/**
	 * 更新部分存在key的redis中的备注<br>
	 *
	 * @param user
	 * @param newRemarks
	 * @return whether the data is set successfully
	 */
	public boolean updateRemarksIfExists(@Nonnull final Long user, @Nonnull Map<Long, String> newRemarks) {
		return updateRemarksIfExists(user, newRemarks, defaultSecondsToExpire());
	}

	/**
	 * 更新部分存在key的redis中的备注<br>
	 *
	 * @param user
	 * @param newRemarks
	 * @return whether the data is set successfully
	 */
	public boolean updateRemarksIfExists(@Nonnull final Long user, @Nonnull Map<Long, String> newRemarks, int secondsToExpire) {
		JedisPort redis = pickUpRedis(Preconditions.checkNotNull(user, "user"));
		String key = compoundingKeyResolver.resolveSingleStringKey(user);

		// Build hash map
		boolean ret;
		Map<byte[], byte[]> fieldsWithValues = new HashMap<byte[], byte[]>(Preconditions.checkNotNull(newRemarks, "new remarks").size());
		for (Map.Entry<Long, String> entry : newRemarks.entrySet()) {
			Long field = entry.getKey();
			String value = entry.getValue();

			if (value != null)
				fieldsWithValues.put(CodecHandler.encode(field), value.getBytes(CharsetUtil.UTF_8));
		}

		// Set fields-values if the data is not empty
		if (!fieldsWithValues.isEmpty()) {
			// A user who is not cached stays uncached, and the call still reports true. Only an
			// existing hash gets the fields merged and its TTL refreshed.
			if (redis.exists(key)) {
				ret = redis.hmset(key, fieldsWithValues);
				redis.expire(key, secondsToExpire);
			} else {
				ret = true;
			}
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * 删除该用户的某些备注信息<br>
	 *
	 * @param user
	 * @param existingFollowers
	 * @return 是否操作成功
	 */
	public boolean deleteRemarks(@Nonnull final Long user, @Nonnull final List<Long> existingFollowers) {
		return deleteRemarks(user, existingFollowers, defaultSecondsToExpire());
	}

	/**
	 * 删除该用户的某些备注信息<br>
	 *
	 * @param user
	 * @param existingFollowers
	 * @return 是否操作成功
	 */
	public boolean deleteRemarks(@Nonnull final Long user, @Nonnull final List<Long> existingFollowers, int secondsToExpire) {
		JedisPort redis = pickUpRedis(Preconditions.checkNotNull(user, "user"));
		String key = compoundingKeyResolver.resolveSingleStringKey(user);
		// Null ids are skipped.
		final List<String> fieldKeys = new ArrayList<String>(Preconditions.checkNotNull(existingFollowers, "existing followers").size());
		for (Long existingFollower : existingFollowers) {
			if (existingFollower != null)
				fieldKeys.add(String.valueOf(existingFollower));
		}

		// Success means a non-null reply from hmdelete. The expire afterwards refreshes the TTL
		// even when no field was removed.
		boolean ret = redis.hmdelete(key, fieldKeys) != null;
		redis.expire(key, secondsToExpire);
		return ret;
	}
}
