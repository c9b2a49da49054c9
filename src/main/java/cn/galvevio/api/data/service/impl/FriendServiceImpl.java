/*
 * Serves one user's follow graph: reads of followings, followers, mutual follows, follow sources,
 * remarks, mutes and private follows, and writes that create or remove follow edges and then bring
 * the dependent stores in line. Most reads go through doGetFriends, doGetBothFriend and
 * doGetFollowers, which call the injected services or the followers memcached list, optionally on
 * a thread pool with a bounded wait and up to two attempts. Create and destroy paths write the
 * following DAO first, then the HBase fan column, counters and mutual lists, and last the Redis
 * and memcached caches through addAttention or delAttention. A scheduled task fills
 * friendsLocalCache, which checkFriends and isFriend consult before any remote call.
 */
package cn.galvevio.api.data.service.impl;

import static com.codahale.metrics.MetricRegistry.name;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.ArrayUtil;
import cn.galvevio.api.commons.util.IpConvert;
import cn.galvevio.api.commons.util.SecondTimer;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.commons.util.UseTimeStasticsMonitor;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.FollowingDao;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.model.PageAttentionResult;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.data.service.AggregateCounterService;
import cn.galvevio.api.data.service.BothFriendService;
import cn.galvevio.api.data.service.FansHBaseService;
import cn.galvevio.api.data.service.FansHbaseRPC;
import cn.galvevio.api.data.service.FriendAttentionService;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.data.service.PageFriendService;
import cn.galvevio.api.data.service.RemarkService;
import cn.galvevio.api.data.service.TopFriendService;
import cn.galvevio.api.data.service.TouristGraphService;
import cn.galvevio.api.data.service.task.CheckFriendFansDiffHelper;
import cn.galvevio.api.data.service.task.CommentBatchCheckHelper;
import cn.galvevio.api.data.statistics.FollowersLeveledCacheStatistics;
import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;
import cn.galvevio.api.util.FriendAttentionUtil;
import cn.galvevio.api.util.FriendshipStatLogItem;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipStatModule;
import cn.galvevio.api.util.FriendshipsUtil;
import cn.galvevio.api.util.UserRegulationCheck;
import cn.vika.memcached.CasValue;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.carrotsearch.hppc.procedures.LongProcedure;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.weibo.api.auth.whitelist.WhiteIP;
import com.weibo.api.auth.whitelist.WhiteListService;
import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.api.usercount.service.UserExtCountService;
import com.weibo.graph.metrics.InternalMetricsFactory;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;
import com.weibo.graph.model.TouristUser;
import com.weibo.graph.service.AccountTimelineSmartService;
import com.weibo.graph.service.MuteService;
import com.weibo.graph.service.PrivateService;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.util.GraphConstans;
import com.weibo.graph.util.LongArray;
import com.weibo.graph.util.ThreadPoolWrapper.WeiboThreadPool;
import com.weibo.graph.util.paginate.ValuePaginator;
import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;

import redis.clients.jedis.exceptions.JedisException;

public class FriendServiceImpl implements FriendService {
    /**
     * When enabled (the default), createAttention, createAttentions, destroyAttention and
     * destroyAttentions call changeAttentionCounter after the DAO write has succeeded, so
     * follower, following and mutual counters move with the edge.
     */
    private static final InternalSwitch updateAttentionCountGraph = InternalSwitchFactory
            .getInstance("updateAttentionCountGraph", true);
    /**
     * Adds one debug line per changeAttentionCounter call with the source, the targets and the
     * affected count; off by default.
     */
    private static final InternalSwitch printAttentionCounterLog = InternalSwitchFactory
            .getInstance("printAttentionCounterLog", false);
    /**
     * When enabled, getRemarks answers an empty map before any size check or remote call.
     */
    private static final InternalSwitch remarkDegradationSwitcher = InternalSwitchFactory
            .getInstance("remarkDegradationSwitcher", false);
    /**
     * Read only in doGetFollowersFromDatabase: when the HBase fan read reports failure and this is
     * on, the user is handed to the following/fan diff check.
     */
    private static final InternalSwitch useHbaseForFansCheck = InternalSwitchFactory
            .getInstance("useHbaseForFansCheck", true);
    /**
     * Read only by isReadFansHbase, which ignores its uid argument.
     */
    private static final InternalSwitch useHbaseForFansRead = InternalSwitchFactory
            .getInstance("useHbaseForFansRead", true);
    /**
     * Gates the HBase fan writes: addFansHbase, and in the destroy paths both the add-time lookups
     * made before the DAO delete and the delFansHbase calls after it.
     */
    private static final InternalSwitch useHbaseForFansWrite = InternalSwitchFactory
            .getInstance("useHbaseForFansWrite", true);
    /**
     * When enabled, delBothFriend and delBothFriends delete mutual entries only after the DB
     * confirms they exist; when off they delete without asking.
     */
    private static final InternalSwitch checkBeforeDeleteBothfriends = InternalSwitchFactory
            .getInstance("checkBeforeDeleteBothfriends", true);
    /**
     * When open, getFilteredFriendIds skips the residual cache and the mute lookup and returns the
     * plain following list from getFriendUids.
     */
    private static final Switcher allFriendsWithoutSecret = SwitcherManagerFactoryLoader.getSwitcherManagerFactory()
            .getSwitcherManager().registerSwitcher("graph.getAllFriendsWithoutSecret.switcher", false);
    /**
     * When open, getSecretAttentionIds returns null, so getUltimateFriendIds appends no private
     * follows.
     */
    private static final Switcher secretAttentionSwitcher = SwitcherManagerFactoryLoader.getSwitcherManagerFactory()
            .getSwitcherManager().registerSwitcher("graph.secretAttentionSwitcher.switcher", false);
    /**
     * While closed, doGetFriends, doGetBothFriend and the two-argument getUltimateFriendIds run
     * their lookup on the calling thread with no timeout; while open they go through a pool with a
     * bounded wait per attempt.
     */
    private static final Switcher getFriendsEnableFutureTask = SwitcherManagerFactoryLoader
            .getSwitcherManagerFactory().getSwitcherManager()
            .registerSwitcher("graph.getfriendsfuturetask.switcher", false);
    /**
     * The same choice for checkFriends and isFriend: closed means a direct call, open means a
     * pooled call that falls back to an empty set or false when no attempt completes in time.
     */
    private static final Switcher checkFriendsEnableFutureTask = SwitcherManagerFactoryLoader
            .getSwitcherManagerFactory().getSwitcherManager()
            .registerSwitcher("graph.checkfriendsfuturetask.switcher", false);
    
    /**
     * Picks the pool for every async lookup: enabled uses the pool this class builds below,
     * disabled uses the injected graphPool.
     */
    private static final InternalSwitch ENABLED_NEWPOOL_SERVICE = InternalSwitchFactory
            .getInstance("useNewPoolFriendService",false);

    /**
     * When disabled, getFriendSources returns an empty map at once; enabled by default.
     */
    private static final InternalSwitch GET_FRIEND_SOURCES_SWITCHER = InternalSwitchFactory.getInstance("graph.friendService.getFriendSourcesSwitcher", true);

