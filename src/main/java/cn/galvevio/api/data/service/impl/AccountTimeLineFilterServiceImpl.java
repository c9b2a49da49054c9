/*
 * Keeps each user's account-timeline mute list in the mutes store through MutesDao, with a
 * serialized UserAttentions copy per user in memcached. Single and batch create and destroy calls
 * write the store first. Only when that write succeeds do they patch the cached entry with
 * compare-and-set, up to three tries, and clear the user's smart timeline. An entry that can't be
 * patched consistently is deleted, so the next read rebuilds it from the store. Reads use the
 * cache first and, on a miss, either rebuild synchronously or schedule a background rebuild and
 * return null.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ArrayUtil;
import cn.galvevio.api.commons.util.UseTimeStasticsMonitor;
import cn.galvevio.api.data.dao.MutesDao;
import cn.galvevio.api.data.service.AccountTimeLineFilterService;
import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.util.FriendshipsUtil;
import cn.galvevio.api.util.GraphUtil;
import cn.vika.memcached.CasValue;

import com.weibo.api.common.thread.ThreadPoolHelper;
import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.service.AccountTimelineSmartService;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.dao.DataAccessException;

import reactor.tuple.Tuple;
import reactor.tuple.Tuple2;

/**
 * 
 * 使用Dao 操作 屏蔽数据库
 * 
 */
public class AccountTimeLineFilterServiceImpl implements AccountTimeLineFilterService {
  /**
   * Cache of serialized UserAttentions (muted ids plus parallel add times) keyed per user; the
   * update methods return early when it is null, but the read path calls it unguarded.
   */
  private CacheAble<byte[]> accountTimeLineFilterMC;

  /**
   * Suffix combined with the user id by StorageAble.getCacheKey to form each user's cache key.
   */
  private static final String ACCOUNT_TIME_LINE_FILTER_KEY = ".atlf";

  /**
   * While this switch reports enabled, every read returns UserAttentions.INVALID_USERATTENTIONS
   * without touching the cache or the store.
   */
  private static final InternalSwitch accountTimeLineFilterSwitcher =
      InternalSwitchFactory.getInstance("accountTimeLineFilterSwitcher", false);
  public static final UseTimeStasticsMonitor accountTimeLineFilterMonitor =
      new UseTimeStasticsMonitor("accountTimeLineFilterMonitor");

  private MutesDao mutesDao;

  /**
   * Threshold handed to the monitor's end call for reads reported as slow.
   */
  private static final int OP_SLOW_TIME = 50;

  public void setAccountTimeLineFilterMC(CacheAble<byte[]> accountTimeLineFilterMC) {
    this.accountTimeLineFilterMC = accountTimeLineFilterMC;
  }

  public void setMutesDao(MutesDao mutesDao) {
    this.mutesDao = mutesDao;
  }

  public void setAccountTimelineSmartService(
      AccountTimelineSmartService accountTimelineSmartService) {
    this.accountTimelineSmartService = accountTimelineSmartService;
  }

  @Override
  public UserAttentions getAccountTimeLineFilteredIds(long fromId) {
    return doGetAccountTimeLineFilterId(fromId, false);
  }

  @Override
  public UserAttentions getAccountTimeLineFilteredIdsFromMCDB(long fromId) {
    return doGetAccountTimeLineFilterId(fromId, true);
  }

  public boolean createAccountTimeLineFilter(long fromId, long toId, long addTime) {
    boolean result = false;
    // Values above ten digits are treated as milliseconds and scaled to seconds, e.g.
    // 12345678901234 becomes 12345678901; ten-digit values pass unchanged.
    if (addTime > 9999999999L) {
      addTime = addTime / 1000;
    }
    // A DataAccessException is logged and leaves result false, so neither the cache nor the smart
    // timeline is touched.
    try {
      result = this.mutesDao.addMute(Mute.maskFor(new IdUser(fromId), new IdUser(toId), //
          Mute.Scope.ACCOUNT_TIME_LINE, MillisecondsTime.convertAndTimeSeconds(addTime)));
    } catch (DataAccessException de) {
      ApiLogger
          .error(
              "create account_time_line failed because of feedFilteredDao.addFiltered's failure for ,",
              de);
    }
    // The cache is only patched after the store write succeeded, so it never holds an id the store
    // rejected.
    if (result) {
      this.clearAccountTimeLineFilterMC(fromId, new long[] {toId}, addTime, true);
      accountTimelineSmartService.clearAccountTimelineSmart(fromId);
    }
    return result;
  }

