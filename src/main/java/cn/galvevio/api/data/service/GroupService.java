package cn.galvevio.api.data.service;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.data.exception.RateLimitException;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.model.GroupInfo;
import cn.galvevio.api.data.model.GroupInfo.Group;
import cn.galvevio.api.data.model.GroupInfo.Group.GroupStatus;
import cn.galvevio.api.data.model.GroupMember;
import cn.galvevio.api.data.model.GroupMember.Member;
import cn.galvevio.api.data.model.SystemGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * A user's groups of followings: the groups and their order, their members, likes and counters,
 * and the reverse membership (who grouped a user). Times are in seconds.
 */
public interface GroupService {

    /**
     * Counts a like of group groupId of toUid, at most once a week per group and owner.
     *
     * @return the new like count, -1 when refused.
     */
    int incrGroupLikeCounter(long toUid, long fromUid, long groupId);

    int getGroupLikeCounters(long fromUid, long groupId);

    Map<Long, Integer> getGroupLikeCounters(long[] groupIds);

    int getGroupMemberCounters(long fromUid, long groupId);

    Map<Long, Integer> getGroupMemberCounters(long[] groupIds);

    /**
     * @return how many members a group of this user may hold.
     */
    int getGroupMemberLimitByUserType(SinaUser sinaUser);

    /**
     * @return a page of the followings of fromUid that are in none of its groups; cursor -1 is the
     *         start.
     */
    AttentionResult<long[]> getUnGroupedMembersUids(long fromUid, long cursor, int count);

    AttentionResult<long[]> getGroupMembersUids(long fromUid, long groupId, long cursor, int count);

    /**
     * @return every member uid of the group, newest first; null when it cannot be read.
     */
    AttentionResult<long[]> getGroupMembersUids(long fromUid, long groupId);

    /**
     * @return the gids of fromUid's groups that hold toUid.
     */
    long[] getUserListedGroups(long fromUid, long toUid);

    /**
     * @return by member uid of toUids, the reason it was added to the group.
     */
    Map<Long, String> getGroupMembersReasons(long fromUid, long groupId, long[] toUids);

    Group getGroup(long fromUid, long groupId);

    /**
     * @return the user's groups in its order, system groups left out.
     */
    GroupInfo getGroups(long fromUid);

    /**
     * @return the gids of the user's groups in its order, system groups included.
     */
    long[] getGroupsId(long fromUid);

    GroupInfo getGroupsByStatus(long fromUid, GroupStatus[] statuses);

    long[] getGroupsIdsByStatus(long fromUid, GroupStatus[] statuses);

    /**
     * @return the gids of groupIds that the user owns.
     */
    long[] groupsBelongToUser(long id, long[] groupIds);

    List<Group> getSystemGroups(long uid);

    boolean createGroup(long uid, Group group);

    /**
     * @return the number of groups created.
     */
    int createGroups(long userId, GroupInfo groups);

    boolean deleteGroup(long uid, long gid);

    boolean changeGroupName(long uid, long gid, String groupName);

    boolean changeGroupStatus(long fromUid, long groupId, GroupStatus status);

    boolean changeGroup(long fromUid, Group groupInfo);

    /**
     * @param gids the order as ",g1,g2".
     */
    boolean createGroupOrder(long uid, String gids);

    boolean updateGroupOrder(long uid, String gids);

    boolean destroyGroupOrder(long uid);

    void clearGroupOrderMC(long uid);

    boolean addGroupMember(long groupId, long fromUid, Member[] toUids, long addTime);

    boolean addGroupMember(long groupId, long fromUid, Member member, long addTime);

    boolean addGroupMember(long groupId, long fromUid, long toUid, String reason, long addTime);

    boolean addGroupMember(long fromUid, Map<Long, Member[]> groupIdsMember, long addTime);

    boolean addGroupMember(long[] groupIds, long fromUid, long toUid, String reason, long addTime);

    GroupMember.Member[] getGroupMembers(long fromUid, long groupId);

    boolean updateGroupMember(long fromUid, long groupId, Member member);

    boolean updateGroupMemberBatch(long fromUid, long groupId, Member[] members);

    boolean removeGroupMember(long gid, long uid, long touid);

    boolean removeGroupMember(long gid, long uid, long[] touids);

    /**
     * Records that fromUid put toUid into its group gid, under flag.
     */
    boolean addGroupMemberReverse(long gid, long toUid, long fromUid, long addTime, int flag);

    boolean delGroupMemberReverse(long gid, long toUid, long fromUid, int flag);

    /**
     * @return a page (at most 2000) of the uids that grouped toUid under flag; null for bad
     *         arguments.
     */
    long[] listGroupMemberReverse(long toUid, int cursor, int count, int flag);

    /**
     * @return a page (at most 2000) of fromUid to gid of the users that grouped toUid under flag.
     */
    Map<Long, Long> getGroupMemberReverse(long toUid, int cursor, int count, int flag);

    int getGroupMemberReverseCounter(long toUid, int flag);

    /**
     * @return up to count entries fromUid to gid with fromUid above lastUid, ascending.
     * @throws RateLimitException when the reads of the reverse membership exceed their rate.
     */
    SortedMap<Long, Long> getGroupMemberReverseFromDb(long toUid, long lastUid, int count, int flag)
            throws RateLimitException;

    /**
     * Brings the cached group of another writer up to date.
     *
     * @param operation 1 added, 0 changed, -1 deleted.
     */
    void clearGroupInfoMC(long uid, Group group, int operation);

    /**
     * Brings the cached members of another writer up to date.
     *
     * @param reasonsMap by member uid, its reason.
     * @param operation 1 added, 0 changed, -1 removed.
     */
    void clearGroupMemberMC(long fromUid, long[] gids, Map<Long, String> reasonsMap, long addtime, int operation);

    /**
     * Removes toUid from the cached members of the group.
     */
    boolean doRemoveMemberInGroup(long fromUid, long groupId, long toUid);

    boolean clearUnGroupCache(long fromUid);

    /**
     * Drops the cached gids of fromUid's groups that hold toUid.
     */
    void clearListedCache(long toUid, long fromUid);

    /**
     * @return by (uid, system group) asked about, whether the uid, a following, can be added to
     *         that system group.
     */
    Map<Map.Entry<Long, SystemGroup>, Boolean> canAddToGroup(long uid, Set<Map.Entry<Long, SystemGroup>> toUidGroupTypSet);
}
