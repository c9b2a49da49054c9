// Stand-in for the maker's com.weibo.api.commons.memcache.CacheAble: the memcached client
// interface the caches and services call. MemcacheClient implements it over spymemcached.
package com.weibo.api.commons.memcache;

import cn.vika.memcached.CasValue;

import java.util.Date;
import java.util.Map;

public interface CacheAble<T> {

	/**
	 * @return the value, or null on a miss
	 */
	T get(String key);

	/**
	 * @return the values found, keyed by key (misses are left out)
	 */
	Map<String, T> getMulti(String[] keys);

	boolean set(String key, T value);

	/**
	 * @param expdate when the entry expires: a Date of up to 30 days after the epoch is a duration
	 *            (new Date(seconds * 1000L)), a later one a point in time, as memcached reads them
	 */
	boolean set(String key, T value, Date expdate);

	/**
	 * Stores only if the key is absent.
	 */
	boolean add(String key, T value);

	boolean add(String key, T value, Date expdate);

	/**
	 * @return the value with its CAS token, or null on a miss
	 */
	CasValue<T> getCas(String key);

	/**
	 * Stores only if the entry still has the token of the given value.
	 */
	boolean cas(String key, CasValue<T> value);

	boolean cas(String key, CasValue<T> value, Date expdate);

	boolean delete(String key);
}
