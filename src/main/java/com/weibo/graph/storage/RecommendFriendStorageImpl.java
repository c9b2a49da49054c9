/*
 * Reads a user's friend recommendations, first from memcached and on a miss from HBase, and
 * records in the RecommendExt which source answered. A separate call, setRecommendDataToMC, takes
 * that result and writes it back to memcached with an expiry chosen by the recorded source.
 * Callers are expected to pass getRecommend's result to it. Both collaborators are injected
 * through setters. Until they are set, reads behave as cache misses and the HBase path fails.
 */
package com.weibo.graph.storage;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.model.Recommended;
import cn.galvevio.api.data.model.RecommendedPBUtil;
import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.model.RecommendExt;
import com.weibo.graph.service.RecommendFriendStorage;
import com.weibo.graph.service.RecommendHBaseRPC;
import com.weibo.graph.util.GraphConstans;

import java.util.Date;

import org.apache.commons.collections.CollectionUtils;

public class RecommendFriendStorageImpl implements RecommendFriendStorage {
	/**
	 * The maximum number of recommendations asked from HBase on a cache miss.
	 */
	public static final int RECOMMEND_TID_COUNT = 200;

	private CacheAble<byte[]> recommendMemCache;
	private RecommendHBaseRPC recommendHBaseRPC;

	/**
	 * Consulted on each cache miss. When disabled, getRecommend returns an empty result tagged
	 * SWITCHER_OFF without contacting HBase.
	 */
	private static final InternalSwitch recommHbaseForRead = InternalSwitchFactory.getInstance("recommHbaseForRead",true);

	public RecommendExt getRecommend(final long uid) {
		final String recommNewKey = StorageAble.getCacheKey(uid, StorageAble.Type.friendlist_recommend);
		Recommended recomm = doGetRecommendFromMemcached(recommendMemCache, recommNewKey);
		RecommendExt recommExt = new RecommendExt();
		// A miss starts from an empty Recommended that carries only the uid. Every return path
		// below therefore hands back a non-null recommended object.
		if(recomm==null){
			Recommended recommended = new Recommended();
			recommended.setUid(uid);
			recommExt.setDataSource(RecommendExt.DataSource.HBASE);
			recommExt.setRecommended(recommended);
			if(recommHbaseForRead.isEnabled()){
				try {
					recomm = recommendHBaseRPC.getRecommendByCount(uid, RECOMMEND_TID_COUNT);
					ApiLogger.warn(String.format("getRecommend from HBase, uid=%d", uid));
				} catch (Exception e) {
					ApiLogger.warn(String.format("getRecommend from HBase table error, uid=%d, error=%s", uid, e.toString()));
					ApiLogger.debug(String.format("getRecommend from HBase table error, uid=%d", uid), "RecommendFriendServiceImpl", e);
					recommExt.setDataSource(RecommendExt.DataSource.HBASE_FAILED);
					return recommExt;
				}
				if(recomm!=null){
					recomm.setUid(uid);
					recommExt.setRecommended(recomm);
					return recommExt;
				}
				// HBase returned nothing, so the empty result keeps its HBASE tag. Its bridge list
				// is empty, so setRecommendDataToMC caches it for one day.
				return recommExt;
			}
			recommExt.setDataSource(RecommendExt.DataSource.SWITCHER_OFF);
			return recommExt;
		}
		recomm.setUid(uid);
		recommExt.setDataSource(RecommendExt.DataSource.MC);
		recommExt.setRecommended(recomm);
		return recommExt;
	}
	
	/**
	 * The return value says whether a write was issued for this source, not whether memcached
	 * accepted it. For example, an HBASE result returns true even if the set fails.
	 */
	public boolean setRecommendDataToMC(RecommendExt recommExt){
		if(recommExt!=null&&recommExt.getRecommended()!=null){
			final String recommNewKey = StorageAble.getCacheKey(recommExt.getRecommended().getUid(), StorageAble.Type.friendlist_recommend);
			Recommended recommended = recommExt.getRecommended();
			switch(recommExt.getDataSource()){ 
			case MC:
				// The data came from the cache already, so writing it again is skipped.
				return false;
			case HBASE:
				//设置缓存，不同的过期时间
				if (CollectionUtils.isEmpty(recommended.getBridge())) {
					// With no bridge entries the record expires after one day. Records with
					// bridges are stored through the set call without an expiry argument.
					this.doSetRecommendToMemcached(recommendMemCache, recommNewKey, recommended, GraphConstans.ONE_DAY);
				} else {
					this.doSetRecommendToMemcached(recommendMemCache, recommNewKey, recommended, null);
				}
				return true;
			case HBASE_FAILED:
				// The empty placeholder is cached for ten minutes. Until it expires, reads hit the
				// cache and are tagged MC instead of retrying HBase.
				doSetRecommendToMemcached(recommendMemCache, recommNewKey, recommended, GraphConstans.TEN_MINUTES);
				return true;
			default: 
				// SWITCHER_OFF lands here and is not cached, so the next read checks the switch
				// again.
				return false;
			}
		}
		return false;
	}
	
	private Recommended doGetRecommendFromMemcached(final CacheAble<byte[]> recommendMemCache, final String recommNewKey) {
		// An unset cache or key counts as a miss. getRecommend then falls through to the switch
		// and HBase path.
		if (null != recommendMemCache && null != recommNewKey) {
			final byte[] data = recommendMemCache.get(recommNewKey);
			Recommended recomm = null;
			if (null != data) {
				recomm = RecommendedPBUtil.parseFromPB(data);
			}
			return recomm;
		}
		return null;
	}
	
	private boolean doSetRecommendToMemcached(final CacheAble<byte[]> memCache, final String recommNewKey, final Recommended recomm, final Date exptime) {
		if (null != memCache && null != recommNewKey && (null != recomm || null != exptime)) {
			boolean succ = false;
			final byte[] recommBytes = RecommendedPBUtil.toPB(recomm);
			// A null expiry uses the cache's two-argument set. A non-null one passes the Date
			// through as the expiry.
			if (exptime == null) {
				succ = memCache.set(recommNewKey, recommBytes);
			} else if (exptime != null) {
				succ = memCache.set(recommNewKey, recommBytes, exptime);
			}
			return succ;
		}
		return false;
	}

	public void setRecommendMemCache(CacheAble<byte[]> recommendMemCache) {
		this.recommendMemCache = recommendMemCache;
	}

	public void setRecommendHBaseRPC(RecommendHBaseRPC recommendHBaseRPC) {
		this.recommendHBaseRPC = recommendHBaseRPC;
	}

}
