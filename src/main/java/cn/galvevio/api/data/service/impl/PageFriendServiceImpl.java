/*
 * Maintains user-to-page follow relations: the pages a user follows (attentions), the fans of a
 * page, the count of each, and the per-user list of muted pages (filters). Reads go to the
 * pageFriendMC or pageFansMC cache first and fall back to the DAOs, writing what they load back
 * into the cache; attention reads can run on the shared pageAttentionPool with a timeout. Writes
 * hit the DAO first, then adjust counters through pageGraphCounterService, then patch the cached
 * lists in place with compare-and-set retries, deleting a cache entry when a patch cannot be
 * applied. Static switches, monitors and the pool are shared by every instance, and the
 * degradation switches make reads return empty results.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.ArrayUtil;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.commons.util.UseTimeStasticsMonitor;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.MutesDao;
import cn.galvevio.api.data.dao.PageFansDao;
import cn.galvevio.api.data.dao.PageFollowingDao;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.model.PageAttentionResult;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.data.service.CounterService;
import cn.galvevio.api.data.service.GroupService;
import cn.galvevio.api.data.service.PageFriendService;
import cn.galvevio.api.data.service.TopFriendService;
import cn.galvevio.api.data.statistics.FollowersLeveledCacheStatistics;
import cn.galvevio.api.data.statistics.FriendsLeveledCacheStatistics;
import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;
import cn.galvevio.api.user.PageAttentions;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;
import cn.galvevio.api.util.FriendshipStatLogItem;
import cn.galvevio.api.util.FriendshipStatLogUtil;
import cn.galvevio.api.util.FriendshipsUtil;
import cn.galvevio.api.util.GraphUtil;
import cn.galvevio.api.util.JsonUtil;
import cn.vika.memcached.CasValue;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.weibo.api.ExcepFactor;
import com.weibo.api.WeiboApiException;
import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.util.GraphConstans;
import com.weibo.graph.util.ThreadPoolWrapper.WeiboThreadPool;

import java.nio.BufferUnderflowException;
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
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;

/**
 * 功能描述信息：页面与用户关系服务接口实现
 */
public class PageFriendServiceImpl implements PageFriendService {
  
  /**
   * Counts lookups (invoke) and misses (miss) of the attention list in pageFriendMC;
   * doGetFriendsSync records one invoke per call and one miss whenever it has to go to the
   * database.
   */
  private static FriendsLeveledCacheStatistics stats = new FriendsLeveledCacheStatistics(
      "PageFriendAttentionServiceImpl");
  
  /**
   * Executor for doGetFriends, built with 10, 64 and 60 seconds and a LinkedBlockingQueue bounded
   * at 200 waiting tasks; the static block registers it with StatLog under the same name.
   */
  public static final WeiboThreadPool pageAttentionPool = new WeiboThreadPool(
		"pageAttentionPool", 10, 64, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(200));
  
  /**
   * Times doGetFriendsSync: start opens a stamp list, mark records each stage (cache read,
   * database read) and end reports the call against OP_SLOW_TIME.
   */
  public static final UseTimeStasticsMonitor pageFriendServiceGetFriendsMonitor = new UseTimeStasticsMonitor(
      "pageFriendServiceGetFriendsMonitor");
  
  /**
   * Times getFollowers as a whole, with Constants.OP_SOCIAL_GRAPH as the slow threshold passed to
   * end.
   */
  public static final UseTimeStasticsMonitor pageFriendServiceGetFollowersMonitor = new UseTimeStasticsMonitor(
      "pageFriendServiceGetFollowersMonitor");
  
  /**
   * Times doGetPageFilteredIds, covering the cache read, the mutesDao load and the write-back.
   */
  public static final UseTimeStasticsMonitor userFilterMonitor = new UseTimeStasticsMonitor("userFilterMonitor");
  
  /**
   * Times the two getUltimateFriendIds variants, with Constants.FEED_TIMEOUT as the slow
   * threshold.
   */
  public static final UseTimeStasticsMonitor pageFriendServiceForFeedMonitor = new UseTimeStasticsMonitor(
      "pageFriendServiceForFeedMonitor");
  
  /**
   * When enabled, every count read returns 0 or an empty map without touching the counter service,
   * and checkFollowers returns an empty set.
   */
  private static final InternalSwitch pageCounterDegradationSwitcher = InternalSwitchFactory.getInstance(
      "pageCounterDegradationSwitcher",false);
  
  /**
   * When enabled, both getUltimateFriendIds variants return an empty array before loading
   * anything.
   */
  private static final InternalSwitch pageAttentionFeedDegradationSwitcher = InternalSwitchFactory.getInstance(
      "pageAttentionFeedDegradationSwitcher",false);
  
  /**
   * When enabled, doGetFriendsSync returns null, so getFriends, isFriend and checkFriends behave
   * as if the user followed nothing; checkFollowers also returns an empty set.
   */
  private static final InternalSwitch pageAttentionDegradationSwitcher = InternalSwitchFactory.getInstance(
      "pageAttentionDegradationSwitcher",false);
  
  /**
   * When enabled, doGetPageFilteredIds returns UserAttentions.INVALID_REINFORCED_USERATTENTIONS
   * instead of reading the cache or mutesDao.
   */
  private static final InternalSwitch pageAttFilterDegradationSwitcher = InternalSwitchFactory.getInstance(
      "pageAttFilterDegradationSwitcher",false);
  
  /**
   * Starts enabled; when disabled, doGetFriends calls doGetFriendsSync on the caller's thread with
   * no timeout or retry.
   */
  private static final InternalSwitch pageAttentionPoolSwitcher = InternalSwitchFactory.getInstance(
	"pageAttentionPoolSwitcher", true);
  
  /**
   * Slow threshold passed to the monitor end calls of the attention and filter reads.
   */
  private static final int OP_SLOW_TIME = 50;
  
  /**
   * Follower lists are served only up to this many positions; the database read-through fetches
   * 100 more than this, and checkFollowers scans the list only for pages with fewer fans than
   * this.
   */
  private static final int MAX_FOLLOWERS_COUNT = 5000;
  
  /**
   * Suffix of the attention list key; getCacheKey(123) yields "123.pfatt".
   */
  private static final String PAGE_ATTENTION_KEY = "pfatt";
  
  /**
   * Suffix of the fan list key; getFansCacheKey(123) yields "123.pffans".
   */
  private static final String PAGE_FANS_KEY = "pffans";
  
  /**
   * Suffix handed to StorageAble.getCacheKey for the muted-page list, which shares pageFriendMC
   * with the attention lists.
   */
  private static final String PAGE_ATTENTION_FILTER_KEY = ".pfattf";
  
  private PageFollowingDao pageFollowingDao;
  
  private PageFansDao pageFansDao;
  
  /**
   * Holds both the attention lists and the filter lists. The attention paths skip the cache when
   * this is null, but doGetPageFilteredIds and the filter paths call it directly, so they need it
   * set.
   */
  private CacheAble<byte[]> pageFriendMC;
  
  /**
   * Holds fan lists keyed by getFansCacheKey; clearFollowerMC calls it without a null check.
   */
  private CacheAble<byte[]> pageFansMC;
  
  /**
   * Source of the muted-page list; the setter rejects null.
   */
  private MutesDao mutesDao;
  
  /**
   * Holds the attention and fan counters; counts can be read back negative, which getFriendsCount
   * and getFollowersCount repair.
   */
  private CounterService pageGraphCounterService;
  
  private TopFriendService topFriendService;
  
  private FollowersLeveledCacheStatistics leveledStats;
  
  private GroupService groupService;
  
  /**
   * Holds, per user, a carrier of (followed id, app id, add time) attributes read by
   * getFriendPageSources and patched by clearAttentionMC.
   */
  private CacheAble<byte[]> graphSourceMemCache;
  
  /**
   * App id handed to clearAttentionMC on delete paths, where the app id of the removed follow is
   * not known.
   */
  public static final int DEFAULT_APPID = 1;
  
  static {
	  // Runs once at class load, so the pool is registered before any instance uses it.
	  StatLog.registerExecutor("pageAttentionPool", pageAttentionPool);
  }
  
  
  /**
   * Builds graph source cache by using the specified cache able.
   *
   * @param graphSourceMemCache the cache storage for graph source assoc caches
   * @throws NullPointerException if the params are null
   */
  public void setGraphSourceMemCache(CacheAble<byte[]> graphSourceMemCache) throws NullPointerException {
    // Preconditions.checkNotNull throws NullPointerException on null, so a missing cache fails at
    // wiring time rather than on the first source lookup.
    this.graphSourceMemCache = Preconditions.checkNotNull(graphSourceMemCache);
  }
  
  public void setGroupService(GroupService groupService) {
	  this.groupService = groupService;
  }
  
  public void setPageFansMC(CacheAble<byte[]> pageFansMC) {
    this.pageFansMC = pageFansMC;
  }
  
  public void setPageFriendMC(CacheAble<byte[]> pageFriendMC) {
    this.pageFriendMC = pageFriendMC;
  }
  
  public void setPageFollowingDao(PageFollowingDao pageFollowingDao) {
    this.pageFollowingDao = pageFollowingDao;
  }
  
  public void setPageFansDao(PageFansDao pageFansDao) {
    this.pageFansDao = pageFansDao;
  }
  
  public void setPageGraphCounterService(CounterService pageGraphCounterService) {
    this.pageGraphCounterService = pageGraphCounterService;
  }
  
  public void setMutesDao(MutesDao mutesDao) {
    this.mutesDao = Preconditions.checkNotNull(mutesDao, "mutes dao");
  }
  
  public void setTopFriendService(TopFriendService topFriendService) {
    this.topFriendService = topFriendService;
  }
  
  public void setLeveledStats(FollowersLeveledCacheStatistics leveledStats) {
    this.leveledStats = leveledStats;
  }
  
