/*
 * Serves a user's following list, and views built from other users' recent follows, out of two
 * memcached-style caches, a Redis cache and a DAO. Reads go cache first: getFriendAttentions tries
 * friendMC, falls back to doGetFriendAttentionFromStroage and writes non-empty results back, while
 * checkFriends and getFriendAttentionsCount try Redis and on a miss load storage and push it into
 * Redis. Writes patch the caches in place: updateAttentionMCCache runs a retried compare-and-set
 * on the whole list, updateAttentionRedisCache adds or removes fields, and
 * updateAttentionWeekMCCache rewrites a seven-day list under friendRecentMC. The timeline methods
 * sample seed uids, read the seeds' cached follows and group targets followed by several seeds.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.thead.TraceableThreadExecutor;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ArrayUtil;
import cn.galvevio.api.commons.util.UseTimeStasticsMonitor;
import cn.galvevio.api.data.dao.FollowingDao;
import cn.galvevio.api.data.model.AttentionDynamicModel;
import cn.galvevio.api.data.model.AttentionModel;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.data.model.RecentAttentionModel;
import cn.galvevio.api.data.model.RecentAttentionsMcModel;
import cn.galvevio.api.data.service.CounterService;
import cn.galvevio.api.data.service.FriendAttentionService;
import cn.galvevio.api.data.service.task.CountDownLatchAttentionHelper;
import cn.galvevio.api.data.statistics.FriendsLeveledCacheStatistics;
import cn.galvevio.api.data.storage.redis.FriendRedisCache;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.util.FriendAttentionUtil;
import cn.galvevio.api.util.FriendshipStatLogItem;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipStatModule;
import cn.galvevio.api.util.FriendshipsUtil;
import cn.galvevio.api.util.GraphUtil;
import cn.vika.memcached.CasValue;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.Timer.Context;
import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.weibo.api.common.util.CommonHitCounter;
import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.metrics.InternalMetricsFactory;
import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManager;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;

import reactor.tuple.Tuple3;

import redis.clients.jedis.exceptions.JedisException;

/**
 * Dependencies arrive through the setters at the bottom and may be null; friendMC and
 * friendRecentMC are null-checked on some paths only, so wiring must happen before any call.
 */
public class FriendAttentionServiceImpl implements FriendAttentionService {
	
	/**
	 * invoke() is counted once per valid getFriendAttentions call and miss() once per fallback to
	 * storage, so the two give the cache miss ratio.
	 */
	private static FriendsLeveledCacheStatistics stats = new FriendsLeveledCacheStatistics("FriendAttentionServiceImpl");
	public static final UseTimeStasticsMonitor friendServiceGetFriendsMonitor = new UseTimeStasticsMonitor("friendServiceGetFriendsMonitor");
	public static final UseTimeStasticsMonitor friendServiceCheckFriendMonitor = new UseTimeStasticsMonitor("friendServiceCheckFriendMonitor");
	public static final UseTimeStasticsMonitor friendServiceCheckFollowerMonitor = new UseTimeStasticsMonitor("friendServiceCheckFollowerMonitor");
	
	public static final CommonHitCounter checkFriendsCounterMonitor = new CommonHitCounter("checkFriends");
	public static final CommonHitCounter checkFollowersCounterMonitor = new CommonHitCounter("checkFollowers");
	
	/**
	 * Passed as the slow threshold to every end() call of the three monitors, so calls taking
	 * longer than this are reported with their debugInfo.
	 */
	private static final int OP_SLOW_TIME = 50;

	private FollowingDao followingDao;
	private CacheAble<byte[]> friendMC;
	
	/**
	 * Holds two kinds of entries: the ".wfa" seven-day recent follow records and the ".atlm"
	 * four-byte timeline marks.
	 */
	private CacheAble<byte[]> friendRecentMC;
	
	private FriendRedisCache friendRedisCache;
	private CounterService counterService;
	
	
	/**
	 * Seed sample size used when the full-seed switcher is open and more than 50 seed uids are
	 * given.
	 */
	private static final int MAX_ATTENTION_TIMELINE_SEED = 50;
	
	
	
	
	/**
	 * Smaller seed sample size; the min switcher is checked before the max switcher, so it wins
	 * when both are open.
	 */
	private static final int MIN_ATTENTION_TIMELINE_SEED = 25;
	
	
	
	/**
	 * Registered closed by default in the static block below; while closed (and the min switcher
	 * closed) every seed uid is used.
	 */
	public static final Switcher MAX_ATTENTION_TIMELINE_SEED_SWITCHER;
	
	public static final Switcher MIN_ATTENTION_TIMELINE_SEED_SWITCHER;
	
	
	public static final Switcher ATTENTION_TEST_AB_SWITCHER;
	/** 关注最近一周的时间戳 */
	private static final int TIME_MILLIS_FOR_7DAYS = 7 * 24 * 3600;
	
	/**
	 * 3 * 24 * 3600 = 259200; like the 7-day value (604800) it is compared against timestamps that
	 * were divided by 1000, so all these constants count seconds.
	 */
	private static final int TIME_MILLIS_FOR_3DAYS = 3 * 24 * 3600;

	/** 一天的秒数 */
	private static final int TIME_MILLIS_FOR_DAYS = 1 * 24 * 3600;

	/**
	 * A seed user with more than 30 qualifying follows in the last three days is left out entirely
	 * in getAttentionChainTimeLineGroupByFriend.
	 */
	private static final int ATTENTION_TIMELINE_COUNT_FOR_3DAYS = 30;
	
	
	
	static {
		// Static initializers run in text order; executor is declared below with no initializer of
		// its own, so the assignment made here is the one that stays.
		SwitcherManager swManager = SwitcherManagerFactoryLoader.getSwitcherManagerFactory().getSwitcherManager();
		MAX_ATTENTION_TIMELINE_SEED_SWITCHER = swManager.registerSwitcher("full.attention.timeline.seed.sw", false);
		MIN_ATTENTION_TIMELINE_SEED_SWITCHER = swManager.registerSwitcher("min.attention.timeline.seed.sw", false);
		ATTENTION_TEST_AB_SWITCHER = swManager.registerSwitcher("attention.test.ab.sw", true);
		
		// Two core threads, at most ten, two-second keep-alive; under the standard
		// ThreadPoolExecutor rules an unbounded queue means extra threads are never started and
		// the abort policy is never reached through a full queue.
		executor =
                new TraceableThreadExecutor(2, 10, 2, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new ThreadPoolExecutor.AbortPolicy());
	}
	
	private static ThreadPoolExecutor executor;