  /**
   * Runs the single-item create per id; ids are handled independently, so one failure does not
   * stop the rest.
   */
  public boolean createBatchAccountTimeLineFilter(long fromId, long[] toIds, long addTime) {
    if (fromId <= 0 || null == toIds || toIds.length == 0) {
      return false;
    }
    if (addTime > 9999999999L) {
      addTime = addTime / 1000;
    }
    int succ = 0;
    for (long toid : toIds) {
      if (createAccountTimeLineFilter(fromId, toid, addTime)) {
        succ++;
      }
    }
    // Returns true if at least one id was added, e.g. two successes out of three gives true and
    // the caller can't tell which failed.
    return succ > 0;
  }

  /**
   * Mirror of the create path: store removal first, then cache patch and smart-timeline clear only
   * on success.
   */
  public boolean destroyAccountTimeLineFilter(long fromId, long toId) {
    boolean result = false;
    try {
      result =
          this.mutesDao.removeMute(Mute.maskItem(new IdUser(fromId), new IdUser(toId),
              Mute.Scope.ACCOUNT_TIME_LINE));
    } catch (DataAccessException de) {
      ApiLogger
          .error(
              "destroy account_time_line failed because of feedFilteredDao.addFiltered's failure for "
                  + de);
    }
    if (result) {
      this.clearAccountTimeLineFilterMC(fromId, new long[] {toId}, 0, false);
      accountTimelineSmartService.clearAccountTimelineSmart(fromId);
    }
    return result;
  }

  public boolean destroyBatchAccountTimeLineFilter(long fromId, long[] toIds) {
    if (fromId <= 0 || null == toIds || toIds.length == 0) {
      return false;
    }
    int succ = 0;
    for (long toid : toIds) {
      if (destroyAccountTimeLineFilter(fromId, toid)) {
        succ++;
      }
    }
    // Like the batch create, true means at least one removal succeeded.
    return succ > 0;
  }

  /**
   * Declared here but used by the create and destroy paths after a successful store write; it is
   * set through its setter and has no null check.
   */
  private AccountTimelineSmartService accountTimelineSmartService;