  @Override
  public PageAttentionResult<long[]> getFriends(long id, int cursor, int count) {
	// Type 0 means every type; trimAttsWithType returns the list unchanged for it.
	return getFriends(id, cursor, count, 0);
  }
  
  
  /**
   * Pages through the attention list after dropping group-type entries, so cursor and totalNumber
   * count only non-group entries.
   */
  public PageAttentionResult<long[]> getFriends(long id, int cursor, int count, int type) {
    PageAttentionResult<long[]> attentionResult = new PageAttentionResult<long[]>();
    if (id <= 0 || count <= 0) {
      return attentionResult;
    }
    // A request for group-type entries alone returns an empty result with no attentions set.
    if (type == GraphConstans.PAGE_GROUP_TYPE) { //不支持只取grouptype的查询
      return attentionResult;
    }
    // Null means the cache and database both gave nothing, or the pooled read timed out or failed
    // twice.
    PageAttentions allpa = doGetFriends(id, type);
    List<Long> filteredAtts = new LinkedList<Long>();
    List<Long> filteredAddtimes = new LinkedList<Long>();
    List<Integer> filteredTypes = new LinkedList<Integer>();
    if (allpa == null || allpa.getAttentions() == null) {
      ApiLogger.info(new StringBuffer(64).append(
          "getPageFriends but no records with uid=").append(id));
      // Returns the shared DEFAULT_ATTENTION_IDS_RESULT rather than attentionResult, so callers
      // receive the same instance on every empty read.
      return PageAttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
    }
    long[] allAtts = allpa.getAttentions();
    long[] allAddtimes = allpa.getAddTimes();
    int[] allTypes = allpa.getTypes();
    // Walks getCount entries, not the array length, so the three arrays must hold at least
    // getCount items; group-type entries are skipped and the three lists stay aligned by index.
    for (int i = 0; i < allpa.getCount(); i++) {
      if (allTypes[i] == GraphConstans.PAGE_GROUP_TYPE) {
        continue;
      }
      filteredAtts.add(allAtts[i]);
      filteredAddtimes.add(allAddtimes[i]);
      filteredTypes.add(allTypes[i]);
    }
    
    int totalAttNum = filteredAtts.size();
    
    attentionResult.setTotalNumber(totalAttNum);
    // Example: 7 kept entries, cursor 5, count 3 gives fetchLen min(7-5, 3) = 2, entries 5 and 6
    // are copied and nextCursor 7 reaches the total, so CURSOR_NO_RECORD is returned. A negative
    // cursor is read as 0.
    if (cursor < totalAttNum) {
      if (cursor < 0) {
        cursor = 0;
      }
      int fetchLen = totalAttNum - cursor;
      if (fetchLen > count) {
        fetchLen = count;
      }
      long[] retr = new long[fetchLen];
      // Each list is converted to a full array before the slice is copied out, so the cost grows
      // with the whole list, not the page size.
      System.arraycopy(ArrayUtil.toLongArr(filteredAtts), cursor, retr, 0, fetchLen);
      
      int[] rett = new int[fetchLen];
      System.arraycopy(ArrayUtil.toIntArr(filteredTypes), cursor, rett, 0, fetchLen);
      
      long[] timeRetr = new long[fetchLen];
      System.arraycopy(ArrayUtil.toLongArr(filteredAddtimes), cursor, timeRetr, 0, fetchLen);
      
      attentionResult.setAttentions(retr);
      attentionResult.setTypes(rett);
      attentionResult.setAddTime(timeRetr);
      
      int nextCursor = cursor + fetchLen;
      if (nextCursor >= totalAttNum) {
        attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
      } else {
        attentionResult.setNextCursor(nextCursor);
      }
      
      return attentionResult;
    }
    
    // A cursor at or past the total returns empty arrays, while totalNumber still reports the kept
    // count.
    attentionResult.setAttentions(new long[0]);
    attentionResult.setTypes(new int[0]);
    attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
    attentionResult.setAddTime(new long[0]);
    ApiLogger.info(new StringBuilder(64).append(
        "Cursor is bigger than limit when get PageFriends, uid=").append(id).append(
        ",cursor=").append(cursor));
    return attentionResult;
  }
  