	/**
	 * Cache-aside read of one user's full following list under the ".fdult" key. Returns null for
	 * uid <= 0. A hit that parses to non-null is returned at once; a miss, a null parse or a parse
	 * exception falls through to storage. Only a result with at least one following is written
	 * back, so users with no followings reach storage on every call.
	 */
	public UserAttentions getFriendAttentions(long uid) {
		if(uid <= 0) {
			return null;
		}
		// attentionMcNum, attentionMcHit and attentionMcCost together give the hit ratio and the
		// average cache latency in milliseconds.
		attentionMcNum.inc();
        UserAttentions friends = null;
        String debugInfo = String.format("[get friend attentions too slow] uid = %d", uid);
        // The stamps list carries this call's timing points; each mark() records a step and end()
        // closes it against OP_SLOW_TIME.
        LinkedList<Long> stamps = friendServiceGetFriendsMonitor.start(null, false);
        String key = FriendAttentionUtil.getCacheKey(uid, ".fdult");
        byte[] friendBytes = null;
        long mcBegin = System.currentTimeMillis();
        // A missing friendMC is treated as a cache miss, so the method still works from storage
        // alone.
        friendBytes = friendMC == null ? null : friendMC.get(key);
        attentionMcCost.inc(System.currentTimeMillis() - mcBegin);
        friendServiceGetFriendsMonitor.mark(stamps, false);
        stats.invoke();
        if(friendBytes != null) {
        	try {
        		UserAttentions ua = FriendshipsUtil.parseFromBytes(friendBytes );
				if (ua != null) {
					attentionMcHit.inc();
					friendServiceGetFriendsMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
					return ua;
				}
			} catch (Exception e) {
				friendServiceGetFriendsMonitor.mark(stamps, false);
                ApiLogger.error(
                        new StringBuilder(128)
                        .append("err log get list uid : ")
                        .append(uid)
                        .append(" data : ")
                        .append(Arrays.toString(friendBytes))
                        , e);
        	}
        } 
		stats.miss();
		long storageBegin = System.currentTimeMillis();
		// The timer covers only the storage load, while attentionStorageCost below also includes
		// the cache write.
		Context timer = attentionDbTimer.time();
		friends = doGetFriendAttentionFromStroage(uid);
		timer.stop();
		friendServiceGetFriendsMonitor.mark(stamps, false);
		if (friends != null
				&& friends.getAttentions() != null
				&& friends.getAttentions().length > 0) {
			byte[] data = FriendshipsUtil.toBytes(friends);
			if(friendMC != null) {
				friendMC.set(key, data);
			}
		} 
		attentionStorageCost.inc(System.currentTimeMillis() - storageBegin);
		friendServiceGetFriendsMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
        return friends;
	}

    /**
     * Batch cache-only read of ".fdult" entries; there is no storage fallback, so uids absent from
     * the cache are simply absent from the map. Returns an empty immutable map when the input is
     * empty or the cache returns nothing. Only BufferUnderflowException from parsing is caught;
     * other exceptions reach the caller.
     */
    public Map<String, UserAttentions> getFriendAttentionsFromMC(long[] uids){
		if(uids == null || uids.length == 0) {
			return Collections.emptyMap();
		}
		String[] keys = FriendAttentionUtil.getCacheMultiKey(uids, ".fdult");
		Map<String, byte[]> attentionBytes = friendMC.getMulti(keys);
		if ( attentionBytes != null && attentionBytes.size() > 0) {
			Map<String, UserAttentions> result = new HashMap<String, UserAttentions>();
			Iterator<Entry<String, byte[]>> ite = attentionBytes.entrySet().iterator();
			Entry<String, byte[]> entry = null;
			while(ite.hasNext()) {
				entry = ite.next();
				// Keys with null or unreadable bytes stay in the result mapped to null, so callers
				// must skip null values.
				if (entry.getValue() != null) {
					try {
						result.put(entry.getKey(), FriendshipsUtil.parseFromBytes(entry.getValue()));
						continue;
					} catch (BufferUnderflowException e) {
						ApiLogger.error("getMulti friend attentions - key: " + entry.getKey(), e);
					}
				}
				result.put(entry.getKey(), null);
			}
			return result;
		}
		return Collections.emptyMap();
	}

