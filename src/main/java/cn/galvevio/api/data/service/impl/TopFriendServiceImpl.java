/*
 * Serves a user's top followings from a byte cache backed by a database, and keeps the cached list
 * in step when entries are added or removed. Reads go cache first: getTopAttentions parses the
 * cached bytes, falls back to the DAO on a miss or bad data, and writes the loaded list back.
 * isTopFriend and checkTopFriends are membership tests on that list. Writes go to the database
 * first and, only on success, patch the cached copy through a compare-and-set loop, deleting the
 * key when the patch cannot be applied so the next read reloads. A degradation switch
 * short-circuits every read path.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UseTimeStasticsMonitor;
import cn.galvevio.api.data.dao.TopFriendsDao;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.data.service.TopFriendService;
import cn.galvevio.api.data.statistics.FriendsLeveledCacheStatistics;
import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.util.FriendshipStatLogItem;
import cn.galvevio.api.util.FriendshipStatLogUtil;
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
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;

/**
 * 特殊关注（好友）缓存层
 * 
 */
public class TopFriendServiceImpl implements TopFriendService {

    private static final String TOP_FRIENDS_KEY = "topfs";
    /**
     * Passed as the slow-operation threshold to getTopFriendsMonitor.end.
     */
    private static final int OP_SLOW_TIME = 50;

    public static final UseTimeStasticsMonitor getTopFriendsMonitor = new UseTimeStasticsMonitor(
            "getTopFriendsMonitor");
    private static FriendsLeveledCacheStatistics stats = new FriendsLeveledCacheStatistics(
            "FriendTopAttentionServiceImpl");

    /**
     * Off by default; when on, getTopAttentions, isTopFriend and checkTopFriends skip both cache
     * and database, while writes still reach the database.
     */
    private static final InternalSwitch topAttDegradationSwitcher = InternalSwitchFactory.getInstance(
            "topAttDegradationSwitcher", false);

    private CacheAble<byte[]> topFriendMC;
    private TopFriendsDao topFriendsDao;

    public UserAttentions getTopAttentions(long uid) {
        // Non-positive ids return null without touching cache or database.
        if (uid <= 0) {
            return null;
        }
        if (topAttDegradationSwitcher.isEnabled()) {
            // Returns a shared sentinel instance instead of null while degraded.
            return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
        }
        String debugInfo = String.format("[get top friend attentions too slow] id = %d", uid);
        LinkedList<Long> stamps = getTopFriendsMonitor.start(null, false);
        String key = getCacheKey(uid);
        // A missing cache client behaves like a miss, so reads fall through to the database.
        byte[] friendBytes = (topFriendMC == null ? null : topFriendMC.get(key));
        getTopFriendsMonitor.mark(stamps, false);
        stats.invoke();
        if (friendBytes != null) {
            try {
                UserAttentions ua = FriendshipsUtil.parseFromBytes(friendBytes);
                if (ua != null) {
                    getTopFriendsMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
                    return ua;
                }
            } catch (Exception e) {
                getTopFriendsMonitor.mark(stamps, false);
                ApiLogger.error(new StringBuilder(128).append("err log get list uid : ").append(uid)
                        .append(" data : ").append(Arrays.toString(friendBytes)), e);
            }
        }
        // cache miss, load from DB
        stats.miss();
        UserAttentions topFriends = doGetTopFriendsFromDB(uid);
        // save to cache
        getTopFriendsMonitor.mark(stamps, false);
        // A null from the database error path is not cached, so the next read tries the database
        // again.
        if (topFriends != null && topFriends.getAttentions() != null) {
            byte[] data = FriendshipsUtil.toBytes(topFriends);
            if (topFriendMC != null) {
                topFriendMC.set(key, data);
            }
        }
        getTopFriendsMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
        return topFriends;
    }

    /**
     * 判断是不是特殊关注
     */
    @Override
    public boolean isTopFriend(long fromUid, long toUid) {
        if (topAttDegradationSwitcher.isEnabled()) {
            return false;
        }
        UserAttentions ua = getTopAttentions(fromUid);
        if (ua == null || ua.getAttentions() == null || ua.getAttentions().length <= 0) {
            return false;
        }
        // Linear scan over the cached id array.
        return ArrayUtils.contains(ua.getAttentions(), toUid);
    }

    @Override
    public Set<Long> checkTopFriends(long fromUid, Set<Long> toUids) {
        HashSet<Long> result = new HashSet<Long>();
        if (CollectionUtils.isEmpty(toUids)) {
            return result;
        }
        if (topAttDegradationSwitcher.isEnabled()) {
            return result;
        }
        UserAttentions ua = getTopAttentions(fromUid);
        if (ua == null || ua.getAttentions() == null || ua.getAttentions().length <= 0) {
            return result;
        }
        // Scans the id array once per candidate, so the cost grows with the size of toUids times
        // the list length.
        for (long uid : toUids) {
            if (ArrayUtils.contains(ua.getAttentions(), uid)) {
                result.add(uid);
            }
        }
        return result;
    }

    /**
     * 修改db和缓存
     */
    public boolean createTopAttention(long fromUid, long toUid, int appId, String ip, long addTime) {
        // Database first; the cache is patched only when the insert reports success.
        boolean created = topFriendsDao.addTopAttention(fromUid, toUid, appId, ip, addTime);
        if (created) {
            // addTime arrives in milliseconds and is stored in the cache in seconds.
            clearAttentionMC(fromUid, new long[]{toUid}, addTime, true);
        }
        return created;
    }

