package cn.galvevio.api.data.dao;

import java.util.Map;
import java.util.Set;

/**
 * The group source of a follow: the gids of fromUid's groups that hold toUid.
 */
public interface GroupCoreDao {

    /**
     * @return by toUid, the gids; a toUid in no group is absent.
     */
    Map<Long, Set<Long>> getGroupSource(long fromUid, long[] toUids);

    /**
     * @return the gids, empty when toUid is in no group.
     */
    Set<Long> getGroupSource(long fromUid, long toUid);
}