  /**
   * Patches one user's cached list in place: with isAdd the given ids are added with addtime,
   * otherwise they are removed.
   */
  public void clearAccountTimeLineFilterMC(long fromId, long toIds[], long addtime, boolean isAdd) {
    if (fromId <= 0) {
      return;
    }
    if (this.accountTimeLineFilterMC == null) {
      return;
    }
    if (addtime > 9999999999L) {
      addtime = addtime / 1000;
    }
    UserAttentions ua = null;
    byte[] filterBytes = null;
    ApiLogger.debug(new StringBuilder(128).append("account time line updateFilter Cache, id: ")
        .append(fromId).append(" , isAdd:").append(isAdd).append(Arrays.toString(toIds)));
    String filterKey = StorageAble.getCacheKey(fromId, ACCOUNT_TIME_LINE_FILTER_KEY);
    try {
      CasValue<byte[]> data = null;
      boolean isCasOk = false;
      int has_tried = 0;
      // Each pass re-reads the entry with its CAS token, so a concurrent change makes the cas fail
      // and the next pass retries on fresh data.
      while (!isCasOk && has_tried < 3) {
        ua = null;
        data = accountTimeLineFilterMC.getCas(filterKey);
        if (data != null && data.getValue() != null) {
          filterBytes = (byte[]) data.getValue();
          try {
            ua = FriendshipsUtil.parseFromBytes(filterBytes);
          } catch (BufferUnderflowException e) {
            ApiLogger.error(new StringBuilder(128)
                .append("account time line updateFilter Cache, id: ").append(fromId)
                .append(" data : ").append(Arrays.toString(filterBytes)), e);
          }
        }
        // A miss leaves the loop. If an entry existed but couldn't be parsed, data is non-null and
        // isCasOk false, so the block after the loop deletes the key; a true miss leaves nothing
        // to patch.
        if (ua == null) {
          ApiLogger.debug(new StringBuilder(128)
              .append("account time line updateFilter Cache, id: ").append(fromId)
              .append(" get miss from MC "));
          break;
        }
        long[] friendIds = ua.getAttentions();
        long[] addTimes_temp = ua.getAddTimes();
        // A null id array skips the write and counts as a failed try, so after three passes the
        // entry is deleted.
        if (friendIds != null) {
          if (addTimes_temp == null) {
            addTimes_temp = new long[0];
          }
          // Ids and times must be parallel arrays; a length mismatch means the entry can't be
          // patched, so it is dropped for a rebuild from the store.
          if (friendIds.length != addTimes_temp.length) {
            accountTimeLineFilterMC.delete(filterKey);
            break;
          }
          final Map<Long, Long> uidMap = new HashMap<Long, Long>(friendIds.length);
          for (int i = 0; i < friendIds.length; i++) {
            uidMap.put(friendIds[i], addTimes_temp[i]);
          }
          // Only ids not yet present are added, so an existing id keeps its original time; e.g.
          // {5:100} plus 5 and 7 at 200 gives {5:100, 7:200}.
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
          ua = GraphUtil.wrapAnUserAttentionsWithMap(fromId, uidMap);
          byte[] dataNew = FriendshipsUtil.toBytes(ua);
          isCasOk = doCasMemcached(filterKey, dataNew, data.getCasUnique());
        }
        has_tried++;
      }
      // After three failed cas attempts the entry is deleted rather than left stale.
      if (!isCasOk) {
        if (data != null) {
          ApiLogger.info(new StringBuilder(128)
              .append("account time line updateFilter Cache, uid: ").append(fromId)
              .append(" didn't Set , but delete it!"));
          accountTimeLineFilterMC.delete(filterKey);
        }
      }
    } catch (Exception e) {
      ApiLogger.error(new StringBuilder(128)
          .append("account time line updateFilter Cache, uid: ").append(fromId)
          .append(" Exception !"), e);
      accountTimeLineFilterMC.delete(filterKey);
    }
  }

  /**
   * Applies additions and removals together in one CAS update. Both arrays must be non-null, but
   * either may be empty.
   */
  public void clearAccountTimeLineFilterMC(long fromId, long[] addIds, long[] removeIds,
      long originalAddTime) {
    if (fromId <= 0 || null == addIds || null == removeIds) {
      return;
    }
    if (this.accountTimeLineFilterMC == null) {
      return;
    }
    long addTime = originalAddTime;
    if (addTime > 9999999999L) {
      addTime = addTime / 1000;
    }
    String filterKey = StorageAble.getCacheKey(fromId, ACCOUNT_TIME_LINE_FILTER_KEY);
    try {
      CasValue<byte[]> filterBytes = null;
      UserAttentions userAttentions = null;
      boolean isCasOk = false;
      int has_tried = 0;
      while (!isCasOk && has_tried < 3) {
        Tuple2<CasValue<byte[]>, UserAttentions> d = getFilterBytesAndUserAttentions(filterKey);
        filterBytes = d.getT1();
        userAttentions = d.getT2();

        // A miss or unparseable entry returns at once; a present but unparseable value is deleted
        // first.
        if (userAttentions == null) {
          ApiLogger
              .warn("clearAccountTimeLineFilterMC - userAttentions is null, clearAccountTimeLineFilterMC, id: "
                  + fromId + " get miss from MC ");
          if ((filterBytes != null) && (filterBytes.getValue() != null)) {
            accountTimeLineFilterMC.delete(filterKey);
          }
          return;
        }

        long[] filteredIds = userAttentions.getAttentions();
        long[] addTimes = userAttentions.getAddTimes();
        if (addTimes == null) {
          addTimes = new long[0];
        }
        // Same parallel-array rule as the single-update overload: on a mismatch the entry is
        // dropped for a rebuild.
        if (filteredIds.length != addTimes.length) {
          accountTimeLineFilterMC.delete(filterKey);
          return;
        }
        Map<Long, Long> uidMap = getUidMap(filteredIds, addTimes, addIds, addTime, removeIds);
        userAttentions = GraphUtil.wrapAnUserAttentionsWithMap(fromId, uidMap);
        byte[] dataNew = FriendshipsUtil.toBytes(userAttentions);
        isCasOk = doCasMemcached(filterKey, dataNew, filterBytes.getCasUnique());
        has_tried++;
      }
      // filterBytes is from the last pass, so the delete runs only when an entry existed to
      // compete for.
      if (!isCasOk) {
        if (filterBytes != null) {
          ApiLogger.info("clearAccountTimeLineFilterMC -  uid: " + fromId
              + " has tried 3 times, doCasMemcached() false");
          accountTimeLineFilterMC.delete(filterKey);
        }
      }
    } catch (Exception e) {
      ApiLogger.error(
          "clearAccountTimeLineFilterMC - uid: " + fromId
              + " Exception !", e);
      accountTimeLineFilterMC.delete(filterKey);
    }
  }