    @Override
    public boolean destroyTopAttention(long fromUid, long toUid) {
        boolean deleted = topFriendsDao.delTopAttention(fromUid, toUid);
        if (deleted) {
            // Zero addtime is harmless here because removal never reads it.
            clearAttentionMC(fromUid, new long[]{toUid}, 0, false);
        }
        return deleted;
    }

    /**
     * 修改特殊关注Cache
     * 
     * @param fromUid
     *            自己id
     * @param toUids
     *            修改的id
     * @param addtime
     *            添加时间（毫秒）
     * @param isAdd
     *            是否添加
     */
    public void clearAttentionMC(long fromUid, long[] toUids, long addtime, boolean isAdd) {
        String key = null;
        try {
            if (fromUid <= 0) {
                return;
            }
            if (topFriendMC == null) {
                return;
            }
            ApiLogger.debug(new StringBuilder(128).append("updateTopAttention Cache, id: ").append(fromUid)
                    .append(" , isAdd:").append(isAdd).append(" , addtime:").append(addtime).append(" , touid:")
                    .append(Arrays.toString(toUids)));
            key = getCacheKey(fromUid);
            CasValue<byte[]> userBytes = null;
            boolean isCasOk = false;
            // Read-modify-CAS retried at most three times; a concurrent writer makes cas fail, and
            // the loop rereads.
            for (byte tried = 0; !isCasOk && tried < 3; tried++) { // up to three times
                UserAttentions topAttentions = null;
                userBytes = topFriendMC.getCas(key);
                if (null == userBytes || null == userBytes.getValue()) {
                    // An absent entry stays absent so the next read loads from the database;
                    // userBytes is null in this case, which also skips the delete below.
                    break;
                }
                byte[] data = userBytes.getValue();
                try {
                    topAttentions = FriendshipsUtil.parseFromBytes(data);
                } catch (BufferUnderflowException e) {
                    ApiLogger.error(new StringBuilder(128).append("err log  update  id : ").append(fromUid)
                            .append(" data : ").append(Arrays.toString(data)), e);
                }
                if (topAttentions == null) {
                    // Unparseable data breaks out with userBytes still set, so the entry is
                    // deleted below.
                    break;
                }
                long[] friendIds = topAttentions.getAttentions();
                long[] addTimes = topAttentions.getAddTimes();
                if (friendIds == null) {
                    // A null id list uses up a try and rereads without writing; after three such
                    // tries the entry is deleted below.
                    continue;
                }
                if (addTimes == null) {
                    addTimes = new long[]{};
                }
                if (friendIds.length != addTimes.length) {
                    // Ids and times pair up by index; on a length mismatch the entry is deleted
                    // rather than rebuilt.
                    topFriendMC.delete(key);
                    break;
                }
                Map<Long, Long> idMap = new HashMap<Long, Long>(friendIds.length);
                for (int i = 0; i < friendIds.length; i++) {
                    idMap.put(friendIds[i], addTimes[i]);
                }
                if (isAdd) {
                    for (int i = 0; i < toUids.length; i++) {
                        // An id already present keeps its original time. Example: addtime
                        // 1,500,000 ms is stored as 1500 s.
                        if (idMap.get(toUids[i]) == null) {
                            // addTimes are in seconds
                            idMap.put(toUids[i], addtime / 1000);
                        }
                    }
                } else {
                    for (long tuid : toUids) {
                        idMap.remove(tuid);
                    }
                }
                topAttentions = GraphUtil.wrapAnUserAttentionsWithMap(fromUid, idMap);
                byte[] dataNew = FriendshipsUtil.toBytes(topAttentions);
                userBytes.setValue(dataNew);
                try {
                    isCasOk = topFriendMC.cas(key, userBytes, new Date(300000L));
                } catch (Exception ex) {
                    ApiLogger.error("Update top attention MC key:" + key + ", exception " + ex);
                    isCasOk = false;
                }
            }
            // After three failed attempts, or an early break once data was read, the stale entry
            // is deleted so readers reload from the database.
            if (!isCasOk && userBytes != null) {
                ApiLogger.info(new StringBuilder(128).append("update top attention Cache, uid: ")
                        .append(fromUid).append(" didn't Set , and delete it!"));
                topFriendMC.delete(key);
            }
        } catch (Exception e) {
            ApiLogger.error(new StringBuilder(128).append("update top attention Cache, uid: ").append(fromUid)
                    .append(" Exception !"), e);
            // Any unexpected error also drops the entry so the next read reloads it.
            topFriendMC.delete(key);
        }
    }

    /**
     * Database errors are logged and null is returned instead of aborting
     * the request.
     */
    private UserAttentions doGetTopFriendsFromDB(long uid) {
        try {
            // Only DataAccessException is caught; other runtime exceptions reach the caller.
            return GraphUtil.wrapAnUserAttentionsWithMap(uid, topFriendsDao.getTopAttentions(uid));
        } catch (DataAccessException e) {
            ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
                    "loading top followings from database", FriendshipStatLogUtil.FriendshipHallMark.QUERY).detail(
                    Pair.of("exception", e)).detail(Pair.of("source", uid)).build(), e);
            return null;
        }
    }

    /**
     * Example: uid 42 gives "42.topfs".
     */
    public static String getCacheKey(long uid) {
        return String.format("%d.%s", uid, TOP_FRIENDS_KEY);
    }

    public void setTopFriendMC(CacheAble<byte[]> topFriendMC) {
        this.topFriendMC = topFriendMC;
    }

    public void setTopFriendsDao(TopFriendsDao topFriendsDao) {
        this.topFriendsDao = topFriendsDao;
    }
}
