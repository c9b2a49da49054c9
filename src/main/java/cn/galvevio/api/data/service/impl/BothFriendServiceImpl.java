/*
 * Reads are read-through: the list and relation getters try memcached, fall back to BothFriendDao
 * and store what they load. Writes go to the DAO and then delete the matching cache entry, so the
 * next read reloads it. The list add and delete methods write fromUid's rows and then pass toUids,
 * fromUid and this service to BothFriendsDAOHelper. A null bothFriendMC skips every cache step,
 * and the service then works from the database alone.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.dao.BothFriendDao;
import cn.galvevio.api.data.dao.helper.BothFriendsDAOHelper;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.data.service.BothFriendService;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.util.FriendshipStatLogItem;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipStatModule;
import cn.galvevio.api.util.FriendshipsUtil;
import cn.galvevio.api.util.GraphUtil;
import cn.vika.memcached.CasValue;

import com.weibo.api.commons.memcache.CacheAble;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;

/**
 * Mutual follows over BothFriendDao, each user's list cached in memcached under "&lt;uid&gt;.bfdl"
 * (no expiry) and each pair's relation flag under "&lt;fromUid&gt;.&lt;toUid&gt;.bfrl". Writes go to
 * the database first and then drop the cached list; updateMC patches it in place.
 */
public class BothFriendServiceImpl implements BothFriendService {

    private static final String LIST_SUFFIX = ".bfdl";
    private static final String RELATION_SUFFIX = ".bfrl";

    private BothFriendDao bothFriendDao;
    private CacheAble<byte[]> bothFriendMC;

    @Override
    public UserAttentions getBothFriendList(long uid) {
        // A non-positive uid returns null with no cache or database access; getBothFriendCount
        // then gives 0 and checkBothFriend gives false.
        if (uid <= 0) {
            return null;
        }
        String key = uid + LIST_SUFFIX;
        byte[] data = bothFriendMC == null ? null : bothFriendMC.get(key);
        // Bytes that fail to parse are only logged; the code falls through to the database and
        // overwrites the broken entry.
        if (data != null) {
            try {
                return FriendshipsUtil.parseFromBytes(data);
            } catch (BufferUnderflowException e) {
                ApiLogger.warn(new StringBuilder(64).append("broken both friends cache, uid: ").append(uid), e);
            }
        }
        UserAttentions bothFriends;
        try {
            // A DataAccessException is logged and yields null with nothing cached, so the next
            // call tries the database again; other exceptions reach the caller.
            bothFriends = bothFriendDao.getBothFriends(uid);
        } catch (DataAccessException e) {
            ApiLogger.error(new FriendshipStatLogItem.Builder(FriendshipStatModule.SERVICE, "loading both friends from database",
                    FriendshipHallMark.QUERY).detail(Pair.of("source", uid)).build(), e);
            return null;
        }
        // A null result is not cached, so such a uid hits the database on every call.
        if (bothFriends != null && bothFriendMC != null) {
            bothFriendMC.set(key, FriendshipsUtil.toBytes(bothFriends));
        }
        return bothFriends;
    }

    @Override
    public int getBothFriendCount(long uid) {
        UserAttentions bothFriends = getBothFriendList(uid);
        // A missing list or a null attention array both count as 0.
        return bothFriends == null || bothFriends.getAttentions() == null ? 0 : bothFriends.getAttentions().length;
    }

    @Override
    public boolean checkBothFriend(long uidA, long uidB) {
        UserAttentions bothFriends = getBothFriendList(uidA);
        // Looks only in uidA's list with a linear scan, and reports false when the list cannot be
        // read.
        return bothFriends != null && ArrayUtils.contains(bothFriends.getAttentions(), uidB);
    }

    @Override
    public boolean checkBothFriendFromDB(long fromUid, long toUid) {
        return bothFriendDao.checkBothFriendsInDB(fromUid, new long[] { toUid }).contains(toUid);
    }

    @Override
    public Set<Long> checkBothFriendsFromDB(long fromUid, long[] toUids) {
        return bothFriendDao.checkBothFriendsInDB(fromUid, toUids);
    }

    @Override
    public int addBothFriendList(long fromUid, long[] toUids, long addTime) {
        // The count returned is only the one from fromUid's own DAO write; the helper's work adds
        // nothing to it.
        int added = addBothFriendListSingle(fromUid, toUids, addTime);
        BothFriendsDAOHelper.bothFriendInsertDAO(this, toUids, fromUid, addTime);
        return added;
    }

    @Override
    public int delBothFriendList(long fromUid, long[] toUids) {
        int deleted = delBothFriendListSingle(fromUid, toUids);
        BothFriendsDAOHelper.bothFriendDeleteDAO(this, toUids, fromUid);
        return deleted;
    }

    @Override
    public int addBothFriendListSingle(long fromUid, long[] toUids, long addTime) {
        int added = bothFriendDao.addBothFriends(fromUid, toUids, addTime);
        // The list is dropped after the database write, so a reader that cached the old rows in
        // the meantime is cleared by this delete.
        deleteListCache(fromUid);
        return added;
    }

