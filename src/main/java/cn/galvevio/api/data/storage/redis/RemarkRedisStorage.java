/*
 * Stores string values as fields of Redis hashes: each key is split into a hash key by
 * getFullSqlKey and a field by getBareKeySuffixWithoutSep. A hash number comes from the getSqlKey
 * part, either read as a number or run through CRC32, taken modulo consistNum. The first server
 * whose contains accepts that number handles the call. Reads catch every exception and return
 * null, while set and delete let failures propagate. setJedisPort must run before any data call,
 * because it supplies the server list.
 */
package cn.galvevio.api.data.storage.redis;

import cn.galvevio.api.commons.redis.jedis.JedisPort;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.data.storage.StorageAble;
import cn.vika.memcached.CasValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import redis.clients.jedis.exceptions.JedisException;

public class RemarkRedisStorage<T> extends StorageAble<String> {
	// 全局一致性hash节点个数
	private int consistNum = 1024;
	private List<JedisPort> servers;
	public enum HASHALGS {
		NONE, CRC32, MD5, SHA1
	};

	/**
	 * The default NONE needs the sql key to be a decimal number; setHashAlg changes the algorithm.
	 */
	private HASHALGS hashAlg = HASHALGS.NONE;
	/**
	 * CRC32 keeps running state, so each thread gets its own instance, and getHashNum resets it
	 * before every use.
	 */
	private final ThreadLocal<CRC32> crc32Local = new ThreadLocal<CRC32>() {
		@Override
		protected synchronized CRC32 initialValue() {
			return new CRC32();
		}
	};
	private boolean readOnly = false;

