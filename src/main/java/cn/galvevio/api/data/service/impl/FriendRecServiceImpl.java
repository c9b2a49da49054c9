/*
 * Tracks, per user, which followed uids were recently removed, storing them with their removal
 * time in a memcache record under the key built by getCacheKey and trimmed to the last seven days.
 * recDeletedAttentions merges new removals into that record under compare-and-set with up to three
 * tries and stamps it with a lower time bound. getDeletedUsers reads the record back, refuses
 * timestamps older than that bound, rewrites the trimmed record and returns the uids removed at or
 * after the timestamp. getAddedUsers applies the same timestamp filter to the user's full friend
 * list. Two static counters record calls to getDeletedUsers and its misses.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ArrayUtil;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.service.FriendRecService;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.data.statistics.FriendsLeveledCacheStatistics;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.util.FriendshipsUtil;
import cn.galvevio.api.util.GraphUtil;
import cn.vika.memcached.CasValue;

import com.weibo.api.commons.memcache.CacheAble;

import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendRecServiceImpl implements FriendRecService {
    
    /**
     * Static, so calls and misses from every instance add to the same counters.
     */
    private static FriendsLeveledCacheStatistics stats = new FriendsLeveledCacheStatistics("FriendRecServiceImpl");
    
    //增加一个业务统计对象，方便监控
    private static FriendsLeveledCacheStatistics businessStats = new FriendsLeveledCacheStatistics("FriendRecServiceImpl-Business");
    
    private static final String CACHE_KEY_SUFFIX = "frms";
    /**
     * 604800000 ms, still inside int range; passed as the expiry Date on record writes.
     */
    private static final int TIME_MILLIS_FOR_7DAYS = 7 * 24 * 60 * 60 * 1000;
    /**
     * 604800 s, the same window that recDeletedAttentions writes as a literal.
     */
    private static final int TIME_SECONDS_FOR_7DAYS = 7 * 24 * 60 * 60;
    private FriendService friendService;
    private CacheAble<byte[]> friendRecMC;
    
    /**
     * 获取timestamp之后新增的关注用户
     */
    @Override
    public Set<Long> getAddedUsers(long uid, long timestamp) {
        // Asks for every friend in one page; the add times must be newest first for the timestamp
        // filter to work.
        AttentionResult<long[]> result = this.friendService.getFriendsWithPage(uid, 0, Integer.MAX_VALUE);
        return getUserAttentionsByTimestamp(uid, result.getAttentions(), result.getAddTime(), timestamp);
    }
   
    /**
     * 获取删除的用户关系
     * 1: 缓存中获取最新7天的数据，即[now()-7, now()]的
     * 2: 判断访问时间time和lastAdd的比较，如果time>=lastAdd这样就取数据，否则取不到
     */
    @Override
    public Set<Long> getDeletedUsers(long uid, long timestamp) {
        // Values above ten digits are taken as milliseconds and cut to seconds: 12345678901234
        // becomes 12345678901.
        if(timestamp > 9999999999L){
            timestamp = timestamp/1000L;
        }
        // Stored times are in seconds, so the seven-day bound is too.
        final long trustTime = System.currentTimeMillis()/1000L - TIME_SECONDS_FOR_7DAYS;
        String key = getCacheKey(uid);
        byte[] result = (byte[]) this.friendRecMC.get(key);
        
        // Counted on every call; a miss is added further down whenever no set is returned.
        stats.invoke();
        businessStats.invoke();
        
        if(result != null){
            try {
                UserAttentions ua = FriendshipsUtil.parseAttsFromBytes(result);
                if(ua != null) {
                    long[] attentions = ua.getAttentions();
                    long[] addtimes = ua.getAddTimes();

                    // The record only covers removals after its stamped time, so an earlier
                    // timestamp could miss older removals, and null tells the caller that the
                    // record can't answer.
                    if (timestamp < ua.getLastAddtime()) {
                    //访问时间早于缓存记录的时间，缓存数据不可用
                        businessStats.miss();
                        return null;
                    }
                    final int count = ua.getCount();
                    List<Long> attList = new LinkedList<Long>();
                    List<Long> addtimeList = new LinkedList<Long>();
                    //最近7天的
                    for(int i=0; i<count; i++){
                        // Keeps entries removed within the last seven days: with now at 1000000,
                        // trustTime is 395200, so an entry at 395199 is dropped.
                        if(addtimes[i] >= trustTime){
                            addtimeList.add(addtimes[i]);
                            attList.add(attentions[i]);
                        }
                    }
                    UserAttentions backAttentions = new UserAttentions(uid,ArrayUtil.toLongArr(attList), 
                            ArrayUtil.toLongArr(addtimeList), attList.size(), trustTime);
                    // The trimmed record is written back stamped with trustTime, and a failed
                    // write deletes the key; the answer below is still filtered from the untrimmed
                    // arrays.
                    if(!this.friendRecMC.set(key,FriendshipsUtil.toAttBytes(backAttentions),new Date(TIME_MILLIS_FOR_7DAYS))){
                        ApiLogger.info(String.format("FriendRecServiceImpl.getDeletedUsers reset memcache failed, delete key.uid=%d, data=%s", uid, backAttentions));
                        this.friendRecMC.delete(key);
                    }
                    
                    //返回timestamp之后删除的用户
                    return getUserAttentionsByTimestamp(uid, ua.getAttentions(), ua.getAddTimes(), timestamp);
                }
            } catch (Exception e) {
                // A parse or write failure is logged and falls through to the miss path, which
                // overwrites the record.
                ApiLogger.error(new StringBuilder(128)
                    .append("err log get deleted addtention list uid : " ).append(uid).append(" data : ")
                    .append(Arrays.toString(result)), e);
            }
        }
        stats.miss();
        businessStats.miss();

        // Seeds an empty record stamped with trustTime and no expiry argument, so a later call
        // with a timestamp at or after trustTime gets an empty set instead of null.
        this.friendRecMC.set(key, FriendshipsUtil.toAttBytes(new UserAttentions(uid,new long[0],new long[0], 0, trustTime)));
        
        return null;
    }
    
    /**
     * 记录删除的关注关系，resetCache if inconsistent(#addtimes!=#attentions).
     * 
     * if not success, and cas is not null, then recall delete();
     * 
     * @param uid
     *          用户id
     * @param touids
     *          删除的用户列表
     * @return
     *          成功添加返回true
     */
    @Override
    public boolean recDeletedAttentions(long uid, long[] touids) {
    	// Non-positive uids and empty removal lists are rejected before the cache is touched.
    	if(uid <= 0){
    		return false;
    	}
    	if (touids == null || touids.length == 0) {
            return false;
        }
        String key = null;
        try {
            if (uid <= 0) {
                return false;
            }
            key = getCacheKey(uid);
            // 从缓存中取出当前的值
            CasValue<byte[]> userBytes = null;
            // 更新
            boolean isCasOk = false;
            // Up to three rounds, each rereading the record with its CAS token, so a concurrent
            // writer's change is merged instead of overwritten.
            for (byte tried = 0; !isCasOk && tried < 3; tried++) {
                UserAttentions ua = null;
                userBytes = this.friendRecMC.getCas(key);
                if (userBytes != null) {
                    byte[] data = userBytes.getValue();
                    try {
                        // On a short buffer ua stays null and the loop ends; because an entry
                        // existed, the key is deleted after the loop.
                        ua = FriendshipsUtil.parseAttsFromBytes(data);
                    } catch (BufferUnderflowException e) {
                        ApiLogger.error(new StringBuilder(128)
                            .append("err log update recDeletedFriend Cache uid : ")
                            .append(uid).append(" data : ").append(Arrays.toString(data)), e);
                    }
                } else {
                    // cas不能为Null，如果原有KV不存在，则统一set。否则cas添加失败
                    ua = new UserAttentions();
                    // With no entry there is no CAS token, so an empty record is started and
                    // written with set further down.
                    ua.setUid(uid);
                    ua.setAttentions(new long[0]);
                    ua.setAddTimes(new long[0]);
                }

                if (ua == null) {
                    break;
                }//确保ua是正确的UserAttentions对象;
                long[] friendUid = ua.getAttentions();
                long[] addTime = ua.getAddTimes();
                // A record whose attentions array is null is not merged; the remaining tries
                // reread it, and the key is then deleted after the loop.
                if(friendUid!=null){ 
                	if (addTime == null) {
                		//老版本数据是可以为空的
                		addTime = new long[0];
                	}
                	// Unequal arrays can't be paired, so the record is deleted; because an entry
                	// existed, the check after the loop deletes it again and the call returns
                	// false.
                	if (friendUid.length!=addTime.length) {
                		// 数据不一致，重置缓存
                		this.friendRecMC.delete(key);
                		break;
                	}              
		
		            final long addtime = System.currentTimeMillis() / 1000;
		            Map<Long, Long> uidMap = new HashMap<Long, Long>(friendUid.length + touids.length);
		            
		            for (int i = 0; i < friendUid.length; i++) {
		                // 只保留7天内的记录
		                if (addtime - addTime[i] <= 604800){
		                    uidMap.put(friendUid[i], addTime[i]);
		                }
		            }
		            // 已删除的id，使用新的addtime
		            for (long tuid : touids) {
		                // A uid already in the map is overwritten, so removing it again moves its
		                // time to now instead of adding a second entry: an existing {5: now-100}
		                // with touids {5, 7} gives {5: now, 7: now}.
		                uidMap.put(tuid, addtime);
		            }
		            // 把map转成单个的attentions，addtimes，count#
		            ua = GraphUtil.wrapAnUserAttentionsWithMap(uid, uidMap);
		            // 下次在查询时需要这个时间戳才可以取这个缓存
		            ua.setLastAddtime(addtime - 604800);
		            
						// set succeeds even if another writer created the entry in the meantime;
						// cas fails if the entry changed since getCas, which sends the loop to
						// another try.
						if (userBytes == null) {
							// cas为null时用set，不用add，这样可以set|cas 2合1
							isCasOk = friendRecMC.set(key,
									FriendshipsUtil.toAttBytes(ua), new Date(TIME_MILLIS_FOR_7DAYS));
						} else {
							// 并发量的失败由isCas控制
							isCasOk = this.friendRecMC.cas(key, new CasValue<byte[]>(FriendshipsUtil
										.toAttBytes(ua), userBytes.getCasUnique()),
									new Date(TIME_MILLIS_FOR_7DAYS));
						}
				}
            }
            // After three failed rounds on an existing entry the key is removed, so readers don't
            // see a record that lacks these removals; when no entry existed, a failed set leaves
            // nothing to remove.
            if (!isCasOk && userBytes!=null) {
                ApiLogger.info(new StringBuilder(128).append(
                "update recDeletedFriend Cache, uid: ").append(uid)
                .append(" didn't Set , and delete it!"));
                this.friendRecMC.delete(key);
            }
            return isCasOk;
        } catch (Exception e) {
            // Any exception deletes the key and returns false, so the next call starts from an
            // empty record.
            ApiLogger.error(new StringBuilder(128)
            .append("update recDeletedFriend Cache, uid: ")
            .append(uid)
            .append(" Exception !"), e);
            //出现异常，先删除
            this.friendRecMC.delete(key);
            return false;
        } 
    }
    /**
     * 根据时间戳过滤用户列表，返回新增的用户列表
     * 最新的关注的attentions[0],addtime[0]
     * @param uid
     * @param attentions
     * @param addtimes
     * @param timestamp
     * @return
     */
    private Set<Long> getUserAttentionsByTimestamp(long uid, long[] attentions,
            long[] addtimes, long timestamp) {
        // Missing or empty arrays give an empty set, never null.
        if (attentions == null || attentions.length == 0 
                || addtimes == null || addtimes.length == 0) {
            return new HashSet<Long>();
        }
        if (timestamp > 9999999999L) {
            timestamp = timestamp/1000L;
        }
        Set<Long> result = new HashSet<Long>(attentions.length);
        // Relies on newest-first order and stops at the first entry older than timestamp: addtimes
        // [300, 200, 100] with timestamp 200 yield the first two uids.
        for (int i = 0; i < addtimes.length; i++) {
            if (addtimes[i] < timestamp) { 
                break;
            }
            result.add(attentions[i]);
        }
        return result;
    }
    private String getCacheKey(long uid) {
        // uid 42 gives "42.frms".
        return String.format("%d.%s", uid, CACHE_KEY_SUFFIX);
    }
    public void setFriendService(FriendService friendService) {
        this.friendService = friendService;
    }
    public void setFriendRecMC(CacheAble<byte[]> friendRecMC) {
        this.friendRecMC = friendRecMC;
    }
}
