package cn.galvevio.api.data.service.task;

import cn.galvevio.api.commons.util.ArrayUtil;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.service.AggregateCounterService;
import cn.galvevio.api.data.service.FriendAttentionService;
import cn.galvevio.api.data.service.FriendService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tells for each of several users (the authors of commented statuses) which of the given uids
 * (the commenters) follow that user.
 */
public class CommentBatchCheckHelper {

    /**
     * A user whose follower counter is within the follower list's limit is answered from that
     * list; a bigger one through the followings of the uids checked.
     *
     * @return each valid user of fromuids mapped to the uids of touids that follow it.
     */
    public static Map<Long, Set<Long>> commentBatchCheck(AggregateCounterService aggregateCounterService,
            FriendService friendService, FriendAttentionService friendAttentionService,
            Set<Long> fromuids, Set<Long> touids) {
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>(fromuids.size());
        long[] targets = null;
        for (Long fromuid : fromuids) {
            if (fromuid == null || fromuid <= 0) {
                continue;
            }
            Set<Long> followers = new HashSet<Long>();
            if (aggregateCounterService.getFollowersCounter(fromuid) <= Constants.MAX_FRIEND_CACHE_SIZE) {
                long[] fans = friendService.getFollowerUids(fromuid);
                if (fans != null) {
                    for (long fan : fans) {
                        if (touids.contains(fan)) {
                            followers.add(fan);
                        }
                    }
                }
            } else {
                if (targets == null) {
                    targets = ArrayUtil.toLongArr(touids);
                }
                Set<Long> checked = friendAttentionService.checkFollowers(fromuid, targets);
                if (checked != null) {
                    followers.addAll(checked);
                }
            }
            result.put(fromuid, followers);
        }
        return result;
    }
}