    /**
     * Injected through setGraphPool and used while ENABLED_NEWPOOL_SERVICE is off; init registers
     * it with StatLog.
     */
    private ThreadPoolExecutor graphPool;
    /**
     * Built here with 10 core threads, at most 70, a 60-second idle keep-alive and a queue bounded
     * at 100 tasks; used only while ENABLED_NEWPOOL_SERVICE is on.
     */
    private ThreadPoolExecutor graphPool_weibo = new WeiboThreadPool(10, 70, 60L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100))
            .setPoolName("graphPool-weibo").setStep(1000);

    // 异步执行超时时间
    private int asyncWaitTime = 100;

    /**
     * Number of submit-and-wait attempts each async lookup makes. With asyncWaitTime at 100 ms, a
     * lookup that keeps timing out costs about 2 × 100 = 200 ms before the fallback value is
     * returned.
     */
    public static final int RETRY_TIME = 2;

    /**
     * Times getUltimateFriendIds in stages: the filtered-list fetch and, when there are any, the
     * private-follow merge.
     */
    public static final UseTimeStasticsMonitor friendServiceFeedListMonitor = new UseTimeStasticsMonitor(
            "friendServiceFeedListMonitor");

    public static final UseTimeStasticsMonitor userFilterMonitor = new UseTimeStasticsMonitor(
            "userFilterMonitor");

    /**
     * Times the doGetFollowers call inside getFollowers.
     */
    public static final UseTimeStasticsMonitor followersListMonitor = new UseTimeStasticsMonitor(
            "followersListMonitor");

    public static final UseTimeStasticsMonitor recommendMonitor = new UseTimeStasticsMonitor(
            "recommendMonitor");

    /**
     * getFilteredFriendIds writes a filtered following list to memcached only when it has more
     * than this many ids; shorter lists are recomputed on every call.
     */
    public static final int MC_CACHE_MIN_LEN = 20;

    /**
     * Number of foremost-fan candidates fetched, and the most getFollowersForeMost examines per
     * call whatever count the caller asks for.
     */
    public static final int FANS_MOST_FETCH_CACHE = 10;

    /**
     * Operation codes taken by the cache helpers. clearAttentionMC updates caches only for these
     * two values; updateFollowersCacheCAS given any other value writes the list back unchanged.
     */
    public static final int OPERATION_ADD = 1;
    public static final int OPERATION_DEL = -1;

    /**
     * App id used by the deprecated overloads and by delAttention's source-carrier update.
     */
    public static final int DEFAULT_APPID = 1;

    /**
     * Period in seconds of the whitelist refresh scheduled in init.
     */
    private static final long reloadPeriod = 1;

    /**
     * Durations held as Date values built from milliseconds (86,400,000 and 600,000) and passed as
     * memcached expiries: follower lists written by read-through or CAS keep one day, failed loads
     * ten minutes.
     */
    private static final Date ONE_DAY = new Date(1000 * 60 * 60 * 24);
    private static final Date TEN_MINUTES = new Date(1000 * 60 * 10);

    /**
     * Holds the residual, that is mute-filtered, following and mutual lists under
     * friendlist_attentions_residual and friendlist_bothfans_residual; its setter rejects null.
     */
    private CacheAble<byte[]> friendshipsMemCache;

    /**
     * Holds each user's follower list under graph_followers_list; read by doGetFollowers and kept
     * current by updateFollowersCacheCAS.
     */
    private CacheAble<byte[]> followersMemCache;

    /**
     * Holds follow-source and follower-source carriers (target uid with app id and add time), and
     * is where setRemark deletes its remark key.
     */
    private CacheAble<byte[]> graphSourceMemCache;

    /**
     * Optional: its setter accepts null and every use checks for null first, so foremost-fan
     * results are then simply not cached.
     */
    private CacheAble<byte[]> fanMostMemCache;

    private FriendAttentionService friendAttentionService;

    private BothFriendService bothFriendService;

    /**
     * Whitelisted user id to that user's following set, rebuilt by the task scheduled in init.
     * Readers copy the reference to a local first and treat a null map or an absent key as a miss.
     */
    private volatile ConcurrentHashMap<Long,Set<Long>> friendsLocalCache;

    private WhiteListService whiteListService;

    private TopFriendService topFriendService;

    private PageFriendService pageFriendService;

    /**
     * Name of the whitelist whose entry strings are parsed as user ids for friendsLocalCache.
     */
    private static final String WL_CF_UID = "checkfriends_uid_wl";

    /**
     * Static and single-threaded, so every instance's init schedules its refresh on the same
     * thread.
     */
    protected static ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    /**
     * Must run after the setters, since the scheduled task reads whiteListService and the
     * registration below reads graphPool as it is at this moment. The refresh first runs 60
     * seconds later and then every reloadPeriod second.
     */
    protected void init(){
        ApiLogger.info("FriendServiceImpl init success.");
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Without the whitelist service this run ends, but the task stays scheduled and
                // tries again next period.
                if (whiteListService == null) {
                    ApiLogger.error("WhiteList service autowired failed.");
                    return;
                }
                try {
                    // The catch at the end keeps a failed run from escaping the runnable, which
                    // would stop scheduleAtFixedRate from running it again.
                    List<WhiteIP> whiteIPs = whiteListService.getWhiteList(WL_CF_UID);
                    if (!whiteIPs.isEmpty()) {
                        Set<Long> uids = new HashSet<>();
                        for (WhiteIP ip : whiteIPs) {
                            try {
                                // Each entry's ip field carries a user id here; an entry that does
                                // not parse is logged and skipped without ending the run.
                                uids.add(Long.parseLong(ip.getIp()));
                            } catch (Exception e) {
                                ApiLogger.warn("get white ips error.");
                            }
                        }
                        ApiLogger.info("CheckFriends Whitelist is: " + uids.toString());
                        // The map is created on the first non-empty whitelist only, so until then
                        // every lookup goes remote.
                        if (friendsLocalCache == null) {
                            friendsLocalCache = new ConcurrentHashMap<>();
                        }
                        // ConcurrentHashMap allows removal while iterating; ids no longer on the
                        // whitelist are dropped before the reload so they stop answering from old
                        // sets.
                        for (Map.Entry entry : friendsLocalCache.entrySet()) {
                            if (!uids.contains(entry.getKey())) {
                                ApiLogger.info("Remove local cache, uid = " + entry.getKey());
                                friendsLocalCache.remove(entry.getKey());
                            }
                        }
                        // Every listed id's set is rebuilt on each run, so follows added or
                        // removed since the last run show up within one period; each doGetFriends
                        // call may wait on the pool.
                        for (Long uid : uids) {
                            friendsLocalCache.put(uid,ArrayUtil.arrayToSet(doGetFriends(uid).getAttentions()));
                        }
                    } else if (friendsLocalCache != null && !friendsLocalCache.isEmpty()) {
                        // An empty whitelist empties the map rather than discarding it, so
                        // checkFriends and isFriend go remote for everyone.
                        friendsLocalCache.clear();
                    }
                } catch (Exception e) {
                    ApiLogger.error("Get Whitelist error!",e);
                }
            }
        },60,reloadPeriod, TimeUnit.SECONDS);


        // Registers whatever graphPool holds when init runs; the built-in pool exists from
        // construction.
        StatLog.registerExecutor("graphPool", graphPool);
        StatLog.registerExecutor("graphPool_weibo",graphPool_weibo);
        FriendAttentionUtil.getSwitchRange();
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Returns the following ids from doGetFriends copied into a new array; with includeFrom the
     * caller's own id goes last. Example: follows [5, 7] with includeFrom give [5, 7, fromuid].
     * When there is no list (uid <= 0 makes doGetFriends return null) the answer is [fromuid] or
     * an empty array.
     */
    @Override
    public long[] getFriendUids(long fromuid, boolean includeFrom) {

        UserAttentions ua = doGetFriends(fromuid);
        if (null != ua && null != ua.getAttentions()) {
            long[] friends = includeFrom ? new long[ua.getAttentions().length + 1]
                    : new long[ua.getAttentions().length];
            System.arraycopy(ua.getAttentions(), 0, friends, 0, ua.getAttentions().length);
            if (includeFrom) {
                friends[friends.length - 1] = fromuid;
            }
            return friends;
        }

        return includeFrom ? new long[]{fromuid} : new long[0];
    }
    
    /**
     * 获取前size个关注uid，不排序
     */
    public long[] getFriendUidsWithoutOrder(long fromuid, int size) {

        // Takes at most size ids from the front of the list as stored, with no sort. When the list
        // already fits, the array from getAttentions is handed back as is; otherwise the first
        // size ids are copied. size must not be negative, since new long[size] would throw.
        UserAttentions ua = doGetFriends(fromuid);
        if (null != ua && null != ua.getAttentions()) {
            long[] result = ua.getAttentions();
            if(result.length <= size){
                return result;
            }else{
                long[] ret = new long[size];
                System.arraycopy(result,0,ret,0,size);
                return ret;
            }

        }
        return new long[0];
    }

    /**
     * Maps each asked-for target to the app id its follow was made from, read from fromuid's
     * follow-source carrier (memcached, then the following DAO). touids must not be null and is
     * size-checked against Util.LIMIT_COUNT.
     */
    public Map<Long, Integer> getFriendSources(long fromuid, long[] touids) {
        if (!GET_FRIEND_SOURCES_SWITCHER.isEnabled()) {
            return Collections.emptyMap();
        }
        Util.checkParamSize("FriendService.getFriendSources", touids.length,
                Util.LIMIT_COUNT);
        UserFriendShipCarrier carrier = doGetFriendsSource(fromuid);
        Map<Long, Integer> result = new HashMap<Long, Integer>();
        if (null != carrier && carrier.getCount() > 0) {
            UserFriendShipAttributes[] attributes = carrier.getToUidsAttributes();
            if (null != attributes) {
                // Only positive targets are indexed, so zero or negative ids never appear in the
                // result. Example: touids [3, -1, 9] with carrier entries for 3 (app 2) and 4 (app
                // 1) give {3: 2}.
                Set<Long> index = new HashSet<Long>(touids.length);
                for (long touid : touids) {
                    if (touid > 0) {
                        index.add(touid);
                    }
                }
                for (UserFriendShipAttributes usa : attributes) {
                    if (index.contains(usa.getUid())) {
                        result.put(usa.getUid(), usa.getAppId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns those of touids found in fromuid's following data. Order of answers: the whitelist
     * cache, then a direct call while checkFriendsEnableFutureTask is closed, otherwise a pooled
     * call with RETRY_TIME attempts. Invalid input and a pooled lookup that never completes in
     * time both give an empty set, so callers cannot tell a failure from no follows.
     */
    @Override
    public Set<Long> checkFriends(final long fromuid, Set<Long> touids) {
        if (fromuid <= 0 || touids == null || touids.size() == 0) {
            return Collections.emptySet();
        }

        Util.checkParamSize("FriendService.checkFriends", touids.size(),
                Util.LIMIT_COUNT);

        // Null elements are dropped here because they cannot unbox into the primitive list.
        final LongArrayList toUidsNew = new LongArrayList();
        for (Long touid : touids) {
            if (touid != null)   // transform非空
                toUidsNew.add(touid);
        }

        // The volatile field is read once so the null check and the get see the same map.
        ConcurrentHashMap<Long, Set<Long>> localCache = friendsLocalCache;
        Set<Long> friends = localCache != null ? localCache.get(fromuid) : null;
        if (friends != null) {
            ApiLogger.info("Get friends from localcache, fromuid = " + fromuid);
            Set<Long> result = new HashSet<>();
            long[] ls = toUidsNew.toArray();
            for (long l : ls) {
                Long touid = (Long)l;
                if (friends.contains(touid)) {
                    result.add(touid);
                }
            }
            return result;
        }
        if (checkFriendsEnableFutureTask.isClose()) {
            // Tourist accounts keep their follows in touristGraphService rather than the following
            // service, so they are matched against that list with contains.
            if (TouristUser.isTouristUser(fromuid)) {
                Set<Long> result = new HashSet<>();
                List<Long> touristAttentions = touristGraphService.getTouristAttentions(fromuid);
                for (Long touristAttention : touristAttentions) {
                    if (toUidsNew.contains(touristAttention))
                        result.add(touristAttention);
                }
                return result;
            } else {
                return friendAttentionService.checkFriends(fromuid, toUidsNew.toArray());
            }
        }

        // The pooled task repeats the same two branches; its tourist branch matches against
        // touids, which holds the same ids as toUidsNew apart from nulls.
        FutureTask<Set<Long>> futureTask = new FutureTask<Set<Long>>(new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() {
                if (TouristUser.isTouristUser(fromuid)) {
                    Set<Long> result = new HashSet<>();
                    List<Long> touristAttentions = touristGraphService.getTouristAttentions(fromuid);
                    for (Long touristAttention : touristAttentions) {
                        if (touids.contains(touristAttention))
                            result.add(touristAttention);
                    }
                    return result;
                } else {
                    return friendAttentionService.checkFriends(fromuid,toUidsNew.toArray());
                }
            }
        });

        //重试一次
        for (int retryTime = 0; retryTime < RETRY_TIME; retryTime++) {
            try {
                // Each attempt submits the same FutureTask again; a FutureTask runs its callable
                // at most once, so a later attempt waits on the outcome of that single run.
                if(ENABLED_NEWPOOL_SERVICE.isEnabled()) {
                    graphPool_weibo.submit(futureTask);
                } else {
                    graphPool.submit(futureTask);
                }
                // Waits at most asyncWaitTime milliseconds; interruption, timeout or any other
                // exception is logged and leads to the next attempt, and after the last one the
                // method falls through to the empty set.
                return futureTask.get(asyncWaitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                ApiLogger.warn(String.format("Async CheckFriends, be interrupted. fromuid=%d, touids=%s", fromuid, toUidsNew), ie);
            } catch (TimeoutException te) {
                ApiLogger.warn(String.format("Async CheckFriends, time out. fromuid=%d, touids=%s", fromuid, toUidsNew), te);
            } catch (Exception e) {
                ApiLogger.warn(String.format("Async CheckFriends exception. fromuid=%d, touids=%s", fromuid, toUidsNew), e);
            }
        }

        return Collections.emptySet();
    }

    /**
     * Offset paging over the following list with add times. Example: 10 ids, cursor 4, count 3
     * give ids 4..6 and next cursor 7; cursor 8, count 3 give ids 8..9 and, since 10 >= the count
     * of 10, CURSOR_NO_RECORD. cursor must not be negative, as arraycopy would throw.
     */
    public AttentionResult<long[]> getFriends(long uid, int cursor, int count) {
        AttentionResult<long[]> attentionResult = new AttentionResult<long[]>();
        UserAttentions ua = doGetFriends(uid);
        long[] attentions = null;
        if (null != ua) {
            attentions = ua.getAttentions();
            attentionResult.setTotalNumber(ua.getCount());
            // A cursor at or past the end gives an empty page, empty add times and the no-record
            // cursor, not the default result.
            if (cursor < attentions.length) {
                int fetchLen = attentions.length - cursor;
                if (fetchLen > count) {
                    fetchLen = count;
                }
                long[] retr = new long[fetchLen];
                System.arraycopy(attentions, cursor, retr, 0, fetchLen);
                attentionResult.setAttentions(retr);
                int nextCursor = cursor + fetchLen;
                // The end test uses ua.getCount(), not the array length, so paging stops once the
                // reported total is reached.
                if (nextCursor >= ua.getCount()) {
                    attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
                } else {
                    attentionResult.setNextCursor(nextCursor);
                }
                long[] timeRetr = new long[fetchLen];
                // Without stored add times every returned entry gets the GraphConstans milestone
                // seconds value, and the user's following cache is cleared so the next read loads
                // the list again.
                if (ua.getAddTimes() == null) {
                    ApiLogger.warn(String.format("addtimes not found for user = %s", uid));
                    //set time ==> 2009-08-14 00:00:00
                    for (int i = 0; i < timeRetr.length; i++) {
                        timeRetr[i] = GraphConstans.SINA_WEIBO_MILESTONE_SECONDS;
                    }
                    friendAttentionService.clearCache(uid);
                } else
                    System.arraycopy(ua.getAddTimes(), cursor, timeRetr, 0, fetchLen);
                attentionResult.setAddTime(timeRetr);
                return attentionResult;
            } else {
                attentionResult.setAttentions(new long[0]);
                attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
                attentionResult.setAddTime(new long[0]);

                ApiLogger.info(new StringBuilder(64).append(
                        "Cursor is bigger than limit when get Friends, uid=")
                        .append(uid).append(",cursor=").append(cursor));
                return attentionResult;
            }
        } else {
            ApiLogger.info(new StringBuffer(64).append(
                    "getFriends but no records with uid=").append(uid));
            return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
        }

    }

    /**
     * 合并普通关注与分页关注，按添加时间分页获取
     */
    @Override
    public AttentionResult<long[]> getFriendsWithPage(long uid, int cursor, int count) {
        // Merges the ordinary following list with pageFriendService's full list (fetched as
        // 0..Integer.MAX_VALUE) into one array ordered by add time, then pages it like getFriends.
        // Both inputs must already run newest first for the merge to keep that order.
        AttentionResult<long[]> attentionResult = new AttentionResult<long[]>();
        UserAttentions ua = doGetFriends(uid);
        PageAttentionResult<long[]> pa = pageFriendService.getFriends(uid,0,Integer.MAX_VALUE);
        long[] attentions = null;
        long[] addtimes = null;
        // Only when both sources are null is the default result returned; one null source means
        // the other is used alone.
        if (null == ua && null == pa) {
            ApiLogger.info(new StringBuffer(64).append(
                    "getFriends but no records with uid=").append(uid));
            return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
        }

        // When one side has no ids, or the page side lacks ids or add times, the other side's
        // arrays are used unmerged.
        if (ua == null || ua.getAttentions() == null) {
            attentions = pa.getAttentions();
            addtimes = pa.getAddTime();
        } else if (pa == null || pa.getAttentions() == null || pa.getAddTime() == null) {
            attentions = ua.getAttentions();
            addtimes = ua.getAddTimes();
        } else {
            // Sizes come from the reported counts, ua.getCount() and pa.getTotalNumber(), which
            // must match their arrays' lengths or the copies below go out of bounds.
            attentions = new long[ua.getCount() + pa.getTotalNumber()];
            addtimes = new long[attentions.length];
            long[] uatts = ua.getAttentions();
            long[] patts = pa.getAttentions();
            long[] uaddtimes = ua.getAddTimes();
            // Absent ordinary add times are filled with the milestone constant so the merge can
            // still compare, and the user's following cache is cleared.
            if (uaddtimes == null) {
                uaddtimes = new long[ua.getCount()];
                ApiLogger.warn(String.format("addtimes not found for user = %s", uid));
                //set time ==> 2009-08-14 00:00:00
                for (int i = 0; i < uaddtimes.length; i++) {
                    uaddtimes[i] = GraphConstans.SINA_WEIBO_MILESTONE_SECONDS;
                }
                friendAttentionService.clearCache(uid);

            }
            long[] paddtimes = pa.getAddTime();
            int i = 0,k = 0,j = 0;
            // Two-pointer merge taking the larger add time first, ties going to the ordinary list.
            // Example: ordinary times [9, 5] and page times [7, 3] give 9 (ordinary), 7 (page), 5
            // (ordinary), 3 (page).
            for (i = 0; k < ua.getCount() && j < pa.getTotalNumber();) {
                if (uaddtimes[k] >= paddtimes[j]) {
                    attentions[i] = uatts[k];
                    addtimes[i] = uaddtimes[k];
                    k++;
                } else if (uaddtimes[k] < paddtimes[j]){
                    attentions[i] = patts[j];
                    addtimes[i] = paddtimes[j];
                    j++;
                }
                i++;
            }
            // The merge stops when one side runs out and the rest of the other side is copied on;
            // if both run out together the first branch copies zero elements.
            if (pa.getTotalNumber() == j) {
                System.arraycopy(uatts,k,attentions,i,ua.getCount() - k);
                System.arraycopy(uaddtimes,k,addtimes,i,ua.getCount() - k);
            } else if (ua.getCount() == k) {
                System.arraycopy(patts,j,attentions,i,pa.getTotalNumber() - j);
                System.arraycopy(paddtimes,j,addtimes,i,pa.getTotalNumber() - j);
            }
        }

        // Paging as in getFriends, except the total and the end test use the merged length.
        if (cursor < attentions.length) {
            int fetchLen = attentions.length - cursor;
            if (fetchLen > count) {
                fetchLen = count;
            }
            long[] retr = new long[fetchLen];
            System.arraycopy(attentions, cursor, retr, 0, fetchLen);
            attentionResult.setAttentions(retr);
            attentionResult.setTotalNumber(attentions.length);
            int nextCursor = cursor + fetchLen;
            if (nextCursor >= attentions.length) {
                attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
            } else {
                attentionResult.setNextCursor(nextCursor);
            }
            // addtimes is null only when a side was used alone without add times; the slice runs
            // from cursor to nextCursor.
            attentionResult.setAddTime(addtimes == null ? null : Arrays.copyOfRange(addtimes, cursor, nextCursor));
            return attentionResult;
        } else {
            attentionResult.setAttentions(new long[0]);
            attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
            attentionResult.setAddTime(new long[0]);
            attentionResult.setTotalNumber(attentions.length);
            ApiLogger.info(new StringBuilder(64).append(
                    "Cursor is bigger than limit when get Friends, uid=")
                    .append(uid).append(",cursor=").append(cursor));
            return attentionResult;
        }

    }

    /**
     * Returns follows whose add time is strictly after timestamp, keeping list order. A
     * non-positive uid, a negative timestamp or count, or a list with no ids or no add times give
     * INVALID_REINFORCED_USERATTENTIONS. count 0 means no limit.
     */
    public UserAttentions getFriendsByAddtime(long uid, long timestamp, int count) {
        if (uid <= 0 || timestamp < 0 || count < 0) {
            return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
        }
        UserAttentions ret = new UserAttentions();
        UserAttentions ua = doGetFriends(uid);

        if (ua == null || ua.getAttentions() == null || ua.getAttentions().length <= 0
                || ua.getAddTimes() == null) {
            return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
        }

        List<Long> attList = new ArrayList<Long>(count);
        List<Long> addtimeList = new ArrayList<Long>(count);
        long[] attentions = ua.getAttentions();
        long[] addtimes = ua.getAddTimes();
        // Linear scan of the full list; ids and add times are read at the same index, so both
        // arrays must have the same length.
        for (int i = 0; i < attentions.length; i++) {
            if (addtimes[i] > timestamp) {
                attList.add(attentions[i]);
                addtimeList.add(addtimes[i]);
            }
        }

        int size = attList.size();
        if (count == 0 || size <= count) {
            ret.setAttentions(ArrayUtil.toLongArr(attList));
            ret.setAddTimes(ArrayUtil.toLongArr(addtimeList));
            // lastAddtime is the first kept entry's time, 0 when nothing matched.
            ret.setLastAddtime(addtimeList.size() == 0 ? 0 : addtimeList.get(0));
            ret.setCount(size);
            ret.setUid(uid);
        } else {
            long[] retAttentions = new long[count];
            long[] retAddtimes = new long[count];
            for (int i = 0; i < count; i++) {
                int fetchPos = size - count + i;
                retAttentions[i] = attList.get(fetchPos);
                retAddtimes[i] = addtimeList.get(fetchPos);
            }
            ret.setAttentions(retAttentions);
            ret.setAddTimes(retAddtimes);
            ret.setLastAddtime(retAddtimes[0]);
            ret.setCount(count);
            ret.setUid(uid);
        }

        return ret;
    }

    /**
     * Shared zero-length result of trimNode for null or empty input.
     */
    private final long[] emptyLongArray = new long[0];

    /**
     * Keeps only ids for which Util.isNodeId is false, in their original order, boxing through a
     * List on the way.
     */
    private long[] trimNode(long[] attentions) {
        if (attentions != null && attentions.length > 0) {
            List<Long> attention = new ArrayList<>(attentions.length);
            for (long uid : attentions) {
                if (!Util.isNodeId(uid)) {
                    attention.add(uid);
                }
            }
            return ArrayUtils.toPrimitive(attention.toArray(new Long[0]));
        }
        return emptyLongArray;
    }

    /**
     * Like getFriends but without add times; with trimNode the node ids are removed first and the
     * trimmed length is written into ua's count, so the total and the end test match the trimmed
     * array. Example: 6 ids of which 2 are nodes, cursor 0, count 10 give 4 ids, total 4 and the
     * no-record cursor.
     */
    public AttentionResult<long[]> getFriends(long uid, int cursor, int count, boolean trimNode) {
        AttentionResult<long[]> attentionResult = new AttentionResult<long[]>();
        UserAttentions ua = doGetFriends(uid);
        long[] attentions = null;
        if (null != ua) {
            attentions = ua.getAttentions();
            if (trimNode) {
                attentions = trimNode(attentions);
                ua.setCount(attentions.length);
            }
            attentionResult.setTotalNumber(ua.getCount());
            if (cursor < attentions.length) {
                int fetchLen = attentions.length - cursor;
                if (fetchLen > count) {
                    fetchLen = count;
                }
                long[] retr = new long[fetchLen];
                System.arraycopy(attentions, cursor, retr, 0, fetchLen);
                attentionResult.setAttentions(retr);
                int nextCursor = cursor + fetchLen;
                if (nextCursor >= ua.getCount()) {
                    attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
                } else {
                    attentionResult.setNextCursor(nextCursor);
                }
                return attentionResult;
            } else {
                attentionResult.setAttentions(new long[0]);
                attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
                ApiLogger.info(new StringBuilder(64).append(
                        "Cursor is bigger than limit when get Friends, uid=")
                        .append(uid).append(",cursor=").append(cursor));
                return attentionResult;
            }
        } else {
            ApiLogger.info(new StringBuffer(64).append(
                    "getFriends but no records with uid=").append(uid));
            return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
        }

    }

    /**
     * Pages an array the caller already holds. The end test compares with the caller's
     * attentionCount while the total reports the array length, so the two may differ. Example: 8
     * ids, attentionCount 8, cursor 5, count 5 give 3 ids and CURSOR_NO_RECORD. A null array gives
     * an empty page with the no-record cursor.
     */
    public AttentionResult<long[]> partionFriendIds(long uid, int cursor,
                                                    int count, int attentionCount, long[] attentions) {
        if (null != attentions) {
            AttentionResult<long[]> attentionResult = new AttentionResult<long[]>();

            if (cursor < attentions.length) {
                int fetchLen = attentions.length - cursor;
                if (fetchLen > count) {
                    fetchLen = count;
                }
                long[] retr = new long[fetchLen];
                System.arraycopy(attentions, cursor, retr, 0, fetchLen);
                attentionResult.setAttentions(retr);
                int nextCursor = cursor + fetchLen;
                if (nextCursor >= attentionCount) {
                    attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
                } else {
                    attentionResult.setNextCursor(nextCursor);
                }
                attentionResult.setTotalNumber(attentions.length);
            } else {
                attentionResult.setAttentions(new long[0]);
                attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
                attentionResult.setTotalNumber(attentions.length);
                ApiLogger
                        .info(new StringBuilder(
                                new StringBuilder(64)
                                        .append("Cursor is bigger than limit when get Friends, uid=")
                                        .append(uid).append(",cursor=").append(cursor)));
            }
            return attentionResult;
        } else {
            ApiLogger.info(new StringBuffer(64).append(
                    "partionFriendIds but attetions is null with uid=").append(uid));
            return new AttentionResult<long[]>(new long[0], Constants.CURSOR_NO_RECORD);
        }

    }

    /**
     * Counts through friendAttentionService rather than from a list length; uid <= 0 gives 0.
     */
    public int getFriendsCount(long uid) {
        if (uid <= 0) {
            return 0;
        }
        return friendAttentionService.getFriendAttentionsCount(uid);
    }

    /**
     * Single-target form of checkFriends with the same order of checks: whitelist cache, direct
     * call while the switch is closed, pooled call otherwise. When every pooled attempt fails the
     * answer is false.
     */
    public boolean isFriend(final long fromUid, final long toUid) {
        ConcurrentHashMap<Long, Set<Long>> localCache = friendsLocalCache;
        Set<Long> friends = localCache != null ? localCache.get(fromUid) : null;
        if (friends != null) {
            ApiLogger.info("Get friends from localcache, fromuid = " + fromUid);
            return friends.contains(toUid);
        }
        if (checkFriendsEnableFutureTask.isClose()) {
            if (TouristUser.isTouristUser(fromUid)) {
                List<Long> touristAttentions = touristGraphService.getTouristAttentions(fromUid);
                return touristAttentions.contains(toUid);
            } else {
                return friendAttentionService.checkFriends(fromUid, new long[]{toUid}).contains(toUid);
            }
        }

        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (TouristUser.isTouristUser(fromUid)) {
                    List<Long> touristAttentions = touristGraphService.getTouristAttentions(fromUid);
                    if (touristAttentions.contains(toUid))
                        return true;
                    return false;
                } else {
                    return friendAttentionService.checkFriends(fromUid, new long[]{toUid}).contains(toUid);
                }
            }
        });
        for (int retryTime = 0; retryTime < RETRY_TIME; retryTime++) {
            try {
                if(ENABLED_NEWPOOL_SERVICE.isEnabled()) {
                    graphPool_weibo.submit(futureTask);
                } else {
                    graphPool.submit(futureTask);
                }
                return futureTask.get(asyncWaitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                ApiLogger.warn(String.format("Async CheckFriends, be interrupted. fromuid=%d, touid=%s", fromUid, toUid), ie);
            } catch (TimeoutException te) {
                ApiLogger.warn(String.format("Async CheckFriends, time out. fromuid=%d, touid=%s", fromUid, toUid), te);
            } catch (Exception e) {
                ApiLogger.warn(String.format("Async CheckFriends exception. fromuid=%d, touid=%s", fromUid, toUid), e);
            }
        }
        return false;
    }

    /**
     * Finds toUid's add time by a linear scan of fromUid's list. It calls friendAttentionService
     * directly, so no switch or pool applies. Returns 0 when there is no list, when ids and add
     * times differ in length, or when toUid is not in the list.
     */
    @Override
    public long getAddFriendTime(long fromUid, long toUid) {
        UserAttentions ua = friendAttentionService.getFriends(fromUid);
        if (ua == null) {
            return 0;
        }
        long[] atts = ua.getAttentions();
        long[] addtimes = ua.getAddTimes();
        if (atts == null || addtimes == null || atts.length != addtimes.length) {
            return 0;
        }
        for (int i = 0; i < atts.length; i++) {
            if (toUid == atts[i]) {
                return addtimes[i];
            }
        }
        return 0;
    }

    /**
     * Pair check delegated to bothFriendService.
     */
    public boolean isBothFriend(long uidA, long uidB) {
        return bothFriendService.checkBothFriend(uidA, uidB);
    }

    /**
     * Filters fromuid's whole mutual list against touids, so the cost grows with the mutual list,
     * not with touids. Invalid input gives an empty set.
     */
    public Set<Long> checkBothFriends(long fromuid, Set<Long> touids) {
        if (fromuid <= 0 || touids == null || touids.size() == 0) {
            return Collections.emptySet();
        }
        long[] bothFriends = getBothFriendUids(fromuid);
        Set<Long> result = new HashSet<Long>();
        for(long bothFriend:bothFriends){
            if(touids.contains(bothFriend)){
                result.add(bothFriend);
            }
        }
        return result;
    }

    /**
     * Counts calls and adds elapsed milliseconds to the metrics counters. Returns the mutual
     * list's ids, or an empty array when doGetBothFriend gives null; after a failed pooled lookup
     * it returns whatever INVALID_REINFORCED_USERATTENTIONS holds.
     */
    @Override
    public long[] getBothFriendUids(long uid) {
        BothFriendNum.inc();
        long begin = System.currentTimeMillis();
        UserAttentions ua = doGetBothFriend(uid);
        long[] result = new long[0];
        if (null != ua) {
            result = ua.getAttentions();
        }
        BothFriendCost.inc(System.currentTimeMillis() - begin);
        return result;
    }

    /**
     * Offset paging over the mutual list, as in getFriends but without add times. A null list
     * gives the default result; a cursor past the end gives an empty page with the array length as
     * total.
     */
    public AttentionResult<long[]> getBothFriends(long uid, int cursor,
                                                  int count) {
        UserAttentions ua = doGetBothFriend(uid);
        if (null == ua) {
            ApiLogger.info(new StringBuilder(64).append(
                    "No records when getBothFriends with uid=").append(uid));
            return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
        }
        long[] attentions = ua.getAttentions();
        AttentionResult<long[]> attentionResult = new AttentionResult<long[]>();
        if (cursor < attentions.length) {
            int fetchLen = attentions.length - cursor;
            if (fetchLen > count) {
                fetchLen = count;
            }
            long[] retr = new long[fetchLen];
            System.arraycopy(attentions, cursor, retr, 0, fetchLen);
            attentionResult.setAttentions(retr);
            attentionResult.setTotalNumber(ua.getCount());
            int nextCursor = cursor + fetchLen;
            if (nextCursor >= ua.getCount()) {
                attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
            } else {
                attentionResult.setNextCursor(nextCursor);
            }
            return attentionResult;
        } else {
            attentionResult.setAttentions(new long[0]);
            attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
            attentionResult.setTotalNumber(attentions.length);
            ApiLogger.info(new StringBuilder(64).append(
                    "Cursor is bigger than limit when get bothFriends, uid=")
                    .append(uid).append(",cursor=").append(cursor));
            return attentionResult;
        }

    }

    @Override
    public UserAttentions getBothFriends(long uid) {
        return doGetBothFriend(uid);
    }

    /**
     * Delegates for positive uids; others give 0.
     */
    public int getBothFriendCount(long uid) {
        if (uid <= 0) {
            return 0;
        }
        return bothFriendService.getBothFriendCount(uid);
    }

    /**
     * Same shape as doGetFriends for the mutual list: null for uid <= 0, a direct call while
     * getFriendsEnableFutureTask is closed, otherwise a pooled call with RETRY_TIME attempts and
     * INVALID_REINFORCED_USERATTENTIONS when none completes.
     */
    private UserAttentions doGetBothFriend(final long uid) {
        if (uid <= 0) {
            return null;
        }

        if (getFriendsEnableFutureTask.isClose()) {
            return bothFriendService.getBothFriendList(uid);
        }

        FutureTask<UserAttentions> futureTask = new FutureTask<UserAttentions>(new Callable<UserAttentions>() {
            @Override
            public UserAttentions call() {
                return bothFriendService.getBothFriendList(uid);
            }
        });

        for (int retryTime = 0; retryTime < RETRY_TIME; retryTime++) {
            try {
                if(ENABLED_NEWPOOL_SERVICE.isEnabled()) {
                    graphPool_weibo.submit(futureTask);
                } else {
                    graphPool.submit(futureTask);
                }
                return futureTask.get(asyncWaitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                ApiLogger.warn(String.format("Async Get BothFriend list, be interrupted. uid=%d", uid), ie);
            } catch (TimeoutException te) {
                ApiLogger.warn(String.format("Async Get BothFriend list, time out. uid=%d", uid), te);
            } catch (Exception e) {
                ApiLogger.warn(String.format("Async Get BothFriend list exception. uid=%d", uid), e);
            }
        }
        return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
    }


    /**
     * Same filtering as checkBothFriends without its argument checks; touids must be non-null
     * whenever the mutual list is non-empty.
     */
    public Set<Long> checkBothFriendsByMCAndDB(long fromuid, Set<Long> touids) {
        long[] bothFriends = getBothFriendUids(fromuid);
        Set<Long> result = new HashSet<Long>();
        for(long bothFriend:bothFriends){
            if(touids.contains(bothFriend)){
                result.add(bothFriend);
            }
        }
        return result;
    }

    /**
     * Cache-aside read of fromUid's follow-source carrier. A cached carrier with count >= 0 is a
     * hit, zero included. On a miss the following DAO is read and the result cached only when it
     * has entries, so an empty carrier from the DAO is fetched again next time. A
     * DataAccessException is logged and whatever had been parsed, usually null, is returned.
     */
    private UserFriendShipCarrier doGetFriendsSource(long fromUid) {
        if (fromUid <= 0) {
            return null;
        }
        UserFriendShipCarrier carrier = null;
        String sourceAttentionCacheKey = StorageAble.getCacheKey(fromUid,
                StorageAble.Type.attention_uid_friends_source);
        byte[] data = graphSourceMemCache.get(sourceAttentionCacheKey);
        if (null != data) {
            carrier = FriendshipsUtil.parseCarrierFromBytes(data);
        }

        if ((null != carrier) && (carrier.getCount() >= 0)) {
            return carrier;
        }

        try {
            carrier = followingDao.getFriendsAttributes(fromUid);

            if (null != carrier && carrier.getCount() > 0) {
                byte[] carrierData = FriendshipsUtil.carrierToBytes(carrier);
                if (null != carrierData) {
                    graphSourceMemCache.set(sourceAttentionCacheKey, carrierData);
                }
            }
        } catch (DataAccessException de) {
            ApiLogger.error(new StringBuilder(128).append("doGetFriendsSource failed due to ").append(de.getMessage()), de);
        }
        return carrier;
    }

    /**
     * Same cache-aside pattern for the follower-source carrier, loaded from
     * fansHbaseRPC.getFansAttributes and stored under attention_uid_followers_source in the same
     * memcached.
     */
    private UserFriendShipCarrier doGetFollowersSource(long fromUid) {
        if (fromUid <= 0) {
            return null;
        }
        UserFriendShipCarrier carrier = null;
        String sourceFollowersCacheKey = StorageAble.getCacheKey(fromUid,
                StorageAble.Type.attention_uid_followers_source);
        byte[] data = graphSourceMemCache.get(sourceFollowersCacheKey);

        if (null != data) {
            carrier = FriendshipsUtil.parseCarrierFromBytes(data);
        }

        if ((null != carrier) && (carrier.getCount() >= 0)) {
            return carrier;
        }

        try {
            carrier = fansHbaseRPC.getFansAttributes(fromUid);
            if (null != carrier && carrier.getCount() > 0) {
                byte[] careerData = FriendshipsUtil.carrierToBytes(carrier);
                if (null != careerData) {
                    graphSourceMemCache.set(sourceFollowersCacheKey, careerData);
                }
            }
        } catch (DataAccessException de) {
            ApiLogger.error(new StringBuilder(128).append("doGetFollowersSource failed due to ").append(de.getMessage()), de);
        }
        return carrier;
    }

    /**
     * Central following-list read used by most methods. uid <= 0 gives null; a closed
     * getFriendsEnableFutureTask means a direct call; otherwise the call runs on a pool with
     * RETRY_TIME waits of asyncWaitTime ms, and INVALID_REINFORCED_USERATTENTIONS comes back when
     * none completes.
     */
    private UserAttentions doGetFriends(final long uid) {
        if (uid <= 0) {
            return null;
        }

        if (getFriendsEnableFutureTask.isClose()) {
            return friendAttentionService.getFriends(uid);
        }

        FutureTask<UserAttentions> futureTask = new FutureTask<UserAttentions>(new Callable<UserAttentions>() {
            @Override
            public UserAttentions call() {
                return friendAttentionService.getFriends(uid);
            }
        });

        for (int retryTime = 0; retryTime < RETRY_TIME; retryTime++) {
            try {
                if(ENABLED_NEWPOOL_SERVICE.isEnabled()) {
                    graphPool_weibo.submit(futureTask);
                } else {
                    graphPool.submit(futureTask);
                }
                return futureTask.get(asyncWaitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                ApiLogger.warn(String.format("Async Get FriendAttention list, be interrupted. uid=%d", uid), ie);
            } catch (TimeoutException te) {
                ApiLogger.warn(String.format("Async Get FriendAttention list, time out. uid=%d", uid), te);
            } catch (Exception e) {
                ApiLogger.warn(String.format("Async Get FriendAttention list exception. uid=%d", uid), e);
            }
        }

        return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
    }

    /**
     * Builds a UserAttentions from an id-to-add-time map: ids in the map's iteration order, count
     * equal to the map size, lastAddtime taken from the first id's value. A null or empty map
     * gives an empty list with count and lastAddtime 0.
     */
    private UserAttentions wrapAnUserAttentionsWithMap(long uid,Map<Long, Long> attentions) {
        UserAttentions ua = null;
        if (null != attentions && !attentions.isEmpty()) {
            ua = new UserAttentions();
            ua.setUid(uid);
            ua.setCount(attentions.size());
            long[] toUids = new long[attentions.size()];
            int i = 0;
            for (Long toUid : attentions.keySet()) {
                toUids[i++] = toUid;
            }
            ua.setAttentions(toUids);
            ua.setLastAddtime(attentions.get(toUids[0]));
        } else {
            ua = new UserAttentions(uid, new long[0], 0);
            ua.setLastAddtime(0);
        }
        return ua;
    }

    /**
     * cursor 0 with count -1 asks doGetFollowers for its full window of 5000 ids. Returns null
     * only for uid <= 0.
     */
    @Override
    public long[] getFollowerUids(long uid) {
        UserAttentions ua = doGetFollowers(uid, 0, -1);
        return ((ua != null) ? ua.getAttentions() : null);
    }

    /**
     * 获取目标用户最多五千的粉丝列表，无排序规则
     */
    public long[] getFollowerUidsWithoutOrder(long uid, int size) {
        // A negative size, or one reaching past 5000, is capped to 5000 by doGetFollowers.
        UserAttentions ua = doGetFollowers(uid, 0, size);
        return ((ua != null) ? ua.getAttentions() : null);
    }



    /**
     * Deletes the user's follower list and residual following list so the next reads rebuild both.
     */
    public void clearFansCache(long uid) {
        String fanKey = StorageAble.getCacheKey(uid, StorageAble.Type.graph_followers_list);
        followersMemCache.delete(fanKey);
        String attentionResidualKey = StorageAble.getCacheKey(uid, StorageAble.Type.friendlist_attentions_residual);
        friendshipsMemCache.delete(attentionResidualKey);
    }

    /**
     * Finds up to count fan ids for the foremost-fans feature. Order: the cached foremost list;
     * else, for users with at most 5000 fans by the counter, the tail of the cached follower list;
     * else, or when that list is not cached, fansHBaseService.getFansByRegTime. Each fresh answer
     * is written to fanMostMemCache when it is set.
     */
    final protected long[] doGetFollowersForeMost(long fromUid, long regTime, int count) {
        String fansForeMostKey = StorageAble.getCacheKey(fromUid,
                StorageAble.Type.friendlist_fans_foremost);
        if (null != fanMostMemCache) {
            byte[] bValue = fanMostMemCache.get(fansForeMostKey);
            if (null != bValue) {
                AttentionResult<long[]> fansForMost = FriendshipsUtil.parseFansForeMostFromBytes(bValue);
                // A cached value counts only when its total is not negative and it holds an id
                // array.
                if (null != fansForMost && fansForMost.getTotalNumber() >= 0) {
                    long[] targetIds = fansForMost.getAttentions();
                    if (null != targetIds) {
                        return targetIds;
                    }
                }
            }
        }

        int fansCount = aggregateCounterService.getFollowersCounter(fromUid);
        if (fansCount <= 5000) {
            String fansKey = StorageAble.getCacheKey(fromUid, StorageAble.Type.graph_followers_list);
            UserAttentions followersUA = doGetFollowersInLeveledMemcached(followersMemCache, fansKey);
            if (null != followersUA) {
                long[] followers = followersUA.getAttentions();
                int followersCount = followers.length;
                long[] fetchIds = null;
                AttentionResult<long[]> target = null;
                // Walks from the end of the follower list backwards. Example: followers [a, b, c,
                // d, e] and count 3 give [e, d, c].
                if (followersCount > count) {
                    fetchIds = new long[count];
                    int i = followers.length - 1;
                    int k = 0;
                    while (k != count) {
                        fetchIds[k] = followers[i];
                        ++k;
                        --i;
                    }
                    target = new AttentionResult<long[]>(fetchIds,
                            Constants.CURSOR_NO_RECORD, count);
                } else {
                    // A list no longer than count is taken whole, oldest first as well.
                    fetchIds = followers.clone();
                    ArrayUtils.reverse(fetchIds);
                    target = new AttentionResult<long[]>(fetchIds, Constants.CURSOR_NO_RECORD,
                            followersCount);
                }
                byte[] bValue = FriendshipsUtil.fansForeMostToBytes(target);
                if (null != bValue) {
                    if (null != fanMostMemCache) {
                        // An empty follower list is cached for ten minutes only, so a new fan
                        // shows up soon; any other list is cached without an expiry argument.
                        if (followersCount == 0) {
                            fanMostMemCache.set(fansForeMostKey, bValue, GraphConstans.TEN_MINUTES);
                        } else {
                            fanMostMemCache.set(fansForeMostKey, bValue);
                        }
                    }
                }
                // fetchIds is set in both branches above, so it is what this returns.
                return (null != fetchIds) ? fetchIds : followers;
            } else {
                long[] followers = fansHBaseService.getFansByRegTime(fromUid, regTime, count);
                // A null, empty or zero-led HBase answer is treated as no fans and is not cached.
                if (null == followers || followers.length == 0 || followers[0] == 0) {
                    return new long[0];
                }
                if (null != fanMostMemCache) {
                    byte[] bValue = FriendshipsUtil.fansForeMostToBytes(
                            new AttentionResult<long[]>(followers, Constants.CURSOR_NO_RECORD,
                                    followers.length));
                    if (null != bValue) {
                        fanMostMemCache.set(fansForeMostKey, bValue);
                    }
                }
                return followers;
            }
        } else {
            // Users above 5000 fans go straight to HBase; a null answer gives an empty array and
            // nothing is cached.
            long[] targetIds = fansHBaseService.getFansByRegTime(fromUid, regTime, count);
            if (null != targetIds) {
                if (null != fanMostMemCache) {
                    byte[] bValue = FriendshipsUtil.fansForeMostToBytes(
                            new AttentionResult<long[]>(targetIds, Constants.CURSOR_NO_RECORD,
                                    targetIds.length));
                    if (null != bValue) {
                        fanMostMemCache.set(fansForeMostKey, bValue);
                    }
                }
            } else {
                return new long[0];
            }
            return targetIds;
        }
    }

    /**
     * Returns up to count candidates who still follow fromUid, examining at most
     * FANS_MOST_FETCH_CACHE of them. Once a non-follower is seen, the cached candidate list is
     * rewritten without the non-followers met so far. Invalid input, or no candidates, gives the
     * default result.
     */
    final public AttentionResult<long[]> getFollowersForeMost(long fromUid, long regTime,
                                                              int count) {
        if (fromUid <= 0 || count <= 0) {
            return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
        }
        long[] targetIds = doGetFollowersForeMost(fromUid, regTime, FANS_MOST_FETCH_CACHE);
        if (null != targetIds) {
            int targetCount = targetIds.length;
            if (targetCount <= 0) {
                return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
            }
        } else {
            return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
        }
        List<Long> resultIds = new ArrayList<Long>(count);
        List<Long> cacheIds = null;
        int index = 0;
        boolean needCopy = false;
        // Example: candidates [A, B, C, D], count 2, B no longer follows. A is kept; at B cacheIds
        // becomes [A]; C is kept and added; the loop stops at size 2 with index 3, and D is
        // appended after it, so the cache holds [A, C, D] and the result is [A, C].
        for (long targetId : targetIds) {
            if (resultIds.size() >= count) {
                break;
            }
            if (index >= FANS_MOST_FETCH_CACHE) {
                break;
            }

            // Checks whether the candidate follows fromUid. isFriend answers false when its pooled
            // lookup fails, and such a candidate is then handled as a non-follower.
            final boolean followingCurrentContext = isFriend(targetId, fromUid);

            if (followingCurrentContext) {
                resultIds.add(targetId);
                if (needCopy) {
                    cacheIds.add(targetId);
                }
            } else {
                // The copy starts at the first non-follower; every earlier candidate was a
                // follower, so they are copied in as they stand.
                if (!needCopy) {
                    needCopy = true;
                    cacheIds = new ArrayList<Long>();
                    if (index != 0) {
                        for (int i = 0; i != index; i++) {
                            cacheIds.add(targetIds[i]);
                        }
                    }
                }
            }
            index++;
        }

        if (needCopy) {
            // The candidates not looked at before the loop stopped stay in the cache.
            for (int i = index; i < targetIds.length; i++) {
                cacheIds.add(targetIds[i]);
            }
            // 缓存id为空时记录错误日志
            if (cacheIds.size() == 0) {
                ApiLogger.error(new StringBuilder(64)
                        .append("FriendService.getFollowersForeMost has encountered a user=")
                        .append(fromUid).append(" who has ").append(count)
                        .append(" unfollowed fans, causing an empty foremost foloowers cache ids."));
            }
            byte[] bNewValue = FriendshipsUtil.fansForeMostToBytes(
                    new AttentionResult<long[]>(ArrayUtil.toLongArr(cacheIds), Constants.CURSOR_NO_RECORD,
                            cacheIds.size()));
            if (null != bNewValue && null != fanMostMemCache) {
                String fansForeMostKey = StorageAble.getCacheKey(fromUid,
                        StorageAble.Type.friendlist_fans_foremost);
                // An emptied candidate list is cached for twelve hours so the lookups are not
                // repeated soon; any other list is cached without an expiry argument.
                if (cacheIds.size() == 0) {
                    fanMostMemCache.set(fansForeMostKey, bNewValue, GraphConstans.TWELVE_HOURS);
                } else {
                    fanMostMemCache.set(fansForeMostKey, bNewValue);
                }
            }
        }

        return new AttentionResult<long[]>(ArrayUtil.toLongArr(resultIds), Constants.CURSOR_NO_RECORD,
                resultIds.size());
    }

    /**
     * Returns a page of followers that fromUid does not follow back: the follower list (capped at
     * 5000) minus the following list, via differenceSetsArrayCompute. The page carries ids and a
     * total but no next cursor. Example: followers [1, 2, 3, 4], follows [2], cursor 1, count 5
     * give [3, 4] with total 3.
     */
    public AttentionResult<long[]> getAbsoluteFollowers(long fromUid, int cursor, int count) {
        if (fromUid <= 0 || count <= 0) {
            return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
        }
        AttentionResult<long[]> result = new AttentionResult<long[]>();
        long[] followerUids = getFollowerUids(fromUid);
        long[] friendUids = null;
        UserAttentions ua = doGetFriends(fromUid);
        if (ua != null) {
            friendUids = ua.getAttentions();
        }
        if (followerUids != null && friendUids != null) {
            long[] absFollowerUids = differenceSetsArrayCompute(fromUid, followerUids, friendUids);
            if (cursor < absFollowerUids.length) {
                int endlen = count + cursor;
                // count is shrunk so the page ends at the last id; otherwise the caller's count is
                // the page size.
                if (endlen > absFollowerUids.length) {
                    count = absFollowerUids.length - cursor;
                }
                long[] rtn = new long[count];
                System.arraycopy(absFollowerUids, cursor, rtn, 0, rtn.length);
                result.setAttentions(rtn);
                result.setTotalNumber(absFollowerUids.length);
                return result;
            }
        } else if (followerUids == null) {
            result.setAttentions(new long[0]);
            return result;
        } else if (friendUids == null && cursor < followerUids.length) {
            int endlen = count + cursor;
            if (endlen > followerUids.length) {
                count = followerUids.length - cursor;
            }
            long[] rtn = new long[count];
            System.arraycopy(followerUids, cursor, rtn, 0, rtn.length);
            result.setAttentions(rtn);
            result.setTotalNumber(followerUids.length);
            return result;
        }
        result.setAttentions(new long[0]);
        return result;
    }

    /**
     * Follower-side twin of getFriendSources: app ids for those of touids in fromuid's
     * follower-source carrier. It has no switch and no size check; touids must not be null when
     * the carrier has entries.
     */
    public Map<Long, Integer> getFollowerSources(long fromuid, long[] touids) {
        Map<Long, Integer> result = new HashMap<Long, Integer>(3);
        UserFriendShipCarrier carrier = new UserFriendShipCarrier();
        carrier = doGetFollowersSource(fromuid);
        if (null != carrier && carrier.getCount() > 0) {
            UserFriendShipAttributes[] attributes = carrier.getToUidsAttributes();
            if (null != attributes) {
                Set<Long> index = new HashSet<Long>(touids.length);
                for (long touid : touids) {
                    if (touid > 0) {
                        index.add(touid);
                    }
                }
                for (UserFriendShipAttributes usa : attributes) {
                    if (index.contains(usa.getUid())) {
                        result.put(usa.getUid(), usa.getAppId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Accepts at most 20 sources and 5000 targets; anything outside those bounds, or empty, gives
     * an empty map before CommentBatchCheckHelper does the work with this service and the
     * counters.
     */
    public Map<Long, Set<Long>> batchCheckFollowers(Set<Long> fromuids, Set<Long> touids) {
        if (fromuids == null || fromuids.size() == 0 || fromuids.size() > 20 || touids == null
                || touids.size() == 0 || touids.size() > 5000) {
            return Collections.emptyMap();
        }
        return CommentBatchCheckHelper.commentBatchCheck(aggregateCounterService, this,
                friendAttentionService, fromuids, touids);
    }

    /**
     * Returns what friendAttentionService.checkFollowers reports for fromuid and touids. fromuid 0
     * passes this check, unlike the <= 0 checks elsewhere. Null elements are dropped and a null
     * answer becomes an empty set.
     */
    public Set<Long> checkFollowers(long fromuid, Set<Long> touids) {
        if (fromuid < 0 || touids == null || touids.size() == 0) {
            return Collections.emptySet();
        }

        Util.checkParamSize("FriendServie.checkFollowers", touids.size(),
                Util.LIMIT_COUNT);

        Set<Long> targets = new HashSet<Long>();
        Set<Long> result = null;
        for (Long touid : touids) {
            if (touid != null)
                targets.add(touid);   // transform非空
        }
        result = friendAttentionService.checkFollowers(fromuid, ArrayUtil.toLongArr(targets));

        if (result == null) {
            return Collections.emptySet();
        } else {
            return result;
        }
    }

    /**
     * Pages the follower list. A negative count becomes Constants.MAX_FRIEND_CACHE_SIZE, and
     * doGetFollowers caps the window at 5000. The next cursor is cursor plus the ids returned,
     * tested against the list's count. Example: 120 followers, cursor 0, count 50 give 50 ids,
     * total 120 and next cursor 50.
     */
    public AttentionResult<long[]> getFollowers(final long uid, final int cursor, int count) {
        if (count < 0) {
            count = Constants.MAX_FRIEND_CACHE_SIZE;
        }
        String debugInfo = String.format("[get followers list too slow] uid = %d", uid);
        LinkedList<Long> stamps = followersListMonitor.start(null, false);
        UserAttentions ua = doGetFollowers(uid, cursor, count);
        followersListMonitor.mark(stamps, false);
        AttentionResult<long[]> result = new AttentionResult<long[]>();
        if (null != ua) {
            if (null != ua.getAttentions() && ua.getAttentions().length > 0) {
                result.setAttentions(ua.getAttentions());
                result.setTotalNumber(ua.getCount());
                int nextCursor = cursor + ua.getAttentions().length;
                if (nextCursor >= ua.getCount()) {
                    result.setNextCursor(Constants.CURSOR_NO_RECORD);
                } else {
                    result.setNextCursor(nextCursor);
                }
            } else {
                result.setAttentions(new long[0]);
                result.setNextCursor(Constants.CURSOR_NO_RECORD);
            }
        } else {
            result.setAttentions(new long[0]);
            result.setNextCursor(Constants.CURSOR_NO_RECORD);
        }
        followersListMonitor.end(stamps, debugInfo, false, false, Constants.OP_SOCIAL_GRAPH);
        return result;
    }

    /**
     * Counts the cached or loaded follower list, which doGetFollowers caps at 5000;
     * getAllFollowersCount gives the counter value instead.
     */
    public int getFollowersCount(long uid) {
        if (uid <= 0) {
            return 0;
        }
        long[] followers = getFollowerUids(uid);
        if (null != followers) {
            return followers.length;
        }
        return 0;
    }

    /**
     * Reads and parses a follower list from the given memcached. Null arguments, a miss and
     * unparsable bytes all give null; leveledStats, when set, counts every call and counts each
     * null result as a miss.
     */
    protected UserAttentions doGetFollowersInLeveledMemcached(CacheAble<byte[]> memcached,
                                                              String key) {
        if ((null == memcached) || (null == key)) {
            return null;
        }

        byte[] data = memcached.get(key);
        UserAttentions followers = null;
        boolean missed = true;
        if (null != data) {
            followers = FriendshipsUtil.parseFollowersFromBytes(data);
            if (followers != null) {
                missed = false;
            }
        }

        if (null != leveledStats) {
            leveledStats.invoke();
            if (missed) {
                leveledStats.miss();
            }
        }

        return followers;
    }

    /**
     * Loads up to 5100 followers from HBase starting at cursor. count <= 0 gives
     * INVALID_USERATTENTIONS; a negative cursor becomes 0. The result's count is the number of ids
     * read, with the milestone constant as last add time.
     */
    protected UserAttentions doGetFollowersFromDatabase(long id, int cursor, int count) {
        if (count <= 0) {
            return UserAttentions.INVALID_USERATTENTIONS;
        }

        if (cursor < 0) {
            cursor = 0;
        }
        if (count > 5100) {
            count = 5100;
        }

        // One-element out-parameter: fansHbaseRPC sets it false to report a failed read while
        // still returning an array.
        boolean[] result = new boolean[1];
        result[0] = true;
        long[] followers = fansHbaseRPC.getFansUidByCount(id, cursor, count, result);
        // A failed read with useHbaseForFansCheck on hands this user to
        // CheckFriendFansDiffHelper.checkFolleringFansDiff with this service.
        if (!result[0]) {
            if (useHbaseForFansCheck.isEnabled()) {
                ApiLogger.info("get fans fromhbase return  : fromuid = " + id + "    result = false");
                CheckFriendFansDiffHelper.checkFolleringFansDiff(this, id);
            }
        }
        return new UserAttentions(id, followers, followers.length, GraphConstans.SINA_WEIBO_MILESTONE_SECONDS);
    }

    /**
     * Serializes and stores a follower list. Any null argument or null id array means no write; a
     * null expire becomes ten minutes; a list that does not serialize is skipped.
     */
    protected void doPushFollowersBackToMemcached(CacheAble<byte[]> memcached, String key,
                                                  UserAttentions followers, Date expire) {
        if (memcached == null || key == null || followers == null
                || followers.getAttentions() == null) {
            return;
        }

        if (null == expire) {
            expire = GraphConstans.TEN_MINUTES;
        }

        byte[] data = FriendshipsUtil.toFollowersBytes(followers);
        if (null != data) {
            memcached.set(key, data, expire);
        }
    }

    /**
     * Read-through form that always writes the loaded list back to followersMemCache.
     */
    protected UserAttentions doReadThroughFollowersFromBackupDataStorage(final long id,
                                                                         final String key) {
        return doReadThroughControlFollowersFromBackupDataStorage(id, key, true);
    }

    /**
     * Loads the first 5100 followers and, with readThrough, writes them back. A successful load is
     * cached for one day; any exception gives an empty list cached for ten minutes, so a failing
     * store is not queried on every read. updateFollowersCacheCAS passes readThrough false because
     * it stores the result through its own CAS.
     */
    protected UserAttentions doReadThroughControlFollowersFromBackupDataStorage(final long id,
                                                                                final String key, boolean readThrough) {
        UserAttentions result = null;
        Date expire = ONE_DAY;
        final int cursor = 0;
        final int count = 5100;

        try {
            result = doGetFollowersFromDatabase(id, cursor, count);
        } catch (DataAccessException e) {
            ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "doGetFollowersFromDatabase() exceptioned", FriendshipHallMark.QUERY)
                    .detail("DataAccessException").detail(Pair.of("@id", id))
                    .detail(Pair.of("@cursor", cursor)).detail(Pair.of("@count", count)).build());
            expire = TEN_MINUTES;
            result = new UserAttentions(id, new long[0],0,GraphConstans.SINA_WEIBO_MILESTONE_SECONDS);
        } catch (Exception e) {
            ApiLogger.error(new StringBuilder().append("doGetFollowersFromDatabase exception: id = ")
                    .append(id).append(" cursor = ").append(cursor).append(" count = ").append(count).toString());
            expire = TEN_MINUTES;
            result = new UserAttentions(id, new long[0],0,GraphConstans.SINA_WEIBO_MILESTONE_SECONDS);
        }
        if (readThrough) {
            doPushFollowersBackToMemcached(followersMemCache, key, result, expire);
        }
        return result;
    }

    /**
     * Returns the window [cursor, min(cursor + count, 5000)) of uid's follower list, reading
     * memcached first and loading on a miss. The ids are sliced but the count keeps the list's
     * stored value. Example: 7 followers, cursor 5, count 10: endlen 15, fetchlen 10 shrinks to 2,
     * ids 5..6. A cursor at or past the end returns no ids and count 0.
     */
    protected UserAttentions doGetFollowers(long uid, int cursor, int count) {
        if (uid <= 0) {
            return null;
        }
        if (cursor < 0) {
            cursor = 0;
        }
        int endlen = 0;
        // Max Length is 5000
        if (count < 0 || cursor + count > 5000) {
            endlen = 5000;
        } else {
            endlen = cursor + count;
        }

        UserAttentions att = null;
        String fansNewKey = StorageAble.getCacheKey(uid, StorageAble.Type.graph_followers_list);
        att = doGetFollowersInLeveledMemcached(followersMemCache, fansNewKey);

        // The read-through never gives null: a failed load comes back as an empty list.
        if (att == null) {
            att = doReadThroughFollowersFromBackupDataStorage(uid, fansNewKey);
        }
        // A list with null ids is normalized to empty so the code below can index it.
        if (att.getAttentions() == null) {
            att.setAttentions(new long[0]);
            att.setCount(0);
            ApiLogger
                    .warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "doGetFollowers", FriendshipHallMark.QUERY)
                            .detail("UserAttentions != null but .getAttentions == null").build());
        }

        // Users flagged by UserRegulationCheck.checkUserNewbieGuide get
        // UserRegulationCheck.newBieUID appended while the list is under 5000, with the count
        // raised by one; this happens before slicing, so the extra id sits at the end of the list.
        if (UserRegulationCheck.checkUserNewbieGuide(uid)
                && att.getAttentions().length < 5000 && att.getCount() < 5000) {
            long[] ats = new long[att.getAttentions().length + 1];
            System.arraycopy(att.getAttentions(), 0, ats, 0, att.getAttentions().length);
            ats[ats.length - 1] = UserRegulationCheck.newBieUID;
            att.setAttentions(ats);
            att.setCount(att.getCount() + 1);
        }

        if (cursor >= att.getAttentions().length) {
            att.setAttentions(new long[0]);
            att.setCount(0);
            return att;
        }

        int fetchlen = endlen - cursor;
        if (fetchlen + cursor > att.getAttentions().length) {
            fetchlen = att.getAttentions().length - cursor;
        }
        long[] ats = new long[fetchlen];
        System.arraycopy(att.getAttentions(), cursor, ats, 0, fetchlen);
        att.setAttentions(ats);
        return att;
    }

    /**
     * Non-positive ids give null; otherwise the remark service answers.
     */
    @Override
    public String getRemark(long fromUid, long toUid) {
        if (fromUid <= 0 || toUid <= 0) {
            return null;
        }
        return remarkService.getAttentionRemark(fromUid, toUid);
    }

    /**
     * 批量备注查询接口
     */
    public Map<Long, String> getRemarks(long fromUid, final long[] toUids) {
        // A null array gives null, not an empty map, and every other result is unmodifiable.
        // Example: toUids [5, 0, -2] with a valid fromUid send only 5 to the remark service.
        if (toUids == null) {
            return null;
        }

        // 关闭开关
        if (remarkDegradationSwitcher.isEnabled()) {
            return Collections.emptyMap();
        }

        Util.checkParamSize("FriendService.getRemarks", toUids.length, Util.LIMIT_COUNT);

        // 非法fromUid
        if (fromUid <= 0) {
            // 创建一个长度为toUids.length的map，并且所有的key对应的value为null
            Map<Long, String> remarks = new HashMap<Long, String>(toUids.length);
            // Every asked id maps to null, so callers can still look each one up.
            for (long l : toUids) {
                remarks.put(l, null);
            }
            return Collections.unmodifiableMap(remarks);
        }

        // 过滤toUids中非正的id，其余转为IdUser
        final LongArrayList list = LongArrayList.from(toUids);
        // hppc forEach returns the procedure it was given, which lets the anonymous class's inner
        // list be read off the call.
        List<IdUser> targets = list.forEach(new LongProcedure() {
            List<IdUser> inner = new ArrayList<IdUser>(list.size());

            @Override
            public void apply(long value) {
                if (value > 0) {
                    inner.add(new IdUser(value));
                }
            }
        }).inner;

        // Sized by all asked ids and used only when none of them is positive; otherwise the
        // positive ids go to the remark service as a lazy Lists.transform view of each IdUser's
        // userId.
        Map<Long, String> remarks = new HashMap<Long, String>(list.size());

        // 如果为空，那么为所有id创建value为null的键值对
        if (targets.isEmpty()) {
            for (LongCursor cursor : list) {
                remarks.put(cursor.value, null);
            }
            return Collections.unmodifiableMap(remarks);
        }

        // 按照RPC接口的定义查询
        return Collections.unmodifiableMap(
                remarkService.getSpecifiedAttentionRemarks(fromUid,
                        Lists.transform(targets, new Function<IdUser, Long>() {
                            @Nullable
                            @Override
                            public Long apply(@Nullable IdUser input) {
                                return input.userId();
                            }
                        })));
    }

    /**
     * Stores nothing: it only deletes fromUid's friendlist_remark key in graphSourceMemCache, and
     * does nothing at all for non-positive ids or a null remark.
     */
    @Deprecated
    public void setRemark(long fromUid, long toUid, String remark) {
        if (fromUid <= 0 || toUid <= 0 || remark == null) {
            return;
        }

        graphSourceMemCache.delete(StorageAble.getCacheKey(fromUid,
                StorageAble.Type.friendlist_remark));
    }

    /**
     * addTime goes through MillisecondsTime.convertAndTimeSeconds to give the remark's timestamp;
     * updateRemark and delRemark below stamp the current time instead.
     */
    public boolean addRemark(long fromuid, long touid, String remark, long addTime) {
        return remarkService.updateAttentionRemark(fromuid, touid, remark, MillisecondsTime.convertAndTimeSeconds(addTime).timestamp());
    }

    public boolean updateRemark(long fromuid, long touid, String remark) {
        return remarkService.updateAttentionRemark(fromuid, touid, remark, MillisecondsTime.current().timestamp());
    }

    public boolean delRemark(long fromuid, long touid) {
        return remarkService.deleteAttentionRemark(fromuid, touid, MillisecondsTime.current().timestamp());
    }

    /**
     * Returns follow ids added within [startTime, endTime], skipping cursor of them and taking at
     * most count. The scan relies on add times running from newest to oldest. Example: times [90,
     * 80, 70, 60, 50], window 55..85, cursor 1, count 2: the first in range is index 1, j starts
     * at 2, giving the ids at indexes 2 and 3.
     */
    public long[] getAttentionIds(long uid, long startTime, long endTime, int cursor, int count) {
        if (endTime < startTime) {
            return new long[0];
        }
        UserAttentions attentions = doGetFriends(uid);
        if (null == attentions || attentions.getCount() == 0 || null == attentions.getAddTimes()) {
            return new long[0];
        } else {
            long[] addtimes = attentions.getAddTimes();
            long[] attentionIds = attentions.getAttentions();
            int i;
            // Skips entries newer than endTime; if every entry is newer the window is empty.
            for (i = 0; i < addtimes.length && addtimes[i] > endTime; i++)
                ;
            if (i >= addtimes.length) {
                return new long[0];
            } else {
                List<Long> touids = new ArrayList<Long>();
                for (int j = i + cursor, k = 0; j < addtimes.length && k < count
                        && addtimes[j] >= startTime; j++, k++) {
                    touids.add(attentionIds[j]);
                }
                return ArrayUtils.toPrimitive(touids.toArray(new Long[touids.size()]));
            }
        }
    }

    /**
     * Loads the full follow attributes for getAttentionIds' window from the DAO; an empty window
     * gives null.
     */
    public UserFriendShipCarrier getAttentions(long uid, long startTime, long endTime, int cursor,
                                               int count) {
        long[] touids = getAttentionIds(uid, startTime, endTime, cursor, count);
        if (null == touids || touids.length == 0) {
            return null;
        } else {
            return followingDao.getFollowingsOrderByTime(uid, touids, true);
        }
    }

    /**
     * Counts follows added within [startTime, endTime] with the same newest-first scan. Example:
     * times [90, 80, 70, 60, 50] with window 55..85 count 80, 70 and 60, giving 3.
     */
    public int getAttentionCount(long uid, long startTime, long endTime) {
        if (endTime < startTime) {
            return 0;
        }
        UserAttentions attentions = doGetFriends(uid);
        if (null == attentions || attentions.getCount() == 0 || null == attentions.getAddTimes()) {
            return 0;
        } else {
            long[] addtimes = attentions.getAddTimes();
            int i;
            for (i = 0; i < addtimes.length && addtimes[i] > endTime; i++)
                ;
            if (i >= addtimes.length) {
                return 0;
            } else {
                int count = 0;
                for (; i < addtimes.length && addtimes[i] >= startTime; i++, count++)
                    ;
                return count;
            }
        }
    }

    /**
     * Fans added in the hour from startTime: the end bound is startTime plus 3,600,000, so
     * startTime is in milliseconds. The RPC takes the later bound first.
     */
    public UserFriendShipCarrier getFans(long uid, long startTime, int cursor, int count) {
        return fansHbaseRPC.getFansBetweenAddtimes(uid, startTime + 60 * 60 * 1000, startTime, cursor, count);
    }

    /**
     * Same query with a caller-chosen window, passed as (endTime, startTime).
     */
    public UserFriendShipCarrier getFans(long uid, long startTime, long endTime, int cursor,
                                         int count) {
        return fansHbaseRPC.getFansBetweenAddtimes(uid, endTime, startTime, cursor, count);
    }


    /**
     * Uses DEFAULT_APPID.
     */
    @Deprecated
    public void updateAttention(long fromUid, long toUid, boolean isAdd) {
        updateAttention(fromUid, toUid, isAdd, DEFAULT_APPID);
    }

    /**
     * Cache-side add or remove stamped with the current time in seconds; no DB write happens here.
     */
    public void updateAttention(long fromUid, long toUid, boolean isAdd, int apppid) {
        long addTime = System.currentTimeMillis() / 1000;
        if (isAdd) {
            addAttention(fromUid, toUid, addTime, apppid);
        } else {
            delAttention(fromUid, toUid, addTime);
        }
    }


    @Deprecated
    public void addAttention(long fromUid, long toUid, long addTime) {
        addAttention(fromUid, toUid, addTime, DEFAULT_APPID);
    }

    /**
     * Reads the following count from the DB. Only negative ids give 0; 0 is passed through.
     */
    public int getFollowingCountInDb(long uid) {
        if (uid < 0) {
            return 0;
        } else {
            return followingDao.getAttentionsCount(uid);
        }
    }

    /**
     * Reads the following count from friendAttentionService, the same source as getFriendsCount
     * but with no uid check.
     */
    public int getFollowingCountInRedis(long uid) {
        return friendAttentionService.getFriendAttentionsCount(uid);
    }

    /**
     * Clears uid's following cache in friendAttentionService; negative ids give false.
     */
    public boolean clearCache(long uid) {
        if (uid < 0) {
            return false;
        } else {
            return friendAttentionService.clearCache(uid);
        }
    }

    /**
     * Brings caches in line after a follow has been stored; it writes no DB row. Order:
     * reverse-follow check, Redis following list, toUid's follower list and the mutual caches,
     * memcached following list, source carriers, then fromUid's residual lists. Invalid or self
     * ids are logged and ignored; a failed Redis update is logged and the rest still runs. addTime
     * is in seconds.
     */
    public void addAttention(long fromUid, long toUid, long addTime, int appid) {
        if (fromUid <= 0 || toUid <= 0 || fromUid == toUid) {
            ApiLogger.error("Illegal fromUid and toUid [ fromUid = " + fromUid + " , toUid = "
                    + toUid + " ]");
            return;
        }

        //判断是否需要添加BothFriend
        boolean needAddBothFriend = isFriend(toUid, fromUid);

        // The reverse check above runs before anything changes; when it is true,
        // clearFriendshipsCache adds the pair to both users' mutual caches.
        boolean updateFromRedisCache = friendAttentionService.updateAttentionRedisCache(fromUid, true, addTime, new long[] { toUid });
        if (!updateFromRedisCache) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE, "modifying redis cache", FriendshipHallMark.ADD)
                    .detail("failed to add a following")
                    .detail(Pair.of("source", fromUid)).detail(Pair.of("target", toUid)).detail(Pair.of("ctime", addTime)).build());
        }

        clearFriendshipsCache(fromUid, toUid, needAddBothFriend, OPERATION_ADD, addTime);

        friendAttentionService.updateAttentionMCCache(fromUid, true, addTime, new long[] { toUid });
        clearFriendshipsAttributeCache(fromUid, toUid, OPERATION_ADD, addTime, appid);

        clearFiltedCache(fromUid);
    }

    /**
     * Writes the pair to the mutual store only when toUid already follows fromUid. addTime arrives
     * in seconds and is passed on in milliseconds.
     */
    private void addBothFriend(long fromUid, long toUid, long addTime) {
        boolean needAddBothFriends = isFriend(toUid, fromUid);
        if (needAddBothFriends) {
            ApiLogger.info("BothFriendCheck : addAttention   fromUid" + fromUid + " toUid:" + toUid);
            bothFriendService.addBothFriendList(fromUid, new long[]{toUid}, addTime * 1000);
        }
    }

    /**
     * Runs the full addAttention cache sync once per target, with no batching.
     */
    private void addAttentionBatch(long fromUid, long[] toUids, long addTime, int appid) {
        for (long toUid : toUids) {
            addAttention(fromUid, toUid, addTime, appid);
        }
    }

    /**
     * Cache-side twin of addAttention for a removed follow; no DB write. The mutual caches of both
     * users are always updated, since any mutual pair ends with the follow. Here the source
     * carriers are updated before the memcached following list, the reverse of addAttention.
     */
    public void delAttention(long fromUid, long toUid, long addTime) {
        if (fromUid <= 0 || toUid <= 0) {
            ApiLogger.error("Illegal fromUid [ fromUid = " + fromUid + " , toUid = " + toUid + " ]");
            return;
        }

        // 肯定会取消互粉的，所以先写成默认值
        boolean needDelBothFriend = true;
        boolean updateFromRedisCache = friendAttentionService.updateAttentionRedisCache(fromUid, false, addTime, new long[] { toUid });
        if (!updateFromRedisCache) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE, "modifying redis cache", FriendshipHallMark.DEL)
                    .detail("failed to remove a following")
                    .detail(Pair.of("source", fromUid)).detail(Pair.of("target", toUid)).detail(Pair.of("ctime", addTime)).build());
        }

        clearFriendshipsCache(fromUid, toUid, needDelBothFriend, OPERATION_DEL, addTime);

        clearFriendshipsAttributeCache(fromUid, toUid, OPERATION_DEL, addTime, DEFAULT_APPID);

        friendAttentionService.updateAttentionMCCache(fromUid, false, addTime, new long[] { toUid });
        clearFiltedCache(fromUid);
    }

    /**
     * One delAttention per target.
     */
    public void delAttentionBath(long fromUid, long[] toUids, long addTime) {
        for (long toUid : toUids) {
            delAttention(fromUid, toUid, addTime);
        }
    }

    /**
     * With the switch on the DB is asked first, so only stored mutual pairs are deleted.
     */
    private void delBothFriend(long fromUid, long toUid) {
        if (checkBeforeDeleteBothfriends.isEnabled()) {
            if (bothFriendService.checkBothFriendFromDB(fromUid, toUid)) {
                bothFriendService.delBothFriendList(fromUid, new long[]{toUid});
            }
        } else {
            bothFriendService.delBothFriendList(fromUid, new long[]{toUid});
        }
    }

    /**
     * Batch form: with the switch on only the targets the DB confirms as mutual are deleted, and
     * nothing is called when there are none.
     */
    private void delBothFriends(long fromUid, long[] toUids) {
        if (checkBeforeDeleteBothfriends.isEnabled()) {
            Set<Long> bothfriendSet = bothFriendService.checkBothFriendsFromDB(fromUid, toUids);
            if (CollectionUtils.isNotEmpty(bothfriendSet)) {
                bothFriendService.delBothFriendList(fromUid, ArrayUtil.toLongArr(bothfriendSet));
            }
        } else {
            bothFriendService.delBothFriendList(fromUid, toUids);
        }
    }

    /**
     * Removes top-friend marks from those targets that currently have one. A failure or
     * DataAccessException is logged per target and the loop carries on; nothing is rethrown.
     */
    private void delTopFriends(long fromUid,long[] toUids) {
        Set<Long> topFriends = topFriendService.checkTopFriends(fromUid, ArrayUtil.arrayToSet(toUids));
        for (Long uid : topFriends) {
            boolean result = false;
            try {
                result = topFriendService.destroyTopAttention(fromUid,uid);
            } catch (DataAccessException e) {
                ApiLogger.warn(new FriendshipStatLogItem.Builder(
                        FriendshipStatModule.SERVICE, "delete top friends exception", FriendshipHallMark.DEL)
                        .detail(Pair.of("@fromuid", fromUid)).detail(Pair.of("@touid", uid)).build());
            }
            if (!result) {
                ApiLogger.warn(new FriendshipStatLogItem.Builder(
                        FriendshipStatModule.SERVICE, "delete top friends failed", FriendshipHallMark.DEL)
                        .detail(Pair.of("@fromuid", fromUid)).detail(Pair.of("@touid", uid)).build());
            }
        }
    }

    /**
     * Creates one follow. addtime is in seconds: the DB row and HBase fan column get addtime ×
     * 1000, the mutual store gets it through addBothFriend, and the caches get it as is. After the
     * insert succeeds, HBase, counter and mutual failures are only logged and addAttention still
     * runs. A DataAccessException from the insert or the cache sync gives false; otherwise the DB
     * result is returned.
     */
    public boolean createAttention(long fromuid, long touid, int appid, String ip, long addtime) {
        if (fromuid <= 0 || touid <= 0 || fromuid == touid) {
            ApiLogger
                    .warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "createAttention with illegal parameters", FriendshipHallMark.ADD)
                            .detail(Pair.of("@fromuid", fromuid)).detail(Pair.of("@touid", touid))
                            .detail(Pair.of("@appid", appid)).detail(Pair.of("@ip", ip))
                            .detail(Pair.of("@addtime", addtime)).build());
            return false;
        }
        boolean succ = false;
        try {
            // 添加关注记录
            succ = followingDao.addAttention(fromuid, touid, appid, ip, addtime * 1000);
            // Nothing after the insert runs unless the DB reports success.
            if (succ) {
                try {
                    addFansHbase(fromuid, new long[]{touid}, addtime * 1000, appid,
                            IpConvert.ipToLong(ip));
                    // The counters move by one for the single target.
                    if (updateAttentionCountGraph.isEnabled()) {
                        changeAttentionCounter(fromuid,
                                new HashSet<Long>(Arrays.asList(Long.valueOf(touid))), 1, true);
                    }
                } catch (DataAccessException e) {
                    ApiLogger
                            .error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                                    "createAttention fansDao exceptioned", FriendshipHallMark.ADD)
                                    .detail(Pair.of("DataAccessException", e))
                                    .detail(Pair.of("@fromuid", fromuid))
                                    .detail(Pair.of("@touid", touid)).detail(Pair.of("@appid", appid))
                                    .detail(Pair.of("@ip", ip)).detail(Pair.of("@addtime", addtime))
                                    .build());
                }
                try {
                    addBothFriend(fromuid, touid, addtime);
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "createAttention addBothFriend exceptioned", FriendshipHallMark.ADD)
                            .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromuid", fromuid))
                            .detail(Pair.of("@touid", touid)).detail(Pair.of("@appid", appid))
                            .detail(Pair.of("@ip", ip)).detail(Pair.of("@addtime", addtime)).build());
                }
                addAttention(fromuid, touid, addtime, appid);
            }
        } catch (DataAccessException e) {
            ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "createAttention exceptioned", FriendshipHallMark.ADD)
                    .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromuid", fromuid))
                    .detail(Pair.of("@touid", touid)).detail(Pair.of("@appid", appid))
                    .detail(Pair.of("@ip", ip)).detail(Pair.of("@addtime", addtime)).build());
            return false;
        }
        return succ;
    }

    /**
     * Batch create. The DB reports how many rows it added; HBase, counters, the mutual store and
     * the caches then run for every target whenever that number is positive, with the number
     * passed to the counters as affected. Returns true for any non-negative result, 0 included,
     * and false on a DataAccessException.
     */
    public boolean createAttentions(long fromuid, long[] touids, int appid, String ip, long addTime) {
        if (fromuid <= 0 || null == touids || touids.length == 0) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "createAttentions with illegal parameters", FriendshipHallMark.ADD)
                    .detail(Pair.of("@fromuid", fromuid))
                    .detail(Pair.of("@touids", Arrays.toString(touids)))
                    .detail(Pair.of("@appid", appid)).detail(Pair.of("@ip", ip))
                    .detail(Pair.of("@addTime", addTime)).build());
            return false;
        }

        int result = 0;
        int resultFans = 0;
        try {
            // 添加关注记录
            result = followingDao.addAttentions(fromuid, touids, appid, ip, addTime * 1000);
            if (result > 0) {
                try {
                    addFansHbase(fromuid, touids, addTime * 1000, appid,
                            IpConvert.ipToLong(ip));
                    if (updateAttentionCountGraph.isEnabled()) {
                        // Duplicate targets collapse in this set, while affected still counts DB
                        // rows.
                        changeAttentionCounter(fromuid, new HashSet<Long>(
                                Arrays.asList(ArrayUtil.toLongArr(touids))), result, true);
                    }
                } catch (DataAccessException e) {
                    ApiLogger
                            .error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                                    "createAttentions fansDao exceptioned", FriendshipHallMark.ADD)
                                    .detail(Pair.of("DataAccessException", e))
                                    .detail(Pair.of("@fromuid", fromuid))
                                    .detail(Pair.of("@touids", Arrays.toString(touids)))
                                    .detail(Pair.of("@appid", appid)).detail(Pair.of("@ip", ip))
                                    .detail(Pair.of("@addTime", addTime)).build());
                }
                try {
                    for (int i = 0; i < touids.length; i++) {
                        addBothFriend(fromuid, touids[i], addTime);
                    }
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "createAttentions addBothFriend exceptioned", FriendshipHallMark.ADD)
                            .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromuid", fromuid))
                            .detail(Pair.of("@touids", Arrays.toString(touids)))
                            .detail(Pair.of("@appid", appid)).detail(Pair.of("@ip", ip))
                            .detail(Pair.of("@addTime", addTime)).build());
                }

                addAttentionBatch(fromuid, touids, addTime, appid);
            }
        } catch (DataAccessException e) {
            ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "createAttentions exceptioned", FriendshipHallMark.ADD)
                    .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromuid", fromuid))
                    .detail(Pair.of("@touids", Arrays.toString(touids)))
                    .detail(Pair.of("@appid", appid)).detail(Pair.of("@ip", ip))
                    .detail(Pair.of("@addTime", addTime)).build());
            return false;
        }
        return (result >= 0);
    }

    /**
     * Deletes one follow. The add time is read from the DB before the delete, since the row is
     * gone afterwards, and handed to delFansHbase in milliseconds. Then come counters, the mutual
     * store, top friends and the cache sync stamped with the current second. Returns the DB
     * result, or false on invalid input or a DataAccessException.
     */
    public boolean destroyAttention(long fromuid, long touid) {
        if (fromuid <= 0 || touid <= 0 || fromuid == touid) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "destroyAttention with illegal parameters", FriendshipHallMark.DEL)
                    .detail(Pair.of("@fromuid", fromuid)).detail(Pair.of("@touid", touid))
                    .build());
            return false;
        }
        boolean succ = false;
        long ctime = System.currentTimeMillis() / 1000;
        try {
            // -1 marks an add time not yet known.
            long addTime = -1;
            if (useHbaseForFansWrite.isEnabled()) {
                try {
                    UserFriendShipCarrier ufc = followingDao.getFollowings(fromuid,
                            new long[]{touid});
                    // Accepted only when exactly one attribute comes back; a read error is logged
                    // and leaves -1.
                    if (ufc != null && ufc.getToUidsAttributes().length == 1) {
                        UserFriendShipAttributes ufa = ufc.getToUidsAttributes()[0];
                        if (ufa != null) {
                            addTime = ufa.getAddTime() * 1000;
                        }
                    }
                } catch (Exception e) {
                    ApiLogger.error("fansHbaseRPC.delFans get ufc error  : uid = " + fromuid
                            + " msg : " + e.getMessage());
                }
            }
            succ = followingDao.delAttention(fromuid, touid);
            if (succ) {
                try {
                    try {
                        if (useHbaseForFansWrite.isEnabled()) {
                            // With no add time from the DB, it is looked up in the first 5000
                            // entries HBase returns for touid's fan row. If it is not found there,
                            // -1 is passed on.
                            if (addTime == -1) {
                                ApiLogger.warn("fansHbaseRPC.delFans gettime from attentionDB -1 : uid = "
                                        + fromuid);
                                UserAttentions userAttentions = fansHbaseRPC.getFansByCount(touid,
                                        0, 5000);
                                if (userAttentions != null && userAttentions.getAddTimes() != null
                                        && userAttentions.getAttentions() != null) {
                                    // Every match overwrites addTime, so the last occurrence
                                    // within the fetched entries wins.
                                    for (int i = 0; i < userAttentions.getAttentions().length; i++) {
                                        if (userAttentions.getAttentions()[i] == fromuid) {
                                            addTime = userAttentions.getAddTimes()[i];
                                        }
                                    }
                                }
                            }
                            delFansHbase(fromuid, touid, addTime);
                        }
                    } catch (Exception e) {
                        ApiLogger.error("fansHbaseRPC.delFans error : " + "uid = " + fromuid
                                + " msg : " + e.getMessage());
                    }
                    // Counters still run when the HBase step failed, since that step has its own
                    // catch.
                    if (updateAttentionCountGraph.isEnabled()) {
                        changeAttentionCounter(fromuid,
                                new HashSet<Long>(Arrays.asList(Long.valueOf(touid))), 1, false);
                    }
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "destroyAttention fansDao exceptioned", FriendshipHallMark.DEL)
                            .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromuid", fromuid))
                            .detail(Pair.of("@touid", touid)).detail(Pair.of("@destroyTime", ctime * 1000)).build());
                }
                try {
                    delBothFriend(fromuid, touid);
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "destroyAttention delBothFriend exceptioned", FriendshipHallMark.DEL)
                            .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromuid", fromuid))
                            .detail(Pair.of("@touid", touid)).detail(Pair.of("@destroyTime", ctime * 1000)).build());
                }
                // Top-friend and cache cleanup run only after the DB delete succeeded.
                delTopFriends(fromuid,new long[]{touid});
                delAttention(fromuid, touid, ctime);
            }
        } catch (DataAccessException e) {
            ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "destroyAttention exceptioned", FriendshipHallMark.DEL)
                    .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromuid", fromuid))
                    .detail(Pair.of("@touid", touid)).detail(Pair.of("@destroyTime", ctime * 1000)).build());
            return false;
        }
        return succ;
    }

    /**
     * Batch delete. Add times are read for all targets before the DB delete; HBase, counters,
     * mutual and top-friend cleanup then run when at least one row went, followed by one
     * delAttention per target stamped with the current second. Returns the DB count, or 0 for
     * invalid input; a DataAccessException is logged and the count reached so far is returned.
     */
    public int destroyAttentions(long fromUid, long[] toUids) {
        if (fromUid <= 0 || null == toUids || toUids.length == 0) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "destroyAttentions with illegal parameters", FriendshipHallMark.DEL)
                    .detail(Pair.of("@fromUid", fromUid)).detail(Pair.of("@toUids", Arrays.toString(toUids)))
                    .build());
            return 0;
        }

        long ctime = System.currentTimeMillis() / 1000;

        int affected = 0;
        int reverseAffected = 0;
        try {
            UserFriendShipCarrier ufc = null;
            if (useHbaseForFansWrite.isEnabled()) {
                try {
                    // A read error leaves ufc null, which sends every target to the HBase lookup
                    // below.
                    ufc = followingDao.getFollowings(fromUid, toUids);
                } catch (Exception e) {
                    ApiLogger.error("fansHbaseRPC.delFans get ufc error : uid = " + fromUid
                            + " msg : " + e.getMessage());
                }
            }
            // 其中注意 destroyAttentions为一个runtime的dao
            // 那么整个destoryattentions可能再某些情况下抛出异常
            affected = followingDao.delAttentions(fromUid, toUids);
            if (affected > 0) {
                try {
                    try {
                        if (useHbaseForFansWrite.isEnabled()) {
                            long[] addTimes = new long[toUids.length];
                            // Add times from the DB are used only when there is one attribute per
                            // target. They are taken by position, so attribute j must belong to
                            // toUids[j]. Otherwise each is looked up in its target's HBase fan row,
                            // and a target that is not found gets 0.
                            if (ufc != null && ufc.getToUidsAttributes().length == toUids.length) {
                                for (int j = 0; j < toUids.length; j++) {
                                    addTimes[j] = ufc.getToUidsAttributes()[j].getAddTime() * 1000;
                                }
                            } else {
                                ApiLogger.warn("fansHbaseRPC.delFans gettime from attentionDB -1 : uid = "
                                        + fromUid);
                                for (int j = 0; j < toUids.length; j++) {
                                    // Each target's first 5000 fans are fetched separately and
                                    // searched for fromUid.
                                    addTimes[j] = getFansAddTimeFromHbase(toUids[j], new long[]{fromUid})[0];
                                }
                            }
                            for (int i = 0; i < toUids.length; i++) {
                                delFansHbase(fromUid, toUids[i], addTimes[i]);
                            }
                        }
                    } catch (Exception e) {
                        ApiLogger.error("fansHbaseRPC.delFans error : uid = " + fromUid
                                + " msg : " + e.getMessage());
                    }
                    // affected is the DB count, so the following counter drops by the rows
                    // actually deleted while a followers counter drops for every distinct target.
                    if (updateAttentionCountGraph.isEnabled()) {
                        changeAttentionCounter(fromUid,
                                new HashSet<Long>(Arrays.asList(ArrayUtil.toLongArr(toUids))),
                                affected, false);
                    }
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "destroyAttentions fansDao exceptioned", FriendshipHallMark.DEL)
                            .detail(Pair.of("DataAccessException", e))
                            .detail(Pair.of("@fromUid", fromUid)).detail(Pair.of("@toUids", Arrays.toString(toUids)))
                            .detail(Pair.of("@destroyTime", ctime * 1000)).build());
                }
                try {
                    delBothFriends(fromUid, toUids);
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "destroyAttentions delBothFriend exceptioned", FriendshipHallMark.DEL)
                            .detail(Pair.of("DataAccessException", e))
                            .detail(Pair.of("@fromUid", fromUid)).detail(Pair.of("@toUids", Arrays.toString(toUids)))
                            .detail(Pair.of("@destroyTime", ctime * 1000)).build());
                }
                delTopFriends(fromUid,toUids);
            }
            // The cache sync checks affected again, outside the cleanup block but inside the same
            // try.
            if (affected > 0) {
                delAttentionBath(fromUid, toUids, ctime);
            }
        } catch (DataAccessException e) {
            ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "destroyAttentions exceptioned", FriendshipHallMark.DEL)
                    .detail(Pair.of("DataAccessException", e))
                    .detail(Pair.of("@fromUid", fromUid)).detail(Pair.of("@toUids", Arrays.toString(toUids)))
                    .detail(Pair.of("@destroyTime", ctime * 1000)).build());
        }
        return affected;
    }


    /**
     * Reverse of createAttentions: each of toUids is made a follower of fromUid. addTime is in
     * milliseconds here, with 0 meaning now; the mutual store and caches receive it in seconds.
     * Returns the number of rows the DB added, 0 for invalid input or when the insert throws.
     */
    public int createFollowers(long fromUid, long[] toUids, int appId, String ip, long addTime) {
        if (fromUid <= 0 || null == toUids || toUids.length == 0) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "createFollowers with illegal parameters", FriendshipHallMark.ADD)
                    .detail(Pair.of("@fromUid", fromUid)).detail(Pair.of("@toUids", Arrays.toString(toUids)))
                    .detail(Pair.of("@appId", appId)).detail(Pair.of("@ip", ip))
                    .detail(Pair.of("@addTime", addTime)).build());
            return 0;
        }

        int affected = 0;
        int reverseAffected = 0;
        
        if (0L == addTime) {
            addTime = System.currentTimeMillis();
        }

        try {
            // The DB call gets the targets as sources and fromUid as the single target.
            reverseAffected = followingDao.addAttentionsUninterruptibly(toUids, fromUid, appId, ip, addTime);
            if (reverseAffected > 0) {
                // Example: addTime 1234567 becomes 1234 × 1000 = 1234000 for the fan column.
                try {
                    // The fan column takes the whole seconds the DB row keeps, in milliseconds, so
                    // that a delete rebuilt from the DB row finds it.
                    addFansHbase(toUids, fromUid, addTime / 1000 * 1000, appId,
                            IpConvert.ipToLong(ip));
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "createFollowers fansDao exceptioned", FriendshipHallMark.ADD)
                            .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromUid", fromUid))
                            .detail(Pair.of("@toUids", Arrays.toString(toUids)))
                            .detail(Pair.of("@appId", appId)).detail(Pair.of("@ip", ip))
                            .detail(Pair.of("@addTime", addTime)).build());
                }
                try {
                    for (int i = 0; i < toUids.length; i++) {
                        // Each target is made mutual with fromUid when fromUid already follows it.
                        addBothFriend(toUids[i], fromUid, addTime / 1000);
                    }
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "createFollowers addBothFriend exceptioned", FriendshipHallMark.ADD)
                            .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromUid", fromUid))
                            .detail(Pair.of("@toUids", Arrays.toString(toUids)))
                            .detail(Pair.of("@appId", appId)).detail(Pair.of("@ip", ip))
                            .detail(Pair.of("@addTime", addTime)).build());
                }
            }
            if (reverseAffected > 0) {
                long addTimeRepresentingBySeconds = addTime / 1000;
                for (long toUid : toUids) {
                    addAttention(toUid, fromUid, addTimeRepresentingBySeconds, appId);
                }
            }
        } catch (DataAccessException e) {
            ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "createFollowers exceptioned", FriendshipHallMark.ADD)
                    .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromUid", fromUid))
                    .detail(Pair.of("@toUids", Arrays.toString(toUids)))
                    .detail(Pair.of("@appId", appId)).detail(Pair.of("@ip", ip))
                    .detail(Pair.of("@addTime", addTime)).build());
        }
        return reverseAffected;
    }


    /**
     * Reverse of destroyAttentions: each of toUids stops following fromUid. Add times are read
     * from each target's DB row before deletion; targets without one are looked up in fromUid's
     * HBase fan row. Then mutual and top-friend cleanup and one delAttention per target run.
     * Returns the DB count, 0 for invalid input or when the delete throws.
     */
    public int destroyFollowers(long fromUid, long[] toUids) {
        if (fromUid <= 0 || null == toUids || toUids.length == 0) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "destroyFollowers with illegal parameters", FriendshipHallMark.DEL)
                    .detail(Pair.of("@fromUid", fromUid)).detail(Pair.of("@toUids", Arrays.toString(toUids)))
                    .build());
            return 0;
        }

        int affected = 0;
        int reverseAffected = 0;
        long ctime = System.currentTimeMillis();

        try {
            Map<Long, Long> addTimeMap = new HashMap<Long, Long>();
            if (useHbaseForFansWrite.isEnabled()) {
                try {
                    for (long touid : toUids) {
                        UserFriendShipCarrier ufc = followingDao.getFollowings(touid,
                                new long[]{fromUid});
                        if (ufc != null && ufc.getToUidsAttributes().length == 1) {
                            // DB seconds become milliseconds for the HBase delete; a read error
                            // stops the loop and leaves the map partly filled.
                            addTimeMap.put(touid, ufc.getToUidsAttributes()[0].getAddTime() * 1000);
                        }
                    }
                } catch (Exception e) {
                    ApiLogger.error("fansHbaseRPC.delFans  get ufc error : uid = " + fromUid
                            + " msg : " + e.getMessage());
                }
            }
            reverseAffected = followingDao.delAttentionsUninterruptibly(toUids, fromUid);
            if (reverseAffected > 0) {
                try {
                    if (useHbaseForFansWrite.isEnabled()) {

                        List<Long> missTOUids = new ArrayList<Long>();
                        for (long touid : toUids) {
                            if (addTimeMap.get(touid) != null) {
                                delFansHbase(touid, fromUid, addTimeMap.get(touid));
                            } else {
                                missTOUids.add(touid);
                            }
                        }
                        if (!missTOUids.isEmpty()) {
                            long[] missuids = ArrayUtil.toLongArr(missTOUids);
                            // One fetch of fromUid's first 5000 fans serves every target still
                            // without a time; a target not found gets 0.
                            long[] addTimes = getFansAddTimeFromHbase(fromUid, missuids);
                            for (int i = 0; i < missuids.length; i++) {
                                delFansHbase(missuids[i], fromUid, addTimes[i]);
                            }
                        }
                    }
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "destroyFollowers fansDao exceptioned", FriendshipHallMark.DEL)
                            .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromUid", fromUid))
                            .detail(Pair.of("@toUids", Arrays.toString(toUids))).build());
                }
                try {
                    delBothFriends(fromUid, toUids);
                } catch (DataAccessException e) {
                    ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "destroyFollowers delBothFriend exceptioned", FriendshipHallMark.DEL)
                            .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromUid", fromUid))
                            .detail(Pair.of("@toUids", Arrays.toString(toUids))).build());
                }
                // fromUid is removed from each target's own top-friend list.
                for(long toUid:toUids) {
                    delTopFriends(toUid, new long[]{fromUid});
                }
            }
            if (reverseAffected > 0) {
                // ctime was taken in milliseconds; the caches get seconds.
                long cTimeRepresentingBySeconds = ctime / 1000;
                for (long toUid : toUids) {
                    delAttention(toUid, fromUid, cTimeRepresentingBySeconds);
                }
            }
        } catch (DataAccessException e) {
            ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "destroyFollowers exceptioned", FriendshipHallMark.DEL)
                    .detail(Pair.of("DataAccessException", e)).detail(Pair.of("@fromUid", fromUid))
                    .detail(Pair.of("@toUids", Arrays.toString(toUids))).build());
        }
        return reverseAffected;
    }

    /**
     * Updates toUid's cached follower list through CAS and, when asked, both users' mutual caches;
     * on removal the relation caches of both pairs are deleted too. Without followersMemCache
     * nothing at all is touched and true is returned. The result is the follower-list update's,
     * false only when an add finds fromUid already listed.
     */
    protected boolean clearFriendshipsCache(long fromUid, long toUid, boolean needOpBothFriend,
                                            int operation, final long addtime) {

        if (followersMemCache == null) {
            ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                    "clearFriendshipsCache()", FriendshipHallMark.UPDATE)
                    .detail("followersMemCache == null or ").build());
            return true;
        }

        String fansNewKey = StorageAble.getCacheKey(toUid, StorageAble.Type.graph_followers_list);
        boolean upFlooower = updateFollowersCacheCAS(fansNewKey, followersMemCache, fromUid, toUid,
                operation);

        if (needOpBothFriend) {
            bothFriendService.updateMC(fromUid, new long[]{toUid}, addtime, operation == OPERATION_ADD);
            bothFriendService.updateMC(toUid, new long[]{fromUid}, addtime, operation == OPERATION_ADD);
            if (operation == OPERATION_DEL) {
                bothFriendService.deleteBothFriendRelationCache(fromUid, toUid);
                bothFriendService.deleteBothFriendRelationCache(toUid, fromUid);
            }
        }

        return upFlooower;
    }


    /**
     * Returns, for each of toUids, its add time in fromuid's first 5000 HBase fans, 0 when absent
     * or when the read gives nothing. The nested scan costs up to toUids × 5000 comparisons; the
     * last match wins.
     */
    private long[] getFansAddTimeFromHbase(long fromuid, long[] toUids) {
        long[] addTimes = new long[toUids.length];
        UserAttentions userAttentions = fansHbaseRPC.getFansByCount(fromuid, 0, 5000);
        if (userAttentions != null && userAttentions.getAddTimes() != null
                && userAttentions.getAttentions() != null) {
            for (int j = 0; j < toUids.length; j++) {
                for (int i = 0; i < userAttentions.getAttentions().length; i++) {
                    if (userAttentions.getAttentions()[i] == toUids[j]) {
                        addTimes[j] = userAttentions.getAddTimes()[i];
                    }
                }
            }
        }
        return addTimes;
    }

    // 更新关注来源与粉丝来源的属性缓存
    private void clearFriendshipsAttributeCache(long fromUid, long toUid, int operation, long addTime, int appid) {
        // Two carriers change: fromUid's follow sources gain or lose toUid, and toUid's follower
        // sources gain or lose fromUid, both in graphSourceMemCache with the same app id and add
        // time.
        String attentionSourceCacheKey = StorageAble.getCacheKey(fromUid,
                StorageAble.Type.attention_uid_friends_source);

        setFriendshipsAttributeCacheCAS(attentionSourceCacheKey, graphSourceMemCache, fromUid, toUid,
                addTime, operation, appid);

        String fansSourceKey = StorageAble.getCacheKey(toUid,
                StorageAble.Type.attention_uid_followers_source);

        setFriendshipsAttributeCacheCAS(fansSourceKey, graphSourceMemCache, toUid, fromUid, addTime, operation,
                appid);
    }

    /**
     * Uses DEFAULT_APPID.
     */
    public void clearAttentionMC(long fromUid, long toUid, long addTime, int operation) {
        clearAttentionMC(fromUid, toUid, addTime, operation, DEFAULT_APPID);
    }

    /**
     * Cache sync for one edge. The reverse follow is checked first, then the memcached and Redis
     * following lists, follower list and mutual caches, source carriers and residual lists are
     * updated. Operation values other than OPERATION_ADD and OPERATION_DEL skip all of that; the
     * account timeline cache is cleared either way.
     */
    public void clearAttentionMC(long fromUid, long toUid, long addTime, int operation, int appId) {
        boolean needOpBothFriend = isFriend(toUid, fromUid);
        if ((operation == OPERATION_ADD) || (operation == OPERATION_DEL)) {
            friendAttentionService.updateAttentionMCCache(fromUid, operation == OPERATION_ADD, addTime, new long[] { toUid });
            friendAttentionService.updateAttentionRedisCache(fromUid, operation == OPERATION_ADD, addTime, new long[] { toUid });
            clearFriendshipsCache(fromUid, toUid, needOpBothFriend, operation, addTime);
            clearFriendshipsAttributeCache(fromUid, toUid, operation, addTime, appId);
            clearFiltedCache(fromUid);
        }
        accountTimelineSmartService.clearAccountTimelineSmart(fromUid);
    }

    /**
     * Uses DEFAULT_APPID.
     */
    public void clearAttentionMC(long fromUid, long[] toUids, long addTime, int operation) {
        clearAttentionMC(fromUid, toUids, addTime, operation, DEFAULT_APPID);
    }

    /**
     * Batch form. The following lists are updated once for the whole array, non-positive ids
     * included, before the per-target loop, which skips ids <= 0. The caller's array is changed in
     * place: an id whose follower-list add found fromUid already listed is set to 0. Residual
     * lists are cleared only for deletes; the timeline is cleared once per positive id.
     */
    public void clearAttentionMC(long fromUid, long[] toUids, long addTime, int operation, int appId) {

        friendAttentionService.updateAttentionMCCache(fromUid, operation == OPERATION_ADD, addTime, toUids);
        friendAttentionService.updateAttentionRedisCache(fromUid, operation == OPERATION_ADD, addTime, toUids);
        for (int i = 0; i < toUids.length; i++) {
            if (toUids[i] > 0) {
                boolean needOpBothFriend = isFriend(toUids[i], fromUid);
                if ((operation == OPERATION_ADD) || (operation == OPERATION_DEL)) {
                    boolean result = clearFriendshipsCache(fromUid, toUids[i], needOpBothFriend,
                            operation, addTime);

                    clearFriendshipsAttributeCache(fromUid, toUids[i], operation, addTime, appId);

                    if (!result) {
                        toUids[i] = 0;
                    }
                }

                if (operation == OPERATION_DEL) {
                    clearFiltedCache(fromUid);
                }
                accountTimelineSmartService.clearAccountTimelineSmart(fromUid);
            }
        }

    }

    /**
     * 清理 residual cache
     */
    public void clearFiltedCache(long fromuid) {
        // Deletes both residual lists, following and mutual, so getFilteredFriendIds and
        // getFilteredBothFriendIds rebuild them from the mute list.
        friendshipsMemCache.delete(StorageAble.getCacheKey(fromuid,
                StorageAble.Type.friendlist_attentions_residual));
        friendshipsMemCache.delete(StorageAble.getCacheKey(fromuid,
                StorageAble.Type.friendlist_bothfans_residual));
    }

    /**
     * Adds fromUid to or removes it from toUid's cached follower list with compare-and-set, at
     * most 3 tries 100 ms apart. An uncached list is left alone, as the next read loads it whole.
     * Returns false only for an add that found fromUid present; a CAS that fails on every try
     * deletes the key so the next read reloads.
     */
    public boolean updateFollowersCacheCAS(String key, CacheAble<byte[]> memcached,
                                           long fromUid, long toUid, int operation) {
        if (memcached == null) {
            return true;
        }

        UserAttentions ua = null;
        int retryCount = 3;
        boolean succ = true;
        boolean skipped = false;
        boolean result = true;

        do {
            if (!succ) {
                ApiUtil.safeSleep(100L);
            }

            CasValue<byte[]> data = memcached.getCas(key);
            if ((data != null) && (data.getValue() != null)) {
                ua = FriendshipsUtil.parseFollowersFromBytes((byte[]) data.getValue());
            }
            // No cached list: true, and nothing is written.
            if (ua == null) {
                return true;
            }

            long[] followers = ua.getAttentions();
            long[] modifiedFollowers;
            if (OPERATION_ADD == operation) {
                int found = ArrayUtils.indexOf(followers, fromUid);
                if (found != -1) {
                    skipped = true;
                    result = false;
                    ApiLogger.info(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "cas adding a follower in Memcached", FriendshipHallMark.ADD)
                            .detail("already exists id").detail(Pair.of("op_id", toUid))
                            .detail(Pair.of("target_id", fromUid)).build());

                    break;
                }
                // New followers go to the front of the list.
                modifiedFollowers = ArrayUtils.add(followers, 0, fromUid);
                ua.setAttentions(modifiedFollowers);
                ua.setCount(modifiedFollowers.length);
            } else if (OPERATION_DEL == operation) {
                int found = ArrayUtils.indexOf(followers, fromUid);
                if (found == -1) {
                    skipped = true;
                    ApiLogger.info(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                            "cas removing a follower in Memcached", FriendshipHallMark.DEL)
                            .detail("already removed id").detail(Pair.of("op_id", toUid))
                            .detail(Pair.of("target_id", fromUid)).build());
                    break;
                }
                modifiedFollowers = ArrayUtils.removeElement(followers, fromUid);

                // A list held at 5000 or more covers only part of a larger set, so when the
                // counter still shows at least 5000 after this removal, up to 5100 followers are
                // reloaded without a cache write and fromUid is removed from those. Example: list
                // 5000, counter 6200: removal leaves 4999, 6199 >= 5000, so the list is reloaded.
                if (followers.length >= 5000 && modifiedFollowers.length < 5000) {
                    Integer followersCount = aggregateCounterService.getApiFollowersCounter(toUid);
                    if (null != followersCount && followersCount - 1 >= 5000) {
                        ApiLogger.info(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE, "reconstruct followers when being decreased to 5000", FriendshipHallMark.UPDATE).detail(Pair.of("user", toUid)).build());
                        UserAttentions allFollowers = doReadThroughControlFollowersFromBackupDataStorage(toUid, key, false);
                        if (allFollowers != null && allFollowers.getAttentions() != null && allFollowers != UserAttentions.INVALID_USERATTENTIONS) {
                            long[] allFollowersIds = allFollowers.getAttentions();
                            if (allFollowersIds.length < 5000) {
                                ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE, "reconstruct followers when being decreased to 5000", FriendshipHallMark.UPDATE).detail(Pair.of("user", toUid)).detail(Pair.of("fetch_count", allFollowersIds.length)).build());
                            }
                            modifiedFollowers = ArrayUtils.removeElement(allFollowersIds, fromUid);
                        }
                    }
                }

                ua.setAttentions(modifiedFollowers);
                ua.setCount(modifiedFollowers.length);
            }

            // A skipped add or remove writes nothing and ends the loop with succ still true.
            if (!skipped) {
                data.setValue(FriendshipsUtil.toFollowersBytes(ua));
                // Written with a one-day expiry; a lost race sets succ false and the loop reads
                // again.
                succ = memcached.cas(key, data, ONE_DAY);
            }
        } while ((!succ) && (--retryCount > 0));


        if (!succ) {
            if (OPERATION_ADD == operation) {
                ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                        "cas adding a follower in Memcached", FriendshipHallMark.ADD)
                        .detail("cas failed").detail(Pair.of("op_id", toUid))
                        .detail(Pair.of("target_id", fromUid)).build());
            } else if (OPERATION_DEL == operation) {
                ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE,
                        "cas removing a follower in Memcached", FriendshipHallMark.DEL)
                        .detail("cas failed").detail(Pair.of("op_id", toUid))
                        .detail(Pair.of("target_id", fromUid)).build());
            }
            memcached.delete(key);

        }

        return result;

    }

    /**
     * Updates a source carrier with plain get and set, up to 3 tries 100 ms apart. No cached
     * carrier means no write; a duplicate add or a delete of an absent entry stops without
     * writing. Each write sets a ten-minute expiry; a carrier still not written after the tries is
     * deleted.
     */
    private void setFriendshipsAttributeCacheCAS(String key, CacheAble<byte[]> storage,
                                                 long fromUid, long toUid, long addTime, int operation, int appid) {
        UserFriendShipCarrier carrier = null;
        byte[] value = null;

        int retryCount = 3;
        boolean succ = true;

        do {
            if (!succ) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    ApiLogger.warn("Interrupted when waiting for next retry on setting cas cache.");
                }
            }

            value = storage.get(key);
            if (null != value) {
                carrier = FriendshipsUtil.parseCarrierFromBytes(value);
            }
            if (null != carrier) {
                UserFriendShipAttributes attribute = new UserFriendShipAttributes(toUid, appid, addTime);
                if (OPERATION_ADD == operation) {
                    boolean op = carrier.addFriendShip(attribute);
                    if (!op) {
                        ApiLogger.debug(new StringBuilder(64).append("duplicate toUid ")
                                .append(toUid).append(" in fromUid ").append(fromUid)
                                .append("'s attentionattributelist"));
                        break;
                    }
                } else if (OPERATION_DEL == operation) {
                    boolean op = carrier.delFriendShip(attribute);
                    if (!op) {
                        ApiLogger.debug(new StringBuilder(64).append("illegal attribute ")
                                .append(" in fromUid ").append(fromUid)
                                .append("'s attentionattributelist"));
                        break;
                    }
                }
                succ = storage.set(key, FriendshipsUtil.carrierToBytes(carrier),
                        GraphConstans.TEN_MINUTES);
            }
        } while ((!succ) && (--retryCount > 0));


        if (!succ) {
            StringBuilder sb = new StringBuilder(64);
            sb.append("set cas cache for uid ").append(fromUid).append(" when ");
            if (OPERATION_ADD == operation) {
                sb.append("adding ");
            } else if (OPERATION_DEL == operation) {
                sb.append("deling ");
            }
            sb.append(toUid);
            ApiLogger.error(sb.toString());

            storage.delete(key);

        }

    }

    /**
     * Returns the mutual list minus muted followings, with uid last when includeSelf. The residual
     * entry has three states: absent or count 0 means rebuild; count -1 means no mutes, so the
     * whole mutual list is returned; otherwise it holds the filtered ids. A rebuild with mutes
     * caches a non-empty result; without mutes it caches the -1 marker.
     */
    public long[] getFilteredBothFriendIds(long uid, boolean includeSelf) {
        String aKey = StorageAble.getCacheKey(uid, StorageAble.Type.friendlist_bothfans_residual);
        UserAttentions att = null;
        byte[] value = friendshipsMemCache.get(aKey);
        if (null != value) {
            try {
                att = FriendshipsUtil.parseFromBytes(value);
            } catch (BufferUnderflowException e) {
                // Unreadable bytes are logged and handled as a miss.
                ApiLogger.error("getFilteredBothFriendIds - key: " + aKey + " data : " + Arrays.toString(value), e);
            }
        }

        if ((null == att) || (att.getCount() == 0)) {
            // Mutes of scope FOLLOWINGS are the ids taken out of the mutual list.
            Mutes list = muteService.mutes(new IdUser(uid), Mute.Scope.FOLLOWINGS);
            LongArray toUids = new LongArray(list.size()), seconds = new LongArray(list.size());
            for (Mute m : list) {
                toUids.add(m.target().userId());
                seconds.add(m.time().seconds().intValue());
            }
            UserAttentions ua = new UserAttentions(uid, toUids.toArray(), seconds.toArray(), list.size(),
                    !list.isEmpty() ? list.get(list.size() - 1).time().seconds().intValue() : SecondTimer.currentTimeSeconds());

            if (ua.getAttentions().length > 0) {

                long[] friendUids = getBothFriendUids(uid);
                long[] fltdIds = ua.getAttentions();
                // Example: mutual [1, 2, 3] and muted [2, 8] give [1, 3];
                // differenceSetsArrayCompute logs an error because 8 is not mutual.
                long[] fltdFrdIds = differenceSetsArrayCompute(uid, friendUids, fltdIds);

                att = new UserAttentions();
                att.setUid(uid);
                att.setLastAddtime(System.currentTimeMillis() / 1000);
                att.setAttentions(fltdFrdIds);
                att.setCount(fltdFrdIds.length);
                // An empty filtered list is not cached, so the next call rebuilds again.
                if (att.getCount() > 0) {
                    friendshipsMemCache.set(aKey,
                            FriendshipsUtil.toBytes(att));
                }

                if (includeSelf) {
                    long[] newRtn = new long[fltdFrdIds.length + 1];
                    System.arraycopy(fltdFrdIds, 0, newRtn, 0, fltdFrdIds.length);
                    newRtn[fltdFrdIds.length] = uid;
                    return newRtn;
                } else {
                    return fltdFrdIds;
                }
            }

            // Marker with count -1 and no ids, set without an expiry argument.
            att = new UserAttentions();
            att.setAttentions(new long[0]);
            att.setCount(-1);
            att.setUid(uid);
            att.setLastAddtime(System.currentTimeMillis() / 1000);
            friendshipsMemCache.set(aKey,
                    FriendshipsUtil.toBytes(att));

            long[] friendUids = getBothFriendUids(uid);
            if (includeSelf) {
                long[] newRtn = new long[friendUids.length + 1];
                System.arraycopy(friendUids, 0, newRtn, 0, friendUids.length);
                newRtn[friendUids.length] = uid;
                return newRtn;
            } else {
                return friendUids;
            }
        } else {
            if (att.getCount() == -1) {
                // The marker sends the read to doGetBothFriend, whose failed pooled lookup gives
                // INVALID_REINFORCED_USERATTENTIONS.
                att = doGetBothFriend(uid);
            }
            long[] srcAttentions = att.getAttentions();
            if (includeSelf) {
                int length = att.getAttentions().length;
                long[] rtn = new long[length + 1];
                System.arraycopy(srcAttentions, 0, rtn, 0, length);
                rtn[length] = uid;
                return rtn;
            } else {
                return srcAttentions;
            }
        }
    }

    /**
     * With needBothFriendFilter the mutual list is filtered by accumulated mutes of scope
     * BI_FOLLOWINGS and nothing is cached; without it the cached variant above answers. uid <= 0
     * gives an empty array; no mutual list gives [uid] or an empty array.
     */
    public long[] getFilteredBothFriendIds(long uid, boolean includeSelf,
                                           boolean needBothFriendFilter) {
        if (uid <= 0) {
            return new long[0];
        }

        if (!needBothFriendFilter) {
            return getFilteredBothFriendIds(uid, includeSelf);
        }
        UserAttentions bothFriends = doGetBothFriend(uid);

        // INVALID_REINFORCED_USERATTENTIONS is compared by identity, as doGetBothFriend returns
        // that shared instance on failure.
        if (bothFriends == null
                || bothFriends == UserAttentions.INVALID_REINFORCED_USERATTENTIONS
                || bothFriends.getAttentions() == null || bothFriends.getAttentions().length <= 0) {
            return includeSelf ? new long[]{uid} : new long[0];
        } else {
            Mutes mutes = muteService.accumulatedMutes(new IdUser(uid), Mute.Scope.BI_FOLLOWINGS);
            Set<Long> transformer = new HashSet<>(mutes.size());
            for (Mute mute : mutes) {
                transformer.add(mute.target().userId());
            }

            List<Long> bothFollowings = new ArrayList<>(bothFriends.getAttentions().length + (includeSelf ? 1 : 0));
            for (long both : bothFriends.getAttentions()) {
                if (!transformer.contains(both)) {
                    bothFollowings.add(both);
                }
            }
            if (includeSelf) {
                bothFollowings.add(uid);
            }

            return Longs.toArray(bothFollowings);
        }
    }

    /**
     * includeSelf defaults to true.
     */
    public long[] getFilteredFriendIds(long uid) {
        return getFilteredFriendIds(uid, true);
    }

    private static final MetricRegistry registry = InternalMetricsFactory.getDefaultMetricsRegistry();

    /**
     * Call count and summed milliseconds for getBothFriendUids; average cost is the second divided
     * by the first.
     */
    private static final Counter BothFriendNum = registry.counter(name(FriendServiceImpl.class, "getBothFriendList", "getNum", "total"));
    private static final Counter BothFriendCost = registry.counter(name(FriendServiceImpl.class, "getBothFriendList", "getCost", "total"));

    /**
     * Times the whole two-argument getUltimateFriendIds, waits included.
     */
    private final static Timer FriendServiceTimer = registry.timer(
            name(FriendServiceImpl.class, "getUltimateFriendIds-cost"));

    /**
     * Feed-facing following list without the caller's id: direct while getFriendsEnableFutureTask
     * is closed, otherwise pooled with a wait of Constants.OP_SOCIAL_GRAPH milliseconds per
     * attempt instead of asyncWaitTime. All attempts failing gives an empty array. The timer stops
     * in finally, so it covers every exit.
     */
    public long[] getUltimateFriendIds(final long uid, final boolean includeSecretAttention) {
        Timer.Context timer = FriendServiceTimer.time();
        try {

            if (getFriendsEnableFutureTask.isClose()) {
                return getUltimateFriendIds(uid, false, includeSecretAttention);
            }

            FutureTask<long[]> futureTask = new FutureTask<long[]>(new Callable<long[]>() {
                @Override
                public long[] call() {
                    return getUltimateFriendIds(uid, false, includeSecretAttention);
                }
            });

            for (int retryTime = 0; retryTime < RETRY_TIME; retryTime++) {
                try {
                    if(ENABLED_NEWPOOL_SERVICE.isEnabled()) {
                        graphPool_weibo.submit(futureTask);
                    } else {
                        graphPool.submit(futureTask);
                    }
                    return futureTask.get(Constants.OP_SOCIAL_GRAPH, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ie) {
                    ApiLogger.warn(String.format("Async Get UltimateFriendIds, be interrupted. uid=%d", uid), ie);
                } catch (TimeoutException te) {
                    ApiLogger.warn(String.format("Async Get UltimateFriendIds, time out. uid=%d", uid), te);
                } catch (Exception e) {
                    ApiLogger.warn(String.format("Async Get UltimateFriendIds exception. uid=%d", uid), e);
                }
            }
            return new long[0];
        }
        finally {
            timer.stop();
        }
    }

    /**
     * Call count and summed milliseconds of the three-argument getUltimateFriendIds.
     */
    private static final Counter UltimateFriendIdsNum = registry.counter(name(FriendServiceImpl.class, "UltimateFriend", "ultimateNum", "total"));
    private static final Counter UltimateFriendIdsCost = registry.counter(name(FriendServiceImpl.class, "UltimateFriend", "ultimateCost", "total"));

    /**
     * Filtered following list with private follows appended when includeSecretAttention is set and
     * there are any. Example: filtered [1, 2] and private [9] give [1, 2, 9]; duplicates are kept.
     * With includeSelf the own id sits before the private ids.
     */
    public long[] getUltimateFriendIds(long uid, boolean includeSelf,
                                       boolean includeSecretAttention) {

        UltimateFriendIdsNum.inc();
        long begin = System.currentTimeMillis();

        UseTimeStasticsMonitor monitor = friendServiceFeedListMonitor;
        LinkedList<Long> stamps = monitor.start(null, false);
        long[] filtedIds = getFilteredFriendIds(uid, includeSelf);
        monitor.mark(stamps, false);

        if (includeSecretAttention) {
            UserAttentions ua = getSecretAttentionIds(uid);
            if ((null != ua) && (ua.getCount() > 0)) {
                long[] secret = ua.getAttentions(); // 加密关注
                long[] result = new long[filtedIds.length + secret.length];
                System.arraycopy(filtedIds, 0, result, 0, filtedIds.length);
                System.arraycopy(secret, 0, result, filtedIds.length, secret.length);
                monitor.mark(stamps, false);
                String debugInfo = new StringBuilder(64).append("[getFeedFriendList too slow]")
                        .append("fromuid=").append(uid).toString();
                monitor.end(stamps, debugInfo, false, false, Constants.OP_SOCIAL_GRAPH);
                UltimateFriendIdsCost.inc(System.currentTimeMillis() - begin);
                return result;
            }
        }

        monitor.mark(stamps, false);
        String debugInfo = new StringBuilder(64).append("[getFeedFriendList too slow]")
                .append("fromuid=").append(uid).toString();
        monitor.end(stamps, debugInfo, false, false, Constants.OP_SOCIAL_GRAPH);
        UltimateFriendIdsCost.inc(System.currentTimeMillis() - begin);
        return filtedIds;
    }

    /**
     * Residual-list reads in getFilteredFriendIds: every read, and the reads that found a usable
     * entry.
     */
    private static final Counter residualMcHits = registry.counter(name(FriendServiceImpl.class,
            "residual", "memcached", "get", "hits"));
    private static final Counter residualMcdTotal = registry.counter(name(FriendServiceImpl.class,
            "residual", "memcached", "get", "total"));

    /**
     * Following list minus muted followings, with uid last when includeSelf. Read order: residual
     * cache, where -1 means no mutes and the plain following list answers; else rebuild from mutes
     * of scope FOLLOWINGS. A rebuilt list is cached only above MC_CACHE_MIN_LEN ids; an empty mute
     * list caches the -1 marker. With allFriendsWithoutSecret open, none of this runs and
     * getFriendUids answers.
     */
    public long[] getFilteredFriendIds(long uid, boolean includeSelf) {
        UserAttentions ua = null;
        UserAttentions att = null;
        String aKey = null;
        if (!allFriendsWithoutSecret.isOpen()) {
            aKey = StorageAble.getCacheKey(uid, StorageAble.Type.friendlist_attentions_residual);

            residualMcdTotal.inc();
            byte[] value = friendshipsMemCache.get(aKey);
            if (null != value) {
                try {
                    att = FriendshipsUtil.parseFromBytes(value);
                } catch (BufferUnderflowException e) {
                    ApiLogger.error("residual friends - key: " + aKey + " data : " + Arrays.toString(value), e);
                }
            }

            // Absent, unreadable or count-0 entries fall through to the rebuild.
            if ((null == att) || (att.getCount() == 0)) {
            } else {
                residualMcHits.inc();
                if (att.getCount() == -1) {
                    return getFriendUids(uid, includeSelf);
                }
                long[] srcAttentions = att.getAttentions();

                if (includeSelf) {
                    int length = att.getAttentions().length;
                    long[] rtn = new long[length + 1];
                    System.arraycopy(srcAttentions, 0, rtn, 0, length);
                    rtn[length] = uid;
                    return rtn;
                } else {
                    return srcAttentions;
                }
            }

            Mutes list = muteService.mutes(new IdUser(uid), Mute.Scope.FOLLOWINGS);
            LongArray toUids = new LongArray(list.size()), seconds = new LongArray(list.size());
            for (Mute m : list) {
                toUids.add(m.target().userId());
                seconds.add(m.time().seconds().intValue());
            }
            ua = new UserAttentions(uid, toUids.toArray(), seconds.toArray(), list.size(),
                    !list.isEmpty() ? list.get(list.size() - 1).time().seconds().intValue() : SecondTimer.currentTimeSeconds());

        }
        // ua is null only when the switch skipped the mute lookup.
        if (ua != null && ua.getAttentions().length > 0) {


            long[] friendUids = getFriendUids(uid, false);
            long[] fltdIds = ua.getAttentions();
            // Example: 100 follows of which 3 are muted give 97 ids, which are cached since 97 >
            // 20.
            long[] fltdFrdIds = differenceSetsArrayCompute(uid, friendUids, fltdIds);

            att = new UserAttentions();
            att.setUid(uid);
            att.setLastAddtime(System.currentTimeMillis() / 1000);
            att.setAttentions(fltdFrdIds);
            att.setCount(fltdFrdIds.length);
            // 过滤后的list长度不超过MC_CACHE_MIN_LEN时不进行缓存
            if (att.getCount() > MC_CACHE_MIN_LEN) {
                friendshipsMemCache.set(aKey,
                        FriendshipsUtil.toBytes(att));
            }

            if (includeSelf) {
                long[] newRtn = new long[fltdFrdIds.length + 1];
                System.arraycopy(fltdFrdIds, 0, newRtn, 0, fltdFrdIds.length);
                newRtn[fltdFrdIds.length] = uid;
                return newRtn;
            } else {
                return fltdFrdIds;
            }
        }

        att = new UserAttentions();
        att.setAttentions(new long[0]);
        att.setCount(-1);
        att.setUid(uid);
        att.setLastAddtime(System.currentTimeMillis() / 1000);
        // aKey is null only when allFriendsWithoutSecret is open; nothing is cached then.
        if (aKey != null) {
            friendshipsMemCache.set(aKey,
                    FriendshipsUtil.toBytes(att));
        }

        return getFriendUids(uid, includeSelf);
    }

    /**
     * flag is cast to a byte and mapped to a Mute.Scope; an unknown flag throws
     * IllegalArgumentException. Ids and seconds come in the mute service's order; lastAddtime is
     * the last mute's time, or the current second when there are none.
     */
    @Override
    public UserAttentions getFilteredIds(long uid, int flag) {
        IdUser user = new IdUser(uid);
        Mute.Scope scope = Mute.Scope.getByUniqueId((byte) flag);
        Preconditions.checkArgument(scope != null, "flag %s must be a valid unique id of Scope", flag);

        Mutes list = muteService.mutes(user, scope);
        LongArray toUids = new LongArray(list.size()), seconds = new LongArray(list.size());
        for (Mute m : list) {
            toUids.add(m.target().userId());
            seconds.add(m.time().seconds().intValue());
        }
        return new UserAttentions(uid, toUids.toArray(), seconds.toArray(), list.size(),
                !list.isEmpty() ? list.get(list.size() - 1).time().seconds().intValue() : SecondTimer.currentTimeSeconds());
    }

    /**
     * Uses flag 1.
     */
    public UserAttentions getFilteredIds(long uid) {
        return getFilteredIds(uid, 1);
    }

    /**
     * Paged form: page and count must be positive, or an empty result comes back. The count
     * reported is the paginator's total record count, and lastAddtime is the first mute's time,
     * not the last as in the unpaged form.
     */
    public UserAttentions getFilteredIds(long uid, int page, int count, int flag) {
        if (page <= 0 || count <= 0) {
            return new UserAttentions(uid, new long[0], new long[0], 0, 0L);
        }

        IdUser user = new IdUser(uid);
        Mute.Scope scope = Mute.Scope.getByUniqueId((byte) flag);
        Preconditions.checkArgument(scope != null, "flag %s must be a valid unique id of Scope", flag);

        Mutes list = muteService.mutes(user, scope);
        ValuePaginator<Mute> paginator = new ValuePaginator<>(list, count);
        List<Mute> paged = paginator.page(page);
        LongArray toUids = new LongArray(paged.size()), seconds = new LongArray(paged.size());
        for (Mute m : paged) {
            toUids.add(m.target().userId());
            seconds.add(m.time().seconds().intValue());
        }
        return new UserAttentions(uid, toUids.toArray(), seconds.toArray(), paginator.recordCount(),
                !list.isEmpty() ? list.get(0).time().seconds().intValue() : SecondTimer.currentTimeSeconds());
    }

    /**
     * Non-positive ids give false; an unknown flag throws.
     */
    public boolean checkFiltered(long fromUid, long toUid, int flag) {
        if (fromUid <= 0 || toUid <= 0) {
            return false;
        }
        Mute.Scope scope = Mute.Scope.getByUniqueId((byte) flag);
        Preconditions.checkArgument(scope != null, "flag %s must be a valid unique id of Scope", flag);
        return muteService.isExistingMute(Mute.maskItem(new IdUser(fromUid), new IdUser(toUid), scope));
    }

    /**
     * Builds one probe mute per target and keeps those the mute service reports as existing. A
     * null toUid set throws NullPointerException; fromUid <= 0 or no targets give an empty set.
     */
    public Set<Long> checkFiltered(long fromUid, Set<Long> toUid, int flag) {
        if (fromUid <= 0) {
            return Collections.emptySet();
        }
        int size = Preconditions.checkNotNull(toUid, "toUid").size();
        if (size == 0) {
            return Collections.emptySet();
        }

        Mute.Scope scope = Mute.Scope.getByUniqueId((byte) flag);
        Preconditions.checkArgument(scope != null, "flag %s must be a valid unique id of Scope", flag);

        IdUser user = new IdUser(fromUid);
        Mutes mutes = Mutes.forSource(user, size);
        for (Long target : toUid) {
            mutes.add(Mute.maskItem(user, new IdUser(target), scope));
        }

        Mutes results = muteService.retainExistingMutes(mutes);
        if (!results.isEmpty()) {
            Set<Long> transformer = new HashSet<>(results.size());
            for (Mute m : results) {
                transformer.add(m.target().userId());
            }
            return transformer;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * addTime is converted with MillisecondsTime.convertAndTimeSeconds; residual lists are cleared
     * only when the mute service reports the add.
     */
    public void addFiltered(long fromUid, long toUid, long addTime, int flag) {
        Mute.Scope scope = Mute.Scope.getByUniqueId((byte) flag);
        Preconditions.checkArgument(scope != null, "flag %s must be a valid unique id of Scope", flag);

        boolean result = muteService.addMute(Mute.maskFor(new IdUser(fromUid), new IdUser(toUid), scope,
                MillisecondsTime.convertAndTimeSeconds(addTime)));
        if (result) {
            clearFiltedCache(fromUid);
        }
    }

    /**
     * All mutes share one time; residual lists are cleared only when the batch add reports
     * success. A null set throws.
     */
    public void addFilteredBatch(long fromUid, Set<Long> toUids, long addTime, int flag) {
        Mute.Scope scope = Mute.Scope.getByUniqueId((byte) flag);
        Preconditions.checkArgument(scope != null, "flag %s must be a valid unique id of Scope", flag);

        IdUser user = new IdUser(fromUid);
        MillisecondsTime time = MillisecondsTime.convertAndTimeSeconds(addTime);
        Mutes mutes = Mutes.forSource(user, Preconditions.checkNotNull(toUids, "toUids").size());
        for (Long target : toUids) {
            mutes.add(Mute.maskFor(user, new IdUser(target), scope, time));
        }

        boolean result = muteService.addMutes(mutes);
        if (result) {
            clearFiltedCache(fromUid);
        }
    }

    /**
     * Residual lists are cleared only when the removal reports success.
     */
    public void delFiltered(long fromUid, long toUid, long addTime, int flag) {
        Mute.Scope scope = Mute.Scope.getByUniqueId((byte) flag);
        Preconditions.checkArgument(scope != null, "flag %s must be a valid unique id of Scope", flag);

        boolean result = muteService.removeMute(Mute.maskItem(new IdUser(fromUid), new IdUser(toUid), scope));
        if (result) {
            clearFiltedCache(fromUid);
        }
    }

    /**
     * Batch removal by item; residual lists are cleared only on success, and a null set throws.
     */
    public void delFilteredBatch(long fromUid, Set<Long> toUids, long addTime, int flag) {
        Mute.Scope scope = Mute.Scope.getByUniqueId((byte) flag);
        Preconditions.checkArgument(scope != null, "flag %s must be a valid unique id of Scope", flag);

        IdUser user = new IdUser(fromUid);
        Mutes mutes = Mutes.forSource(user, Preconditions.checkNotNull(toUids, "toUids").size());
        for (Long target : toUids) {
            mutes.add(Mute.maskItem(user, new IdUser(target), scope));
        }

        boolean result = muteService.removeMutes(mutes);
        if (result) {
            clearFiltedCache(fromUid);
        }
    }

    /**
     * Returns the ids of a not in b, keeping a's order. An empty b returns a itself, not a copy.
     * Logs an error when the result length differs from a's length minus b's, for instance when
     * some id of b is not in a. Example: a [1, 2, 3, 4], b [2, 9] give [1, 3, 4]; 3 != 4 - 2, so
     * the error is logged.
     */
    public long[] differenceSetsArrayCompute(long uid, long[] a, long[] b) {
        int aLength = a.length; // 朋友id uid集合
        int bLength = b.length; // 过滤id uid集合
        long[] rtn = null;
        int i = 0;

        if (bLength == 0) {
            return a;
        }


        Set<Long> index = new HashSet<Long>(bLength);
        for (long l : b) {
            index.add(l);
        }
        long[] temp = new long[aLength];

        for (long l1 : a) {
            if (!index.contains(l1)) {
                temp[i++] = l1;
            }
        }

        rtn = new long[i];
        System.arraycopy(temp, 0, rtn, 0, i);

        // 有过滤id不在朋友id中时记录错误
        if (i != aLength - bLength) {
            ApiLogger.error("At least one of the filtered uids from " + uid
                    + " is not in friends uids.");
        }

        return rtn;
    }

    /**
     * addTime is converted with MillisecondsTime.convertAndTimeSeconds before the private follow
     * is stored.
     */
    public boolean addSecretAttention(long fromUid, long toUid, long addTime) {
        IdUser source = new IdUser(fromUid), target = new IdUser(toUid);
        MillisecondsTime millisecondsTime = MillisecondsTime.convertAndTimeSeconds(addTime);
        return privateService.addPrivate(Private.privateFor(source, target, millisecondsTime));
    }

    /**
     * One Privates batch with a shared time; a null array throws NullPointerException.
     */
    public boolean addSecretAttentionBatch(long fromUid, long[] toUids, long addTime) {
        IdUser source = new IdUser(fromUid);
        Privates newPrivates = Privates.forSource(source, Preconditions.checkNotNull(toUids, "toUids").length);
        MillisecondsTime millisecondsTime = MillisecondsTime.convertAndTimeSeconds(addTime);
        for (long toUid : toUids) {
            newPrivates.add(Private.privateFor(source, new IdUser(toUid), millisecondsTime));
        }
        return privateService.addPrivates(newPrivates);
    }

    /**
     * Returns true and writes nothing.
     */
    public boolean addSecretAttentionFreely(long fromUid, long toUid, long addTime) {
        return true;
    }

    /**
     * Removes with the converted time; the batch form below removes by item without a time.
     */
    public boolean delSecretAttention(long fromUid, long toUid, long addTime) {
        return privateService.removePrivate(Private.privateFor(new IdUser(fromUid), new IdUser(toUid),
                MillisecondsTime.convertAndTimeSeconds(addTime)));
    }

    public boolean delSecretAttentionBatch(long fromUid, long[] toUids, long addTime) {
        IdUser source = new IdUser(fromUid);
        Privates existingPrivates = Privates.forSource(source, Preconditions.checkNotNull(toUids, "toUids").length);
        for (long toUid : toUids) {
            existingPrivates.add(Private.privateItem(source, new IdUser(toUid)));
        }
        return privateService.removePrivates(existingPrivates);
    }

    /**
     * Counts through the private service.
     */
    public int getSecretAttentionCount(long fromUid) {
        return privateService.privatesCount(new IdUser(fromUid));
    }

    /**
     * Lists private follows, or null while secretAttentionSwitcher is open. lastAddtime is the
     * first private follow's time, or the current second when there are none.
     */
    public UserAttentions getSecretAttentionIds(long fromUid) {
        if (secretAttentionSwitcher.isOpen()) {
            return null;
        }
        Privates privates = privateService.privates(new IdUser(fromUid));
        LongArray toUids = new LongArray(privates.size()), seconds = new LongArray(privates.size());
        for (Private p : privates) {
            toUids.add(p.target().userId());
            seconds.add(p.time().seconds().intValue());
        }
        return new UserAttentions(fromUid, toUids.toArray(), seconds.toArray(), privates.size(),
                !privates.isEmpty() ? privates.get(0).time().seconds().intValue() : SecondTimer.currentTimeSeconds());
    }

    /**
     * Paged form; page and count must be positive or IllegalArgumentException is thrown. The count
     * is the paginator's total, and secretAttentionSwitcher is not consulted.
     */
    public UserAttentions getPartitionSecretAttentionIds(long fromUid, int page, int count) {
        Preconditions.checkArgument(page > 0 && count > 0, "page must be > 0 and count must also be > 0");
        Privates privates = privateService.privates(new IdUser(fromUid));
        ValuePaginator<Private> paginator = new ValuePaginator<>(privates, count);
        List<Private> pagedPrivates = paginator.page(page);
        LongArray toUids = new LongArray(pagedPrivates.size()), seconds = new LongArray(pagedPrivates.size());
        for (Private p : pagedPrivates) {
            toUids.add(p.target().userId());
            seconds.add(p.time().seconds().intValue());
        }
        return new UserAttentions(fromUid, toUids.toArray(), seconds.toArray(), paginator.recordCount(),
                !privates.isEmpty() ? privates.get(0).time().seconds().intValue() : SecondTimer.currentTimeSeconds());
    }

    /**
     * Single check by item, with no time.
     */
    @Override
    public boolean checkSecretAttention(long fromUid, long toUid) {
        return privateService.isExistingPrivate(Private.privateItem(new IdUser(fromUid), new IdUser(toUid)));
    }

    /**
     * Returns an unmodifiable set of the targets that exist as private follows of fromUid; a null
     * array throws.
     */
    public Set<Long> checkSecretAttentionBatch(long fromUid, long[] toUids) {
        IdUser source = new IdUser(fromUid);
        Privates uncertainPrivates = Privates.forSource(source, Preconditions.checkNotNull(toUids, "toUids").length);
        for (long toUid : toUids) {
            uncertainPrivates.add(Private.privateItem(source, new IdUser(toUid)));
        }
        Privates existingPrivates = privateService.retainExistingPrivates(uncertainPrivates);
        if (existingPrivates.isEmpty()) {
            return Collections.emptySet();
        } else {
            Set<Long> existingUsers = Sets.newHashSetWithExpectedSize(existingPrivates.size());
            for (Private ep : existingPrivates) {
                existingUsers.add(ep.target().userId());
            }
            return Collections.unmodifiableSet(existingUsers);
        }
    }

    /**
     * Moves the counters for one follow or unfollow batch: each target's followers counter,
     * fromUid's followings counter by affected, and the mutual counters of fromUid and of each
     * target checkFollowerBatch reports. Example: toUids {7, 8}, only 8 reported, a follow with
     * affected 2: fromUid mutual +1, 8 mutual +1, followers of 7 and 8 +1, fromUid followings +2.
     */
    private void changeAttentionCounter(long fromUid, Set<Long> toUids, int affected, boolean isFollow) {
        if (null == toUids || toUids.isEmpty()) {
            return;
        }

        // A mismatch is only logged at debug level; the followings counter still moves by
        // affected.
        if (affected != toUids.size()) {
            ApiLogger.debug(new FriendshipStatLogItem.Builder(FriendshipStatModule.DAO, "affected not consistent", isFollow ? FriendshipHallMark.ADD : FriendshipHallMark.DEL)
                    .detail(Pair.of("@fromuid", fromUid)).detail(Pair.of("@touids", Arrays.toString(toUids.toArray(new Long[0]))))
                    .detail(Pair.of("@affected", affected)).build());
        }

        if (printAttentionCounterLog.isEnabled()) {
            ApiLogger.debug(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE, "update attention counter", isFollow ? FriendshipHallMark.ADD : FriendshipHallMark.DEL)
                    .detail(Pair.of("@fromuid", fromUid)).detail(Pair.of("@touids", Arrays.toString(toUids.toArray(new Long[0]))))
                    .detail(Pair.of("@affected", affected))
                    .build());
        }

        int num = 0;
        // jedis异常时重试
        while (++num < 5) {
            // Up to 4 attempts (num 1 to 4), 200 ms apart. Only a JedisException from
            // checkFollowerBatch reaches the retry, since every counter call below catches
            // Exception itself; a repeated attempt has therefore not moved any counter yet.
            try {
                // check bilateral follow
                Set<Long> fansSet = checkFollowerBatch(fromUid, ArrayUtils.toPrimitive(toUids.toArray(new Long[0])));
                if (fansSet == null) {
                    fansSet = new HashSet<Long>(0);
                }

                /** 先递增自己的fromUid,再递增双向关注 */
                try {
                    if (!fansSet.isEmpty()) {
                        // One mutual step for fromUid per reported target.
                        for (int i = 1; i <= fansSet.size(); i++) {
                            if (isFollow) {
                                userExtCountService.incr(fromUid,
                                        StorageAble.Type.counter_user_bifollower);
                            } else {
                                userExtCountService.decr(fromUid,
                                        StorageAble.Type.counter_user_bifollower);
                            }
                        }
                    }
                } catch (Exception e) {
                    ApiLogger.error("set bil follower count failed,uid=" + fromUid);
                }

                for (Long toUid : toUids) {
                    if (fansSet.contains(toUid)) {
                        try {
                            if (isFollow) {
                                userExtCountService.incr(toUid,
                                        StorageAble.Type.counter_user_bifollower);
                            } else {
                                userExtCountService.decr(toUid,
                                        StorageAble.Type.counter_user_bifollower);
                            }
                        } catch (Exception e) {
                            ApiLogger.error("incr or decr bil follower count failed,uid=" + toUid);
                        }
                    }
                    Integer result = null;
                    try {
                        if (isFollow) {
                            result = aggregateCounterService.incrApiFollowersCounter(toUid);
                            if (result == null) {
                                ApiLogger.error("incr followers count failed, uid : " + toUid);
                            }
                        } else {
                            result = aggregateCounterService.decrApiFollowersCounter(toUid);
                            if (result == null) {
                                ApiLogger.error("decr followers count failed, uid : " + toUid);
                            }
                        }
                    } catch (Exception e) {
                        ApiLogger.error("incr or decr followers count failed, uid : " + toUid);
                    }
                }

                try {
                    for (int i = 1; i <= affected; i++) {
                        if (isFollow) {
                            aggregateCounterService.incrApiFollowingsCounter(fromUid);
                        } else {
                            aggregateCounterService.decrApiFollowingsCounter(fromUid);
                        }
                    }
                } catch (Exception e) {
                    ApiLogger.error("incr or decr following count failed, uid : " + fromUid);
                }

            } catch (JedisException e) {
                ApiLogger.warn(new StringBuilder().append(
                        "jedis error, retrying: (" + num + ") ").append(
                        isFollow ? "follow" : "unfollow").append(e
                        .toString()));
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e1) {
                }
                continue;
            }
            // Leaves after the first attempt that got past the follower check.
            break;
        }
    }

    /**
     * Deletes fromUid's attention_uid_secret key in friendshipsMemCache.
     */
    @Deprecated
    public void clearAttentionSecretMC(long fromUid, long toUid) {
        friendshipsMemCache.delete(StorageAble.getCacheKey(fromUid,
                StorageAble.Type.attention_uid_secret));
    }

    /**
     * Only 0 counts as invalid; negative ids do not.
     */
    protected boolean isInvalidUser(long uid) {
        boolean succ = false;
        if (0 == uid) {
            succ = true;
        }
        return succ;
    }

    /**
     * Returns what checkFollowers reports for fromUid and toUids. fromUid <= 0 gives null; an
     * empty array throws RuntimeException; the size is checked against Util.LIMIT_COUNT.
     */
    @Override
    public Set<Long> checkFollowerBatch(long fromUid, long[] toUids) {
        Set<Long> followers = null;

        if (fromUid <= 0) {
            return followers;
        }
        if (toUids.length == 0) {
            RuntimeException re = new RuntimeException(
                    "checkFollowerBatch failed because toUids's length == 0");
            throw (re);
        }
        Util.checkParamSize(
                "FriendServie.checkFollowerBatch", toUids.length,Util.LIMIT_COUNT);
        Set<Long> touidsSet = new HashSet<Long>(toUids.length);
        for (long touid : toUids) {
            touidsSet.add(touid);
        }
        followers = checkFollowers(fromUid, touidsSet);
        return followers;
    }

    /**
     * Reads the followers counter, uncapped, unlike getFollowersCount's list length.
     */
    public int getAllFollowersCount(long uid) {
        if (uid <= 0) {
            return 0;
        }

        int followersCount = aggregateCounterService.getFollowersCounter(uid);
        return followersCount;
    }

    /**
     * The switch alone decides; uid is ignored.
     */
    private boolean isReadFansHbase(long uid) {
        return useHbaseForFansRead.isEnabled();
    }

    /**
     * Null is rejected here, though doGetFollowersInLeveledMemcached and updateFollowersCacheCAS
     * also tolerate a null cache.
     */
    public void setFollowersMemCache(CacheAble<byte[]> followersMemCache) {
        this.followersMemCache = Preconditions.checkNotNull(followersMemCache);
    }

    public void setGraphSourceMemCache(CacheAble<byte[]> graphSourceMemCache)
            throws NullPointerException {
        this.graphSourceMemCache = Preconditions.checkNotNull(graphSourceMemCache);
    }


    public void setFriendshipsMemCache(CacheAble<byte[]> friendshipsMemCache)
            throws NullPointerException {
        this.friendshipsMemCache = Preconditions.checkNotNull(friendshipsMemCache);
    }

    public void setFollowingDao(FollowingDao followingDao)
            throws NullPointerException {
        this.followingDao = Preconditions.checkNotNull(followingDao);
    }

    /**
     * Accepts null; foremost-fan caching is then skipped.
     */
    public void setFanMostMemCache(CacheAble<byte[]> fanMostMemCache) {
        this.fanMostMemCache = fanMostMemCache;
    }

    public void setAggregateCounterService(
            AggregateCounterService aggregateCounterService) {
        this.aggregateCounterService = aggregateCounterService;
    }

    public void setUserExtCountService(UserExtCountService userExtCountService) {
        this.userExtCountService = userExtCountService;
    }

    /**
     * Collaborators injected through the setters; those whose setters use checkNotNull cannot be
     * set to null.
     */
    private FollowingDao followingDao;

    private FansHbaseRPC fansHbaseRPC;

    private FansHBaseService fansHBaseService;

    private UserExtCountService userExtCountService;

    private AggregateCounterService aggregateCounterService;

    private TouristGraphService touristGraphService;

    private PrivateService privateService;

    private RemarkService remarkService;

    private MuteService muteService;

    private AccountTimelineSmartService accountTimelineSmartService;

    public void setTouristGraphService(TouristGraphService touristGraphService) {
        this.touristGraphService = Preconditions.checkNotNull(touristGraphService, "tourist graph service");
    }

    public void setPrivateService(PrivateService privateService) {
        this.privateService = Preconditions.checkNotNull(privateService, "private service");
    }

    private FollowersLeveledCacheStatistics leveledStats;

    /**
     * Rejects null; doGetFollowersInLeveledMemcached skips stats while it is unset.
     */
    public void setLeveledStats(FollowersLeveledCacheStatistics leveledStats)
            throws NullPointerException {
        this.leveledStats = Preconditions.checkNotNull(leveledStats);
    }

    /**
     * Reads fromUid's following map straight from the DAO, bypassing caches, and returns the ids
     * in the map's order. Non-positive ids or a null map give null; an empty map gives an empty
     * array.
     */
    public long[] getFriendListUidsFromDB(long fromUid) {
        if (fromUid > 0) {
            Map<Long, Long> attentionWithAddTime = followingDao.getAttentions(fromUid);
            if (null != attentionWithAddTime) {
                UserAttentions att = wrapAnUserAttentionsWithMap(fromUid, attentionWithAddTime);
                return att.getAttentions();
            }
        }
        return null;
    }

    /**
     * Delegates to bothFriendService.
     */
    public boolean updateBothFriendRelation(long fromUid, long toUid, String relation) {
        return bothFriendService.updateBothFriendRelation(fromUid, toUid, relation);
    }

    public String getBothFriendRelation(long fromUid, long toUid) {
        return bothFriendService.getBothFriendRelation(fromUid, toUid);
    }

    /**
     * Reconciles uid's HBase fan row with the following data. A fan entry stays only when
     * friendAttentionService.checkFriends for that fan returns uid and the fan's DB row has the
     * same app id and an add time that, times 1000, equals HBase's. Example: HBase 5000 ms with DB
     * 5 s and the same app id stays; any other case deletes the HBase column and logs it.
     * checkFollowingFansDiff calls delFansHbase without checking useHbaseForFansWrite.
     */
    public void checkFollowingFansDiff(long uid) {
        UserFriendShipCarrier ufc = fansHbaseRPC.getFansAttributes(uid);
        if (ufc != null && ufc.getToUidsAttributes().length > 0) {
            for (UserFriendShipAttributes ufa : ufc.getToUidsAttributes()) {
                if (ufa != null) {
                    boolean isDel = true;
                    Set<Long> ids = friendAttentionService.checkFriends(ufa.getUid(), new long[]{uid});
                    if (ids.contains(uid)) {
                        UserFriendShipCarrier ufcF = followingDao.getFollowings(ufa.getUid(),
                                new long[]{uid});
                        if (ufcF != null && ufcF.getToUidsAttributes().length > 0) {
                            UserFriendShipAttributes ufaF = ufcF.getToUidsAttributes()[0];
                            if (ufaF != null
                                    && (ufa.getAddTime() == ufaF.getAddTime() * 1000)
                                    && ufa.getAppId() == ufaF.getAppId()) {
                                isDel = false;
                            }
                        }
                    }
                    if (isDel) {
                        delFansHbase(ufa.getUid(), uid, ufa.getAddTime());
                        ApiLogger.error("hbase del : fromuid=" + uid + " touid=" + ufa.getUid());
                    }
                }
            }
        }
    }

    /**
     * One fan column per target, fromUid following each; nothing happens while
     * useHbaseForFansWrite is off. time is in milliseconds.
     */
    public void addFansHbase(long fromUid, long[] toUid, long time, int appId, long ip) {
        if (useHbaseForFansWrite.isEnabled()) {
            for (long uid : toUid) {
                addFanHbase(fromUid, uid, time, appId, ip);
            }
        }
    }

    /**
     * Mirror form: every id in fromUid follows the single toUid.
     */
    public void addFansHbase(long[] fromUid, long toUid, long time, int appId, long ip) {
        if (useHbaseForFansWrite.isEnabled()) {
            for (long uid : fromUid) {
                addFanHbase(uid, toUid, time, appId, ip);
            }
        }
    }

    /**
     * Up to 3 attempts with no pause; an exception counts as an attempt. A final failure is logged
     * with all arguments and not rethrown.
     */
    private void addFanHbase(long fromUid, long toUid, long time, int appId, long ip) {
        int tryCount = 0;
        boolean flag = false;
        while (tryCount < 3 && !flag) {
            try {
                flag = fansHbaseRPC.addFan(fromUid, toUid, time, appId, ip);
            } catch (Exception e){
                ApiLogger.error("fansHbaseRPC.addFanHbase error : uid = " + fromUid + " msg : " + e.getMessage());
            } finally{
                tryCount++;
            }
        }
        if (!flag) {
            ApiLogger.error("fansHbaseRPC.addFanHbase add 3 time error : fromUid = " + fromUid + " toUid = " + toUid + " time = " + time + " appid = " + appId + " ip = " + ip + " msg : ");
        }
    }

    /**
     * Same 3-attempt loop for deletes, with no switch of its own; after the last attempt nothing
     * beyond the per-exception lines is logged.
     */
    public void delFansHbase(long fromUid, long toUid, long time) {
        int tryCount = 0;
        boolean flag = false;
        while (tryCount < 3 && !flag) {
            try {
                flag = fansHbaseRPC.delFans(fromUid, toUid, time);
            } catch (Exception e){
                ApiLogger.error("fansHbaseRPC.delFans error : uid = " + fromUid + " msg : " + e.getMessage());
            } finally{
                tryCount++;
            }
        }
    }

    public void setFriendAttentionService(FriendAttentionService friendAttentionService) {
        this.friendAttentionService = friendAttentionService;
    }

    public void setBothFriendService(BothFriendService bothFriendService) {
        this.bothFriendService = bothFriendService;
    }

    /**
     * May stay null; the refresh task then logs an error each period and does nothing else.
     */
    public void setWhiteListService(WhiteListService whiteListService) {
        this.whiteListService = whiteListService;
    }

    public void setRemarkService(RemarkService remarkService) {
        this.remarkService = Preconditions.checkNotNull(remarkService, "remark service");
    }

    public void setMuteService(MuteService muteService) {
        this.muteService = Preconditions.checkNotNull(muteService, "mute service");
    }

    /**
     * Milliseconds each pooled attempt waits in the asyncWaitTime-based lookups.
     */
    public void setAsyncWaitTime(int asyncWaitTime) {
        this.asyncWaitTime = asyncWaitTime;
    }

    /**
     * Used while ENABLED_NEWPOOL_SERVICE is off; init registers whatever is set by then.
     */
    public void setGraphPool(ThreadPoolExecutor graphPool) {
        this.graphPool = graphPool;
    }

    public void setTopFriendService(TopFriendService topFriendService) {
        this.topFriendService = topFriendService;
    }

    public void setPageFriendService(PageFriendService pageFriendService) {
        this.pageFriendService = pageFriendService;
    }

    public void setFansHbaseRPC(FansHbaseRPC fansHbaseRPC) {
        this.fansHbaseRPC = fansHbaseRPC;
    }

    public void setAccountTimelineSmartService(AccountTimelineSmartService accountTimelineSmartService) {
        this.accountTimelineSmartService = accountTimelineSmartService;
    }

    public void setFansHBaseService(FansHBaseService fansHBaseService) {
        this.fansHBaseService = fansHBaseService;
    }
}
