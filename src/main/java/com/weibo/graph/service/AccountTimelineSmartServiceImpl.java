/*
 * Keeps three memcached entries per user, each under the uid plus its own suffix. The first is a
 * smart-timeline string (".acs", expiring after exptimeHours). The second is a 16-byte read record
 * of two longs, max id then min id (".rec", stored without an expiry). The third is a
 * protobuf-encoded FeedAccountTimelineInfo (".acf", expiring after three days). When memCache has
 * not been injected, reads return null or an empty record and writes return false, except
 * clearAccountTimelineSmart, which returns true.
 */
package com.weibo.graph.service;

import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.model.AccountTimelineFeedPBUtil;
import cn.galvevio.api.data.model.FeedAccountTimelineInfo;
import cn.galvevio.api.data.storage.StorageAble;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.model.AccountReadRec;
import com.weibo.graph.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.Date;

import org.apache.commons.lang.ArrayUtils;

public class AccountTimelineSmartServiceImpl implements AccountTimelineSmartService {

	private CacheAble<byte[]> memCache;
	private String keySuffix = ".acs";
	
	private String recKeySuffix = ".rec";
	/**
	 * Two 8-byte longs: the max id followed by the min id.
	 */
	private int accountRecLength = 16;
	private int exptimeHours = 1;
	/**
	 * Computed from exptimeHours, at construction and again by setExptimeHours: 1 * 60 * 60 * 1000 =
	 * 3,600,000 ms by default.
	 */
	public Date smartExptime = new Date(exptimeHours*60*60*1000);
	
	private String feedKeySuffix = ".acf";
	private int feedExptimeDays = 3;
	/**
	 * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which is still within int range, so the int
	 * product does not overflow.
	 */
	private Date feedExptime = new Date(feedExptimeDays*24*60*60*1000);
	
	@Override
	public String getAccountTimelineSmart(long uid) {
		if(memCache!=null){
			byte[] value = memCache.get(StorageAble.getCacheKey(uid, keySuffix));
			if(value!=null){
				return Util.toStr(value);
			}
		}
		
		return null;
	}
	
	@Override
	public boolean clearAccountTimelineSmart(long uid) {
		if(memCache!=null){
			return memCache.delete(StorageAble.getCacheKey(uid, keySuffix));
		}
		return true;
	}
	
	@Override
	public boolean setAccountTimelineSmart(long uid, String value) {
		if(memCache!=null && uid>0 && !StringUtil.isNullOrEmpty(value))
			return memCache.set(StorageAble.getCacheKey(uid, keySuffix), Util.toBytes(value),smartExptime);
		return false;
	}
	
	@Override
	public AccountReadRec getAccountReadRec(long uid) {
		AccountReadRec readRec = new AccountReadRec(uid);
		byte[] value = getAccountReadRecBytes(uid);
		if(value!=null){
			// ByteBuffer reads big-endian by default, matching how the record is written below; a
			// cached value shorter than 16 bytes makes getLong throw BufferUnderflowException.
			ByteBuffer bb = ByteBuffer.wrap(value);
			readRec.setMaxId(bb.getLong());
			readRec.setMinId(bb.getLong());
		}
		return readRec;
	}
	
	private byte[] getAccountReadRecBytes(long uid) {
		if(memCache != null ){
			return memCache.get(StorageAble.getCacheKey(uid, recKeySuffix));
		}
		return null;
	}
	
	private boolean setAccountReadRecBytes(long uid,byte[] value) {
		if(memCache != null && ArrayUtils.isNotEmpty(value)){
			// Unlike the other two entries, the read record is set without an expiry time.
			return memCache.set(StorageAble.getCacheKey(uid, recKeySuffix),value);
		}
		return false;
	}
	
	
	public boolean setAccountReadRec(AccountReadRec record) {
		// Both ids must be positive; a record with either id at zero or below is not written.
		if(record!=null && record.getMaxId() >0 && record.getMinId()>0){
			ByteBuffer value = ByteBuffer.allocate(accountRecLength);
			value.putLong(record.getMaxId());
			value.putLong(record.getMinId());
			return setAccountReadRecBytes(record.getUid(),value.array());
		}
		return false;
	}

	public boolean setAccountReadRec(long uid, long minId) {
		// A uid or minId of zero is accepted here, while setAccountReadRec(AccountReadRec)
		// requires both ids above zero.
		if(uid>=0 && memCache!=null && minId >=0){
			// The default max id is the current time in seconds and is used only when no record is
			// cached yet; for example, a cached record (500, 100) with minId 200 is stored as
			// (500, 200).
			long finalMaxId = System.currentTimeMillis()/1000;
			ByteBuffer value = ByteBuffer.allocate(accountRecLength);
			byte[] orignValue = getAccountReadRecBytes(uid) ;
			// keep the cached max id if a record exists
			if(orignValue!=null){
				finalMaxId = ByteBuffer.wrap(orignValue).getLong();
			}
			value.putLong(finalMaxId);
			value.putLong(minId);
			return setAccountReadRecBytes(uid,value.array());
		}
		return false;
	}
	
	public FeedAccountTimelineInfo getFeedAccountTimeline(long uid) {
		if(uid>0 && memCache!=null){
			byte[] data = memCache.get(StorageAble.getCacheKey(uid, feedKeySuffix));
			if(data!=null){
				return AccountTimelineFeedPBUtil.parseFromPB(data);
			}
		}
		return null;
	}

	public boolean clearFeedAccountTimeline(long uid) {
		if(uid>0 && memCache!=null){
			return memCache.delete(StorageAble.getCacheKey(uid, feedKeySuffix));
		}
		return false;
	}

	public boolean setFeedAccountTimeline(long uid, FeedAccountTimelineInfo value) {
		if(uid>0 && memCache!=null && value!= null ){
			String key = StorageAble.getCacheKey(uid, feedKeySuffix);
			byte[] data = AccountTimelineFeedPBUtil.toPB(value);
			return memCache.set(key,data,feedExptime);
		}
		return false;
	}
	
	
	public static void main(String[] args) {
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.putLong(124);
		bb.putLong(123);
		byte[] bytes = bb.array();
		System.out.println("s="+bytes);
		
		ByteBuffer bs = ByteBuffer.wrap(bytes);
		if(bs.getLong()>111){
			bs.putLong(111);
		}
		System.out.println("bs0="+bs.getLong());
		System.out.println("bs1="+bs.getLong());
	}

	public void setMemCache(CacheAble<byte[]> memCache) {
		this.memCache = memCache;
	}

	public void setExptimeHours(int exptimeHours) {
		this.exptimeHours = exptimeHours;
		// The long literal keeps the product in long arithmetic, and the new Date replaces the
		// field, so later setAccountTimelineSmart calls use the new expiry.
		this.smartExptime = new Date(exptimeHours*60*60*1000L);
	}
	
}
