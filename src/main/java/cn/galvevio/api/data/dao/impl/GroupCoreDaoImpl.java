/*
 * Maps uids to sets of group ids by asking the group DAO, in one call, about fromUid together with
 * every target uid, then copying each returned list into a set. The single-target overload runs
 * the batch path with one target and takes only that target's entry. The result holds whatever
 * keys the group DAO returns, so fromUid's own entry may appear alongside the targets.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.data.dao.GroupCoreDao;
import cn.galvevio.api.data.dao.GroupDao;

import com.weibo.graph.util.GenericUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the group source from the member rows of fromUid's groups, through the group DAO that
 * routes them.
 */
public class GroupCoreDaoImpl implements GroupCoreDao {

    /**
     * Must be set through setGroupDao before getGroupSource is called with any targets.
     */
    private GroupDao groupDao;

    @Override
    public Map<Long, Set<Long>> getGroupSource(long fromUid, long[] toUids) {
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>();
        // With no targets the group DAO is not called, so not even fromUid is looked up.
        if (toUids == null || toUids.length == 0) {
            return result;
        }
        // fromUid goes first and the targets follow in order; fromUid 7 with targets {3, 5} gives
        // [7, 3, 5].
        Long[] uids = new Long[toUids.length + 1];
        uids[0] = fromUid;
        for (int i = 0; i < toUids.length; i++) {
            uids[i + 1] = toUids[i];
        }
        for (Map.Entry<Long, List<Long>> entry : groupDao.getListedGroups(uids).entrySet()) {
            // Copying into a HashSet drops duplicate group ids and their order.
            result.put(entry.getKey(), new HashSet<Long>(entry.getValue()));
        }
        return result;
    }

    @Override
    public Set<Long> getGroupSource(long fromUid, long toUid) {
        // A target the group DAO did not return gets an empty set, never null.
        Set<Long> gids = getGroupSource(fromUid, new long[] {toUid}).get(toUid);
        return gids != null ? gids : new HashSet<Long>();
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = GenericUtil.checkNotNull(groupDao, "groupDao must not be null");
    }
}