  /**
   * Rebuilds the id-to-time map, applies removals, then additions. Because removal runs first, an
   * id in both arrays ends up present with the new time, e.g. {5:100}, remove 5, add 5 at 200
   * gives {5:200}. Duplicate cached ids keep the later time.
   */
  private Map<Long, Long> getUidMap(long[] filteredIds, long[] addTimes, long[] addIds,
      long addTime, long[] removeIds) {
    Map<Long, Long> uidMap = new HashMap<Long, Long>(filteredIds.length);
    for (int i = 0; i < filteredIds.length; i++) {
      uidMap.put(filteredIds[i], addTimes[i]);
    }

    for (long id : removeIds) {
      uidMap.remove(id);
    }

    for (long id : addIds) {
      if (!uidMap.containsKey(id)) {
        uidMap.put(id, addTime);
      }
    }
    return uidMap;
  }

  /**
   * Returns the raw CAS value and its parsed form; the parsed form is null on a miss, a null value
   * or a BufferUnderflowException while parsing. It returns null instead of a tuple when no cache
   * is set, which the caller avoids by checking first.
   */
  private Tuple2<CasValue<byte[]>, UserAttentions> getFilterBytesAndUserAttentions(String filterKey) {
    UserAttentions userAttentions = null;

    if (accountTimeLineFilterMC == null) {
      return null;
    }

    CasValue<byte[]> filterBytes = accountTimeLineFilterMC.getCas(filterKey);

    if ((filterBytes != null) && (filterBytes.getValue() != null)) {
      byte[] data = filterBytes.getValue();
      try {
        userAttentions = FriendshipsUtil.parseFromBytes(data);
      } catch (BufferUnderflowException e) {
        ApiLogger.error("clearAccountTimeLineFilterMC - key: " + filterKey + " data : "
            + Arrays.toString(data), e);
      }
    }

    return Tuple.of(filterBytes, userAttentions);
  }

  /**
   * Returns the input ids not in the user's filter list as a set, so duplicates collapse and input
   * order is lost.
   */
  public Set<Long> trimUsersInAccountTimeLineFilter(long uid, long[] uidArr) {
    Set<Long> result = new HashSet<Long>();
    UserAttentions ua = doGetAccountTimeLineFilterId(uid, false);
    // With no filter list, including on a cache miss, every uid of the input is kept.
    if (null != ua && ua.getAttentions() != null && ua.getAttentions().length > 0) {
      Set<Long> usersfilted = ArrayUtil.arrayToSet(ua.getAttentions());
      for (long auid : uidArr) {
        if (!usersfilted.contains(auid)) {
          result.add(auid);
        }
      }
    } else {
      for (long auid : uidArr) {
        result.add(auid);
      }
    }
    return result;
  }

