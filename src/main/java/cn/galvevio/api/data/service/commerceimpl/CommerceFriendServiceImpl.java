/*
 * Serves follower id lists, counts and add times from three injected collaborators: a counter
 * service for totals, a memcache byte cache of follower lists and an HBase fan store. getFollowers
 * pages by offset through doGetFollowers. That method reads the counter total first, tries the
 * cached list when the window lies below MAX_FRIEND_CACHE_SIZE, and otherwise pages from storage.
 * Time-window queries turn add times into reversed-time row keys. A failed counter read comes back
 * as -1, which callers handle apart from 0.
 */
package cn.galvevio.api.data.service.commerceimpl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.service.AggregateCounterService;
import cn.galvevio.api.data.service.CommerceFriendService;
import cn.galvevio.api.data.service.FansHBaseService;
import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.util.FriendshipsUtil;
import cn.galvevio.api.util.HbaseUtil;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.util.GenericUtil;

import org.apache.commons.lang.ArrayUtils;

import redis.clients.jedis.exceptions.JedisException;

public class CommerceFriendServiceImpl implements CommerceFriendService {

    /**
     * database operator.
     */
    private FansHBaseService fansHBaseService;

    /**
     * The followers mem cache.
     */
    private CacheAble<byte[]> followersMemCache;

    /**
     * The aggregate counter service.
     */
    private AggregateCounterService aggregateCounterService;

    /**
     * Shared zero-length array returned whenever there are no followers, so no new array is made
     * on each call.
     */
    private static final long[] NORECORDLIST = {};

    public AttentionResult<long[]> getFollowers(long uid, int cursor, int count) {
        // Any negative count becomes -1, which doGetFollowers rejects just as it rejects zero, so
        // the caller gets the empty result with CURSOR_NO_RECORD.
        if (count < 0) count = -1;

        UserAttentions ua = doGetFollowers(uid, cursor, count);

        AttentionResult<long[]> result = new AttentionResult<>();
        if ((null != ua && null != ua.getAttentions())) {
            result.setAttentions(ua.getAttentions());
            result.setTotalNumber(ua.getCount());

            // The next cursor is an offset. Cursor 20 with 10 ids and a total of 100 gives 30;
            // with a total of 25, 30 >= 25 and paging ends.
            int nextCursor = cursor + ua.getAttentions().length;

            if (nextCursor >= ua.getCount()) {
                result.setNextCursor(Constants.CURSOR_NO_RECORD);
            } else {
                result.setNextCursor(nextCursor);
            }
        } else {
            result.setAttentions(NORECORDLIST);
            result.setNextCursor(Constants.CURSOR_NO_RECORD);
        }
        return result;
    }

    @Deprecated
    public UserAttentions getAllFollowersByPage(long uid, long cursor, int count, long filterUid) {
        // Multiplies the incoming cursor by 1000 and divides the returned last add time by 1000,
        // so this page variant works in units 1000 times coarser than the cursor method.
        UserAttentions ua = getAllFollowersByCursor(uid, cursor * 1000, count, filterUid);
        ua.setLastAddtime(ua.getLastAddtime() / 1000);
        return ua;
    }


    public UserAttentions getAllFollowersByCursor(long user, Long cursor, int fetchCount, Long userForFiltering) {
        // A null cursor starts from the current time in milliseconds, and a null filter uid
        // becomes 0. Records are read from offset 0, up to fetchCount of them.
        UserAttentions result = fansHBaseService.getFansByKey(user, userForFiltering == null ? 0L : userForFiltering, cursor == null ? System.currentTimeMillis() : cursor, 0, fetchCount);
        // prefer the counter service total when it is available
        int totalSize = result.getCount();
        int counter = getFollowersCount(user);
        // Only -1, the counter-failure marker, keeps the storage count; a counter value of 0 still
        // replaces it.
        if (counter != -1) totalSize = counter;

        result.setCount(totalSize);

        return result;
    }

    /**
     * @param uid
     * @return the follower count, 0 if unknown, or -1 if the counter could not be read
     */
    public int getFollowersCount(long uid) {
        // Non-positive uids return 0 before any counter call. Only JedisException is caught, so
        // other errors from the counter service propagate.
        if (uid <= 0) return 0;
        Integer result = null;
        try {
            result = aggregateCounterService.getFollowersCounter(uid);
            if (null == result) {
                return 0;
            }
            return result.intValue();
        } catch (JedisException je) {
            ApiLogger.error("CommerceFriendService: getFollower count from  Redis error for uid " + uid);
            return -1;
        }
    }