  /**
   * Loads the page attentions in the page attention pool with a timeout,
   * trying twice; falls back to a direct call when the pool switch is off.
   *
   * @param id
   * @param type
   * @return the attentions, or null when both tries failed or the wait was interrupted
   */
  private PageAttentions doGetFriends(final long id, final int type) {
	  // With the pool switch off there is no timeout: the caller waits for the cache and database
	  // directly.
	  if (!pageAttentionPoolSwitcher.isEnabled()) {
		  return doGetFriendsSync(id, type);
	  } else {
		  int tryTime = 2;
		  // At most two attempts, each submitting a new task and waiting Constants.OP_SOCIAL_GRAPH
		  // milliseconds; an execution failure or timeout is logged and the loop tries again, and
		  // after the second one the method returns null.
		  while (tryTime-- > 0) {
			Future<PageAttentions> future = pageAttentionPool.submit(new Callable<PageAttentions>() {
				@Override
				public PageAttentions call() {
					return doGetFriendsSync(id, type);
					}
				});
			try {
				return future.get(Constants.OP_SOCIAL_GRAPH, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
						"get page attention exceptioned", FriendshipStatLogUtil.FriendshipHallMark.QUERY).detail(
						Pair.of("InterruptedException", e)).detail(Pair.of("@uid", Long.valueOf(id)))
						.detail(Pair.of("@type", Integer.valueOf(type))).build(), e);
				// Restores the interrupt flag cleared by the wait and gives up at once instead of
				// retrying.
				Thread.currentThread().interrupt();
				return null;
			} catch (ExecutionException e) {
				ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
						"get page attention exceptioned", FriendshipStatLogUtil.FriendshipHallMark.QUERY).detail(
						Pair.of("ExecutionException", e)).detail(Pair.of("@uid", Long.valueOf(id)))
						.detail(Pair.of("@type", Integer.valueOf(type))).build(), e);
			} catch (TimeoutException e) {
				ApiLogger.warn(new FriendshipStatLogItem.Builder(FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
						"get page attention exceptioned", FriendshipStatLogUtil.FriendshipHallMark.QUERY).detail(
						Pair.of("TimeoutException", e)).detail(Pair.of("@uid", Long.valueOf(id)))
						.detail(Pair.of("@type", Integer.valueOf(type))).build(), e);
			}
		  }
		  return null;
	  }
  }
  
  /**
   * Reads the full attention list (all types) from pageFriendMC, falls back to the database on a
   * miss or unreadable entry, writes what it loads back, and trims to the requested type last, so
   * one cached entry serves every type.
   */
  private PageAttentions doGetFriendsSync(final long id, int type) {
    if (id <= 0) {
      return null;
    }
    if (pageAttentionDegradationSwitcher.isEnabled()) {
      return null;
    }
    String debugInfo = String.format("[get page friend attentions too slow] id = %d", id);
    LinkedList<Long> stamps = pageFriendServiceGetFriendsMonitor.start(null, false);
    String key = getCacheKey(id);
    // With no pageFriendMC configured every call goes to the database and nothing is cached.
    byte[] friendBytes = (pageFriendMC == null) ? null
        : pageFriendMC.get(key);
    pageFriendServiceGetFriendsMonitor.mark(stamps, false);
    stats.invoke();
    if (friendBytes != null) {
      try {
        PageAttentions ua = FriendshipsUtil.parsePageFromBytes(friendBytes);
        if (ua != null) {
          pageFriendServiceGetFriendsMonitor.end(stamps, debugInfo, false, false,
              OP_SLOW_TIME);
          // A parse failure is caught below and treated like a miss, so a damaged entry is
          // overwritten by the database copy.
          return trimAttsWithType(ua, type);
        }
      } catch (Exception e) {
        pageFriendServiceGetFriendsMonitor.mark(stamps, false);
        ApiLogger.error(new StringBuilder(128).append("err log get list uid : ")
            .append(id).append(" data : ").append(Arrays.toString(friendBytes)), e);
      }
    }
    stats.miss();
    // Always loads type 0 so the cached entry holds every type, whatever type this call asked for.
    PageAttentions friends = doGetFriendAttentionFromDB(id, 0);
    pageFriendServiceGetFriendsMonitor.mark(stamps, false);
    // Nothing is cached when the database read failed, so the next call tries the database again.
    if (friends != null && friends.getAttentions() != null) {
      byte[] data = FriendshipsUtil.toBytes(friends);
      if (pageFriendMC != null) {
        pageFriendMC.set(key, data);
      }
    }
    pageFriendServiceGetFriendsMonitor.end(stamps, debugInfo, false, false,
        OP_SLOW_TIME);
    return trimAttsWithType(friends, type);
  }
  
  
  /**
   * Returns null for a missing list, the same object for type 0, and otherwise a new
   * PageAttentions with only the matching entries in their original order. Example: types [1,3,1]
   * with type 1 keeps indices 0 and 2, and lastAddtime becomes the add time at index 0 (0 when
   * nothing matches).
   */
  private PageAttentions trimAttsWithType(PageAttentions pageAtt, int type) {
    if (pageAtt == null || pageAtt.getAttentions() == null) {
      return null;
    }
    if (type == 0) { //0 表示所有类型
      return pageAtt;
    }
    PageAttentions pa = new PageAttentions();
    ArrayList<Long> retAttentions = new ArrayList<Long>();
    ArrayList<Long> retAddTimes = new ArrayList<Long>();
    ArrayList<Integer> retTypes = new ArrayList<Integer>();
    
    long[] attentions = pageAtt.getAttentions();
    long[] addtimes = pageAtt.getAddTimes();
    int[] types = pageAtt.getTypes();
    for (int i = 0; i < types.length; i++) {
      if (types[i] == type) {
        retAttentions.add(attentions[i]);
        retAddTimes.add(addtimes[i]);
        retTypes.add(types[i]);
      }
    }
    
    pa.setUid(pageAtt.getUid());
    pa.setAttentions(ArrayUtil.toLongArr(retAttentions));
    pa.setAddTimes(ArrayUtil.toLongArr(retAddTimes));
    pa.setTypes(ArrayUtil.toIntArr(retTypes));
    pa.setCount(retAttentions.size());
    pa.setLastAddtime(retAttentions.size() > 0 ? retAddTimes.get(0) : 0);
    return pa;
    
  }
  
  /**
   * Type 0 keeps group-type entries in the result, unlike getUltimateFriendIdsWithoutGroup.
   */
  public long[] getUltimateFriendIds(long id) {
	  return getUltimateFriendIds(id, 0);
  }
  
  /**
   * Builds the feed list: all non-group attentions minus the muted pages from getPageFilteredIds,
   * in list order.
   */
  public long[] getUltimateFriendIdsWithoutGroup(long id) {
    if (pageAttentionFeedDegradationSwitcher.isEnabled()) {
      return new long[0];
    }
    
    String debugInfo = String.format(
        "[get page ultimate friend without group attentions for feed too slow] id = %d", id);
    LinkedList<Long> stamps = pageFriendServiceForFeedMonitor.start(null, false);
    PageAttentions pageAttentions = doGetFriends(id, 0);
    pageFriendServiceForFeedMonitor.mark(stamps, false);
    if (pageAttentions == null || pageAttentions.getAttentions() == null) {
      pageFriendServiceForFeedMonitor.end(stamps, debugInfo, false, false,
          Constants.FEED_TIMEOUT);
      return new long[0];
    }
    List<Long> attList = new LinkedList<Long>();
    long[] attArr = pageAttentions.getAttentions();
    int[] typeArr = pageAttentions.getTypes();
    // Loops over the types array length, so the attentions array must be at least as long.
    for (int i = 0; i < typeArr.length; i++) {
      if (typeArr[i] != GraphConstans.PAGE_GROUP_TYPE) {
        attList.add(attArr[i]);
      }
    }
    // With no non-group attentions the mute list is not loaded at all.
    if (attList.size() == 0) {
      pageFriendServiceForFeedMonitor.end(stamps, debugInfo, false, false,
          Constants.FEED_TIMEOUT);
      return new long[0];
    }
    pageFriendServiceForFeedMonitor.mark(stamps, false);
    UserAttentions userAttentions = getPageFilteredIds(id);
    // getPageFilteredIds never returns null in this class, so the check that matters is on its
    // attentions array; a missing array means the attentions are returned unfiltered.
    if (userAttentions == null || userAttentions.getAttentions() == null) {
      pageFriendServiceForFeedMonitor.end(stamps, debugInfo, false, false,
          Constants.FEED_TIMEOUT);
      return ArrayUtil.toLongArr(attList);
    }
    pageFriendServiceForFeedMonitor.end(stamps, debugInfo, false, false,
        Constants.FEED_TIMEOUT);
    // differenceSetsArrayCompute logs an error when some muted id is not among the attentions, but
    // still returns the difference.
    long[] ultimateFriends = differenceSetsArrayCompute(id, ArrayUtil.toLongArr(attList),
        userAttentions.getAttentions());
    
    return ultimateFriends;
  }

  /**
   * Like getUltimateFriendIdsWithoutGroup but filtered by type instead of by dropping group
   * entries; with type 0 the result includes group-type attentions.
   */
  public long[] getUltimateFriendIds(long id, int type) {
    if (pageAttentionFeedDegradationSwitcher.isEnabled()) {
      return new long[0];
    }
    
    String debugInfo = String.format(
        "[get page ultimate friend attentions for feed too slow] id = %d", id);
    LinkedList<Long> stamps = pageFriendServiceForFeedMonitor.start(null, false);
    PageAttentions pageAttentions = doGetFriends(id, type);
    pageFriendServiceForFeedMonitor.mark(stamps, false);
    if (pageAttentions == null || pageAttentions.getAttentions() == null) {
      pageFriendServiceForFeedMonitor.end(stamps, debugInfo, false, false,
          Constants.FEED_TIMEOUT);
      return new long[0];
    }
    long[] attentions = pageAttentions.getAttentions();
    // The mute list is loaded even when the attention list is empty; differenceSetsArrayCompute
    // then returns an empty array.
    UserAttentions userAttentions = getPageFilteredIds(id);
    pageFriendServiceForFeedMonitor.mark(stamps, false);
    if (userAttentions == null || userAttentions.getAttentions() == null) {
      pageFriendServiceForFeedMonitor.end(stamps, debugInfo, false, false,
          Constants.FEED_TIMEOUT);
      return attentions;
    }
    pageFriendServiceForFeedMonitor.end(stamps, debugInfo, false, false,
        Constants.FEED_TIMEOUT);
    long[] ultimateFriends = differenceSetsArrayCompute(id, attentions,
        userAttentions.getAttentions());
    
    return ultimateFriends;
  }
  
  /**
   * Only DataAccessException is caught and turned into null, which keeps the empty result out of
   * the cache; other exceptions from the DAO propagate to the caller.
   */
  private PageAttentions doGetFriendAttentionFromDB(long id, int type) {
    try {
      return GraphUtil.wrapAnPageAttentionsWithMap(id, pageFollowingDao.getAttentions(id, type));
    } catch (DataAccessException e) {
      ApiLogger.error(new FriendshipStatLogItem.Builder(
          FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
          "loading followings from database",
          FriendshipStatLogUtil.FriendshipHallMark.QUERY).detail(Pair.of("exception", e))
          .detail(Pair.of("source", id)).build(), e);
      return null;
    }
  }
  
  /**
   * A negative stored count is rebuilt from the attention list, without its group-type entries,
   * and written back. If the list cannot be loaded, the counter is deleted and 0 returned. A
   * missing counter reads as 0.
   */
  public int getFriendsCount(long id) {
    if (id <= 0) {
      return 0;
    }
    if (pageCounterDegradationSwitcher.isEnabled()) {
      return 0;
    }
    
    Integer count = pageGraphCounterService.getPageAttentionCount(id);
    if (count == null) {
      return 0;
    }
    if (count < 0) {
      // The rebuild goes through doGetFriends, so it can use the cache and the pool and may wait
      // up to two timeouts; for example types [group, 1, 2] rebuild the count as 2.
      PageAttentions ua = doGetFriends(id, 0);
      if (ua != null && ua.getAttentions() != null) {
        count = 0;
        for (int t : ua.getTypes()) {
          if (t != GraphConstans.PAGE_GROUP_TYPE) {
            count++;
          }
        }
        pageGraphCounterService.setPageAttentionCount(id, count);
      } else {
        pageGraphCounterService.delPageAttentionCounter(id);
        count = 0;
      }
    }
    return count;
  }
  
  /**
   * A single id goes through getFriendsCount, so a negative counter is repaired; with two or more
   * ids the stored values are returned as they are, and ids with no counter map to 0. Duplicate
   * ids collapse into one map entry.
   */
  public Map<Long, Integer> getMultiFriendsCount(long[] ids) {
    if (ids == null || ids.length == 0) {
      return new HashMap<Long, Integer>();
    }
    if (pageCounterDegradationSwitcher.isEnabled()) {
      return new HashMap<Long, Integer>();
    }
    
    Map<Long, Integer> retMap = new HashMap<Long, Integer>(ids.length);
    
    if (ids.length == 1) {
      retMap.put(ids[0], getFriendsCount(ids[0]));
      return retMap;
    }
    
    Map<String, Integer> countMap = pageGraphCounterService.getMultiPageAttentionCount(ids);
    for (long id : ids) {
      // The lookup key must be built the same way the counter service names its result keys, or
      // every id falls back to 0.
      String key = StorageAble.getCacheKey(id, StorageAble.Type.counter_page_att);
      if (countMap.containsKey(key)) {
        retMap.put(id, countMap.get(key));
      } else {
        retMap.put(id, 0);
      }
    }
    return retMap;
  }
  
  /**
   * Unlike getFriendsCount, a negative fan count is not rebuilt from the fan list: the counter is
   * deleted and 0 returned.
   */
  public int getFollowersCount(long id) {
    if (id <= 0) {
      return 0;
    }
    if (pageCounterDegradationSwitcher.isEnabled()) {
      return 0;
    }
    
    Integer count = pageGraphCounterService.getPageFansCount(id);
    if (count == null) {
      return 0;
    }
    if (count < 0) {
      pageGraphCounterService.delPageFansCounter(id);
      count = 0;
    }
    return count;
  }
  
  /**
   * Same shape as getMultiFriendsCount, keyed by counter_page_fans; only the single-id path
   * repairs negative values.
   */
  public Map<Long, Integer> getMultiFollowersCount(long[] ids) {
    if (ids == null || ids.length == 0) {
      return new HashMap<Long, Integer>();
    }
    if (pageCounterDegradationSwitcher.isEnabled()) {
      return new HashMap<Long, Integer>();
    }
    
    Map<Long, Integer> retMap = new HashMap<Long, Integer>(ids.length);
    
    if (ids.length == 1) {
      retMap.put(ids[0], getFollowersCount(ids[0]));
      return retMap;
    }
    
    Map<String, Integer> countMap = pageGraphCounterService.getMultiPageFansCount(ids);
    for (long id : ids) {
      String key = StorageAble.getCacheKey(id, StorageAble.Type.counter_page_fans);
      if (countMap.containsKey(key)) {
        retMap.put(id, countMap.get(key));
      } else {
        retMap.put(id, 0);
      }
    }
    return retMap;
  }
  
  /**
   * Checks against the full list of every type, group type included, with a linear scan.
   */
  public boolean isFriend(long fromId, long toId) {
    if (fromId <= 0 || toId <= 0) {
      return false;
    }
    PageAttentions ua = doGetFriends(fromId, 0);
    if (ua == null || ua.getAttentions() == null) {
      return false;
    }
    return ArrayUtils.contains(ua.getAttentions(), toId);
  }
  
  /**
   * Returns the members of toIds that fromId follows, counting entries of every type.
   */
  public Set<Long> checkFriends(long fromId, Set<Long> toIds) {
    if (fromId <= 0 || toIds == null || toIds.isEmpty()) {
      return Collections.<Long> emptySet();
    }
    // Removes non-positive ids from the caller's set in place, so the argument must be a
    // modifiable set and is changed by the call.
    Iterator<Long> iterator = toIds.iterator();
    while (iterator.hasNext()) {
      if (iterator.next() <= 0) {
        iterator.remove();
      }
    }
    
    PageAttentions ua = doGetFriends(fromId, 0);
    if (ua == null || ua.getAttentions() == null) {
      return Collections.<Long> emptySet();
    }
    Set<Long> atts = ArrayUtil.arrayToSet(ua.getAttentions());
    Set<Long> result = new HashSet<Long>(atts.size());
    for (Long id : toIds) {
      if (atts.contains(id)) {
        result.add(id);
      }
    }
    return result;
  }
  
  /**
   * Returns the ids in toIds that follow the page fromId. With fewer than 5000 fans the page's fan
   * list is read once and intersected; otherwise, or when that list is unavailable, each id's own
   * attention list is loaded through isFriend, one read per id.
   */
  public Set<Long> checkFollowers(long fromId, Set<Long> toIds) {
    Set<Long> result = new HashSet<Long>();
    if (fromId <= 0 || toIds == null || toIds.size() == 0) {
      return result;
    }
    if (pageAttentionDegradationSwitcher.isEnabled()
        || pageCounterDegradationSwitcher.isEnabled()) {
      return result;
    }
    int followersCount = getFollowersCount(fromId);
    if (followersCount < MAX_FOLLOWERS_COUNT) {
      // Asks for up to 5000 entries from cursor 0, which covers the whole list because the count
      // is below that cap.
      AttentionResult<long[]> followers = getFollowers(fromId, 0, MAX_FOLLOWERS_COUNT);
      if (followers != null && followers.getAttentions() != null) {
        for (long id : followers.getAttentions()) {
          if (toIds.contains(id)) {
            result.add(id);
          }
        }
        return result;
      }
    }
    for (long id : toIds) {
      if (isFriend(id, fromId)) {
        result.add(id);
      }
    }
    return result;
  }
  
  /**
   * Order of steps: insert the attention row, bump the attention counter (not for group type),
   * patch the attention and source caches, then insert the fan row and, only if it was new, patch
   * the fan cache and bump the fan counter. A failed fan insert still returns true.
   */
  public boolean createAttention(long fromId, long toId, int appId, String ip,
		  					long addtime, int type) {
    if (fromId <= 0 || toId <= 0) {
      return false;
    }
    // An addtime of at most ten digits is multiplied by 1000, so 1500000000 becomes 1500000000000;
    // a larger value is used as given.
    if (addtime <= 9999999999L) {
      addtime = addtime * 1000;
    }
    boolean created = pageFollowingDao.addAttention(fromId, toId, appId, ip, addtime, type);
    if (created) {
      if (type != GraphConstans.PAGE_GROUP_TYPE) {
        pageGraphCounterService.incrPageAttentionCounter(fromId);
      }
	  // addtime is already scaled here, so clearAttentionMC does not scale it again; it stores
	  // addtime / 1000 in the cached list.
	  clearAttentionMC(fromId, new long[]{toId}, addtime, new int[]{type}, true, appId);
      if (pageFansDao.addFollower(toId, fromId, appId, ip, addtime, type)) {
        clearFollowerMC(fromId, toId, true);
        pageGraphCounterService.incrPageFansCounter(toId);
      }
      return true;
    }
    return false;
  }
  
  /**
   * Each id getRealIds keeps is written with its own type, and grpCount counts the group types
   * among the kept ids not followed yet. The attention counter then rises once per affected row
   * minus that count; for example, 5 affected rows with 2 group types give 3 increments. If
   * getRealIds leaves no ids, the call returns true without writing.
   */
  public boolean createAttention(long fromId, long[] toIds, int appId, String ip,
		  					long addtime, int[] types) {
    if (fromId <= 0 || toIds == null || toIds.length == 0 || types == null || types.length == 0) {
      return false;
    }
    // The ids kept by getRealIds are the only ones written; an empty set counts as success with no
    // writes.
    Set<Long> toIdSet = GraphUtil.getRealIds(toIds);
    if (toIdSet.size() == 0) {
      return true;
    }
    long[] toidArray = ArrayUtil.toLongArr(toIdSet);
    int[] keptTypes = new int[toidArray.length];
    for (int i = 0; i < toidArray.length; i++) {
      // Each kept id takes the type at its first position in toIds, so types must be at least as
      // long as toIds or this throws ArrayIndexOutOfBoundsException; a repeated id gets its first
      // type.
      keptTypes[i] = types[Longs.indexOf(toIds, toidArray[i])];
    }
    types = keptTypes;
    int grpCount = 0;
    for (int i = 0; i < types.length; i++) {
    	// The stored type is read before the insert, so it reflects the state before this call.
    	if (types[i] == GraphConstans.PAGE_GROUP_TYPE && pageFollowingDao.getPageType(fromId, toidArray[i]) == 0) {
    		grpCount++;
    	}
    }
    
    if (addtime <= 9999999999L) {
      addtime = addtime * 1000;
    }
    int affected = pageFollowingDao.addAttention(fromId, toidArray, appId, ip, addtime, types);
    if (affected > 0) {
      if (affected != toidArray.length) {
        ApiLogger.warn(String.format(
            "create multi page attention, to added record is %d, but affedcted record is %d, affected id is %d.",
            toidArray.length, affected, fromId));
      }
      for (int i = 0; i < affected - grpCount; i++) {
        pageGraphCounterService.incrPageAttentionCounter(fromId);
      }
      clearAttentionMC(fromId, toidArray, addtime, types, true, appId);
      int addFansAffected = 0;
      // Fan rows are inserted one at a time, each with its own type, and the fan counter rises
      // only for rows that were inserted.
      for (int i = 0; i < toidArray.length; i++) {
        if (pageFansDao.addFollower(toidArray[i], fromId, appId, ip, addtime, types[i])) {
          addFansAffected++;
          pageGraphCounterService.incrPageFansCounter(toidArray[i]);
        }
      }
      if (addFansAffected > 0) {
        if (addFansAffected != toidArray.length) {
          ApiLogger
              .warn(String
                  .format(
                      "create multi page followers, to added record is %d, but affedcted record is %d, affected ids are %s.",
                      toidArray.length, addFansAffected, Arrays.toString(toidArray)));
        }
        // Once any fan row was inserted, the fan cache of every target is patched, including
        // targets whose insert did not go through.
        for (long toid : toidArray) {
          clearFollowerMC(fromId, toid, true);
        }
      }
    }
    return affected > 0;
  }
  
  /**
   * At most 20 followers per call; more throws E_INPUT_IDS_LIMIT. The fan counter of toId rises
   * once per inserted fan row, and the attention counter of each follower not following toId yet.
   */
  public boolean createAttention(long[] fromIds, long toId, int appid, String ip,
		  					long addtime, int type) {
    if (fromIds == null || fromIds.length == 0 || toId <= 0) {
      return false;
    }
    if (fromIds.length > 20) {
      throw new WeiboApiException(ExcepFactor.E_INPUT_IDS_LIMIT);
    }
    Set<Long> fromIdSet = GraphUtil.getRealIds(fromIds);
    if (fromIdSet.size() == 0) {
      return true;
    }
    long[] toAddIdArray = ArrayUtil.toLongArr(fromIdSet);
    // The stored types are read before the insert, since afterwards every follower would already
    // have a row.
    Map<Long, Integer> typeMap = new HashMap<Long, Integer>(toAddIdArray.length);
    for (long fromid : toAddIdArray) {
      typeMap.put(fromid, pageFollowingDao.getPageType(fromid, toId));
    }
    if (addtime <= 9999999999L) {
      addtime = addtime * 1000;
    }
    int affected = pageFollowingDao.addAttentions(toAddIdArray, toId, appid, ip, addtime, type);
    if (affected > 0) {
      if (affected != toAddIdArray.length) {
        ApiLogger
            .warn(String
                .format(
                    "multi create page attentions, to added record is %d, but affedcted record is %d, affected ids are %s.",
                    toAddIdArray.length, affected, Arrays.toString(toAddIdArray)));
      }
      for (long fromid : toAddIdArray) {
        // typeMap.get unboxes the stored type; a group-type follow never touches the attention
        // counter.
        if (type != GraphConstans.PAGE_GROUP_TYPE && typeMap.get(fromid) == 0) {
          pageGraphCounterService.incrPageAttentionCounter(fromid);
        }
        // Each follower has its own attention list, so the cache is patched once per follower.
        clearAttentionMC(fromid, new long[] { toId }, addtime, new int[] {type}, true, appid);
      }
      int addFansAffected = pageFansDao.addFollowers(toId, toAddIdArray, appid, ip, addtime, type);
      if (addFansAffected > 0) {
        if (addFansAffected != toAddIdArray.length) {
          ApiLogger.warn(String
              .format(
                  "multi create page followers, to added record is %d, but affedcted record is %d, affected id is %d.",
                  toAddIdArray.length, addFansAffected, toId));
        }
        // The fan counter rises by the DAO's reported row count, not by the number of ids passed
        // in.
        for (int i = 0; i < addFansAffected; i++) {
          pageGraphCounterService.incrPageFansCounter(toId);
        }
        for (long fromid : toAddIdArray) {
          clearFollowerMC(fromid, toId, true);
        }
      }
    }
    return affected > 0;
  }
  
  public boolean destroyAttention(long fromId, long toId) {
    if (fromId <= 0 || toId <= 0) {
      return false;
    }
    // The type is read before the delete because the row, and with it the type, is gone
    // afterwards.
    int type = pageFollowingDao.getPageType(fromId, toId);
    boolean deleted = pageFollowingDao.delAttention(fromId, toId);
    if (deleted) {
      if (type != GraphConstans.PAGE_GROUP_TYPE) {
        pageGraphCounterService.decrPageAttentionCounter(fromId);
      }
      // The delete path of clearAttentionMC never reads types, so an empty array is enough.
      clearAttentionMC(fromId, new long[] { toId }, 0, new int[] {}, false, DEFAULT_APPID);
      if (pageFansDao.delFollower(toId, fromId)) {
        pageGraphCounterService.decrPageFansCounter(toId);
        clearFollowerMC(fromId, toId, false);
      }
      // These clean-up steps run only when an attention row was deleted: the mute entry, the
      // top-friend mark and every group membership of toId are removed, then the group caches are
      // cleared.
      if (checkPageFiltered(fromId, toId)) {
        destroyPageFilter(fromId, toId);
      }
      if (topFriendService.isTopFriend(fromId, toId)) {
        topFriendService.destroyTopAttention(fromId, toId);
      }
      // 删除关注时，其分组从属关系也要去除
      long[] groupIds = groupService.getUserListedGroups(fromId, toId);
      if (null != groupIds && groupIds.length > 0) {
        for (long groupId : groupIds) {
        	groupService.doRemoveMemberInGroup(fromId, groupId, toId);
        }
      }
      groupService.clearUnGroupCache(fromId); 
      groupService.clearListedCache(toId, fromId);
    }
    return deleted;
  }
  
  public boolean destroyAttention(long fromId, long[] toIds) {
    if (fromId <= 0 || toIds == null || toIds.length == 0) {
      return false;
    }
    Set<Long> friendSet = GraphUtil.getRealIds(toIds);
    if (friendSet.size() == 0) {
      return true;
    }
    
    // Group-type follows are read before the delete; grpCount is how many requested ids are among
    // them, and the counter drops by affected minus grpCount. Example: 4 ids with 1 group-type
    // follow and 4 affected rows give 3 decrements.
    Map<Long, Integer> groupAttsMap = pageFollowingDao.getFriends(fromId, GraphConstans.PAGE_GROUP_TYPE);
    int grpCount = 0;
    if (groupAttsMap != null) {
    	for (Long uuid : groupAttsMap.keySet()) {
    		if (friendSet.contains(uuid)) {
    			grpCount++;
    		}
    	}
    }
    long[] toIdsArray = ArrayUtil.toLongArr(friendSet);
    int affected = pageFollowingDao.delAttention(fromId, toIdsArray);
    if (affected > 0) {
      if (affected != toIdsArray.length) {
        ApiLogger
            .warn(String
                .format(
                    "delete multi page attention, to deleted record is %d, but affedcted record is %d, affected id is %d.",
                    toIdsArray.length, affected, fromId));
      }
      for (int i = 0; i < affected - grpCount; i++) {
        pageGraphCounterService.decrPageAttentionCounter(fromId);
      }
	  clearAttentionMC(fromId, toIdsArray, 0L, new int[0], false, DEFAULT_APPID);
      int delFansAffected = 0;
      // Fan rows are deleted one by one, and the fan counter falls only for rows that were
      // deleted.
      for (long toid : toIdsArray) {
        if (pageFansDao.delFollower(toid, fromId)) {
          delFansAffected++;
          pageGraphCounterService.decrPageFansCounter(toid);
        }
      }
      if (delFansAffected > 0) {
        if (delFansAffected != toIdsArray.length) {
          ApiLogger.warn(String
              .format(
                  "delete multi page fans, to deleted record is %d, but affedcted record is %d, affected ids are %s.",
                  toIdsArray.length, delFansAffected, Arrays.toString(toIdsArray)));
        }
        for (long toid : toIdsArray) {
          clearFollowerMC(fromId, toid, false);
        }
      }
      // 检查本次删除的关注关系里是否有被过滤的人
      Set<Long> filtered = checkPageFiltered(fromId, toIdsArray);
      if (filtered != null && filtered.size() > 0) {
        destroyBatchPageFilter(fromId, ArrayUtil.toLongArr(filtered));
      }
      // 取消特别关注
      Set<Long> topFriends = topFriendService.checkTopFriends(fromId, friendSet);
      for (long toId : topFriends) {
        topFriendService.destroyTopAttention(fromId, toId);
      }
      // 删除关注时，其分组从属关系也要去除
      for (long id : toIdsArray) {
        long[] groupIds = groupService.getUserListedGroups(fromId, id);
        if (null != groupIds && groupIds.length > 0) {
          for (long groupId : groupIds) {
        	  groupService.doRemoveMemberInGroup(fromId, groupId, id);
          }
        }
        groupService.clearUnGroupCache(fromId); 
        groupService.clearListedCache(id, fromId);
      }
    }
    return affected > 0;
  }
  
  /**
   * At most 20 followers per call; more throws E_INPUT_IDS_LIMIT before anything is read.
   */
  public boolean destroyAttention(long[] fromIds, long toId) {
    if (fromIds == null || fromIds.length == 0 || toId <= 0l) {
      return false;
    }
    if (fromIds.length > 20) {
      throw new WeiboApiException(ExcepFactor.E_INPUT_IDS_LIMIT);
    }
    Set<Long> followerSet = GraphUtil.getRealIds(fromIds);
    if (followerSet.size() == 0) {
      return true;
    }
    long[] delIdArray = ArrayUtil.toLongArr(followerSet);
    Map<Long, Integer> typeMap = new HashMap<Long, Integer>(delIdArray.length);
    // Types are read before the delete, one DAO call per follower.
    for (long fromId : delIdArray) {
      typeMap.put(fromId, pageFollowingDao.getPageType(fromId, toId));
    }
    int affected = pageFollowingDao.delAttention(delIdArray, toId);
    if (affected > 0) {
      if (affected != delIdArray.length) {
        ApiLogger.warn(String.format("multi delete page attention, to deleted record is %d, but "
            + "affedcted record is %d, affected ids are %s.", delIdArray.length, affected,
            Arrays.toString(delIdArray)));
      }
      // Clean-up runs for every follower in delIdArray, whether or not that follower's own row was
      // among the affected ones.
      for (long fromId : delIdArray) {
        clearAttentionMC(fromId, new long[] { toId }, 0, new int[] {}, false, DEFAULT_APPID);
        // The attention counter is decremented only when the stored type was neither the group
        // type nor 0.
        if (typeMap.get(fromId) != GraphConstans.PAGE_GROUP_TYPE && typeMap.get(fromId) != 0) {
          pageGraphCounterService.decrPageAttentionCounter(fromId);
        }
        if (checkPageFiltered(fromId, toId)) {
          destroyPageFilter(fromId, toId);
        }
        // 取消特别关注
        if (topFriendService.isTopFriend(fromId, toId)) {
          topFriendService.destroyTopAttention(fromId, toId);
        }
        // 删除关注时，其分组从属关系也要去除
        long[] groupIds = groupService.getUserListedGroups(fromId, toId);
        if (null != groupIds && groupIds.length > 0) {
          for (long groupId : groupIds) {
        	  groupService.doRemoveMemberInGroup(fromId, groupId, toId);
          }
        }
        groupService.clearUnGroupCache(fromId);
        groupService.clearListedCache(toId, fromId);
      }
      int delFansAffected = pageFansDao.delFollowers(toId, delIdArray);
      if (delFansAffected > 0) {
        if (delFansAffected != delIdArray.length) {
          ApiLogger.warn(String.format("delete multi page fans, to deleted record is %d, "
              + "but affedcted record is %d, affected id is %d.", delIdArray.length, delFansAffected, toId));
        }
        // The fan counter falls by the DAO's reported count of deleted fan rows.
        for (int i = 0; i < delFansAffected; i++) {
          pageGraphCounterService.decrPageFansCounter(toId);
        }
        for (long fromId : delIdArray) {
          clearFollowerMC(fromId, toId, false);
        }
      }
    }
    return affected > 0;
  }
  
  /**
   * Never returns null: a missing list becomes an empty UserAttentions for fromId, while the
   * sentinel from doGetPageFilteredIds is passed through unchanged.
   */
  public UserAttentions getPageFilteredIds(long fromId) {
    final UserAttentions ua = doGetPageFilteredIds(fromId);
    if (null == ua) {
      return new UserAttentions(fromId, new long[0], new long[0], 0, 0);
    }
    return ua;
  }
  
  /**
   * @param fromId from user id
   * @param page page number, which begins from 1, normally
   * @param count size of each page
   * @return the filtered ids of the requested page
   */
  public UserAttentions getPageFilteredIds(long fromId, int page, int count) {
    UserAttentions ua = new UserAttentions();
    ua.setUid(fromId);
    
    if (page <= 0 || count <= 0) {
      ApiLogger.warn("getFilteredIds when illegal page parameters[page: " + page + ", count: "
          + count + "]");
      ua = new UserAttentions(fromId, new long[0], new long[0], 0, 0);
      return ua;
    }
    final UserAttentions wholeUa = doGetPageFilteredIds(fromId);
    if (null == wholeUa || wholeUa.getCount() == 0) {
      ua = new UserAttentions(fromId, new long[0], new long[0], 0, 0);
      return ua;
    }
    final int totalCount = wholeUa.getCount();
    // Rounds up: 23 filtered ids with count 10 give 3 pages, page 3 starts at 20 and subarray
    // clips 20..30 to the last 3 ids, and page 4 returns empty.
    int totalPages = totalCount % count > 0 ? totalCount / count + 1
                                                    : totalCount / count;
    if (totalPages < page) {
      ApiLogger.warn("page getFilteredIds when total " + totalCount
          + " filtered users won't fill with " + page + " pages");
      // no data filled this request
      ua = new UserAttentions(fromId, new long[0], new long[0], 0, 0);
      return ua;
    }
    
    final int startNum = (page - 1) * count;
    long[] newAttentions = ArrayUtils.subarray(wholeUa.getAttentions(), startNum, startNum + count);
    long[] newAddTimes = ArrayUtils.subarray(wholeUa.getAddTimes(), startNum, startNum + count);
    
    ua.setAttentions(newAttentions);
    ua.setAddTimes(newAddTimes);
    ua.setCount(totalCount); // not re-count the filtered ids
    ua.setLastAddtime(wholeUa.getLastAddtime());
    
    return ua;
  }
  
  /**
   * Reads the muted-page list from pageFriendMC and, on a miss or unreadable entry, rebuilds it
   * from mutesDao in the PAGES scope and writes it back; a non-positive uid or the degradation
   * switch returns the INVALID_REINFORCED sentinel.
   */
  private UserAttentions doGetPageFilteredIds(long uid) {
    if (uid <= 0) {
      return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
    }
    if (pageAttFilterDegradationSwitcher.isEnabled()) {
      return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
    }
    UserAttentions att = null;
    final String filterKey = StorageAble.getCacheKey(uid, PAGE_ATTENTION_FILTER_KEY);
    String debugInfo = String.format("[get page filtered too slow] uid = %d", uid);
    LinkedList<Long> stamps = userFilterMonitor.start(null, false);
    byte[] values = pageFriendMC.get(filterKey);
    if (null != values) {
      try {
        // Only BufferUnderflowException is caught here; any other exception from parsing reaches
        // the caller.
        att = FriendshipsUtil.parseFromBytes(values);
      } catch (BufferUnderflowException e) {
        ApiLogger.error("doGetPageFilteredIds - key: " + filterKey + " data : " + Arrays.toString(values), e);
      }
    }
    if (null != att) {
      userFilterMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
      return att;
    }
    userFilterMonitor.mark(stamps, false);
    Mutes mutes = mutesDao.mutes(new IdUser(uid), Mute.Scope.PAGES);
    List<Long> mIds = new ArrayList<Long>(mutes.size());
    List<Long> mTimes = new ArrayList<Long>(mutes.size());
    
    for (Mute mute : mutes) {
      mIds.add(mute.target().userId());
      // Stores mute times in seconds, and lastAddtime is the time of the first mute returned by
      // mutesDao.
      mTimes.add(mute.time().seconds().longValue());
    }
    
    att = new UserAttentions(uid, ArrayUtil.toLongArr(mIds), ArrayUtil.toLongArr(mTimes),
        mutes.size(), (!mutes.isEmpty() ? mTimes.get(0) : 0));
    userFilterMonitor.mark(stamps, false);
    
    ApiLogger.debug("get feed filtered friends from DB for " + uid);
    // An empty list is cached as well, so a user with no mutes is answered from the cache until
    // clearFilterMC patches or deletes the entry.
    byte[] val = FriendshipsUtil.toBytes(att);
    if (null != val) {
      pageFriendMC.set(filterKey, val);
    } else {
      ApiLogger.warn("toBytes error for " + uid);
    }
    userFilterMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
    return att;
  }
  
  /**
   * Linear scan of the cached or loaded mute list.
   */
  public boolean checkPageFiltered(long fromId, long toId) {
    final UserAttentions ua = doGetPageFilteredIds(fromId);
    if (null != ua && ua.getAttentions() != null && ua.getAttentions().length > 0) {
      return ArrayUtils.contains(ua.getAttentions(), toId);
    }
    return false;
  }
  
  /**
   * Returns the members of toIds that fromId has muted, as an unordered set; an empty mute list
   * gives the shared empty set.
   */
  public Set<Long> checkPageFiltered(long fromId, long[] toIds) {
    final UserAttentions ua = doGetPageFilteredIds(fromId);
    if (null != ua && ua.getAttentions() != null && ua.getAttentions().length > 0) {
      Map<Long, Boolean> tempMap = new HashMap<Long, Boolean>();
      for (long toid : toIds) {
        tempMap.put(toid, Boolean.FALSE);
      }
      for (long filteredId : ua.getAttentions()) {
        if (tempMap.containsKey(filteredId)) {
          tempMap.put(filteredId, Boolean.TRUE);
        }
      }
      Set<Long> result = new HashSet<Long>();
      for (Map.Entry<Long, Boolean> entry : tempMap.entrySet()) {
        if (entry.getValue().booleanValue()) {
          result.add(entry.getKey());
        }
      }
      
      return result;
    }
    return Collections.<Long> emptySet();
  }
  
  public boolean createPageFilter(long fromId, long toId, long addTime) {
    boolean result = false;
    // Times with more than ten digits are divided by 1000, so 1500000000000 becomes 1500000000;
    // mutes are stored in seconds.
    if (addTime > 9999999999L) {
      addTime = addTime / 1000;
    }
    // A DataAccessException is logged and leaves result false, so the cache is only patched after
    // a successful write.
    try {
      result = mutesDao.addMute(Mute.maskFor(new IdUser(fromId), new IdUser(toId),
          Mute.Scope.PAGES, MillisecondsTime.convertAndTimeSeconds(addTime)));
    } catch (DataAccessException de) {
      ApiLogger
          .error("createPageFilter failed because of feedFilteredDao.addFiltered's failure for "
              + de);
    }
    if (result) {
      clearFilterMC(fromId, new long[] { toId }, addTime, true);
    }
    return result;
  }
  
  public boolean createBatchPageFilter(long fromId, long[] toIds, long addTime) {
    if (fromId <= 0 || toIds == null || toIds.length == 0) {
      return false;
    }
    // Scaled once here, so each createPageFilter call sees a value already in range and leaves it
    // alone.
    if (addTime > 9999999999L) {
      addTime = addTime / 1000;
    }
    int succ = 0;
    // Each id is written separately; the call returns true when at least one write succeeded, and
    // duplicates are attempted again.
    for (long toid : toIds) {
      if (createPageFilter(fromId, toid, addTime)) {
        succ++;
      }
    }
    return succ > 0;
  }
  
  public boolean destroyPageFilter(long fromId, long toId) {
    boolean result = false;
    try {
      // A DataAccessException is logged and leaves result false, so the cache keeps the entry
      // until a later successful delete.
      result = mutesDao.removeMute(Mute.maskItem(new IdUser(fromId), new IdUser(toId),
          Mute.Scope.PAGES));
    } catch (DataAccessException de) {
      ApiLogger
          .error("destroyPageFilter failed because of feedFilteredDao.addFiltered's failure for "
              + de);
    }
    if (result) {
      clearFilterMC(fromId, new long[] { toId }, 0, false);
    }
    return result;
  }
  
  public boolean destroyBatchPageFilter(long fromId, long[] toIds) {
    if (fromId <= 0 || toIds == null || toIds.length == 0) {
      return false;
    }
    int succ = 0;
    // Returns true when at least one id was removed.
    for (long toid : toIds) {
      if (destroyPageFilter(fromId, toid)) {
        succ++;
      }
    }
    return succ > 0;
  }
  
  /**
   * Patches the cached mute list of fromId in place with compare-and-set, up to three tries; a
   * missing entry is left alone because the next read rebuilds it from mutesDao.
   */
  public void clearFilterMC(long fromId, long[] toIds, long addtime, boolean isAdd) {
    if (fromId <= 0) {
      return;
    }
    if (pageFriendMC == null) {
      return;
    }
    if (addtime > 9999999999L) {
      addtime = addtime / 1000;
    }
    ApiLogger.debug(new StringBuilder(128).append("Page updateFilter Cache, id: ").append(fromId)
        .append(" , isAdd:").append(isAdd).append(Arrays.toString(toIds)));
    String filterKey = StorageAble.getCacheKey(fromId, PAGE_ATTENTION_FILTER_KEY);
    try {
      CasValue<byte[]> filterBytes = null;
      boolean isCasOk = false;
      UserAttentions ua = null;
      
      for (int tried = 0; !isCasOk && tried < 3; tried++) {
        byte[] data;
        filterBytes = pageFriendMC.getCas(filterKey);
        if (filterBytes != null && filterBytes.getValue() != null) {
          data = filterBytes.getValue();
          try {
            ua = FriendshipsUtil.parseFromBytes(data);
          } catch (BufferUnderflowException e) {
            ApiLogger.error(new StringBuilder(128).append("Page updateFilter Cache, id: ")
                .append(fromId).append(" data : ").append(Arrays.toString(data)), e);
          }
        }
        
        // Nothing cached, or the entry did not parse: stop without writing; an unparseable entry
        // is deleted below since filterBytes is non-null.
        if (ua == null) {
          ApiLogger.debug(new StringBuilder(128).append("Page updateFilter Cache, id: ")
              .append(fromId).append(" get miss from MC "));
          break;
        }
        long[] friendIds = ua.getAttentions();
        long[] addTimes = ua.getAddTimes();
        if (friendIds != null) {
          if (addTimes == null) {
            addTimes = new long[0];
          }
          // Ids and times out of step means the entry cannot be patched, so it is dropped for the
          // next read to rebuild.
          if (friendIds.length != addTimes.length) {
            pageFriendMC.delete(filterKey);
            break;
          }
          
          Map<Long, Long> uidMap = new HashMap<Long, Long>(friendIds.length);
          for (int i = 0; i < friendIds.length; i++) {
            uidMap.put(friendIds[i], addTimes[i]);
          }
          
          // Adding keeps the existing time of an id already muted; only new ids get addtime, which
          // also becomes lastAddtime.
          if (isAdd) {
            for (long toid : toIds) {
              if (uidMap.get(toid) == null) {
                uidMap.put(toid, addtime);
                ua.setLastAddtime(addtime);
              }
            }
          } else {
            for (long toid : toIds) {
              uidMap.remove(toid);
            }
          }
          // The list is rebuilt from the map, so its order comes from wrapAnUserAttentionsWithMap
          // rather than from the old entry.
          ua = GraphUtil.wrapAnUserAttentionsWithMap(fromId, uidMap);
          byte[] dataNew = FriendshipsUtil.toBytes(ua);
          
          isCasOk = doCasMemcached(filterKey, dataNew, filterBytes.getCasUnique());
        }
      }
      // After three lost compare-and-set races, or a damaged entry, the key is deleted so readers
      // reload it instead of keeping a list that lacks this change.
      if (!isCasOk && filterBytes != null) {
        pageFriendMC.delete(filterKey);
        ApiLogger.info(new StringBuilder(128).append("Page updateFilter Cache, uid: ")
            .append(fromId).append(" didn't Set , but delete it!"));
      }
    } catch (Exception e) {
      ApiLogger.error(new StringBuilder(128).append("Page updateFilter Cache, uid: ")
          .append(fromId).append(" Exception !"), e);
      // Any unexpected failure also deletes the entry, trading a cache miss for consistency.
      pageFriendMC.delete(filterKey);
    }
  }
  

  /**
   * Patches fromId's cached attention list and source carrier after a follow or unfollow. Adds put
   * each toIds[i] with types[i], so types must align with toIds; deletes ignore types.
   */
  public void clearAttentionMC(long fromId, long[] toIds, long addtime, int[] types,
		  boolean isAdd, int appId) {
    String key = null;
    // Scales like createAttention: 1500000000 becomes 1500000000000, while a value already in
    // milliseconds is left as is.
    if (addtime <= 9999999999L) {
      addtime = addtime * 1000;
    }
    try {
      if (fromId <= 0)
        return;
      if (pageFriendMC == null) {
        return;
      }
      ApiLogger.debug(new StringBuilder(128).append("Page updateAttention Cache, id: ")
          .append(fromId).append(" , isAdd:").append(isAdd).append(" , addtime:").append(addtime)
          .append(" , toids:").append(Arrays.toString(toIds)));
      // The source cache is kept up to date whether or not the list is cached.
      for (long tuid : toIds) {
        clearFriendshipsAttributeCache(fromId, tuid, isAdd ? 1 : -1, addtime, appId);
      }
      key = getCacheKey(fromId);
      CasValue<byte[]> userBytes = null;
      boolean isCasOk = false;
      
      // Up to three compare-and-set tries; each re-reads the entry and its cas token so a
      // concurrent writer's change is not overwritten.
      for (byte tried = 0; !isCasOk && tried < 3; tried++) {
        PageAttentions pageAttentions = null;
        userBytes = pageFriendMC.getCas(key);
        
        if (userBytes != null && userBytes.getValue() != null) {
          byte[] data = null;
          data = userBytes.getValue();
          try {
            pageAttentions = FriendshipsUtil.parsePageFromBytes(data);
          } catch (BufferUnderflowException e) {
            ApiLogger.error(new StringBuilder(128).append("err log  update  id : ").append(fromId)
                .append(" data : ").append(Arrays.toString(data)), e);
          }
        }
        if (pageAttentions == null) {
          ApiLogger.debug(new StringBuilder(128).append("Page updateAttention Cache, id: ")
              .append(fromId).append(" get miss from MC "));
          break;
        }
        long[] friendIds = pageAttentions.getAttentions();
        int[] friendTypes = pageAttentions.getTypes();
        long[] addTimes = pageAttentions.getAddTimes();
        if (friendIds != null) {
          if (addTimes == null) {
            addTimes = new long[0];
          }
          // Any of the three arrays out of step with the others makes the entry unusable, so it is
          // deleted instead of patched.
          if (friendIds.length != friendTypes.length || friendIds.length != addTimes.length) {
            pageFriendMC.delete(key);
            break;
          }
          
          // Maps each cached id to [type, add time]; the add time kept here is whatever the entry
          // already held.
          Map<Long, List<Long>> idMap = new HashMap<Long, List<Long>>(friendIds.length);
          for (int i = 0; i < friendIds.length; i++) {
            List<Long> valList = new ArrayList<Long>(2);
            valList.add(Long.valueOf(friendTypes[i]));
            valList.add(Long.valueOf(addTimes[i]));
            idMap.put(friendIds[i], valList);
          }
          // An id already in the list keeps its old type and time; a new id stores addtime / 1000,
          // so 1500000000000 is cached as 1500000000.
          if (isAdd) {
            for (int i = 0; i < toIds.length; i++) {
              if (idMap.get(toIds[i]) == null) {
                List<Long> valList = new ArrayList<Long>(2);
                valList.add(Long.valueOf(types[i]));
                valList.add(Long.valueOf((addtime / 1000)));
                idMap.put(toIds[i], valList);
              }
            }
          } else {
            for (long tuid : toIds) {
              idMap.remove(tuid);
            }
          }
          // The list is rebuilt from the map, so its order is set by wrapAnPageAttentionsWithMap.
          pageAttentions = GraphUtil.wrapAnPageAttentionsWithMap(fromId, idMap);
          
          byte[] dataNew = FriendshipsUtil.toBytes(pageAttentions);
          try {
            isCasOk = doCasMemcached(key, dataNew, userBytes.getCasUnique());
          } catch (Exception ex) {
            ApiLogger.error("Update attention MC key:" + key + ", exception " + ex);
            isCasOk = false;
          }
        }
      }
      // Failed tries or an unparseable entry end with the key deleted, so the next read reloads
      // from the database.
      if (!isCasOk && userBytes != null) {
        ApiLogger.info(new StringBuilder(128).append("Page updateAttention Cache, uid: ")
            .append(fromId).append(" didn't Set , and delete it!"));
        pageFriendMC.delete(key);
      }
    } catch (Exception e) {
      ApiLogger.error(new StringBuilder(128).append("Page updateAttention Cache, uid: ")
          .append(fromId).append(" Exception !"), e);
      pageFriendMC.delete(key);
    }
  }
  
  /**
   * Operation 1 adds and -1 removes the toUid attribute; the key is the same one
   * doGetFriendsPageSource reads.
   */
  private void clearFriendshipsAttributeCache(long fromUid, long toUid, int operation,
      long addTime, int appid) {
    String attentionSourceCacheKey = StorageAble.getCacheKey(fromUid,
        StorageAble.Type.attention_uid_friends_page_source);
    setFriendshipsAttributeCacheCAS(attentionSourceCacheKey, graphSourceMemCache, fromUid, toUid,
        addTime, operation, appid);
  }
  
  /**
   * Reads with get and writes with set for up to three tries, sleeping 100 ms before each retry. A
   * missing or unparseable entry leaves succ true and ends the loop with no write; a duplicate add
   * or a failed removal also stops without writing.
   */
  private void setFriendshipsAttributeCacheCAS(String key, CacheAble<byte[]> storage, long fromid,
      long toid, long addTime, int operation, int appid) {
    boolean succ = true;
    UserFriendShipAttributes attribute;
    UserFriendShipCarrier carrier = null;
    byte[] value = null;
    int retryCount = 3;
    
    do {
      if (!succ) {
        try {
          // An interrupt during the pause is logged and the retry goes ahead; the interrupt flag
          // is not restored.
          Thread.sleep(100);
        } catch (InterruptedException e) {
          ApiLogger.warn("Interrupted when waiting for next retry on setting cas cache.");
        }
      }
      value = (byte[]) storage.get(key);
      if (null != value) {
        carrier = FriendshipsUtil.parseCarrierFromBytes(value);
      }
      if (null != carrier) {
        attribute = new UserFriendShipAttributes(toid, appid, addTime);
        if (1 == operation) {
          boolean op = carrier.addFriendShip(attribute);
          if (!op) {
            ApiLogger.debug(new StringBuilder(64).append("duplicate toid ").append(toid).append(
                " in fromid ").append(fromid).append("'s attentionattributelist"));
            break;
          }
        } else if (-1 == operation) {
          boolean op = carrier.delFriendShip(attribute);
          if (!op) {
            ApiLogger.debug(new StringBuilder(64).append("illegal attribute ").append(
                " in fromid ").append(fromid).append("'s attentionattributelist"));
            break;
          }
        }
        // The rewritten carrier expires after GraphConstans.TEN_MINUTES.
        succ = storage.set(key, FriendshipsUtil.carrierToBytes(carrier), GraphConstans.TEN_MINUTES);
      }
    } while (!succ && --retryCount > 0);
    if (!succ) {
      final StringBuilder sb = new StringBuilder(64);
      sb.append("set cas cache for id ").append(fromid).append(" when ");
      if (1 == operation) {
        sb.append("adding ");
      } else if (-1 == operation) {
        sb.append("deling ");
      }
      sb.append(toid);
      ApiLogger.error(sb.toString());
      // After three failed writes the key is deleted so the next reader reloads from the database.
      storage.delete(key);
    }
  }
  
  /**
   * Compare-and-set on pageFriendMC with the token read earlier; the expiry is a Date built from
   * 300000 milliseconds, left to the cache client to interpret.
   */
  private boolean doCasMemcached(String key, byte[] bytes, long casUniq) {
    return pageFriendMC.cas(key, new CasValue<byte[]>(bytes, casUniq), new Date(5 * 60 * 1000));
  }
  
  /**
   * a,b数组均没有重复值
   */
  
  private long[] differenceSetsArrayCompute(long id, long[] a, long[] b) {
    
    // Keeps the order of a: a = [1,2,3,4] and b = [2,9] give [1,3,4]; since 3 differs from 4 - 2 =
    // 2, the error below is logged because 9 was not in a.
    int aLength = a.length;
    int bLength = b.length;
    
    long[] rtn = null;
    int i = 0;
    
    if (bLength == 0) {
      // With nothing to remove, a itself is returned, not a copy.
      return a;
    }
    
    Set<Long> index = new HashSet<Long>(bLength);
    for (long l : b) {
      index.add(l);
    }
    
    long[] temp = new long[aLength];
    
    for (long l : a) {
      if (!index.contains(l)) {
        temp[i++] = l;
      }
    }
    
    rtn = new long[i];
    System.arraycopy(temp, 0, rtn, 0, i);
    if (i != aLength - bLength) {
      ApiLogger.error("At least one of the filtered ids from " + id
          + " is not in page friends ids.");
    }
    
    return rtn;
  }
  
  public AttentionResult<long[]> getFollowers(long id, int cursor, int count) {
    return getFollowers(id, cursor, count, null);
  }
  
  /**
   * A negative count is replaced with Constants.MAX_FRIEND_CACHE_SIZE before the slice is taken.
   */
  public AttentionResult<long[]> getFollowers(long id, int cursor, int count, Long lastid) {

	  if (count < 0) {
		  count = Constants.MAX_FRIEND_CACHE_SIZE;
	  }
	  String debugInfo = String.format("[get page followers list too slow] uid = %d", id);
	  LinkedList<Long> stamps = pageFriendServiceGetFollowersMonitor.start(null, false);
	  UserAttentions ua = doGetFollowers(id, cursor, count, lastid);
	  pageFriendServiceGetFollowersMonitor.mark(stamps, false);
	    
	  AttentionResult<long[]> result = new AttentionResult<long[]>();
	  if (null == ua || null == ua.getAttentions() || ua.getAttentions().length <= 0) {
		  result.setAttentions(new long[0]);
		  result.setNextCursor(Constants.CURSOR_NO_RECORD);
	  } else {
		  result.setAttentions(ua.getAttentions());
		  result.setTotalNumber(ua.getCount());
		  // nextCursor is cursor plus the returned length even when lastid picked the slice;
		  // example: cursor 0, 20 returned and 45 in total give 20.
		  int nextCursor = cursor + ua.getAttentions().length;
		  if (nextCursor >= ua.getCount()) {
			  result.setNextCursor(Constants.CURSOR_NO_RECORD);
		  } else {
			  result.setNextCursor(nextCursor);
		  }
	  }
	    pageFriendServiceGetFollowersMonitor.end(stamps, debugInfo, false, false, Constants.OP_SOCIAL_GRAPH);
	    return result;
  }
  
  /**
   * Loads the fan list from pageFansMC or, on a miss, from the database, then cuts it by lastid
   * when lastid is found and by cursor otherwise, within the first 5000 positions.
   */
  private UserAttentions doGetFollowers(long id, int cursor, int count, Long lastid) {
	    if (id <= 0) {
	      return null;
	    }
	    if (cursor < 0) cursor = 0;
	    int endlen =0;
	    // endlen caps the slice end at 5000: cursor 100 with count 50 gives 150, and cursor 4990
	    // with count 50 gives 5000.
	    if (count >= 0 && cursor + count <= MAX_FOLLOWERS_COUNT) {
	    	endlen = cursor + count;
	    } else {
	    	endlen = MAX_FOLLOWERS_COUNT;
	    }
	    String fansKey = getFansCacheKey(id);
	    UserAttentions att = doGetFollowersInLeveledMemcached(pageFansMC, fansKey);
	    if (att == null) {
	      att = doReadThroughFollowersFromBackupDataStorage(id, fansKey);
	    }
	    // Identity check against the sentinel for a failed database read; the caller then returns
	    // an empty result.
	    if (att == UserAttentions.INVALID_USERATTENTIONS) {
	      return null;
	    }
	    if (null != att && null == att.getAttentions()) {
	      att.setAttentions(new long[0]);
	      att.setCount(0);
	      ApiLogger.warn(new FriendshipStatLogItem.Builder(
	          FriendshipStatLogUtil.FriendshipStatModule.SERVICE, "doGetPageFollowers",
	          FriendshipStatLogUtil.FriendshipHallMark.QUERY).detail(
	          "UserAttentions != null but .getAttentions == null").build());
	    }
	    // A cursor past the end returns an empty list with count 0, so getFollowers reports no
	    // total.
	    if (cursor >= att.getAttentions().length) { //cursor 超出已有粉丝数
	    	att.setAttentions(new long[0]);
	    	att.setCount(0);
	    	return att;
	    }
	    int next = -1;
	    // The slice starts just after lastid: lastid at index 9 gives next 10 and a length of
	    // min(count, 4990, size - 10).
	    if (lastid != null && (next = ArrayUtils.indexOf(att.getAttentions(), lastid)) != -1) { //根据lastid来切割
	    	next++;
	    	if (next >= MAX_FOLLOWERS_COUNT) {
	    		att.setAttentions(new long[0]);
	    		att.setCount(0);
	    		return att;
	    	} else {
	    		int fetchlen = Math.min(count, MAX_FOLLOWERS_COUNT - next);
	    		fetchlen = Math.min(fetchlen, att.getAttentions().length - next);
	    		long[] ats = new long[fetchlen];
	    		// When lastid is the last element, next equals the length and fetchlen is 0, so an
	    		// empty array is returned.
	    		if (next < att.getAttentions().length) {
	    			System.arraycopy(att.getAttentions(), next, ats, 0, fetchlen);
	    		} else {
	    			ats = new long[0];
	    		}
	    		att.setAttentions(ats);
	    	}
	    } else { //根据cursor来切割,only cursor or lastid is not found
	    	// Example: 120 cached fans, cursor 100, count 50 give endlen 150 and fetchlen clipped
	    	// to 20.
	    	int fetchlen = endlen - cursor;
	    	if (fetchlen + cursor > att.getAttentions().length) {
	    		fetchlen = att.getAttentions().length - cursor;
	    	}
	    	// A cached list can hold more than 5000 ids; a cursor past 5000 gets none of them.
	    	if (fetchlen < 0) {
	    		fetchlen = 0;
	    	}
	    	long[] ats = new long[fetchlen];
	    	System.arraycopy(att.getAttentions(), cursor, ats, 0, fetchlen);
	    	att.setAttentions(ats);
	    }
	    return att;
  }
  
  /**
   * Returns null on a missing or unparseable entry, so callers fall through to the database;
   * leveledStats, when set, records one invoke and possibly one miss per call.
   */
  protected UserAttentions doGetFollowersInLeveledMemcached(final CacheAble<byte[]> memcached,
      String key) {
    if (null == memcached || null == key) {
      return null;
    }
    byte[] data = (byte[]) memcached.get(key);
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
      if (missed)
        leveledStats.miss();
    }
    return followers;
  }
  
  /**
   * Always loads from offset 0 up to 5100 fans, more than the 5000 served, and caches the list for
   * GraphConstans.ONE_DAY unless the load failed.
   */
  private UserAttentions doReadThroughFollowersFromBackupDataStorage(long id, String key) {
    UserAttentions result = doGetFollowersFromDatabase(id, 0, MAX_FOLLOWERS_COUNT + 100);
    if (result != UserAttentions.INVALID_USERATTENTIONS) {
      doPushFollowersBackToMemcached(pageFansMC, key, result, GraphConstans.ONE_DAY);
    }
    return result;
  }
  
  /**
   * A non-positive count or a DataAccessException yields INVALID_USERATTENTIONS, which callers
   * compare by identity; count is capped at 5100.
   */
  private UserAttentions doGetFollowersFromDatabase(long id, int cursor, int count) {
    if (count <= 0) {
      return UserAttentions.INVALID_USERATTENTIONS;
    }
    if (cursor < 0) {
      cursor = 0;
    }
    if (count > (MAX_FOLLOWERS_COUNT + 100))
      count = MAX_FOLLOWERS_COUNT + 100;
    long[] followers;
    try {
      followers = pageFansDao.getFollowers(id, cursor, count);
    } catch (DataAccessException e) {
      ApiLogger
          .error(new FriendshipStatLogItem.Builder(
              FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
              "doGetPageFollowersFromDatabase() exceptioned",
              FriendshipStatLogUtil.FriendshipHallMark.QUERY).detail("DataAccessException").detail(
              Pair.of("@id", id)).detail(Pair.of("@cursor", cursor)).detail(
              Pair.of("@count", count)).build());
      return UserAttentions.INVALID_USERATTENTIONS;
    }
    // The count is the number of ids read, and the last add time is a fixed constant from
    // GraphConstans.
    return new UserAttentions(id, followers, followers.length, GraphConstans.SINA_WEIBO_MILESTONE_SECONDS);
  }
  
  /**
   * Skips the write for a missing cache, key or list, and when serialization yields null; a null
   * expire means ten minutes.
   */
  private void doPushFollowersBackToMemcached(CacheAble<byte[]> memcached, String key,
      UserAttentions followers, Date expire) {
    if (memcached == null || key == null || followers == null
        || followers.getAttentions() == null)
      return;
    if (null == expire) {
      expire = GraphConstans.TEN_MINUTES;
    }
    byte[] data = FriendshipsUtil.toFollowersBytes(followers);
    if (null != data) {
      memcached.set(key, data, expire);
    }
  }
  
  /**
   * Patches the fan list of page toId with compare-and-set, up to three tries with 100 ms pauses;
   * a missing entry is left for the next read to rebuild.
   */
  public void clearFollowerMC(long fromId, long toId, boolean isAdd) {
    UserAttentions ua = null;
    int retryCount = 3;
    boolean succ = true;
    boolean skipped = false;
    String key = getFansCacheKey(toId);
    
    do {
      if (!succ)
        ApiUtil.safeSleep(100);
      CasValue<byte[]> data = pageFansMC.getCas(key);
      if (data != null && data.getValue() != null) {
        ua = FriendshipsUtil.parseFollowersFromBytes(data.getValue());
      }
      if (ua == null) {
        return;
      }
      long[] followers = ua.getAttentions();
      if (isAdd) {
        // A follower already present needs no change; a new one is put at index 0, so the newest
        // fan comes first. Adds do not trim the list to 5000.
        int found = ArrayUtils.indexOf(followers, fromId);
        if (found != -1) {
          skipped = true;
          ApiLogger.info(new FriendshipStatLogItem.Builder(
              FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
              "cas adding a page follower in Memcached",
              FriendshipStatLogUtil.FriendshipHallMark.ADD).detail("already exists id").detail(
              Pair.of("op_id", toId)).detail(Pair.of("target_id", fromId)).build());
          break; // no need to reset the cache
        }
        long[] modifiedFollowers = ArrayUtils.add(followers, 0, fromId);
        ua.setAttentions(modifiedFollowers);
        ua.setCount(modifiedFollowers.length);
      } else {
        int found = ArrayUtils.indexOf(followers, fromId);
        if (found == -1) {
          skipped = true;
          ApiLogger.info(new FriendshipStatLogItem.Builder(
              FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
              "cas removing a page follower in Memcached",
              FriendshipStatLogUtil.FriendshipHallMark.DEL).detail("already removed id").detail(
              Pair.of("op_id", toId)).detail(Pair.of("target_id", fromId)).build());
          break; // no need to reset the cache
        }
        long[] modifiedFollowers = ArrayUtils.removeElement(followers, fromId);
        // Example: the cached list holds 5000, one is removed leaving 4999, and the counter reads
        // 6000, so 5999 fans remain beyond the cached window and the list is reloaded from the
        // database (which also rewrites the cache) before fromId is removed from it.
        if (followers.length >= MAX_FOLLOWERS_COUNT
            && modifiedFollowers.length < MAX_FOLLOWERS_COUNT) {
          Integer followersCount = pageGraphCounterService.getPageFansCount(toId);
          if (null != followersCount && (followersCount - 1) >= MAX_FOLLOWERS_COUNT) {
            ApiLogger.info(new FriendshipStatLogItem.Builder(
                FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
                "reconstruct page followers when being decreased to " + MAX_FOLLOWERS_COUNT,
                FriendshipStatLogUtil.FriendshipHallMark.UPDATE).detail(Pair
                .of("user", toId)).build());
            UserAttentions allFollowers = doReadThroughFollowersFromBackupDataStorage(toId, key);
            if (allFollowers != null
                && allFollowers.getAttentions() != null
                && allFollowers != UserAttentions.INVALID_USERATTENTIONS) {
              modifiedFollowers = ArrayUtils.removeElement(allFollowers.getAttentions(), fromId);
            }
          }
        }
        ua.setAttentions(modifiedFollowers);
        ua.setCount(modifiedFollowers.length);
      }
      // A skipped update breaks out above with succ still true, so no write and no delete follows.
      if (!skipped) {
        data.setValue(FriendshipsUtil.toFollowersBytes(ua));
        succ = pageFansMC.cas(key, data, GraphConstans.TEN_MINUTES);
      }
    } while (!succ && --retryCount > 0);
    if (!succ) {
      if (isAdd) {
        ApiLogger.error(new FriendshipStatLogItem.Builder(
            FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
            "cas adding a page follower in Memcached",
            FriendshipStatLogUtil.FriendshipHallMark.ADD).detail("cas failed").detail(
            Pair.of("op_id", toId)).detail(Pair.of("target_id", fromId)).build());
      } else {
        ApiLogger.error(new FriendshipStatLogItem.Builder(
            FriendshipStatLogUtil.FriendshipStatModule.SERVICE,
            "cas removing a page follower in Memcached",
            FriendshipStatLogUtil.FriendshipHallMark.DEL).detail("cas failed").detail(
            Pair.of("op_id", toId)).detail(Pair.of("target_id", fromId)).build());
      }
      // After three lost races the key is deleted so the next read reloads the list.
      pageFansMC.delete(key);
    }
  }
  
  /**
   * Returns toUid to app id for the requested ids found in fromuid's source carrier; touids must
   * be non-null whenever the carrier has entries, and non-positive ids are ignored.
   */
  public Map<Long, Integer> getFriendPageSources(long fromuid, long[] touids) {
    UserFriendShipCarrier carrier = doGetFriendsPageSource(fromuid);
    Map<Long, Integer> result = new HashMap<Long, Integer>();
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
  
  private UserFriendShipCarrier doGetFriendsPageSource(final long fromUid) {
    if (fromUid <= 0) {
      return null;
    }
    UserFriendShipCarrier carrier = null;
    byte[] data;
    String sourceAttentionCacheKey = StorageAble.getCacheKey(fromUid,
        StorageAble.Type.attention_uid_friends_page_source);
    data = (byte[]) graphSourceMemCache.get(sourceAttentionCacheKey);
    if (null != data) {
      carrier = FriendshipsUtil.parseCarrierFromBytes(data);
    }
    // A cached carrier with count 0 is accepted, so an empty source list is served from the cache
    // too.
    if (null != carrier && carrier.getCount() >= 0) {
      return carrier;
    }
    try {
      carrier = pageFollowingDao.getFriendsPageAttributes(fromUid);
      // Only a non-empty carrier from the database is cached, and without an expiry argument.
      if (null != carrier && carrier.getCount() > 0) {
        byte[] carrierData = FriendshipsUtil.carrierToBytes(carrier);
        if (null != carrierData) {
          graphSourceMemCache.set(sourceAttentionCacheKey, carrierData);
        }
      }
    } catch (DataAccessException de) {
      ApiLogger.error(new StringBuilder(128).append(
          "doGetFriendsSource failed due to ").append(de.getMessage()), de);
    }
    return carrier;
  }
  
  /**
   * Writes the counter directly, with no check of uid or count.
   */
  public boolean setPageFriendsCount(long uid, int count) {
    return pageGraphCounterService.setPageAttentionCount(uid, count);
  }
  
  public boolean setPageFansCount(long pageId, int count) {
    return pageGraphCounterService.setPageFansCount(pageId, count);
  }

  /**
   * Changes the type of attentions already in fromId's cached list without adding or removing ids;
   * toIds and types must align by index, and for a repeated id the later type wins.
   */
  public void updateAttentionMC(long fromId, List<Long> toIds, List<Integer> types) {
	  Map<Long, Integer> toIdTypeMap = Maps.newHashMap();
	  for (int i = 0; i < toIds.size(); i++) {
		  toIdTypeMap.put(toIds.get(i), types.get(i));
	  }
	  String key = null;
	  try {
		  if (fromId <= 0) {
			  return;
		  }
		  if (pageFriendMC == null) {
			  return;
		  }
		  ApiLogger.debug(new StringBuilder(128).append("Page updateAttention Cache, id: ")
				.append(fromId).append(" , toids:").append(JsonUtil.toJson(toIds)));
		  key = getCacheKey(fromId);
		  CasValue<byte[]> userBytes = null;
		  boolean isCasOk = false;
	      
		  // Same three-try compare-and-set loop as clearAttentionMC, deleting the key when no try
		  // succeeds.
		  for (byte tried = 0; !isCasOk && tried < 3; tried++) {
			  PageAttentions pageAttentions = null;
			  userBytes = pageFriendMC.getCas(key);
	        
			  if (userBytes != null && userBytes.getValue() != null) {
				  byte[] data = null;
				  data = userBytes.getValue();
				  try {
					  pageAttentions = FriendshipsUtil.parsePageFromBytes(data);
				  } catch (BufferUnderflowException e) {
					  ApiLogger.error(new StringBuilder(128).append("err log  update  id : ").append(fromId)
							  .append(" data : ").append(Arrays.toString(data)), e);
					  }
			  }
			  if (pageAttentions == null) {
				  ApiLogger.debug(new StringBuilder(128).append("Page updateAttention Cache, id: ")
						  .append(fromId).append(" get miss from MC "));
				  break;
			  }
			  long[] friendIds = pageAttentions.getAttentions();
			  int[] friendTypes = pageAttentions.getTypes();
			  long[] addTimes = pageAttentions.getAddTimes();
			  if (friendIds != null) {
				  if (addTimes == null) {
					  addTimes = new long[0];
				  }
				  if (friendIds.length != friendTypes.length || friendIds.length != addTimes.length) {
					  pageFriendMC.delete(key);
					  break;
				  }
				  // Cached ids not in toIdTypeMap keep their type. Example: cached ids [5,6] with
				  // types [1,1] and a map {6 -> 3} give types [1,3].
				  for (int i = 0; i < friendIds.length; i++) {
					  friendTypes[i] = toIdTypeMap.get(friendIds[i]) != null
							  ? toIdTypeMap.get(friendIds[i]) : friendTypes[i];
				  }
				  byte[] dataNew = FriendshipsUtil.toBytes(pageAttentions);
				  try {
					  isCasOk = doCasMemcached(key, dataNew, userBytes.getCasUnique());
				  } catch (Exception ex) {
					  ApiLogger.error("Update attention MC key:" + key + ", exception " + ex);
					  isCasOk = false;
				  }
			  }
		  }
		  if (!isCasOk && userBytes != null) {
			  ApiLogger.info(new StringBuilder(128).append("Page updateAttention Cache, uid: ")
					  .append(fromId).append(" didn't Set , and delete it!"));
			  pageFriendMC.delete(key);
		  }
	  } catch (Exception e) {
		  ApiLogger.error(new StringBuilder(128).append("Page updateAttention Cache, uid: ")
				  .append(fromId).append(" Exception !"), e);
			pageFriendMC.delete(key);
	  }
  }
  
  /**
   * Updates stored types in the database, then patches the cached list only when the DAO reports
   * results; counters are not adjusted for a change to or from the group type.
   */
  public boolean flushAttentionType(long fromId, List<Long> toIds, List<Integer> types) {
	  if (fromId <= 0 || CollectionUtils.isEmpty(toIds) || CollectionUtils.isEmpty(types)) {
		  return false;
	  }
	    int[] affected = pageFollowingDao.updateAttentions(fromId, toIds, types);
	    if (affected.length > 0) {
	      if (affected.length != toIds.size()) {
	        ApiLogger.warn(String.format(
	            "create multi page attention, to added record is %d, but affedcted record is %s, affected id is %d.",
	            toIds.size(), Arrays.toString(affected), fromId));
	      }
	      updateAttentionMC(fromId, toIds, types);
	    }
	    return affected.length > 0;
  }
  
  /**
   * Public so other code can build the same attention list key, for example "123.pfatt" for uid
   * 123.
   */
  public static String getCacheKey(long uid) {
    return String.format("%d.%s", uid, PAGE_ATTENTION_KEY);
   }
   
  /**
   * Public so other code can build the same fan list key, for example "123.pffans" for id 123.
   */
  public static String getFansCacheKey(long id) {
    return String.format("%d.%s", id, PAGE_FANS_KEY);
   }
   
   
}