  /**
   * Cache-first read. With isGetFromDB false a miss schedules a background reload and returns null
   * for this call; with true it reloads synchronously and returns the rebuilt list.
   */
  private UserAttentions doGetAccountTimeLineFilterId(final long uid/* fromId */,
      boolean isGetFromDB) {

    // Negative ids are rejected, while zero still goes through to the cache lookup.
    if (uid < 0) {

      return UserAttentions.INVALID_USERATTENTIONS;
    }
    if (accountTimeLineFilterSwitcher.isEnabled()) {
      return UserAttentions.INVALID_USERATTENTIONS;
    }

    UserAttentions ua = null;

    byte[] values = null;

    final String filterKey = StorageAble.getCacheKey(uid, ACCOUNT_TIME_LINE_FILTER_KEY);
    // The monitor is started before the cache get and marked after it, so the cache round trip is
    // recorded separately from the total measured at end.
    LinkedList<Long> stamps = accountTimeLineFilterMonitor.start(null, false);
    values = (byte[]) accountTimeLineFilterMC.get(filterKey);
    accountTimeLineFilterMonitor.mark(stamps, false);

    // An unparseable value is deleted so that it is rebuilt instead of failing on every read; ua
    // then stays null and takes the miss path below.
    if (null != values) {
      try {
        ua = FriendshipsUtil.parseFromBytes(values);
      } catch (Exception e) {
        ApiLogger.error("doGetAccountTimeLineFilterId - key: " + filterKey + " data : "
            + Arrays.toString(values), e);
        accountTimeLineFilterMC.delete(filterKey);
      }
    }

    if (ua == null) {
      if (!isGetFromDB) {
        // cache miss: reload from the database in the background
        ThreadPoolHelper.submit("doGetAccountTimeLineFilterId",
            100L, new Callable<UserAttentions>() {
              @Override
              public UserAttentions call() throws Exception {
                return reloadCacheData(uid, filterKey);
              }
            });
      } else {
        ua = reloadCacheData(uid, filterKey);
      }
    }
    String debugInfo = String.format("[get account_time_line filtered too slow] uid = %d", uid);
    accountTimeLineFilterMonitor.end(stamps, debugInfo, false, false, OP_SLOW_TIME);
    return ua;
  }

  /**
   * Builds the list from the store: ids and their time in seconds as parallel arrays, the count,
   * and the first mute's time as the last add time (0 when empty).
   */
  private UserAttentions reloadCacheData(long uid, final String filterKey) {
    UserAttentions ua;
    Mutes mutes = this.mutesDao.mutes(new IdUser(uid), Mute.Scope.ACCOUNT_TIME_LINE);
    List<Long> mIds = new ArrayList<Long>(mutes.size());
    List<Long> mTimes = new ArrayList<Long>(mutes.size());
    for (Mute mute : mutes) {
      mIds.add(mute.target().userId());
      mTimes.add(Long.valueOf(mute.time().seconds()));
    }
    ua =
        new UserAttentions(uid, ArrayUtil.toLongArr(mIds), ArrayUtil.toLongArr(mTimes), mutes.size(),
            !mutes.isEmpty() ? mTimes.get(0) : 0L);
    ApiLogger.debug("get accountTimeLine filtered friends from DB for " + uid);

    // The cache write runs in the background and the rebuilt list is returned either way. An empty
    // list is also written whenever toBytes returns bytes, so users with no mutes hit the cache
    // next time.
    final byte[] val = FriendshipsUtil.toBytes(ua);
    if (null != val) {
      ThreadPoolHelper.submit("reloadCacheData set MC", 100L,
          new Callable<Void>() {

            @Override
            public Void call() throws Exception {
              // The int product 60*60*1000*24*7 is 604,800,000 milliseconds (seven days), which
              // stays within int range before it is wrapped in a Date.
              accountTimeLineFilterMC.set(filterKey, val, new Date(60 * 60 * 1000 * 24 * 7));

              return null;
            }
          });

    } else {
      ApiLogger.warn("toBytes error for " + uid);
    }
    return ua;
  }

  /**
   * The cas succeeds only if the entry still carries casUniq from the earlier getCas; otherwise it
   * returns false and the callers retry or delete.
   */
  private boolean doCasMemcached(String key, final byte[] bytes, long casUniq) {
    return (accountTimeLineFilterMC.cas(key, new CasValue<byte[]>(bytes, casUniq), new Date(
        60 * 60 * 1000 * 24 * 7)));
  }

}