	/**
	 * Stops at the first server that is not alive; an empty list gives true.
	 */
	public boolean isAlive() {
		for (JedisPort server : servers) {
			if (!server.isAlive()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String get(String key) throws JedisException {
		StatLog.inc("remarkRedisStorage.get");
		try {
			JedisPort server = getServer(key);
			String hashkey = getFullSqlKey(key);
			String field = getBareKeySuffixWithoutSep(key);
			return server.hget(hashkey, field);
		} catch (Exception e) {
			ApiLogger.warn("get " + key + " error:" + e);
			return null;
		}
	}

	@Override
	public CasValue<String> getCas(String key) {
		return null;
	}

	/**
	 * Fetches all fields with one hmget on the server and hash of keys[0], so every key must share
	 * that hash key. An empty array throws inside the try and yields null, as does any other
	 * failure.
	 */
	@Override
	public Map<String, String> getMulti(String[] keys) throws JedisException {
		StatLog.inc("remarkRedisStorage.getmulti");
		try {
			JedisPort server = getServer(keys[0]);
			String hashkey = getFullSqlKey(keys[0]);
			List<String> fields = new ArrayList<String>();
			for (String key : keys) {
				fields.add(getBareKeySuffixWithoutSep(key));
			}
			List<String> ret = server.hmget(hashkey, fields);
			Map<String, String> result = new HashMap<String, String>();
			// hmget returns one entry per field in order, with null for missing fields, so index i
			// of ret belongs to keys[i].
			for (int i = 0; i < fields.size(); i++) {
				String key = keys[i];
				String value = ret.get(i);
				if (value != null) {
					// Results are keyed by the caller's original key.
					result.put(key, value);
				}
			}
			return result;
		} catch (Exception e) {
			ApiLogger.warn("getMulti " + Arrays.toString(keys) + " error:" + e);
			return null;
		}
	}

	/**
	 * The server is picked from the key as usual, but hgetAll receives the given key itself as the
	 * hash name, without getFullSqlKey.
	 */
	@Override
	public Map<String, String> getAll(String key) {
		StatLog.inc("remarkRedisStorage.hgetall");
		try {
			JedisPort server = getServer(key);
			return server.hgetAll(key);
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
		// A null or blank value becomes a delete; otherwise the result is true whenever hset gives
		// a reply, whether the field was new or overwritten.
		if (value == null || value.trim().length() == 0) {
			return delete(key);
		}
		StatLog.inc("remarkRedisStorage.set");
		JedisPort server = getServer(key);
		String hashkey = getFullSqlKey(key);
		String field = getBareKeySuffixWithoutSep(key);
		Long rtn = server.hset(hashkey, field, value);
		return null != rtn;
	}

	@Override
	public boolean setCas(String key, CasValue<String> value) {
		return false;
	}

	/**
	 * The expiry date is ignored; hash fields here never get a timeout.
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
		// In read-only mode this reports true without removing anything, while set reports false.
		if (readOnly) {
			return true;
		}
		StatLog.inc("remarkRedisStorage.del");
		JedisPort server = getServer(key);
		String hashkey = getFullSqlKey(key);
		String field = getBareKeySuffixWithoutSep(key);
		return server.hdel(hashkey, field);
	}

	/**
	 * Linear scan in list order, so if ranges overlap, the earlier server wins; a number that no
	 * server claims throws IllegalArgumentException.
	 */
	private JedisPort getServer(String key) {
		int num = getHashNum(key);
		for (JedisPort server : servers) {
			if (server.contains(num)) {
				return server;
			}
		}
		throw new IllegalArgumentException("no server for key:" + key);
	}

	/**
	 * With NONE, a sql key of "2049" and consistNum 1024 give 1, a negative number gives a
	 * negative remainder, and a non-numeric key throws NumberFormatException. CRC32 values are
	 * non-negative, so that branch always lands in 0 to consistNum - 1.
	 */
	private int getHashNum(String key) {
		String str = getSqlKey(key);
		long mod = 0;
		switch (hashAlg) {
		case NONE:
			mod = Long.parseLong(str) % consistNum;
			break;
		case CRC32:
			CRC32 crc32 = crc32Local.get();
			crc32.reset();
			crc32.update(str.getBytes());
			mod = crc32.getValue() % consistNum;
			break;
		// MD5 and SHA1 can be chosen through setHashAlg, but they throw here on first use.
		case MD5:
			throw new IllegalArgumentException("hash alg not supported: "
					+ hashAlg);
		case SHA1:
			throw new IllegalArgumentException("hash alg not supported: "
					+ hashAlg);
		default:
			throw new IllegalArgumentException("hash alg error: " + hashAlg);
		}

		return (int) mod;
	}

	public void setConsistNum(int num) {
		this.consistNum = num;
	}

	public int getConsistNum() {
		return consistNum;
	}

	/**
	 * Also registers the five counters that the data methods increment.
	 */
	public void setJedisPort(List<JedisPort> servers) {
		this.servers = servers;
		StatLog.registerVar("remarkRedisStorage.get");
		StatLog.registerVar("remarkRedisStorage.hgetall");
		StatLog.registerVar("remarkRedisStorage.getmulti");
		StatLog.registerVar("remarkRedisStorage.set");
		StatLog.registerVar("remarkRedisStorage.del");
	}

	/**
	 * Matching ignores case; null or empty input keeps the current algorithm, and any unrecognized
	 * name resets it to NONE.
	 */
	public void setHashAlg(String hashAlg) {
		if (hashAlg == null || hashAlg.length() <= 0) {
			return;
		}
		if (hashAlg.equalsIgnoreCase("crc32")) {
			this.hashAlg = HASHALGS.CRC32;
		} else if (hashAlg.equalsIgnoreCase("md5")) {
			this.hashAlg = HASHALGS.MD5;
		} else if (hashAlg.equalsIgnoreCase("sha1")) {
			this.hashAlg = HASHALGS.SHA1;
		} else {
			this.hashAlg = HASHALGS.NONE;
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public static void main(String[] args) {
		RemarkRedisStorage<String> rrs = new RemarkRedisStorage<String>();
		String key = "11.frmk.12";
        rrs.set("11.frmk.12","test12");
        System.out.println(rrs.get("11.frmk.12"));
	}

}
