package cn.galvevio.api.data.dao;

import cn.galvevio.api.data.model.GroupInfo;
import cn.galvevio.api.data.model.GroupInfo.Group;
import cn.galvevio.api.data.model.GroupMember;
import cn.galvevio.api.data.model.GroupMember.Member;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.springframework.dao.DataAccessException;

/**
 * The groups of a user (info), their order, their members, and the reverse membership (who put a
 * user into a group). Times are in seconds; an addTime of 0 means now.
 */
public interface GroupDao {

    /**
     * @return the user's groups ordered by add time.
     */
    GroupInfo getGroups(long uid) throws DataAccessException;

    /**
     * @return the gids of the user's stored order, empty when none is stored.
     */
    LinkedList<Long> getGroupsOrder(long uid) throws DataAccessException;

    /**
     * @return the group, or null when the user has no such group.
     */
    Group getGroupById(long fromUid, long groupId) throws DataAccessException;

    /**
     * @return one group per requested id in request order, an empty group for a missing id.
     */
    List<Group> getGroupsByIds(long fromUid, Long[] groupIds) throws DataAccessException;

    /**
     * @return the earliest member of the group, 0 when it has none.
     */
    long getGroupFirstMember(long fromUid, long groupId) throws DataAccessException;

    boolean addGroup(long fromUid, Group group) throws DataAccessException;

    /**
     * @return the number of rows inserted.
     */
    int addGroups(long userId, GroupInfo groups) throws DataAccessException;

    boolean updateGroup(long fromUid, Group group) throws DataAccessException;

    boolean updateGroupName(long uid, long gid, String name) throws DataAccessException;

    boolean updateGroupStatus(long fromUid, long groupId, int status) throws DataAccessException;

    boolean delGroup(long uid, long gid) throws DataAccessException;

    /**
     * @param gids the order as ",g1,g2".
     */
    boolean addGroupOrder(long uid, String gids) throws DataAccessException;

    boolean updateGroupOrder(long uid, String gids) throws DataAccessException;

    boolean delGroupOrder(long uid) throws DataAccessException;

    boolean addGroupToOrder(long fromUid, long groupId) throws DataAccessException;

    boolean addGroupsToOrder(long userId, GroupInfo groups) throws DataAccessException;

    boolean removeGroupFromOrder(long fromUid, long groupId) throws DataAccessException;

    GroupMember getGroupMembers(long uid, long groupId) throws DataAccessException;

    /**
     * @return the distinct member uids of all the user's groups.
     */
    Set<Long> getGroupMember(long uid) throws DataAccessException;

    /**
     * @param uids the owner first, then the members asked about.
     * @return by member uid, the owner's gids that hold it.
     */
    Map<Long, List<Long>> getListedGroups(Long[] uids) throws DataAccessException;

    boolean addMember(long groupId, long fromUid, long toUid, String reason, long addTime) throws DataAccessException;

    /**
     * @return the number of rows inserted, one per group.
     */
    int addMember(long[] groupIds, long fromUid, long toUid, String reason, long addTime) throws DataAccessException;

    /**
     * @return the number of rows inserted, one per member.
     */
    int addMember(long groupId, long fromUid, Member[] toUids, long addTime) throws DataAccessException;

    /**
     * @return the number of rows inserted, one per member of each group.
     */
    int addMember(long fromUid, Map<Long, Member[]> groupIdsMember, long addTime) throws DataAccessException;

    boolean updateMember(long fromUid, long groupId, Member member) throws DataAccessException;

    boolean updateMemberBatch(long fromUid, long groupId, Member[] members) throws DataAccessException;

    /**
     * @param touids null for every member of the group.
     */
    boolean delMember(long gid, long uid, long[] touids) throws DataAccessException;

    boolean delMember(long gid, long uid, long touid) throws DataAccessException;

    boolean addMemberReverse(long groupId, long toUid, long fromUid, long addTime, int flag);

    boolean delMemberReverse(long groupId, long toUid, long fromUid);

    /**
     * @return a page of fromUid to gid of the users that grouped toUid with this flag.
     */
    Map<Long, Long> listMemberReverse(long toUid, int cursor, int count, int flag);

    /**
     * @return up to count entries fromUid to gid with fromUid above lastUid, ascending.
     */
    SortedMap<Long, Long> listMemberReverseOrderbyUid(long toUid, long lastUid, int count, int flag);
}
