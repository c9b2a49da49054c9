/*
 * Keeps the ad-feed top user ids in a cache as one comma-separated string under a single key, and
 * mirrors them in an in-memory set for fast membership checks. The add and delete paths read the
 * stored string, change the parsed list and write it back whole, while set, reset and the reset
 * action overwrite or remove it. Reads either parse the string again (getAdFeedTopUser and its
 * paged form) or consult cachedAdTopSet. Only the timer started in init refreshes that set, so
 * membership checks can lag behind cache writes until the next refresh.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ArrayUtil;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.service.AdFeedTopUserService;
import cn.galvevio.api.data.service.FriendService;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.util.GenericUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.util.StringUtils;

public class AdFeedTopUserServiceImpl implements AdFeedTopUserService {

    public static final String ACTION_ADD = "add";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_RESET = "reset";
    /**
     * Cache holding the comma-separated id string; every read and write in this class goes through
     * it under the key below.
     */
    private CacheAble<String> adFeedTopUserStorage;

    private FriendService friendService;

    private static final String key = "0.adFeedTopUser.newKey"; // MC中存储top用户列表的key
    private static final int maxLen = 2000; //最大存储集合的长度
    /**
     * Replaced whole by the timer and never modified in place, so volatile lets request threads
     * see either the old or the new complete set; it starts empty, so every membership check is
     * false until the first refresh.
     */
    private volatile Set<Long> cachedAdTopSet = Collections.emptySet();

    private void init() {
        // 每1分钟从MC刷新本地缓存
        new Timer("AdFeedTopUserServiceCacheTimer", true).schedule(new TimerTask() {
            @Override
            public void run() {
                // The list is read, then read again each second, and only a value seen twice in a
                // row is published, so a value still changing between reads is not cached; reads
                // A, B, B publish B after two sleeps.
                long[] adUsers = AdFeedTopUserServiceImpl.this.getAdFeedTopUser();
                while (true) {
                    // An interrupt is only printed; the loop goes on and compares the next read as
                    // usual.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    long[] adUsers_new = AdFeedTopUserServiceImpl.this.getAdFeedTopUser();

                    // Arrays.equals treats two nulls as equal, so a key that stays missing or
                    // empty publishes an empty set.
                    if (Arrays.equals(adUsers, adUsers_new)) {
                        // 两次读取结果一致时才替换本地缓存
                        Set<Long> adTopSet = new HashSet<Long>();
                        // 更新缓存集合
                        if (adUsers != null) {
                            for (int i = 0, len = adUsers.length; i < len; i++) {
                                adTopSet.add(adUsers[i]);
                            }
                        }
                        AdFeedTopUserServiceImpl.this.cachedAdTopSet = adTopSet;
                        return;
                    } else {
                        // The newer read becomes the baseline, so the loop ends only after two
                        // consecutive identical reads; if the value keeps changing, this run does
                        // not return.
                        adUsers = adUsers_new;
                    }
                }
            }
        }, 10, 1 * 60 * 1000); // 1分钟时间间隔
    }

    /**
     * Parses the stored string into ids in stored order and returns null when the key is missing
     * or empty. Spring's tokenizer trims tokens and drops empty ones, so "1, 2,,3" gives [1,2,3];
     * a token that fails to parse is logged and leaves 0 in its slot.
     */
    public long[] getAdFeedTopUser() {
        String v = adFeedTopUserStorage.get(key);

        if (v == null || v.length() == 0) {
            return null;
        }

        //以","分隔存储
        String[] vs = StringUtils.tokenizeToStringArray(v, ",");
        long[] r = new long[vs.length];
        for (int i = 0, len = vs.length; i < len; i++) {
            try {
                r[i] = Long.parseLong(vs[i]);
            } catch (Exception e) {
                ApiLogger.warn("Failed getAdFeedTopUser: ", e);
            }
        }
        return r;
    }

    /**
     * Paged read where cursor is a zero-based index into the full stored list and count is the
     * page size; parsing matches the no-argument getAdFeedTopUser.
     */
    @Override
    public AttentionResult<long[]> getAdFeedTopUser(int cursor, int count) {
        // 获取所有UID
        String v = adFeedTopUserStorage.get(key);

        if (v == null || v.length() == 0) {
            //注意：这里是AttentionResult的Attentions的long类型数组，而不是List
            return new AttentionResult<long[]>(new long[0], Constants.CURSOR_NO_RECORD, 0);
        }

        //以","分隔存储
        String[] vs = StringUtils.tokenizeToStringArray(v, ",");
        long[] r = new long[vs.length];
        for (int i = 0, len = vs.length; i < len; i++) {
            try {
                r[i] = Long.parseLong(vs[i]);
            } catch (Exception e) {
                ApiLogger.warn("Failed getAdFeedTopUser: ", e);
            }
        }

        AttentionResult<long[]> attentionResult = new AttentionResult<long[]>();
        // With 10 ids, cursor 3 and count 4 copy indexes 3 to 6 and return next cursor 7; cursor 3
        // and count 8 copy the 7 remaining and return CURSOR_NO_RECORD because 10 >= 10. A cursor
        // at or past the end falls through to the empty page below, and both branches report the
        // full list length as totalNumber.
        if (cursor < r.length) {
            // cursor从0开始
            int fetchLen = r.length - cursor;
            // 若剩余的多于count，则只取count个
            if (fetchLen > count) {
                fetchLen = count;
            }
            long[] retr = new long[fetchLen];
            System.arraycopy(r, cursor, retr, 0, fetchLen);
            
            attentionResult.setAttentions(retr);
            attentionResult.setTotalNumber(r.length);
            int nextCursor = cursor + fetchLen;
            if (nextCursor >= r.length) {
                attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
            } else {
                attentionResult.setNextCursor((nextCursor));
            }
            return attentionResult;
        }
        
        // cursor超出范围时返回空集合
        attentionResult.setAttentions(new long[0]);
        attentionResult.setTotalNumber(r.length);
        attentionResult.setNextCursor(Constants.CURSOR_NO_RECORD);
        return attentionResult;
    }

    /**
     * Overwrites the stored list with the first maxLen ids in given order; ids are not
     * deduplicated, an empty array stores an empty string, and null returns false without writing.
     * Returns the cache's write result.
     */
    public boolean setAdFeedTopUser(long[] users) {
        if (users == null) {
            return false;
        }
        // TOP2000覆盖
        int len = 0;
        len = users.length > maxLen ? maxLen : users.length;

        //以","分隔存储
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(users[i]);
        }
        return adFeedTopUserStorage.set(key, sb.toString());
    }

    /**
     * True when any of uid's friends, from friendService.getFriendUids with false, is in the
     * cached set; a null friend list counts as false. Checks the local set, not the cache, so
     * recent writes may not be visible yet.
     */
    public boolean isAttented2AdFeedTopUser(long uid) {
        long[] users = friendService.getFriendUids(uid, false);
        if (users == null) {
            return false;
        }
        for (int i = 0, len = users.length; i < len; i++) {
            if (cachedAdTopSet.contains(users[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same check against caller-supplied ids; null gives false.
     */
    public boolean isAttented2AdFeedTopUser(long[] users) {
        if (users == null) {
            return false;
        }
        for (int i = 0, len = users.length; i < len; i++) {
            if (cachedAdTopSet.contains(users[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the given ids found in the cached set, in input order, repeating an id as often as
     * it appears in the input; null input gives an immutable empty list.
     */
    public List<Long> getAttented2AdFeedTopUser(long[] users) {
        if (users == null) {
            return Collections.emptyList();
        }
        List<Long> feedTopUid = new ArrayList<Long>();
        for (long uid : users) {
            if (cachedAdTopSet.contains(uid)) {
                feedTopUid.add(uid);
            }
        }

        return feedTopUid;
    }

    public CacheAble<String> getAdFeedTopUserStorage() {
        return adFeedTopUserStorage;
    }

    public void setAdFeedTopUserStorage(CacheAble<String> adFeedTopUserStorage) {
        this.adFeedTopUserStorage = GenericUtil.checkNotNull(adFeedTopUserStorage);
    }

    public void setFriendService(FriendService friendService) {
        this.friendService = friendService;
    }

    /**
     * Removes the key entirely; later reads treat it as missing (null or an empty page) and the
     * next refresh publishes an empty set.
     */
    public boolean resetAdFeedTopUser() {
        return adFeedTopUserStorage.delete(key);
    }

    /**
     * Null or empty input changes nothing and reports true. When nothing is stored the ids are
     * written as given, with no deduplication or maxLen cut; otherwise they are merged ahead of
     * the stored ones.
     */
    public boolean addAdFeedTopUser(long[] users) {
        if (users != null && users.length > 0) {
            String v = adFeedTopUserStorage.get(key);

            if (v == null || v.length() == 0) {

                return adFeedTopUserStorage.set(key, StringUtils.arrayToDelimitedString(ArrayUtil.toLongArr(users), ","));
            }

            //以","分隔存储
            String[] vs = StringUtils.tokenizeToStringArray(v, ",");
            List<Long> adTopSet = mergeNewFirst(Arrays.asList(ArrayUtil.toLongArr(users)), vs);
            String valueIds = StringUtils.arrayToDelimitedString(adTopSet.toArray(new Long[adTopSet.size()]), ",");

            return adFeedTopUserStorage.set(key, valueIds);
        } else {
            return true;
        }
    }

    /**
     * New ids go before the stored ones; an id already present is kept once, and only the first
     * maxLen ids are kept.
     */
    private static List<Long> mergeNewFirst(Collection<Long> newIds, String[] stored) {
        // LinkedHashSet keeps first insertion order, so new ids lead and a stored id already among
        // them loses its old place: new [5,1] with stored "1,2,3" gives [5,1,2,3]. The maxLen cut
        // then drops ids from the stored tail first.
        Set<Long> merged = new LinkedHashSet<Long>(newIds);
        merged.addAll(Arrays.asList(ArrayUtil.toLongArr(stored)));
        List<Long> mergedIds = new ArrayList<Long>(merged);
        return mergedIds.size() > maxLen ? mergedIds.subList(0, maxLen) : mergedIds;
    }

    /**
     * Removes every stored occurrence of any given id and keeps the rest in order; empty input or
     * a missing stored value returns true without writing, and removing all ids stores an empty
     * string.
     */
    public boolean delAdFeedTopUser(long[] users) {
        if (users != null && users.length > 0) {
            String v = adFeedTopUserStorage.get(key);

            if (v == null || v.length() == 0) {
                return true;
            }

            //以","分隔存储
            String[] vs = StringUtils.tokenizeToStringArray(v, ",");
            List<Long> adTopSet = new ArrayList<Long>(Arrays.asList(ArrayUtil.toLongArr(vs)));
            adTopSet.removeAll(new HashSet<Long>(Arrays.asList(ArrayUtil.toLongArr(users))));
            String valueIds = StringUtils.arrayToDelimitedString(adTopSet.toArray(new Long[adTopSet.size()]), ",");

            return adFeedTopUserStorage.set(key, valueIds);
        } else {
            return true;
        }
    }

    public static void main(String[] args) {
        AdFeedTopUserService service = new AdFeedTopUserServiceImpl();

        AttentionResult<long[]> attentionResult = service.getAdFeedTopUser(3, 8);
        System.out.println(Arrays.toString(attentionResult.getAttentions()) + attentionResult.toString());
    }

    /**
     * Applies an action, compared case-insensitively, to the stored list; empty uids or an unknown
     * action leave the cache untouched, and write results are discarded. Reset overwrites with
     * uids as given (no maxLen cut), add merges like addAdFeedTopUser, delete removes like
     * delAdFeedTopUser.
     */
    public void updateAdFeedTopMC(List<Long> uids, String action) {
        if (uids.size() > 0) {
            if (action.equalsIgnoreCase(ACTION_RESET)) {
                String valueIds = StringUtils.arrayToDelimitedString(uids.toArray(new Long[uids.size()]), ",");
                adFeedTopUserStorage.set(key, valueIds);
            } else if (action.equalsIgnoreCase(ACTION_ADD)) {
                String v = adFeedTopUserStorage.get(key);
                if (v == null || v.length() == 0) {

                    adFeedTopUserStorage.set(key, StringUtils.arrayToDelimitedString(
                        uids.toArray(new Long[uids.size()]), ","));
                } else {
                    //以","分隔存储
                    String[] vs = StringUtils.tokenizeToStringArray(v, ",");
                    List<Long> adTopUsers = mergeNewFirst(uids, vs);
                    String valueIds = StringUtils.arrayToDelimitedString(
                        adTopUsers.toArray(new Long[adTopUsers.size()]), ",");

                    adFeedTopUserStorage.set(key, valueIds);
                }
            } else if (action.equalsIgnoreCase(ACTION_DELETE)) {
                String v = adFeedTopUserStorage.get(key);

                if (v != null && v.length() != 0) {
                    //以","分隔存储
                    String[] vs = StringUtils.tokenizeToStringArray(v, ",");
                    List<Long> adTopUsers = new ArrayList<Long>(Arrays.asList(ArrayUtil.toLongArr(vs)));
                    adTopUsers.removeAll(new HashSet<Long>(uids));
                    String valueIds = StringUtils.arrayToDelimitedString(
                        adTopUsers.toArray(new Long[adTopUsers.size()]), ",");

                    adFeedTopUserStorage.set(key, valueIds);
                }
            }
        }
    }

}
