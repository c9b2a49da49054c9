// Stand-in for the maker's memcached client behind com.weibo.api.commons.memcache.CacheAble;
// hands every call on to spymemcached against the servers it is given ("host:port host:port").
package com.weibo.api.commons.memcache;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.vika.memcached.CasValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Future;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.CASResponse;
import net.spy.memcached.CASValue;
import net.spy.memcached.MemcachedClient;

/**
 * Values go through spymemcached's serializing transcoder (byte[] and String are stored as they
 * are). A failed or timed-out call reads as a miss (null) or as false, and is logged.
 */
public class MemcacheClient<T> implements CacheAble<T> {

	static {
		// spymemcached logs through log4j, as the rest of the program
		if (System.getProperty("net.spy.log.LoggerImpl") == null) {
			System.setProperty("net.spy.log.LoggerImpl", "net.spy.memcached.compat.log.Log4JLogger");
		}
	}

	private final MemcachedClient client;

	public MemcacheClient(String servers) throws IOException {
		this.client = new MemcachedClient(AddrUtil.getAddresses(servers));
	}

	/**
	 * memcached's expiry: seconds up to 30 days are relative, larger values a unix time.
	 */
	private static int expiry(Date expdate) {
		return expdate == null ? 0 : (int) (expdate.getTime() / 1000L);
	}

	/**
	 * A storage command of spymemcached (set, add) on a key, an expiry and a value.
	 */
	private interface StoreCommand {
		Future<Boolean> run(String key, int expiry, Object value);
	}

	private boolean store(String name, StoreCommand command, String key, T value, Date expdate) {
		try {
			return command.run(key, expiry(expdate), value).get();
		} catch (Exception e) {
			ApiLogger.warn("memcache " + name + " " + key + " error", e);
			return false;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(String key) {
		try {
			return (T) client.get(key);
		} catch (RuntimeException e) {
			ApiLogger.warn("memcache get " + key + " error", e);
			return null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, T> getMulti(String[] keys) {
		try {
			return (Map<String, T>) (Map<String, ?>) client.getBulk(Arrays.asList(keys));
		} catch (RuntimeException e) {
			ApiLogger.warn("memcache getMulti " + Arrays.toString(keys) + " error", e);
			return null;
		}
	}

	@Override
	public boolean set(String key, T value) {
		return set(key, value, null);
	}

	@Override
	public boolean set(String key, T value, Date expdate) {
		return store("set", client::set, key, value, expdate);
	}

	@Override
	public boolean add(String key, T value) {
		return add(key, value, null);
	}

	@Override
	public boolean add(String key, T value, Date expdate) {
		return store("add", client::add, key, value, expdate);
	}

	@Override
	@SuppressWarnings("unchecked")
	public CasValue<T> getCas(String key) {
		try {
			CASValue<Object> casValue = client.gets(key);
			return casValue == null ? null : new CasValue<T>((T) casValue.getValue(), casValue.getCas());
		} catch (RuntimeException e) {
			ApiLogger.warn("memcache gets " + key + " error", e);
			return null;
		}
	}

	@Override
	public boolean cas(String key, CasValue<T> value) {
		return cas(key, value, null);
	}

	@Override
	public boolean cas(String key, CasValue<T> value, Date expdate) {
		try {
			return client.cas(key, value.getCasUnique(), expiry(expdate), value.getValue()) == CASResponse.OK;
		} catch (RuntimeException e) {
			ApiLogger.warn("memcache cas " + key + " error", e);
			return false;
		}
	}

	@Override
	public boolean delete(String key) {
		try {
			return client.delete(key).get();
		} catch (Exception e) {
			ApiLogger.warn("memcache delete " + key + " error", e);
			return false;
		}
	}

	public void shutdown() {
		client.shutdown();
	}
}
