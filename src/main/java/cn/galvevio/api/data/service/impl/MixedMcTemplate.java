/*
 * Puts a backup memcache behind the current one, as a CacheAble that callers use like a single
 * cache. While the internal switch (default enabled) is on, reads that miss in current fall back
 * to backup, and writes that succeed on current are repeated on backup. When it is off, only
 * currentMC is used. Both caches must be set before use.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;
import cn.vika.memcached.CasValue;

import com.weibo.api.commons.memcache.CacheAble;

import java.util.Date;
import java.util.Map;

public class MixedMcTemplate<T> implements CacheAble<T> {

	private static final InternalSwitch accountTimeLineFilterMixedSwitcher = InternalSwitchFactory
			.getInstance("accountTimeLineFilterMixedMCSwitcher", true);

	private CacheAble<T> currentMC;

	private CacheAble<T> backupMC;

	public void setCurrentMC(CacheAble<T> currentMC) {
		this.currentMC = currentMC;
	}

	public void setBackupMC(CacheAble<T> backupMC) {
		this.backupMC = backupMC;
	}

	@Override
	public T get(String key) {
		T value = currentMC.get(key);
		// A backup hit is copied into current so later reads are served from there.
		if (accountTimeLineFilterMixedSwitcher.isEnabled() && value == null) {
			value = backupMC.get(key);
			if (value != null) {
				currentMC.set(key, value);
			}
		}

		return value;
	}

	@Override
	public Map<String, T> getMulti(String[] keys) {
		Map<String, T> value = currentMC.getMulti(keys);
		// The fallback triggers only when the whole map is null; keys missing from a non-null map
		// are not looked up in backup or refilled.
		if (accountTimeLineFilterMixedSwitcher.isEnabled() && value == null) {
			value = backupMC.getMulti(keys);
		}
		return value;
	}

	@Override
	public boolean set(String key, T value) {
		boolean result = currentMC.set(key, value);

		// When both writes run, the result is the backup's; a failed current write skips the
		// backup.
		if (accountTimeLineFilterMixedSwitcher.isEnabled() && result) {
			result = backupMC.set(key, value);
		}

		return result;
	}

	@Override
	public boolean set(String key, T value, Date expdate) {
		boolean result = currentMC.set(key, value, expdate);

		if (accountTimeLineFilterMixedSwitcher.isEnabled() && result) {
			result = backupMC.set(key, value, expdate);
		}

		return result;
	}

	@Override
	public boolean add(String key, T value) {
		boolean result = currentMC.add(key, value);

		if (accountTimeLineFilterMixedSwitcher.isEnabled() && result) {
			result = backupMC.add(key, value);
		}

		return result;
	}

	@Override
	public boolean add(String key, T value, Date expdate) {
		boolean result = currentMC.add(key, value, expdate);

		if (accountTimeLineFilterMixedSwitcher.isEnabled() && result) {
			result = backupMC.add(key, value, expdate);
		}

		return result;
	}

	@Override
	public CasValue<T> getCas(String key) {
		CasValue<T> value = currentMC.getCas(key);
		if (accountTimeLineFilterMixedSwitcher.isEnabled() && value == null) {
			value = backupMC.getCas(key);
			if (value != null) {
				// Copies the backup value into current with a Date built from 604,800,000 ms
				// (7·24·3600·1000), then re-reads from current so the returned cas token comes
				// from current.
				currentMC.set(key, value.getValue(), new Date(7 * 24 * 3600
						* 1000L));
				value = currentMC.getCas(key);
			}
		}

		return value;
	}

	@Override
	public boolean cas(String key, CasValue<T> value) {
		boolean result = currentMC.cas(key, value);
		// The mirror to backup is a plain set whose result is ignored; the returned value reflects
		// only current's cas.
		if (accountTimeLineFilterMixedSwitcher.isEnabled() && result
				&& value != null) {
			backupMC.set(key, value.getValue(), new Date(7 * 24 * 3600 * 1000L));
		}

		return result;
	}

	@Override
	public boolean cas(String key, CasValue<T> value, Date expdate) {
		boolean result = currentMC.cas(key, value, expdate);
		if (accountTimeLineFilterMixedSwitcher.isEnabled() && result
				&& value != null) {
			backupMC.set(key, value.getValue(), expdate);
		}

		return result;
	}

	@Override
	public boolean delete(String key) {
		boolean result = currentMC.delete(key);

		// Both caches are always asked to delete, and true is returned if either one removed the
		// key.
		if (accountTimeLineFilterMixedSwitcher.isEnabled()) {
			result = backupMC.delete(key) || result;
		}

		return result;
	}

}
