/*
 * Inserts rows that pair one toUid with many fromUids, split into callables that can run in
 * parallel. spawnInPieces boxes the uid array, lets the DaoStrategy split it into pieces and wraps
 * each piece in an Operation. Each Operation sends one multi-row INSERT for its piece through the
 * Channel the strategy picks for toUid, and returns the affected-row count.
 */
package cn.galvevio.api.data.dao.helper;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.IpConvert;
import cn.galvevio.api.commons.util.SystemTimer;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.util.FriendshipStatLogUtil;

import com.weibo.graph.util.GenericUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;

public class SingleTableFollowerCreateOperationImpl implements AsyncDAOOperationable<Integer> {
    private final long[] fromUids;
    private final long toUid;
    private final int appId;
    private final String ip;
    private final long addTime;
	private final DaoStrategy<Long, Channel> daoStrategy;

    /**
     * 所有参数不能为null, 除了ip
     */
    public SingleTableFollowerCreateOperationImpl(long[] fromUids, long toUid, int appId, String ip, long addTime,
                                                  DaoStrategy<Long, Channel> daoStrategy) {
        GenericUtil.checkNotNull(fromUids, daoStrategy);
        this.fromUids = fromUids;
        this.toUid = toUid;
        this.appId = appId;
        this.ip = ip;
        this.addTime = addTime;
		this.daoStrategy = daoStrategy;
    }

    @Override
    public List<Callable<Integer>> spawnInPieces() {
        List<Callable<Integer>> tasks = new ArrayList<Callable<Integer>>();
        Long[] autoboxFromUids = (Long[]) GenericUtil.convertPrimitiveArray(this.fromUids, Long.class);
        List<List<Long>> pieces = this.daoStrategy.splitInPieces(autoboxFromUids);

        // Each list returned by splitInPieces becomes one task, and a task for an empty piece
        // returns 0 without touching the database.
        for (List<Long> piece : pieces) {
            Operation option = new Operation(piece, this.toUid, this.appId, this.ip, this.addTime, this.daoStrategy);
            tasks.add(option);
        }

        return tasks;
    }

    /**
     * Holds one piece of fromUids together with the values that every row in that piece shares.
     */
    private static class Operation implements AysncDaoOperation<Integer> {
        private final List<Long> fromUids;
        private final long toUid;
        private final int appId;
        private final String ip;
        private final long addTime;
		private final DaoStrategy<Long, Channel> daoStrategy;

        private Operation(List<Long> fromUids, long toUid, int appId, String ip, long addTime,
                          DaoStrategy<Long, Channel> daoStrategy) {
            this.fromUids = fromUids;
            this.toUid = toUid;
            this.appId = appId;
            this.ip = ip;
            this.addTime = addTime;
			this.daoStrategy = daoStrategy;
        }

        @Override
        public Integer call() throws Exception {
            if (null == this.fromUids || this.fromUids.size() == 0) return 0;

            // Every row is keyed by toUid, so toUid picks the channel its readers look in.
            Channel tunnel = this.daoStrategy.cope(this.toUid);
            int affected = 0;

            try {
                // local mode drops IGNORE from the insert
                affected = tunnel.channel.update(AsyncDAOOperationHelper.createValuesPlaceHolders(this.daoStrategy.replaceSQLBasedOnSplit("local".equals(System.getProperty("MODE")) ? SQL.replace("IGNORE", "") : SQL, tunnel), this.fromUids.size() - 1, 5, true),
                    new PreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            // k runs across all rows at five parameters per uid, so with three
                            // uids the second uid fills parameters 6 to 10 and 15 are bound in
                            // all.
                            int k = 1;
                            for (Long fromUid:Operation.this.fromUids) {
                                ps.setLong(k++, Operation.this.toUid);
                                ps.setLong(k++, fromUid);
                                ps.setInt(k++, Operation.this.appId);
                                ps.setLong(k++, IpConvert.ipToLong(Operation.this.ip));
                                // An addTime of 0 stamps each row with the current time from
                                // SystemTimer, read again for every row.
                                if (0 != Operation.this.addTime) {
                                    ps.setTimestamp(k, new Timestamp(Operation.this.addTime));
                                } else {
                                    ps.setTimestamp(k, new Timestamp(SystemTimer.currentTimeMillis()));
                                }
                                // k advances here, after the branch, so both timestamp branches
                                // share one increment.
                                k++;
                            }
                        }
                    });
            } catch (DataAccessException e) {
                ApiLogger.error(FriendshipStatLogUtil.catenateStatRecord(FriendshipStatLogUtil.FriendshipStatModule.DAO, "Insert a follower for batch users", FriendshipStatLogUtil.FriendshipHallMark.ADD, "DataAccess Exception"), e);
                // Rethrown after logging so that whoever runs this task sees the failure rather
                // than a count.
                throw e;
            }

            // Rows that IGNORE skips as duplicates are not counted in affected.
            return affected;
        }
    }

    /**
     * The {TABLENAME} token is not replaced anywhere in this class itself.
     */
    private static final String SQL = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `appid`, `ip`, `addtime`) VALUES (?, ?, ?, ?, ?)";
}
