/*
 * Stores a per-user quality factor and an hourly set of updated user ids in the account timeline
 * memcached. Factors are protobuf bytes under a per-uid key, and an absent or empty value reads
 * back as a fresh factor for that uid. A factor left empty after its expired ids are cleared is
 * deleted instead of stored. Uid sets are Java-serialized ArrayLists under a key named by the hour
 * of the call, and getLastUpdatedUids reads the bucket of the hour before. Writers either
 * overwrite the current bucket with setUpdatedUids or merge into it with the gets/cas loop in
 * checkAndSetUpdatedUids.
 */
package com.weibo.graph.service;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.storage.StorageAble;
import cn.vika.memcached.CasValue;

import com.weibo.graph.memcache.AccountTimelineMemcached;
import com.weibo.graph.model.AccountTimelineStatusQualityFactor;
import com.weibo.graph.model.pbutil.AccountTimelineStatusQualityFactorPBUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang3.ArrayUtils;

public class AccountTimelineStatusQualityFactorServiceImpl implements AccountTimelineStatusQualityFactorService {
	/**
	 * Upper bound of 40 * 2500 = 100,000 uids; setUpdatedUids refuses larger sets and writes
	 * nothing.
	 */
	public final static int MAX_UID_SIZE = 40* 2500;
	public final static long FACTOR_EXPIRE = 24*60;
	public final static long UID_EXPIRE = 60;
	
	
	/**
	 * Built from 60*60*1000*24 = 86,400,000 ms, one day's worth, and passed as the expiry of each
	 * factor write that names no expiry.
	 */
	protected final static Date FACTOR_EXPIRE_TIME = new Date(60*60*1000*24);
	/**
	 * 2*60*60*1000 = 7,200,000 ms, two hours' worth, used as the expiry of every uid-bucket write
	 * here.
	 */
	protected final static Date UID_EXPIRE_TIME = new Date(2*60*60*1000);
	
    private final static String SUFFIX = ".atqf";
    private final static String UID_SUFFIX = ".atqfuid";
    	    
    public static String getUidSuffix(){
    	return UID_SUFFIX;
    }
    
    private String getFactorCacheKey(long uid){
    	return StorageAble.getCacheKey(uid, SUFFIX);
    }
    

	private AccountTimelineMemcached accountTimelineMemcached;
	
	public void setAccountTimelineMemcached(AccountTimelineMemcached memcached){
		accountTimelineMemcached = memcached;
	}
    	    
    //default 值 
    private static final int RETRY = 0;
    /**
     * With RETRY at 0 the retry loops below make a single attempt; CAS_RETRY at 2 gives
     * checkAndSetUpdatedUids three attempts.
     */
    private static final int CAS_RETRY =2 ;
    
    /**
     * Formats the date as yyyyMMddHH in the JVM's default time zone and appends .atqfuid, so any
     * moment within hour 14 of a day maps to a key ending in 14.atqfuid. A new SimpleDateFormat
     * per call keeps that non-thread-safe class from being shared between threads.
     */
    public String getUidCacheKey(Date date){
    	SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHH");
    	return dt.format(date)+UID_SUFFIX;
    }
    
    public String getCurrentUidCacheKey(){
    	return getUidCacheKey(new Date());
    }
    
    public String getLastUidCacheKey(){
    	Date date = new Date(new Date().getTime() - 60*60*1000);
    	return getUidCacheKey(date);
    }
		
	@Override
	public AccountTimelineStatusQualityFactor getQualityFactor(long uid) {
		byte[] bytes = accountTimelineMemcached.get(getFactorCacheKey(uid));
		
    	if (ArrayUtils.isEmpty(bytes)){
    		return new AccountTimelineStatusQualityFactor(uid);
    	}else{
    		return AccountTimelineStatusQualityFactorPBUtil.parseFromPB(bytes);
    	}
	}

	/**
	 * Clears expired ids on the caller's own factor before encoding, so the caller sees that
	 * change too. A factor with nothing left is deleted and the delete's result is returned; a
	 * null factor returns false without touching the cache.
	 */
	@Override 
	public boolean setQualityFactor(AccountTimelineStatusQualityFactor factor, Date exprire){
		boolean res = false;
		if (factor != null){
			factor.clearExpiredIds();
			if (factor.isEmpty()) return removeQualityFactor(factor.getUid());
			byte[] bytes = AccountTimelineStatusQualityFactorPBUtil.toPB(factor);
			for(int i=0; i< RETRY +1; i++){
				res = accountTimelineMemcached.set(getFactorCacheKey(factor.getUid()), bytes,exprire);
				if (res) return res;
			}
			return res;
		}
		else{
			return res;
		}
	}

