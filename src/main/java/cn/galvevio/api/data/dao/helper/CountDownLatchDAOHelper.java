/*
 * Calls FollowingDao.checkFriend(fromUid, toUid) for each uid in a list, in parallel on a static
 * thread pool, and merges the answers into one map keyed by fromUid. The pool is built and
 * registered with StatLog when the class loads. followingMgetFromDAO builds one worker per uid and
 * waits up to Constants.OP_SOCIAL_GRAPH milliseconds for all of them. A uid whose check fails, is
 * cancelled or is dropped by the pool simply has no key in the returned map.
 */
package cn.galvevio.api.data.dao.helper;

import cn.galvevio.api.commons.thead.TraceableThreadExecutor;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.FollowingDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CountDownLatchDAOHelper {

    private static int keepAliveTime = 60;
    private static TimeUnit keepAliveTimeUnit = TimeUnit.SECONDS;
    private static int minCheckThread = 20;
    private static int maxCheckThread = 100;
    private static int queueSize = 2000;

    private static LinkedBlockingQueue<Runnable> queue = null;
    private static ThreadPoolExecutor daoMgetPool = null;

    static {
        queue = new LinkedBlockingQueue<Runnable>(queueSize);
        daoMgetPool = new TraceableThreadExecutor(minCheckThread, maxCheckThread, keepAliveTime,
                keepAliveTimeUnit, queue, new RejectedExecutionHandler() {
                    // Leaves a rejected task unrun, so its future never completes; invokeAll waits
                    // until the deadline and then cancels it.
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    }
                });
        StatLog.registerExecutor("daoMgetPool", daoMgetPool);
    }

    /**
     * Duplicate uids in fromUids collapse into one key, and an empty list returns an empty map.
     */
    public static Map<Long, Boolean> followingMgetFromDAO(FollowingDao followingDao, List<Long> fromUids, long toUid) {
        long startTime = System.currentTimeMillis();
        final int size = fromUids.size();
        List<Future<Map<Long, Boolean>>> futrueList = new ArrayList<Future<Map<Long, Boolean>>>(size);
        List<DAOMgetWorker> tasksList = new ArrayList<DAOMgetWorker>(size);

        for (long fromUid : fromUids) {
            DAOMgetWorker worker = new DAOMgetWorker(followingDao, fromUid, toUid);
            tasksList.add(worker);
        }

        try {
            // If the wait is interrupted, futrueList keeps its empty initial list, so the loop
            // below does nothing and an empty map is returned.
            futrueList = daoMgetPool.invokeAll(tasksList, Constants.OP_SOCIAL_GRAPH, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e1) {
            ApiLogger.warn(new StringBuilder(64).append("CountDownLatchDAOHelper daoMgetPllo Interrupted: ").append(e1.getMessage()));
            e1.printStackTrace();
        }

        Map<Long, Boolean> result = new HashMap<Long, Boolean>(size);

        for (Future<Map<Long, Boolean>> ftask : futrueList) {
            try {
                // After a timed invokeAll every future is done, so this call returns at once or
                // throws for a cancelled or failed task, which is then logged and skipped.
                Map<Long, Boolean> ret = ftask.get(10L, TimeUnit.MILLISECONDS);
                if (ret != null) {
                    result.putAll(ret);
                }
            } catch (TimeoutException ex) {
                if (ftask != null) {
                    ftask.cancel(true);
                }
                ApiLogger.warn("CountDownLatchDAOHelper DB mget timeout");
            } catch (Exception e) {
                ApiLogger.warn(new StringBuilder(64).append("CountDownLatchDAOHelper DB mget error,  error: ").append(e.getMessage()));
            }
        }

        long endTime = System.currentTimeMillis();
        long useTime = endTime - startTime;

        ApiLogger.info(new StringBuilder(128).append("CountDownLatchDAOHelper time use :").append(useTime)
                .append("ms length : ").append(size));

        return result;
    }

    /**
     * Wraps one checkFriend call in a single-entry map so its result can be merged with putAll.
     */
    static class DAOMgetWorker implements Callable<Map<Long, Boolean>> {

        FollowingDao followingDao;
        long fromUid;
        long toUid;

        public DAOMgetWorker(FollowingDao followingDao, long fromUid, long toUid) {
            this.followingDao = followingDao;
            this.fromUid = fromUid;
            this.toUid = toUid;
        }

        @Override
        public Map<Long, Boolean> call() throws Exception {
            Boolean isFriend = this.followingDao.checkFriend(fromUid, toUid);
            Map<Long, Boolean> result = new HashMap<Long, Boolean>(1);
            result.put(fromUid, isFriend);
            return result;
        }
    }

}