    private UserAttentions doGetFollowers(long uid, int cursor, int count) {
        // Needs a positive uid, a non-negative cursor and a positive count. A total of 0, or the
        // -1 failure marker, also ends in null, which getFollowers turns into an empty page.
        if (!(uid > 0 && cursor >= 0 && count > 0)) return null;
        int totalFollowers = getFollowersCount(uid);
        if (totalFollowers <= 0) {
            return null;
        }

        if (cursor >= totalFollowers) {
            // A cursor past the end gives an empty list that still reports the real total.
            return new UserAttentions(uid, new long[0], totalFollowers);
        }

        UserAttentions att = null;
        //1.1 within the cache size, get attentions from memcache
        if (cursor + count < Constants.MAX_FRIEND_CACHE_SIZE) {
            att = doGetFollowersInLeveledMemcached(followersMemCache, StorageAble.getCacheKey(uid, StorageAble.Type.graph_followers_list));
            // The cached list is used only when cursor+count stays below the cached count;
            // otherwise the request falls through to storage. The copy is cut down to the window,
            // and its count is replaced by the counter total.
            if (att != null && cursor + count < att.getCount()) {
                int fetchlen = cursor + count > att.getCount() ? att.getCount() - cursor : count;
                long[] ats = new long[fetchlen];
                System.arraycopy(att.getAttentions(), cursor, ats, 0, fetchlen);
                att.setAttentions(ats);
                att.setCount(totalFollowers);
                return att;
            }
        }
        //1.2 get from storage
        UserAttentions ua = fansHBaseService.getFans(uid, cursor, count);

        if (ua == null) {
            return null;
        }
        // Keeps only the ids from the storage page, paired with the counter total.
        att = new UserAttentions(uid, ua.getAttentions(), totalFollowers);
        return att;
    }

    private UserAttentions doGetFollowersInLeveledMemcached(CacheAble<byte[]> memcached, String key) {
        // Returns null for a missing cache, a null key or a cache miss; otherwise FriendshipsUtil
        // parses the cached bytes.
        if (!(null != memcached && null != key)) return null;
        byte[] data = memcached.get(key);
        UserAttentions followers = null;
        if (data != null) {
            followers = FriendshipsUtil.parseFollowersFromBytes(data);
        }
        return followers;
    }


    public AggregateCounterService getAggregateCounterService() {
        return aggregateCounterService;
    }

    public void setAggregateCounterService(AggregateCounterService aggregateCounterService) {
        this.aggregateCounterService = aggregateCounterService;
    }

    public void setFollowersMemCache(CacheAble<byte[]> followersMemCache) {
        this.followersMemCache = GenericUtil.checkNotNull(followersMemCache);
    }

    public void setFansHBaseService(FansHBaseService fansHBaseService) {
        this.fansHBaseService = fansHBaseService;
    }


    public long getLimitFollowAddtime(long uid, int limit) {
        return getLimitFollowAddtimeFromHbase(uid, limit);
    }

    public UserAttentions getFollowersByTimes(long id, long startTime, long endTime) {
        // Passes endTime as the newer bound and startTime as the older one, capped at 5000
        // records.
        return getFollowersByTimesFromHbase(id, endTime, startTime, 5000);
    }

    public UserAttentions getFirstFollower(long id) {
        return getFirstFollowerFromHbase(id);
    }

    public UserAttentions getFollowBetweenAddtimes(long uid, long newTime, long oldTime, int count) {
        // An empty or inverted time range returns an empty result without querying; otherwise the
        // count is capped at 10000.
        if (newTime <= oldTime) {
            return new UserAttentions(uid, null, 0, 0L);
        }
        return getFollowersByTimesFromHbase(uid, newTime, oldTime, Math.min(count, 10000));
    }

    public long getLimitFollowAddtimeFromHbase(long uid, int limit) {
        // Reads a single record at offset limit-1 and returns its add time, or 0 when that
        // position is empty.
        UserAttentions ua = fansHBaseService.getFans(uid, limit - 1, 1);
        return (ua != null && !ArrayUtils.isEmpty(ua.getAttentions())) ? ua.getAddTimes()[0] : 0;
    }

    private UserAttentions getFollowersByTimesFromHbase(long id, long newTime, long oldTime, int count) {
        // Row keys hold Long.MAX_VALUE minus the add time, so newer times sort first. For example,
        // newTime 2000 and oldTime 1000 give low = MAX-2000, which is below high = MAX-1000.
        byte[] low = HbaseUtil.getByte(Long.MAX_VALUE - newTime, 0L);
        byte[] high = HbaseUtil.getByte(Long.MAX_VALUE - oldTime, 0L);
        return fansHBaseService.getFansBetweenKeys(id, low, high, 0, count);
    }

    @Deprecated
    public UserAttentions getFirstFollowerFromHbase(long id) {
        long addTime = 0;
        try {
            // Uses the follower total as the limit, so it reads the record at the last offset,
            // count-1. Any exception leaves addTime at 0.
            int fansNum = getFollowersCount(id);
            addTime = getLimitFollowAddtimeFromHbase(id, fansNum);
        } catch (Exception e) {
            ApiLogger.error("getFirstFollower error ,uid=" + id, e);
        }
        UserAttentions ua = new UserAttentions();
        ua.setAddTimes(new long[]{addTime});
        return ua;
    }
}
