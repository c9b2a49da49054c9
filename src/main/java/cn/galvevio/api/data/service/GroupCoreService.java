package cn.galvevio.api.data.service;

import cn.galvevio.api.data.model.GroupModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The group source of a follow: which of fromUid's groups hold toUid, kept in a cache service.
 */
public interface GroupCoreService {

    /**
     * Records that toUids were added to fromUid's group gid.
     */
    boolean addGroupSource(long fromUid, long gid, long... toUids);

    /**
     * Records that toUids were removed from fromUid's group gid.
     */
    boolean delGroupSource(long fromUid, long gid, long... toUids);

    /**
     * Forgets the group source of fromUid's follows of toUids.
     */
    boolean delAttForGroupSource(long fromUid, long... toUids);

    /**
     * @return the groups of fromUid that hold toUid; empty when none or toUid is not followed.
     */
    List<GroupModel> getGroupSource(long fromUid, long toUid);

    /**
     * @return by toUid, the groups of fromUid that hold it.
     */
    Map<Long, List<GroupModel>> mutilGetGroupSource(Long fromUid, long... toUids);

    /**
     * @return the special group's gid to those of toUid in it; empty when none is.
     */
    Map<Long, Set<Long>> isExistSpecialGroup(long fromUid, long[] toUid);
}
