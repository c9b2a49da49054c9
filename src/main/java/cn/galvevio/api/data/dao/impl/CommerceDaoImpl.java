/*
 * Exposes follower reads by forwarding each call unchanged to a FansDao fixed when the object is
 * built, so results, nulls and exceptions are whatever that delegate produces. Follower writes
 * (add and delete, single, batch and uninterruptible) and the two time-windowed getFollowers
 * overloads are not served here; they throw UnsupportedOperationException whose message names this
 * class and the signature. Instances come only from the nested Builder, because the constructor is
 * private and reads its delegate from the builder.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.data.dao.CommerceDao;
import cn.galvevio.api.data.dao.FansDao;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipCarrier;

import com.weibo.graph.util.GenericUtil;

import java.util.Map;

import org.springframework.dao.DataAccessException;

public class CommerceDaoImpl implements CommerceDao {

    /**
     * Sole way to create a CommerceDaoImpl; it captures the FansDao delegate up front so build()
     * can be called repeatedly, each call returning a new wrapper around the same delegate.
     */
    public static class Builder implements cn.galvevio.api.data.dao.helper.Builder<CommerceDaoImpl> {
        private final FansDao proxyDao;

        /**
         * The delegate goes through GenericUtil.checkNotNull before being stored, so a missing
         * FansDao is caught here rather than on the first forwarded call.
         */
        public Builder(FansDao proxyDao) {
            this.proxyDao = GenericUtil.checkNotNull(proxyDao);
        }

        @Override
        public CommerceDaoImpl build() {
            return new CommerceDaoImpl(this);
        }
    }

    /**
     * Delegate that receives every supported call; it is final and shared by all calls on this
     * instance.
     */
    private final FansDao proxyDao;

    /**
     * Private so construction always goes through Builder, which has already checked the delegate.
     */
    private CommerceDaoImpl(Builder builder) {
        this.proxyDao = builder.proxyDao;
    }

    @Override
    public boolean checkFan(long fromUid, long toUid) {
        return proxyDao.checkFan(fromUid, toUid);
    }

    @Override
    public Map<Long, Long> getFollowers(long id) {
        return proxyDao.getFollowers(id);
    }

    @Override
    public long[] getFollowers(long id, int startAt, int count) {
        return proxyDao.getFollowers(id, startAt, count);
    }

    @Override
    public UserFriendShipCarrier getFans(long id, int startAt, int fetchCount)
            throws IllegalArgumentException, DataAccessException {
        return proxyDao.getFans(id, startAt, fetchCount);
    }

    @Override
    public long[] getFollowersForeMost(long id, int count) {
        return proxyDao.getFollowersForeMost(id, count);
    }

    @Override
    public UserFriendShipCarrier getFansAttributes(long id) {
        return proxyDao.getFansAttributes(id);
    }

    @Override
    public int getFollowersCount(long id) {
        return proxyDao.getFollowersCount(id);
    }

    @Override
    public int queryFollowersCountAtGivenTimestamp(long user, long millisecondsTimestamp) {
        return proxyDao.queryFollowersCountAtGivenTimestamp(user, millisecondsTimestamp);
    }

    @Override
    public UserFriendShipCarrier getFollowers(long id, long[] followers) throws DataAccessException {
        return proxyDao.getFollowers(id, followers);
    }

    @Override
    public UserAttentions getFollowersByCursor(long user, Long cursor, int fetchCount,
            Long userForFiltering) {
        return proxyDao.getFollowersByCursor(user, cursor, fetchCount, userForFiltering);
    }


    @Override
    public UserAttentions getFollowersByPage(long uid, long cursor, int count, long filterUid) {
        return proxyDao.getFollowersByPage(uid, cursor, count, filterUid);
    }

    /**
     * Time-windowed reads are not forwarded to the delegate; callers must use another overload or
     * another DAO.
     */
    public UserFriendShipCarrier getFollowers(long uid, long startTime, int cursor, int count) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement getFollowers(long, long, int, int)");
    }

    /**
     * Writes are refused outright, so this wrapper never changes follower data.
     */
    public boolean addFollower(long fromUid, long toUid, int appid, String ip, long addTime) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement addFollower(long, long, int, String, long)");
    }

    public boolean delFollower(long fromUid, long toUid) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement delFollower(long, long)");
    }

    public int addFollowers(long[] fromUids, long toUid, int appId, String ip, long addTime) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement addFollowers(long[], long, int, String, long)");
    }

    public int addFollowersUninterruptibly(long[] fromUids, long toUid, int appId, String ip,
            long addTime) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement addFollowersUninterruptibly(long[], long, int, String, long)");
    }

    public int addFollowers(long fromUid, long[] toUids, int appId, String ip, long addTime) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement addFollowers(long, long[], int, String, long)");
    }

    public int delFollowers(long fromUid, long[] toUids) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement delFollowers(long, long[])");
    }

    public int delFollowers(long[] fromUids, long toUid) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement delFollowers(long[], long)");
    }

    public int delFollowersUninterruptibly(long[] fromUids, long toUid) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement delFollowersUninterruptibly(long[], long)");
    }

    /**
     * The start and end time variant is refused like its four-argument sibling.
     */
    public UserFriendShipCarrier getFollowers(long id, long startTime, long endTime,
            int cursor, int count) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " hasn't implement getFollowers(long, long,long, int, int)");
    }

    /**
     * Like the other supported reads, this forwards to the delegate with no caching or conversion.
     */
    @Override
    public UserAttentions getFollowersByAddtime(long uid, long timestamp, int count) {
        return proxyDao.getFollowersByAddtime(uid, timestamp, count);
    }

    @Override
    public long getLimitFollowAddtime(long uid, int limit) {
        return proxyDao.getLimitFollowAddtime(uid, limit);
    }

    @Override
    public UserAttentions getFollowersByTimes(long uid, long startTime, long endTime) {
        return proxyDao.getFollowersByTimes(uid, startTime, endTime);
    }

    @Override
    public UserAttentions getTheFirstFollowerst(long id) {
        return proxyDao.getTheFirstFollowerst(id);
    }
}
