package cn.galvevio.api.data.service.task;

import cn.galvevio.api.commons.thead.TraceableThreadExecutor;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.service.FriendAttentionService;
import cn.galvevio.api.data.storage.redis.FriendRedisCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Checks in parallel which of many uids follow one uid: each uid's own followings are asked, from
 * Redis first and, when Redis does not hold them, through the attention service (database).
 */
public class CountDownLatchAttentionHelper {

    private static final ThreadPoolExecutor checkFollowingPool = new TraceableThreadExecutor(10, 50, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(2000), new ThreadPoolExecutor.CallerRunsPolicy());

    static {
        StatLog.registerExecutor("checkFollowingPool", checkFollowingPool);
    }

    /**
     * Waits at most Constants.OP_SOCIAL_GRAPH ms; a uid whose check fails or is not done by then is
     * left out.
     *
     * @return those of touids that follow fromuid
     */
    public static Set<Long> checkFollowingAsync(final FriendAttentionService attentionService,
            final FriendRedisCache friendRedisCache, long[] touids, final long fromuid) {
        final Set<Long> result = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        final CountDownLatch latch = new CountDownLatch(touids.length);
        for (final long touid : touids) {
            checkFollowingPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Set<Long> followed = friendRedisCache.isFriends(touid, new long[] { fromuid });
                        if (followed == null) {
                            followed = attentionService.checkFriends(touid, fromuid);
                        }
                        if (followed.contains(fromuid)) {
                            result.add(touid);
                        }
                    } catch (RuntimeException e) {
                        ApiLogger.warn(new StringBuilder(64).append("checkFollowingAsync failed, uid: ").append(touid), e);
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        try {
            if (!latch.await(Constants.OP_SOCIAL_GRAPH, TimeUnit.MILLISECONDS)) {
                ApiLogger.warn(new StringBuilder(64).append("checkFollowingAsync timeout, fromuid: ").append(fromuid));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // a copy, which late checks do not change
        return new HashSet<Long>(result);
    }
}