	/**
	 * Builds a map of users recently followed by a sample of aUid's followings, split by how many
	 * seeds followed them. allBUid must be non-null and holds everyone aUid already follows;
	 * those, and aUid itself, are skipped. Seed sampling example: with the min switcher open and
	 * 80 uids, a start index is drawn from 0..54 and 25 consecutive uids are copied from there.
	 * Fields of the result stay unset when the matching map is empty.
	 */
	public AttentionDynamicModel getAttentionChainTimeLine(long aUid, long[] bUid,
			long[] allBUid) {
		if(bUid == null || bUid.length == 0){
			return null;
		}
		int seedCount = MAX_ATTENTION_TIMELINE_SEED;
		if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen()){
			seedCount = MIN_ATTENTION_TIMELINE_SEED;
		}
		long[] seedUids = null;
		if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() && bUid.length > MIN_ATTENTION_TIMELINE_SEED){
			seedUids = new long[MIN_ATTENTION_TIMELINE_SEED];
			Random r = new Random();
			int index = r.nextInt(bUid.length - MIN_ATTENTION_TIMELINE_SEED);
			System.arraycopy(bUid, index, seedUids, 0, seedCount);
		}else if(MAX_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() && bUid.length > MAX_ATTENTION_TIMELINE_SEED){
			seedUids = new long[MAX_ATTENTION_TIMELINE_SEED];
			Random r = new Random();
			int index = r.nextInt(bUid.length - MAX_ATTENTION_TIMELINE_SEED);
			System.arraycopy(bUid, index, seedUids, 0, seedCount);
		}else{
			seedUids = bUid;
		}
		Set<Long> myFriends = new HashSet<Long>(allBUid.length);
		for (long myFriendId : allBUid) {
			myFriends.add(myFriendId);
		}
		// Seconds since the epoch minus 604800, that is the cutoff one week back.
		long lastWeekTimeMillis = System.currentTimeMillis() / 1000 - TIME_MILLIS_FOR_7DAYS;
        Map<Long, AttentionModel> coolMap = new HashMap<Long, AttentionModel>();
        Map<Long, AttentionModel> hotMap = new HashMap<Long, AttentionModel>();
		// Cache-only read, so seeds whose list is not in friendMC contribute nothing.
		Map<String,UserAttentions> uas = getFriendAttentionsFromMC(seedUids);
	    for (Entry<String, UserAttentions> entry : uas.entrySet()) {
	    	if(entry == null || entry.getValue() == null){
	    		continue;
	    	}
	    	long[] toUids = entry.getValue().getAttentions();
	    	long[] attentionTimes = entry.getValue().getAddTimes();
		    if(toUids == null 
		    		|| attentionTimes == null 
		    		||toUids.length != attentionTimes.length ){
		    	continue;
		    }
		    String key = entry.getKey();
		    // Recovers the seed uid from its cache key, which relies on the key starting with the
		    // uid followed by a dot.
		    long fromUid = Long.valueOf(key.substring(0, key.indexOf(".")));
		    // The loop stops at the first entry not newer than the cutoff, so entries after it are
		    // never read; this assumes the list is kept newest first.
		    for (int i = 0; i < toUids.length && attentionTimes[i] > lastWeekTimeMillis; i++) {
		    	if(myFriends.contains(toUids[i]) || aUid == toUids[i]) {
					continue;
				}
		    	
				// First sighting of a target goes to coolMap. On later sightings the model keeps
				// the newest follower in fromUid/attTime and moves the others into its other-uid
				// list. Example: seeds A at t=100, then B at t=300, then C at t=200: A creates the
				// entry, B replaces it and A is moved aside, C is older than 300 and is added
				// aside.
				AttentionModel temp =coolMap.get(toUids[i]);
				if(temp ==null){
					temp =hotMap.get(toUids[i]);
					if(temp ==null){
						coolMap.put(toUids[i], new AttentionModel(fromUid,toUids[i],attentionTimes[i]));
					}
		    		
		    		else{
		    			//如果当前有两个fromUid，保留离当前时间比较近的那个。
		    			if(temp.attTime < attentionTimes[i]){
		    				temp.addOtherFromUid(temp.fromUid);
		    				temp.fromUid =fromUid;
		    				temp.attTime =attentionTimes[i];
		    			}else{
		    				temp.addOtherFromUid(fromUid);
		    			}
		    		}
		    	}else{
		    		if(temp.attTime < attentionTimes[i]){
		    			//如果query夹杂着多个fromUid，要找出关注时间最近的那个
		    			temp.addOtherFromUid(temp.fromUid);
		    			temp.fromUid =fromUid;
		    			temp.attTime =attentionTimes[i];
		    			
		    		}else{
		    			temp.addOtherFromUid(fromUid);
		    		}
		    		// Promotion to hotMap is checked only while the entry sits in coolMap; entries
		    		// already hot keep collecting followers without being moved again.
		    		if(temp.followerCount >2){
		    			coolMap.remove(toUids[i]);
		    			hotMap.put(toUids[i], temp);
		    		}
		    		
		    	}
		    }
	    }
		
	    AttentionDynamicModel result =new AttentionDynamicModel();
	    
	    if(hotMap != null && hotMap.size()>0){
	    	result.hotAttention =hotMap;
	    }
	    
	    if(coolMap != null && coolMap.size()>0){
	    	result.coolAttention =coolMap;
	    }
	    
	   return result;
	}
	
    /**
     * Returns, for up to count of the newest follows made in the last three days by the sampled
     * seeds, one model per seed whose other-uid list holds the targets that seed followed. Reads
     * the ".wfa" recent records; targets already followed by aUid, aUid itself and verified types
     * 2, 5 and 6 are skipped. A seed with more than 30 such follows is dropped completely. allBUid
     * must be non-null.
     */
    public List<AttentionModel> getAttentionChainTimeLineGroupByFriend(long aUid, long[] bUid,
            long[] allBUid, int count) {
        if (bUid == null || bUid.length == 0) {
            return null;
        }
        
        int seedCount = MAX_ATTENTION_TIMELINE_SEED;
        if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen()){
            seedCount = MIN_ATTENTION_TIMELINE_SEED;
        }
        
        long[] seedUids = null;
        if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() && bUid.length > MIN_ATTENTION_TIMELINE_SEED){
            seedUids = new long[MIN_ATTENTION_TIMELINE_SEED];
            Random r = new Random();
            int index = r.nextInt(bUid.length - MIN_ATTENTION_TIMELINE_SEED);
            System.arraycopy(bUid, index, seedUids, 0, seedCount);
        }else if(MAX_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() 
                && bUid.length > MAX_ATTENTION_TIMELINE_SEED){
            seedUids = new long[MAX_ATTENTION_TIMELINE_SEED];
            Random r = new Random();
            int index = r.nextInt(bUid.length - MAX_ATTENTION_TIMELINE_SEED);
            System.arraycopy(bUid, index, seedUids, 0, seedCount);
        }else{
            seedUids = bUid;
        }
        
        Set<Long> myFriends = new HashSet<Long>(allBUid.length);
        for (long myFriendId : allBUid) {
            myFriends.add(myFriendId);
        }

        long lastWeekTimeMillis = System.currentTimeMillis()
                / 1000 - TIME_MILLIS_FOR_7DAYS;
        long last3DaysTimeMillis = System.currentTimeMillis()
                / 1000 - TIME_MILLIS_FOR_3DAYS;
        // A seed without a ".wfa" entry, or whose entry is null, adds nothing; a parse failure
        // inside this call propagates to the caller.
        Map<String, RecentAttentionsMcModel> uas = getRecentAttentionFromMC(seedUids);
        
        List<AttentionModel> attList = new ArrayList<AttentionModel>();
        List<AttentionModel> attList_3days = new ArrayList<AttentionModel>();
        for (RecentAttentionsMcModel ra : uas.values()) {
            if (ra == null) {
                continue;
            }
            int attCount = ra.getCount();
            long[] toUids = ra.getAttentions();
            long[] attentionTimes = ra.getAddTimes();
            int[] verifiedTypes = ra.getVerifiedTypes();
            // The list is reused per seed, so it must be cleared before collecting the next seed's
            // follows.
            attList_3days.clear();
            
            // The count must match all three array lengths; any mismatch means the record is
            // skipped rather than read out of bounds.
            if (attCount > 0 
                    && attCount == toUids.length
                    && attCount == attentionTimes.length
                    && attCount == verifiedTypes.length) {
                    
                // 1. 收集该用户最近3天内的近期关注
                for (int i = 0; i < attCount; i++) {
                    if (attentionTimes[i] >= last3DaysTimeMillis 
                            && !myFriends.contains(toUids[i])
                            && aUid != toUids[i]
                            && verifiedTypes[i] != 2
                            && verifiedTypes[i] != 5
                            && verifiedTypes[i] != 6) {
                        attList_3days.add(new AttentionModel(ra.getUid(), toUids[i], attentionTimes[i]));
                    }
                }
                // 2. 如果attList_3days数量超过30，跳过该用户的近期关注
                if (attList_3days.size() > ATTENTION_TIMELINE_COUNT_FOR_3DAYS) {
                    continue;
                }
                attList.addAll(attList_3days);
            }
        }
        
        // Orders follows by attTime; greatestOf returns at most count items, newest first, across
        // all seeds together.
        Ordering<AttentionModel> ordering = Ordering.natural().onResultOf(new Function<AttentionModel, Long>() {
            @Override
            public Long apply(AttentionModel am) {
                return am.attTime;
            }
        });
        
        List<AttentionModel> greatestAttList = ordering.greatestOf(attList.iterator(), count);
        
        // Groups the chosen follows by the follower; here the other-uid list is used to hold the
        // targets, not extra followers. Example: follows (A→X), (B→Y), (A→Z) give A with [X, Z]
        // and B with [Y].
        Map<Long, AttentionModel> greatestAttMap = new HashMap<Long, AttentionModel>();
        for(AttentionModel am : greatestAttList) {
            if(greatestAttMap.containsKey(am.fromUid)) {
                greatestAttMap.get(am.fromUid).addOtherFromUid(am.toUid);
            } else {
                AttentionModel newAm = new AttentionModel(am.fromUid);
                newAm.addOtherFromUid(am.toUid);
                greatestAttMap.put(am.fromUid, newAm);
            }
        }
        List<AttentionModel> result = new ArrayList<AttentionModel>();
        for(AttentionModel am : greatestAttMap.values()) {
            // The key is rebuilt as the uid plus ".wfa" to find the seed's record, and
            // followerCount is overwritten with that seed's total recent follow count. The
            // returned order follows HashMap iteration, not time.
            am.followerCount = uas.get(String.valueOf(am.fromUid) + ".wfa").getCount();
            result.add(am);
        }
        
        return result;
    }

	
	/**
	 * Variant returning (coolMap, hotMap, orange list) from the ".wfa" records of the sampled
	 * seeds. Follows older than a week, targets aUid already follows, aUid itself and verified
	 * types 2, 5 and 6 are skipped. Unlike the older variant this scans every entry instead of
	 * stopping at the first old one. allBUid must be non-null.
	 */
	public Tuple3<Map<Long, AttentionModel>, Map<Long, AttentionModel>, List<Long>> getAttentionChainTimeLineNew(
			long aUid, long[] bUid, long[] allBUid, int count) {
		if(bUid == null || bUid.length == 0){
			return null;
		}
		
		int seedCount = MAX_ATTENTION_TIMELINE_SEED;
		if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen()){
			seedCount = MIN_ATTENTION_TIMELINE_SEED;
		}
		
		long[] seedUids = null;
		if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() && bUid.length > MIN_ATTENTION_TIMELINE_SEED){
			seedUids = new long[MIN_ATTENTION_TIMELINE_SEED];
			Random r = new Random();
			int index = r.nextInt(bUid.length - MIN_ATTENTION_TIMELINE_SEED);
			System.arraycopy(bUid, index, seedUids, 0, seedCount);
		}else if(MAX_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() && bUid.length > MAX_ATTENTION_TIMELINE_SEED){
			seedUids = new long[MAX_ATTENTION_TIMELINE_SEED];
			Random r = new Random();
			int index = r.nextInt(bUid.length - MAX_ATTENTION_TIMELINE_SEED);
			System.arraycopy(bUid, index, seedUids, 0, seedCount);
		}else{
			seedUids = bUid;
		}
		
		Set<Long> myFriends = new HashSet<Long>(allBUid.length);
		for (long myFriendId : allBUid) {
			myFriends.add(myFriendId);
		}

		long lastWeekTimeMillis = System.currentTimeMillis() / 1000 - TIME_MILLIS_FOR_7DAYS;
		long lastDayTimeMillis = System.currentTimeMillis() / 1000 - TIME_MILLIS_FOR_DAYS;
		List<Long> orangeVList =new ArrayList<Long>(seedUids.length);
		Map<Long, AttentionModel> coolMap = new HashMap<Long, AttentionModel>();
		Map<Long, AttentionModel> hotMap = new HashMap<Long, AttentionModel>();
		Map<String, RecentAttentionsMcModel> uas = getRecentAttentionFromMC(seedUids);
		for (Entry<String, RecentAttentionsMcModel> entry : uas.entrySet()) {
			if (entry == null || entry.getValue() == null) {
				continue;
			}
			
			int attCount = entry.getValue().getCount();
			long[] toUids = entry.getValue().getAttentions();
			long[] attentionTimes = entry.getValue().getAddTimes();
			int[] verifiedTypes = entry.getValue().getVerifiedTypes();
			// A count that is zero or disagrees with any array length makes the whole record
			// unusable, so that seed is skipped.
			if (attCount <= 0 
					|| attCount != toUids.length
					|| attCount != attentionTimes.length
					|| attCount != verifiedTypes.length) {
                        continue;
            }
		    
			// 第50个关注早于最近一天的用户跳过
			if(attentionTimes.length >= 50 
					&& attentionTimes[49] < lastDayTimeMillis) {
			    continue;
			}
			
			String key = entry.getKey();
			long fromUid = Long.valueOf(key.substring(0, key.indexOf(".")));
			for (int i = 0; i < attCount; i++) {
				if (attentionTimes[i] < lastWeekTimeMillis
						|| myFriends.contains(toUids[i])
						|| aUid == toUids[i]
						|| verifiedTypes[i] == 2
						|| verifiedTypes[i] == 5
						|| verifiedTypes[i] == 6) {
					continue;
				}
				// After the filters above, types 1, 3, 4 and 7 land here; these targets always
				// stay in coolMap and are never promoted, however many seeds follow them.
				if (verifiedTypes[i] >= 1 && verifiedTypes[i] <= 7) {
					AttentionModel temp = coolMap.get(toUids[i]);
					if (temp == null) {
						coolMap.put(toUids[i], new AttentionModel(fromUid, toUids[i], attentionTimes[i]));
					} else {
						// The two-argument addOtherFromUid is given the follow time too, unlike
						// the older variant that rearranges fromUid and attTime itself.
						temp.addOtherFromUid(fromUid, attentionTimes[i]);
					}
				} else {
					// 保存橙V用户列表
					if (verifiedTypes[i] == 12 || verifiedTypes[i] == 11) {
						orangeVList.add(toUids[i]);
					}
					AttentionModel temp = coolMap.get(toUids[i]);
					if (temp == null) {
						temp = hotMap.get(toUids[i]);
						if (temp == null) {
							coolMap.put(toUids[i], new AttentionModel(fromUid, toUids[i], attentionTimes[i]));
						} else {
							temp.addOtherFromUid(fromUid, attentionTimes[i]);
						}
					} else {
						temp.addOtherFromUid(fromUid, attentionTimes[i]);
						// Promotion is checked only when the entry was found in coolMap; entries
						// already in hotMap are not rechecked.
						if (temp.followerCount > 2) {
							coolMap.remove(toUids[i]);
							hotMap.put(toUids[i], temp);
						}
					}
				}
			}
		}
		return Tuple3.of(coolMap, hotMap, orangeVList);
	}
	 

	
	/**
	 * Counts distinct targets, outside aUid's own followings, followed within the last week by at
	 * least threshold seeds, with at least one of those follows in the last three days. Verified
	 * types 1 to 7 and 12 are excluded. Returns 0 for empty bUid; allBUid must be non-null.
	 */
	public int getRecentAttentionCount(long aUid, long[] bUid, long[] allBUid) {
		if(bUid == null || bUid.length == 0){
			return 0;
		}
		
		int seedCount = MAX_ATTENTION_TIMELINE_SEED;
		if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen()){
			seedCount = MIN_ATTENTION_TIMELINE_SEED;
		}
		
		long[] seedUids = null;
		if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() && bUid.length > MIN_ATTENTION_TIMELINE_SEED){
			seedUids = new long[MIN_ATTENTION_TIMELINE_SEED];
			Random r = new Random();
			int index = r.nextInt(bUid.length - MIN_ATTENTION_TIMELINE_SEED);
			System.arraycopy(bUid, index, seedUids, 0, seedCount);
		}else if(MAX_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() && bUid.length > MAX_ATTENTION_TIMELINE_SEED){
			seedUids = new long[MAX_ATTENTION_TIMELINE_SEED];
			Random r = new Random();
			int index = r.nextInt(bUid.length - MAX_ATTENTION_TIMELINE_SEED);
			System.arraycopy(bUid, index, seedUids, 0, seedCount);
		}else{
			seedUids = bUid;
		}
		
		Set<Long> myFriends = new HashSet<Long>(allBUid.length);
		for (long myFriendId : allBUid) {
			myFriends.add(myFriendId);
		}
		int threshold = 0;
		// The threshold grows with aUid's follower count: above 1000 needs 5 seeds, 500 to 1000
		// needs 3, otherwise 2.
		int aFollowersCount = counterService.getApiFollowersCounter(aUid);
		if(aFollowersCount > 1000){
			threshold = 5;
		}else if(aFollowersCount >= 500 && aFollowersCount <= 1000){
			threshold = 3;
		}else{
			threshold = 2;
		}
		
		long lastWeekTimeMillis = System.currentTimeMillis() / 1000 - TIME_MILLIS_FOR_7DAYS;
        long last3DayTimeMillis = System.currentTimeMillis() / 1000 - TIME_MILLIS_FOR_3DAYS;
		// Per target, slot 0 counts following seeds and slot 1 is set to 1 once any of those
		// follows is within three days; the flag never resets.
		Map<Long, int[]> map = new HashMap<Long, int[]>();
		Set<Long> result = new HashSet<Long>();
		Map<String, RecentAttentionsMcModel> uas = getRecentAttentionFromMC(seedUids);
		
		int[] count = null;
		for (Entry<String, RecentAttentionsMcModel> entry : uas.entrySet()) {
			if (entry == null || entry.getValue() == null) {
				continue;
			}
			
			int attCount = entry.getValue().getCount();
			long[] toUids = entry.getValue().getAttentions();
			long[] attentionTimes = entry.getValue().getAddTimes();
			int[] verifiedTypes = entry.getValue().getVerifiedTypes();
			if (attCount <= 0 
					|| attCount != toUids.length
					|| attCount != attentionTimes.length
					|| attCount != verifiedTypes.length) {
                        continue;
            }
			
			
			for (int i = 0; i < attCount; i++) {
				// A target already in result is skipped, so it is counted at most once no matter
				// how many more seeds follow it.
				if (result.contains(toUids[i])
						|| attentionTimes[i] < lastWeekTimeMillis 
						|| myFriends.contains(toUids[i])
						|| aUid == toUids[i]
						|| (verifiedTypes[i] >= 1 && verifiedTypes[i] <= 7)
						|| verifiedTypes[i] == 12) {
					continue;
				}
				count = map.get(toUids[i]);
				if(count != null && count.length == 2){
					count[0] = count[0] + 1;
				} else {
					count = new int[]{1, 0};
				}
				
				//如果最近三日有被关注，则标记
				if(attentionTimes[i] > last3DayTimeMillis){
					count[1] = 1;
				}
				
				// Example with threshold 2: seed A followed X five days ago, giving {1,0}; seed B
				// followed X yesterday, giving {2,1}, so X moves to result and leaves the map. The
				// order of seeds does not change the outcome.
				if(count[0] >= threshold 
				        && count[1] == 1){
				    map.remove(toUids[i]);
					result.add(toUids[i]);
				} else {
					// New arrays must be put into the map; existing arrays are already there and
					// are simply put again.
					map.put(toUids[i], count);
				}
			}
		}
		
		return result.size();
	}
	
	/**
	 * List variant of the week-based chain timeline over the ".fdult" lists. Here bUid itself is
	 * the set of aUid's followings to exclude. Hot entries come first, sorted by AttentionModel's
	 * natural ordering; remaining slots up to count are filled with sorted cool entries. Returns
	 * an empty list when bUid is empty.
	 */
	public List<AttentionModel> getAttentionChainTimeLine(long aUid, long[] bUid, int count){
		if(bUid == null || bUid.length == 0){
			return Collections.emptyList();
		}
		
		int seedCount = MAX_ATTENTION_TIMELINE_SEED;
		if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen()){
			seedCount = MIN_ATTENTION_TIMELINE_SEED;
		}
		
		long[] seedUids = null;
		if(MIN_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() && bUid.length > MIN_ATTENTION_TIMELINE_SEED){
			seedUids = new long[MIN_ATTENTION_TIMELINE_SEED];
			Random r = new Random();
			int index = r.nextInt(bUid.length - MIN_ATTENTION_TIMELINE_SEED);
			System.arraycopy(bUid, index, seedUids, 0, seedCount);
		}else if(MAX_ATTENTION_TIMELINE_SEED_SWITCHER.isOpen() && bUid.length > MAX_ATTENTION_TIMELINE_SEED){
			seedUids = new long[MAX_ATTENTION_TIMELINE_SEED];
			Random r = new Random();
			int index = r.nextInt(bUid.length - MAX_ATTENTION_TIMELINE_SEED);
			System.arraycopy(bUid, index, seedUids, 0, seedCount);
		}else{
			seedUids = bUid;
		}
		
		Set<Long> myFriends = new HashSet<Long>();
		for (long myFriendId : bUid) {
			myFriends.add(myFriendId);
		}
		
		long lastWeekTimeMillis = System.currentTimeMillis() / 1000 - TIME_MILLIS_FOR_7DAYS;
        Map<Long, AttentionModel> coolMap = new HashMap<Long, AttentionModel>();
        Map<Long, AttentionModel> hotMap = new HashMap<Long, AttentionModel>();
		Map<String,UserAttentions> uas = getFriendAttentionsFromMC(seedUids);
	    for (Entry<String, UserAttentions> entry : uas.entrySet()) {
	    	if(entry == null || entry.getValue() == null) {
	    		continue;
	    	}
	    	long[] toUids = entry.getValue().getAttentions();
	    	long[] attentionTimes = entry.getValue().getAddTimes();
	    	if(toUids == null 
	    			|| attentionTimes == null
	    			|| toUids.length != attentionTimes.length) {
	    		continue;
	    	}
		    
		    String key = entry.getKey();
		    long fromUid = Long.valueOf(key.substring(0, key.indexOf(".")));
		    // As in the map variant, the scan stops at the first entry that is not newer than one
		    // week.
		    for (int i = 0; i < toUids.length && attentionTimes[i] > lastWeekTimeMillis; i++) {
		    	if(myFriends.contains(toUids[i]) || aUid == toUids[i]) {
					continue;
				}
				AttentionModel temp =coolMap.get(toUids[i]);
				if(temp ==null){
					temp =hotMap.get(toUids[i]);
					if(temp ==null){
						coolMap.put(toUids[i], new AttentionModel(fromUid,toUids[i],attentionTimes[i]));
					}
		    		
		    		else{
		    			//如果当前有两个fromUid，保留离当前时间比较近的那个。
		    			if(temp.attTime < attentionTimes[i]){
		    				temp.addOtherFromUid(temp.fromUid);
		    				temp.fromUid =fromUid;
		    				temp.attTime =attentionTimes[i];
		    			}else{
		    				temp.addOtherFromUid(fromUid);
		    			}
		    		}
		    	}else{
		    		if(temp.attTime < attentionTimes[i]){
		    			//如果query夹杂着多个fromUid，要找出关注时间最近的那个
		    			temp.addOtherFromUid(temp.fromUid);
		    			temp.fromUid =fromUid;
		    			temp.attTime =attentionTimes[i];
		    			
		    		}else{
		    			temp.addOtherFromUid(fromUid);
		    		}
		    		if(temp.followerCount >2){
		    			coolMap.remove(toUids[i]);
		    			hotMap.put(toUids[i], temp);
		    		}
		    		
		    	}
		    }
	    }
		
	    List<AttentionModel> resultList = new LinkedList<AttentionModel>();
	    if(hotMap != null && hotMap.size()>0){
	    	resultList = new LinkedList<AttentionModel>(hotMap.values());
	    	if(resultList != null && resultList.size()>0){
	    		Collections.sort(resultList);
	    		// When hot entries alone exceed count, a subList view of the hot list is returned
	    		// and cool entries are not used.
	    		if(resultList.size()>count){
	    			return resultList.subList(0, count);
	    		}
	    	}
	    }
	    // Example: count 10 with 4 hot entries leaves 6 cool slots; with exactly 10 hot entries
	    // this is 0 and subList(0, 0) adds nothing.
	    int coolCount = count - resultList.size();
	    if(coolMap != null && coolMap.size()>0){
	    	List<AttentionModel> coolList = new LinkedList<AttentionModel>(coolMap.values());
	    	if(coolList != null && coolList.size()>0){
	    		Collections.sort(coolList);
	    		if(coolList.size()>coolCount){
		    		coolList = coolList.subList(0, coolCount);
		    	}
	    	}
	    	resultList.addAll(coolList);
	    }
		return resultList;
	}
	
    /**
     * Linear membership test over the full following list; getFriends goes to storage on a cache
     * miss, so this is not cache-only.
     */
    public boolean checkFriendFromMC(long fromUid, long toUid) {
		UserAttentions ua = getFriends(fromUid);
		if (ua != null && ua.getAttentions() != null) {
			long[] toUids = ua.getAttentions();
			for (long uid : toUids) {
				if (uid == toUid)
					return true;
			}
		}
		return false;
	}
	
	@Override
	public UserAttentions getFriends(long uid) {
		if (uid <= 0) {
            return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
        }
        
        return this.getFriendAttentions(uid);
	}
	
	/**
	 * Redis-only read with no storage fallback; friendRedisCache must be set.
	 */
	public UserAttentions getFriendsFromRedisCache(long uid) {
        if (uid <= 0) {
            return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
        }
        return this.friendRedisCache.hgetAllFriends(uid);
    }
	
	@Override
	public int getFriendAttentionsCount(long uid) {
		if (uid <= 0) {
			return 0;
		}
		if (GraphUtil.checkFriendsDegradation.isOpen()) {
			return 0;
		}
		int count = this.friendRedisCache.getCount(uid);
		if (count < 0) {
			UserAttentions ua = this.doGetFriendAttentionFromStroage(uid);
			if (ua != null && ua.getAttentions() != null) {
				count = ua.getAttentions().length;
				this.doPushFollowingsBackToRedisCache(uid, ua);
			} else {
				count = 0;
			}
		}
		return count;
	}

	@Override
	public Set<Long> checkFriends(long fromuid, long... touids) {
		if (fromuid <= 0 || touids == null || touids.length == 0) {
			return Collections.emptySet();
		}
		if (GraphUtil.checkFriendsDegradation.isOpen()) {
			return Collections.emptySet();
		} else {
			String debugInfo = String.format("[checkFriends too slow] fromuid = %s", fromuid);
			LinkedList<Long> stamps = friendServiceCheckFriendMonitor.start(null, false);
			Set<Long> result = this.friendRedisCache.isFriends(fromuid, touids);
			friendServiceCheckFriendMonitor.mark(stamps, false);
			if (result != null) {
				// Records requested versus found for the hit counter, on both the Redis and
				// storage paths.
				checkFriendsCounterMonitor.mark(touids.length, result.size());
				friendServiceCheckFriendMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
				return result;
			} else {
				UserAttentions att = this.doGetFriendAttentionFromStroage(fromuid);
                friendServiceCheckFriendMonitor.mark(stamps, false);
				if (att != null && att.getAttentions() != null) {
					this.doPushFollowingsBackToRedisCache(fromuid, att);
					friendServiceCheckFriendMonitor.mark(stamps, false);
					Set<Long> vlookup = ArrayUtil.arrayToSet(att.getAttentions());
					result = Sets.newHashSet();
					for (long toUid : touids) {
						if (vlookup.contains(toUid)) {
							result.add(toUid);
						}
					}
					checkFriendsCounterMonitor.mark(touids.length, result.size());
					friendServiceCheckFriendMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
					return result;
				} else {
					friendServiceCheckFriendMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
					return Collections.emptySet();
				}
			}
		}
	}

	@Override
	public Set<Long> checkFollowers(long fromuid, long... touids) {
		if (fromuid <= 0 || touids == null || touids.length == 0) {
			return Collections.emptySet();
		}
		if (GraphUtil.checkFollowersDegradation.isOpen()) {
			return Collections.emptySet();
		} else {
			LinkedList<Long> stamps = friendServiceCheckFollowerMonitor.start(null, false);
            String debugInfo = String.format("[checkFollower too slow] fromuid = %s", fromuid);
			Set<Long> ret = CountDownLatchAttentionHelper.checkFollowingAsync(this, friendRedisCache, touids, fromuid);
            checkFollowersCounterMonitor.mark(touids.length, CollectionUtils.isNotEmpty(ret) ? ret.size() : 0);
            friendServiceCheckFollowerMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
			return ret;
		}
	}

	@Override
	public boolean updateAttentionRedisCache(long fromUid, boolean isAdd,
			long addtime, long[] toUids) {
		if (fromUid <= 0 || toUids == null) {
            return false;
        } else {
            List<Long> uidsList = new ArrayList<Long>();
            for (long id : toUids) {
                if (id > 0) {
                    uidsList.add(id);
                }
            }
            boolean updated;
            try {
				if (isAdd) {
					updated = this.friendRedisCache.setFriendFields(fromUid,
							ArrayUtils.toPrimitive(uidsList
									.toArray(new Long[0])));
				} else {
					updated = this.friendRedisCache.delFriendFields(fromUid,
							ArrayUtils.toPrimitive(uidsList
									.toArray(new Long[0])));
				}
				if (!updated) {
					this.deleteRedisAttentionCache(fromUid);
				}
				return updated;
			} catch (JedisException e) {
				ApiLogger.warn(
						new FriendshipStatLogItem.Builder(
								FriendshipStatModule.SERVICE,
								"modifying redis cache",
								isAdd ? FriendshipHallMark.ADD
										: FriendshipHallMark.DEL)
								.detail("failed to update followings")
								.detail(Pair.of("exception", e))
								.detail(Pair.of("source", fromUid))
								.detail(Pair.of("targets",
										Arrays.toString(toUids)))
								.detail(Pair.of("ctime", addtime)).build(), e);
				this.deleteRedisAttentionCache(fromUid);
				return false;
			}
        }
	}

	/**
	 * Never throws JedisException: failures to delete are only logged and reported as false.
	 */
	private boolean deleteRedisAttentionCache(long user) {
		boolean deleted = false;
		try {
			deleted = this.friendRedisCache.deleteAll(user);
			if (!deleted) {
				ApiLogger.warn(
						new FriendshipStatLogItem.Builder(
								FriendshipStatModule.SERVICE,
								"deleting redis cache key",
								FriendshipHallMark.DEL)
								.detail("failed to delete redis cache key")
								.detail(Pair.of("source", user)).build());
			}
		} catch (JedisException e) {
			ApiLogger.warn(
					new FriendshipStatLogItem.Builder(
							FriendshipStatModule.SERVICE,
							"deleting redis cache key",
							FriendshipHallMark.DEL)
							.detail("failed to update followings")
							.detail(Pair.of("exception", e))
							.detail(Pair.of("source", user)).build(), e);
		}
		return deleted;
	}
	
	@Override
	public boolean updateAttentionMCCache(long fromUid,boolean isAdd,long addtime,long[] toUids) {
		String key=null;
		try {
			if(fromUid<=0){
				return false;
			}
			if (null == friendMC) {
				return true;
			}
			ApiLogger.debug(new StringBuilder(128)
					.append("NewGraph updateAttention Cache, uid: ")
					.append(fromUid)
					.append(" , isAdd:")
					.append(isAdd)
					.append(" , addtime:")
					.append(addtime)
					.append(" , touids:")
					.append(Arrays.toString(toUids)));

			key = FriendAttentionUtil.getCacheKey(fromUid, ".fdult");
			boolean isCasOk = false;
			boolean isOld = false;
			UserAttentions ua = null;
			CasValue<byte[]> userBytes=null;
			for(byte tried= 0 ; !isCasOk && tried <5 ; tried++ ){
				isOld = false;
				ua = null;
				userBytes = friendMC.getCas(key);
				if(userBytes != null && userBytes.getValue()!=null){
					byte[] data = userBytes.getValue();
			        try {
			        	ua = FriendshipsUtil.parseFromBytes(data );
			        } catch (BufferUnderflowException err) {
			        	 ApiLogger.error(
	                     new StringBuilder(128)
	                     .append("err log  update  uid : ")
	                     .append(fromUid)
	                     .append(" data : ")
	                     .append(
	                             Arrays
	                             .toString(data))
	                     , err);
			        }
				}
		        if(ua == null){
					ApiLogger.debug(new StringBuilder(128)
					.append("NewGraph updateAttention Cache, uid: ")
					.append(fromUid)
					.append(" get miss from MC "));
					break;
				}
				long[] friendUid = ua.getAttentions();
				long[] addTime = ua.getAddTimes();
				if(friendUid != null){
					if(addTime == null){
						// A null time array is treated as empty, so a non-empty uid array against
						// it fails the length check below.
						addTime = new long[0];
					}
					if(friendUid.length != addTime.length){
						//从mc取出的数据不对,删除数据.
						friendMC.delete(key);
						break;
					}
					// The map keeps one time per uid, so the rebuilt list holds no duplicates and
					// existing uids keep their original follow time.
					Map<Long, Long> uidMap =new HashMap<Long, Long> (friendUid.length+toUids.length);
					for(int i=0;i<friendUid.length;i++){
						uidMap.put(friendUid[i], addTime[i]);
					}
					if(isAdd){
						for(int i=0;i<toUids.length;i++){
							if(toUids[i]>0){
								//原有关注则忽略
								if(uidMap.get(toUids[i]) == null){
									uidMap.put(toUids[i], addtime);
								}else{
									// Targets already followed are zeroed in the caller's toUids
									// and isOld blocks this round's CAS. Example: adding [7, 9]
									// when 7 is cached zeroes 7; the next round skips the 0 and
									// CASes only 9.
									toUids[i] = 0;
									isOld = true;
								}
							}
						}
					}else{//delete
						for(long tuid : toUids){
							uidMap.remove(tuid);
						}
					}
					ua = GraphUtil.wrapAnUserAttentionsWithMap(fromUid, uidMap);
					byte[] dataNew = FriendshipsUtil.toBytes(ua);
					//只有没有重复关注的数据才 cas 到 MC 中。
					if (!isOld) {
						isCasOk = doCasMemcached(key, dataNew,userBytes.getCasUnique());
					}
				}
				// Logged once per failed round when an entry existed, including rounds skipped by
				// isOld.
				if(!isCasOk && userBytes != null){
					ApiLogger.info(new StringBuilder(128)
							.append("NewGraph updateAttention check Cache, uid: ")
							.append(fromUid)
							.append("  "+isCasOk));
				}
			}
			
			if(!isCasOk && userBytes !=null){
			    //cas更新没有成功，在5次尝试后，直接删除。
	            ApiLogger.info(new StringBuilder(128)
		                .append("NewGraph updateAttention Cache, uid: ")
		                .append(fromUid)
		                .append(" didn't Set , and delete it!"));
	            friendMC.delete(key);
			}
			
			return isCasOk;
		} catch (Exception e) {
			ApiLogger.error(new StringBuilder(128)
			.append("NewGraph updateAttention Cache, uid: ")
			.append(fromUid)
			.append(" Exception !"), e);
			friendMC.delete(key);
		}
		return false;
	}
	
	/**
	 * The CAS succeeds only if the entry is unchanged since getCas returned casUniq; the expiry is
	 * a Date of 5*60*1000 = 300000 milliseconds.
	 */
	private boolean doCasMemcached(String key,byte[] bytes,long casUniq){
		return friendMC.cas(key, new CasValue<byte[]>(bytes, casUniq), new Date(5*60*1000));
	}
	
	@Override
	public UserAttentions doGetFriendAttentionFromStroage(long uid) {
		if(uid <= 0){
			return null;
		}
        UserAttentions att = doGetFriendAttentionFromDB(uid);
		
		if (att != null) {
            if (att != UserAttentions.INVALID_REINFORCED_USERATTENTIONS) {
                return att;
            } else {
                // invalid result, however the query ran to an end
                ApiLogger.warn(new FriendshipStatLogItem.Builder(
                        FriendshipStatModule.SERVICE,
                        "query ending up with a broken result",
                        FriendshipHallMark.QUERY).detail(
                        Pair.of("source", uid)).build());
                return null;
            }
        } else {
            // invalid result, and the query can not complete
            return null;
        }
	}

	@Override
	public boolean clearCache(long uid) {
		String key = FriendAttentionUtil.getCacheKey(uid, ".fdult");
		if(friendMC != null) {
			friendMC.delete(key);
		}
		if(friendRedisCache != null) {
			friendRedisCache.deleteAll(uid);
		}
		return true;
	}
	
	/**
	 * Pushes the followings back into the redis cache; a failure is only logged.
	 * 
	 * @param user
	 *            the follower user id
	 * @param followings
	 *            the followings object
	 */
	private void doPushFollowingsBackToRedisCache(long user,
			UserAttentions followings) {
		if (followings != null && followings.getAttentions() != null) {
			boolean pushed = friendRedisCache.setAll(user, followings
					.getAttentions());
			if (!pushed) {
				ApiLogger.warn(new FriendshipStatLogItem.Builder(
						FriendshipStatModule.SERVICE, "pushing back to redis cache",
						FriendshipHallMark.ADD).detail(
						"failed to push followings").detail(
						Pair.of("source", user)).build());
			}
			return;
		}
	}
	
	/**
	 * Only DataAccessException is caught and turned into null; the DAO map is turned into the
	 * attentions model by GraphUtil.
	 */
	private UserAttentions doGetFriendAttentionFromDB(long uid) {
		try {
			return GraphUtil.wrapAnUserAttentionsWithMap(uid, followingDao.getAttentions(uid));
		} catch (DataAccessException e) {
			ApiLogger.error(new FriendshipStatLogItem.Builder(
					FriendshipStatModule.SERVICE, "loading followings from database",
					FriendshipHallMark.QUERY).detail(Pair.of("exception", e))
					.detail(Pair.of("source", uid)).build(), e);
		}
		return null;
	}
	
	/**
	 * 从近期关注缓存中移除toUids
	 */
	public boolean destroyRecentAttention(final long fromUid, final long addTime, final long[] toUids) {
		// vTypes may be null here because updateAttentionWeekMCCache only checks them when adding.
		return updateAttentionWeekMCCache(fromUid, false, addTime, toUids, null);
	}
	
	/**
	 * 把toUids连同认证类型加入近期关注缓存
	 */
	public boolean createRecentAttention(final long fromUid, final long addTime, final long[] toUids, List<String> strTypes) {
		int[] vTypes = new int[toUids.length];
		int vType = -1;
		int followerCount = 0;
		for(int i = 0; i<toUids.length; i++) {
			if (strTypes.get(i)!=null){
			    vType= Integer.parseInt(strTypes.get(i));
				if(vType == 0) {
					followerCount = counterService.getApiFollowersCounter(toUids[i]);
					if (followerCount > 5000000) {//粉丝数500W以上标记为12
						vTypes[i] = 12;
					} else {
						vTypes[i] = 11;
					}
					continue;
				} else {
				    if (vType < 0) {
	                    vTypes[i] = -1;
                    } else {
                        vTypes[i] = vType;
                    }
				}
			} else {
			    vTypes[i] = -1;
			}
		}
		return updateAttentionWeekMCCache(fromUid, true, addTime, toUids, vTypes);
	}
	
	/**
	 * 保留MC中7天内的关注，isAdd为true时加入toUids，否则移除toUids，再写回MC；为空时删除该key
	 */
	private boolean updateAttentionWeekMCCache(final long fromUid,
			final boolean isAdd , final long addtime, final long[] toUids,final int[] vTypes) {
		String key = null;
		try {
			if(fromUid <= 0 || toUids==null || (isAdd && (vTypes==null || toUids.length != vTypes.length))){
				return false;
			}
			if (null == friendRecentMC) {
				return true;
			}
			ApiLogger.debug(new StringBuilder(128)
					.append("updateAttentionWeekMCCache, uid: ")
					.append(fromUid)
					.append(" , isAdd:")
					.append(isAdd)
					.append(" , addtime:")
					.append(addtime)
					.append(" , touids:")
					.append(Arrays.toString(toUids)));
			key = FriendAttentionUtil.getCacheKey(fromUid, ".wfa");
			byte[] data = null;
			boolean isOk = false;
			Map<Long, RecentAttentionModel> validAttentions = null;
			RecentAttentionsMcModel recentAttention = null;
			// validAttentions is rebuilt each round so a retry starts from a fresh read of the
			// cache.
			for(byte tried= 0 ; !isOk && tried <3 ; tried++){
				validAttentions = new HashMap<Long, RecentAttentionModel>();
				data = (byte[]) friendRecentMC.get(key);
				if(data != null){
					//从 mc 中取最近7天内的关注数据
					recentAttention = FriendshipsUtil.parseRecentAttentionFromBytes(data);
					int count = recentAttention.getCount();
					long[] friendUids = recentAttention.getAttentions();
					long[] addTimes = recentAttention.getAddTimes();
					int[] verifiedTypes = recentAttention.getVerifiedTypes();
					long now = System.currentTimeMillis();
					if(count > 0 && count == friendUids.length 
							&& count == addTimes.length && count == verifiedTypes.length ){
						for(int i = 0; i < count; i++){
							// Stored times are seconds, so they are scaled to milliseconds;
							// 7*24*3600*1000 = 604800000 still fits in an int and the sum is
							// computed as long.
							if(addTimes[i]*1000 + 7 * 24 * 3600 * 1000 >= now){//如果关注时间在7天内, 则保存
								validAttentions.put(friendUids[i], new RecentAttentionModel(friendUids[i], addTimes[i], verifiedTypes[i]));
							}
						}
					}
				}
				if (isAdd) {
					//只添加mc无 的最新关注数据。
					for (int i = 0; i < toUids.length; i++) {
						// A target already present keeps its stored time and type, so a repeated
						// follow does not refresh them.
						if (!validAttentions.containsKey(toUids[i])) {
							validAttentions.put(toUids[i], new RecentAttentionModel(toUids[i], addtime, vTypes[i]));
						}
					}
				}else{//delete
					for (int i = 0; i < toUids.length; i++) {
						if (validAttentions.containsKey(toUids[i])) {
							validAttentions.remove(toUids[i]);
						}
					}
				}
				// An empty record is deleted rather than stored, so readers see no entry instead
				// of a zero-count one.
				if (validAttentions.size()>0) {
					byte[] dataNew = FriendshipsUtil.recentAttentionToBytes(fromUid, validAttentions);
					isOk = friendRecentMC.set(key, dataNew);
				} else {
					friendRecentMC.delete(key);
					isOk = true;
				}
			}
			return isOk;
		} catch (Exception e) {
			ApiLogger.error(new StringBuilder(128)
			.append("updateAttentionWeekMCCache Cache, uid: ")
			.append(fromUid)
			.append(" Exception !"), e);
		}
		return false;
	}
	
	/**
	 * Batch read of ".wfa" records; null bytes map to null, and unlike getFriendAttentionsFromMC a
	 * parse exception is not caught and reaches the caller. friendRecentMC must be set.
	 */
	public Map<String, RecentAttentionsMcModel> getRecentAttentionFromMC(long[] uids){
        if(uids == null || uids.length == 0) {
            return Collections.emptyMap();
        }
        String[] keys = FriendAttentionUtil.getCacheMultiKey(uids, ".wfa");
        Map<String, byte[]> attentionBytes = friendRecentMC.getMulti(keys);
        if ( attentionBytes != null && attentionBytes.size() > 0) {
            Map<String, RecentAttentionsMcModel> result = new HashMap<String, RecentAttentionsMcModel>();
            Iterator<Entry<String, byte[]>> ite = attentionBytes.entrySet().iterator();
            Entry<String, byte[]> entry = null;
            while(ite.hasNext()) {
                entry = ite.next();
                if (entry.getValue() != null) {
                    result.put(entry.getKey(), FriendshipsUtil.parseRecentAttentionFromBytes(entry.getValue()));
                    continue;
                }
                result.put(entry.getKey(), null);
            }
            return result;
        }
        return Collections.emptyMap();
    }
	
	//读取账号时间线推送标记，无标记时返回0
    public int getAccountTimeLineMark(long uid) {
        String key = FriendAttentionUtil.getCacheKey(uid, ".atlm");
        byte[] value = null;
        if(friendRecentMC != null) {
            value = friendRecentMC.get(key);
            if(value != null){
                // ByteBuffer reads big-endian by default, matching the writer below; a value
                // shorter than four bytes throws BufferUnderflowException.
                return ByteBuffer.wrap(value).getInt();
            } 
        }
        return 0;
    }
	
  //设置账号时间线推送标记，有效期一天
    public boolean setAccountTimeLineMark(long uid) {
        String key = FriendAttentionUtil.getCacheKey(uid, ".atlm");
        if(friendRecentMC != null) {
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.putInt(1);
            // The expiry is a Date of 24*60*60*1000 = 86400000 milliseconds.
            if(friendRecentMC.set(key, bb.array(), new Date(24*60*60*1000))) {
                return true;
            }
        }
        return false;
    }
    
	public void setFollowingDao(FollowingDao followingDao) {
		this.followingDao = followingDao;
	}
	
	public void setFriendRedisCache(FriendRedisCache friendRedisCache) {
		this.friendRedisCache = friendRedisCache;
	}
	
	/**
	 * With no friendMC, getFriendAttentions reads storage every time and updateAttentionMCCache
	 * reports true without doing anything.
	 */
	public void setFriendMC(CacheAble<byte[]> friendMC) {
		this.friendMC = friendMC;
	}

	public void setCounterService(CounterService counterService) {
		this.counterService = counterService;
	}

	public void setFriendRecentMC(CacheAble<byte[]> friendRecentMC) {
		this.friendRecentMC = friendRecentMC;
	}

	/**
	 * These metric fields are initialized after the static block in text order; that block does
	 * not use them, so they are ready before any method runs.
	 */
	private static final MetricRegistry registry = InternalMetricsFactory.getDefaultMetricsRegistry();

	private static final Counter attentionMcNum = registry.counter(MetricRegistry.name(FriendAttentionServiceImpl.class, "getFriendAttentions", "attentionMcNum", "total"));

	/**
	 * Accumulates milliseconds spent in friendMC.get, so dividing by attentionMcNum gives the
	 * average cache read time.
	 */
	private static final Counter attentionMcCost = registry.counter(MetricRegistry.name(FriendAttentionServiceImpl.class, "getFriendAttentions", "attentionMcCost", "total"));

	private static final Counter attentionMcHit = registry.counter(MetricRegistry.name(FriendAttentionServiceImpl.class, "getFriendAttentions", "attentionMcHit", "total"));
	
	/**
	 * Accumulates milliseconds from the start of the storage load until after the cache write, per
	 * miss.
	 */
	private static final Counter attentionStorageCost = registry.counter(MetricRegistry.name(FriendAttentionServiceImpl.class, "getFriendAttentions", "attentionStorageCost", "total"));
	
	/**
	 * Times only the doGetFriendAttentionFromStroage call inside getFriendAttentions.
	 */
	private static final Timer attentionDbTimer = registry.timer(MetricRegistry.name(FriendAttentionServiceImpl.class, "getFriendsAttentions","cost"));
    
}