    @Override
    public int delBothFriendListSingle(long fromUid, long[] toUids) {
        int deleted = bothFriendDao.delBothFriends(fromUid, toUids);
        deleteListCache(fromUid);
        return deleted;
    }

    /**
     * Up to three CAS rounds; a list that is not cached is left so; a failed patch drops the list.
     */
    @Override
    public boolean updateMC(long uid, long[] uids, long addtime, boolean isAdd) {
        // With no cache or a non-positive uid there is nothing to patch, and this counts as
        // success.
        if (bothFriendMC == null || uid <= 0) {
            return true;
        }
        String key = uid + LIST_SUFFIX;
        CasValue<byte[]> cached = null;
        try {
            for (int tried = 0; tried < 3; tried++) {
                // getCas returns the value with a token; the cas below succeeds only if no one
                // wrote the key since this read.
                cached = bothFriendMC.getCas(key);
                // An uncached list is not created here; the next getBothFriendList loads it whole
                // from the database.
                if (cached == null || cached.getValue() == null) {
                    return true;
                }
                UserAttentions bothFriends = FriendshipsUtil.parseFromBytes(cached.getValue());
                long[] friends = bothFriends.getAttentions();
                long[] addTimes = bothFriends.getAddTimes();
                // Uids and add times that do not pair up cannot be patched, so the loop ends and
                // the key is deleted below.
                if (friends == null || addTimes == null || friends.length != addTimes.length) {
                    break;
                }
                // Example: cached [5, 7] with times [100, 200], uids [7, 9], isAdd true and
                // addtime 300 leave 5:100, 7:200 and 9:300, because an existing friend keeps its
                // time. With isAdd false and uids [7], only 5:100 is left.
                Map<Long, Long> friendMap = new HashMap<Long, Long>(friends.length + uids.length);
                for (int i = 0; i < friends.length; i++) {
                    friendMap.put(friends[i], addTimes[i]);
                }
                for (long friend : uids) {
                    if (!isAdd) {
                        friendMap.remove(friend);
                    } else if (!friendMap.containsKey(friend)) {
                        friendMap.put(friend, addtime);
                    }
                }
                cached.setValue(FriendshipsUtil.toBytes(GraphUtil.wrapAnUserAttentionsWithMap(uid, friendMap)));
                // A failed cas means another writer changed the key, so the next round rereads it
                // and applies the patch again.
                if (bothFriendMC.cas(key, cached)) {
                    return true;
                }
            }
        } catch (BufferUnderflowException e) {
            ApiLogger.warn(new StringBuilder(64).append("broken both friends cache, uid: ").append(uid), e);
        }
        // Reached after three lost rounds, a mismatched list or unparseable bytes; deleting the
        // key makes the next read load from the database, and false reports that no patch was
        // stored.
        bothFriendMC.delete(key);
        return false;
    }

    @Override
    public String getBothFriendRelation(long fromUid, long toUid) {
        String key = relationKey(fromUid, toUid);
        byte[] cached = bothFriendMC == null ? null : bothFriendMC.get(key);
        if (cached != null) {
            // Relations are stored as UTF-8 bytes of the DAO's string.
            return new String(cached, StandardCharsets.UTF_8);
        }
        String relation = bothFriendDao.getBothFriendRelation(fromUid, toUid);
        // A null relation is not cached, so it is looked up in the database on each call.
        if (relation != null && bothFriendMC != null) {
            bothFriendMC.set(key, relation.getBytes(StandardCharsets.UTF_8));
        }
        return relation;
    }

    @Override
    public boolean updateBothFriendRelation(long fromUid, long toUid, String relation) {
        boolean updated = bothFriendDao.updateBothFriendRelation(fromUid, toUid, relation);
        if (updated) {
            // The cached relation is dropped only when the DAO reports an update; otherwise the
            // old entry stays.
            deleteBothFriendRelationCache(fromUid, toUid);
        }
        return updated;
    }

    @Override
    public boolean deleteBothFriendRelationCache(long fromUid, long toUid) {
        // With no cache configured, this reports true.
        return bothFriendMC == null || bothFriendMC.delete(relationKey(fromUid, toUid));
    }

    private void deleteListCache(long uid) {
        if (bothFriendMC != null) {
            bothFriendMC.delete(uid + LIST_SUFFIX);
        }
    }

    private static String relationKey(long fromUid, long toUid) {
        // Example: (1, 2) gives "1.2.bfrl"; the key depends on order, so (2, 1) is a separate
        // entry.
        return fromUid + "." + toUid + RELATION_SUFFIX;
    }

    public void setBothFriendDao(BothFriendDao bothFriendDao) {
        this.bothFriendDao = bothFriendDao;
    }

    public void setBothFriendMC(CacheAble<byte[]> bothFriendMC) {
        this.bothFriendMC = bothFriendMC;
    }
}
