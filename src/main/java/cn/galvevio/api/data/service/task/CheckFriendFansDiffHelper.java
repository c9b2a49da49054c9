package cn.galvevio.api.data.service.task;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.service.impl.FriendServiceImpl;

/**
 * Called when a read of a user's fan row met the same fan twice: the row is reconciled with the
 * followings, so that the stale fan columns are deleted.
 */
public class CheckFriendFansDiffHelper {

    /**
     * A failure is only logged, so the read that found the duplicates still answers.
     */
    public static void checkFolleringFansDiff(FriendServiceImpl friendService, long uid) {
        try {
            friendService.checkFollowingFansDiff(uid);
        } catch (Exception e) {
            ApiLogger.error("checkFollowingFansDiff failed, uid = " + uid, e);
        }
    }
}
