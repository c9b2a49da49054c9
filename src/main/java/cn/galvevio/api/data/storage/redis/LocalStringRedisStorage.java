/*
 * Serves the same string get, set and delete calls as RemarkRedisStorage, but from an in-process
 * map instead of Redis, with no sharding or key hashing. The map is static, so all instances share
 * the same data, while the read-only switch belongs to each instance. Compare-and-set is not
 * supported here: getCas gives null and both setCas methods give false.
 */
package cn.galvevio.api.data.storage.redis;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.StatLog;
import cn.vika.memcached.CasValue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.exceptions.JedisException;

/**
 * 本地kv存储
 */
public class LocalStringRedisStorage extends RemarkRedisStorage<String> {

	/**
	 * Shared by all instances and thread-safe for single operations; the data lasts only as long
	 * as the process.
	 */
	private static final ConcurrentHashMap<String, String> redisMap = new ConcurrentHashMap<String, String>();

	private boolean readOnly = false;

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public String get(String key) throws JedisException {
		StatLog.inc("LocalStringRedisStorage.get");
		try {
			return redisMap.get(key);
		} catch (Exception e) {
			ApiLogger.warn("get " + key + " error:" + e);
			return null;
		}
	}

	@Override
	public CasValue<String> getCas(String key) {
		return null;
	}

	@Override
	public Map<String, String> getMulti(String[] keys) throws JedisException {
		StatLog.inc("LocalStringRedisStorage.getmulti");
		try {
			Map<String, String> result = new HashMap<String, String>();
			for (int i = 0; i < keys.length; i++) {
				String value = redisMap.get(keys[i]);
				if (value != null) {
					result.put(keys[i], value);
				}
			}
			return result;
		} catch (Exception e) {
			ApiLogger.warn("getMulti " + Arrays.toString(keys) + " error:" + e);
			return null;
		}
	}

	@Override
	public Map<String, String> getAll(String key) {
		StatLog.inc("LocalStringRedisStorage.hgetall");
		try {
			Map<String, String> result = new HashMap<String, String>();
			for (String aKey : redisMap.keySet()) {
				if (aKey.contains(key)) {
					result.put(aKey, redisMap.get(aKey));
				}
			}
			return result;
		} catch (Exception e) {
			ApiLogger.warn("getAll " + key + " error:" + e);
			return null;
		}
	}

	@Override
	public boolean set(String key, String value) throws JedisException {
		if (readOnly) {
			return false;
		}
		// A null or blank value deletes the key instead of storing it, so stored values are never
		// empty after trimming.
		if (value == null || value.trim().length() == 0) {
			return delete(key);
		}
		StatLog.inc("LocalStringRedisStorage.set");
		redisMap.put(key, value);
		return true;
	}

	@Override
	public boolean setCas(String key, CasValue<String> value) {
		return false;
	}

	/**
	 * The expiry date is ignored, so entries stay until they are deleted.
	 */
	@Override
	public boolean set(String key, String value, Date expdate) {
		return set(key, value);
	}

	@Override
	public boolean setCas(String key, CasValue<String> value, Date expdate) {
		return false;
	}

	@Override
	public boolean delete(String key) throws JedisException {
		// In read-only mode, deletes report success without removing anything, while set reports
		// false.
		if (readOnly) {
			return true;
		}
		StatLog.inc("LocalStringRedisStorage.del");
		redisMap.remove(key);
		return true;
	}

}