	@Override
	public boolean setQualityFactor(AccountTimelineStatusQualityFactor factor){
		return setQualityFactor(factor,FACTOR_EXPIRE_TIME);
	}
	
	public boolean removeQualityFactor(long uid){
		return accountTimelineMemcached.delete(getFactorCacheKey(uid));
	}
	
	public Set<Long> getUpdatedUids(String key){
		byte[] bytes = accountTimelineMemcached.get(key);
		return deserializeUidSet(bytes);
		
	}
	
	/**
	 * Reverses serializeUidSet, so the bytes must hold a serialized ArrayList of Long; duplicates
	 * collapse in the HashSet. Null or empty bytes give the immutable empty set, which rejects
	 * later additions.
	 */
	public Set<Long> deserializeUidSet(byte[] bytes){
		if (ArrayUtils.isEmpty(bytes)){
    		return Collections.emptySet();
    	}
		ArrayList<Long> uids = (ArrayList<Long>)SerializationUtils.deserialize(bytes);
		return new HashSet<Long>(uids);		
	}
	
	public byte[] serializeUidSet(Set<Long> uids){
		// Copies into an ArrayList so the stored form matches the cast in deserializeUidSet,
		// whatever Set implementation the caller passed.
		ArrayList<Long> tmp = new ArrayList<Long>(uids.size());
		tmp.addAll(uids);
		return SerializationUtils.serialize(tmp);
		
	}
	
	
	@Override
	public Set<Long> getUpdatedUids(){
		return getUpdatedUids(getCurrentUidCacheKey());
	}
	
	@Override
	public Set<Long> getLastUpdatedUids(){
		return getUpdatedUids(getLastUidCacheKey());
	}
	
	@Override
	public boolean removeUpdatedUids() {
		return accountTimelineMemcached.delete(getCurrentUidCacheKey());
	}

	/**
	 * Overwrites the current hour's bucket without reading it, so ids other writers stored in that
	 * hour are replaced. An empty set deletes the bucket, a set over MAX_UID_SIZE returns false
	 * with no write, and null returns false.
	 */
	@Override
	public boolean setUpdatedUids(Set<Long> uids, Date expire){
		boolean res = false;
		if (uids != null){
			if (uids.isEmpty()) return removeUpdatedUids();
			if (uids.size() > MAX_UID_SIZE) return res;
			res = accountTimelineMemcached.set(getCurrentUidCacheKey(),serializeUidSet(uids), expire);
		}
		return res;
	}
	
	@Override
	public boolean setUpdatedUids(Set<Long> uids){
		boolean res = false;
		for(int i=0; i< RETRY+1; i++){
			res = setUpdatedUids(uids, UID_EXPIRE_TIME);
			if (res) break;
		}
		
		return res;
	}
	
	/**
	 * Merges into the current-hour set with gets/cas and rereads on each attempt. The caller's set
	 * is mutated: stored uids are added to it. An absent key is written with add, so a set another
	 * caller wrote first is merged on the next attempt.
	 */
	@Override
	public boolean checkAndSetUpdatedUids(Set<Long> uids){
		String key =  getCurrentUidCacheKey();
		
		boolean res=false;
		// Each attempt fetches a fresh value and CAS token, so a cas or add that loses to a
		// concurrent writer is retried against the newer stored set; ids merged in earlier
		// attempts stay in uids.
		for(int i=0; i < CAS_RETRY +1; i++){
			CasValue<byte[]> casValue = accountTimelineMemcached.getCas(key);
			if(casValue!=null){
				byte[] bytes = (byte[])casValue.getValue();
				uids.addAll(deserializeUidSet(bytes));
				
				casValue.setValue(serializeUidSet(uids));
				res = accountTimelineMemcached.cas(key,casValue,UID_EXPIRE_TIME);
			}else{
				res =accountTimelineMemcached.add(key,serializeUidSet(uids),UID_EXPIRE_TIME);
			}
			
			if (res) break;
			ApiLogger.warn("AccountTimelineStatusQualityFactorService.checkAndSetUpdatedUids failed to set uids: "+uids.toString());
		}
		return res;
	}
	
	@Override
	public boolean checkAndAddUid(long uid){
		// A mutable set is needed because checkAndSetUpdatedUids adds the stored ids into it.
		Set<Long> uids = new HashSet<Long>(1);
		uids.add(uid);	
		return checkAndSetUpdatedUids(uids);		
	}


}
