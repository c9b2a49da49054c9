package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.data.keylist.KeyListServiceImpl;
import cn.galvevio.api.data.service.FansHBaseService;
import cn.galvevio.api.data.service.FansHbaseRPC;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.util.HbaseUtil;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Reads the fan rows {@link FansHbaseRPCImpl} writes: row HbaseUtil.getHBaseRowKey(followed uid),
 * columns (Long.MAX_VALUE - follow time, fan uid), so the newest fan comes first. The paged read is
 * FansHbaseRPC's.
 */
public class FansHBaseServiceImpl implements FansHBaseService {

    private KeyListServiceImpl involveKeyListService;

    private FansHbaseRPC fansHbaseRPC;

    @Override
    public UserAttentions getFans(long uid, int cursor, int count) {
        return fansHbaseRPC.getFansByCount(uid, cursor, count);
    }

    @Override
    public UserAttentions getFansByKey(long uid, long filterUid, long cursor, int offset, int count) {
        // the column after (cursor, filterUid): the next uid at the same time
        byte[] low = HbaseUtil.getByte(Long.MAX_VALUE - cursor, filterUid == 0 ? 0 : filterUid + 1);
        return getFansBetweenKeys(uid, low, null, offset, count);
    }

    @Override
    public UserAttentions getFansBetweenKeys(long uid, byte[] lowKey, byte[] highKey, int offset, int count) {
        return toAttentions(uid, involveKeyListService.range(HbaseUtil.getHBaseRowKey(uid), lowKey, highKey, offset, count));
    }

    @Override
    public long[] getFansByRegTime(long uid, long regTime, int count) {
        // the columns of the fans who followed at regTime or later end before (MAX - regTime + 1)
        byte[] high = regTime <= 0 ? null : HbaseUtil.getByte(Long.MAX_VALUE - regTime + 1, 0L);
        UserAttentions fans = getFansBetweenKeys(uid, null, high, 0, Integer.MAX_VALUE);
        if (fans == null) {
            return null;
        }
        long[] all = fans.getAttentions();
        long[] earliest = new long[Math.min(count, all.length)];
        for (int i = 0; i < earliest.length; i++) {
            earliest[i] = all[all.length - 1 - i];
        }
        return earliest;
    }

    /**
     * The fans in column order; lastAddtime is the follow time of the last one. Null for a failed
     * read.
     */
    private static UserAttentions toAttentions(long uid, List<Map.Entry<byte[], byte[]>> columns) {
        if (columns == null) {
            return null;
        }
        long[] uids = new long[columns.size()];
        long[] times = new long[columns.size()];
        for (int i = 0; i < uids.length; i++) {
            ByteBuffer column = ByteBuffer.wrap(columns.get(i).getKey());
            times[i] = Long.MAX_VALUE - column.getLong();
            uids[i] = column.getLong();
        }
        return new UserAttentions(uid, uids, times, uids.length, times.length > 0 ? times[times.length - 1] : 0L);
    }

    public void setInvolveKeyListService(KeyListServiceImpl involveKeyListService) {
        this.involveKeyListService = involveKeyListService;
    }

    public void setFansHbaseRPC(FansHbaseRPC fansHbaseRPC) {
        this.fansHbaseRPC = fansHbaseRPC;
    }
}
