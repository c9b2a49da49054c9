/*
 * Runs addBothFriendListSingle or delBothFriendListSingle calls on a BothFriendService in parallel
 * on one static thread pool and sums their integer results. Each public method builds one worker
 * per fromUid, each acting on the single toUid. It then hands the list to invokeAllTask, which
 * waits up to Constants.OP_SOCIAL_GRAPH milliseconds for all of them. The pool is created and
 * registered with StatLog once, when the class loads, and every caller shares it.
 */
package cn.galvevio.api.data.dao.helper;

import cn.galvevio.api.commons.thead.TraceableThreadExecutor;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.service.BothFriendService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BothFriendsDAOHelper {

    private static int keepAliveTime = 60;
    private static TimeUnit keepAliveTimeUnit = TimeUnit.SECONDS;
    private static int minCheckThread = 5;
    private static int maxCheckThread = 20;
    private static int queueSize = 100;

    private static LinkedBlockingQueue<Runnable> queue = null;
    private static ThreadPoolExecutor bothFriendDaoMgetPool = null;

    static {
        queue = new LinkedBlockingQueue<Runnable>(queueSize);
        // Under ThreadPoolExecutor's sizing rules the pool keeps 5 threads and queues up to 100
        // tasks. It grows toward 20 threads only once that queue is full, and idle extra threads
        // end after 60 seconds.
        bothFriendDaoMgetPool = new TraceableThreadExecutor(minCheckThread, maxCheckThread, keepAliveTime,
                keepAliveTimeUnit, queue, new RejectedExecutionHandler() {
                    // Runs a rejected task on the calling thread so its write still happens.
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        if (!executor.isShutdown()) {
                            // A task run here blocks invokeAll's submission loop until it
                            // finishes, so the remaining tasks are submitted later.
                            r.run();
                        }
                    }
                });
        StatLog.registerExecutor("bothFriendDaoMgetPool", bothFriendDaoMgetPool);
    }

    /**
     * Adds toUid for each fromUid with the same addTime and returns the summed worker results. It
     * returns 0 for an empty array or an interrupted wait.
     */
    public static Integer bothFriendInsertDAO(BothFriendService bothFriendService, long[] fromUids, long toUid, long addTime) {
        final int size = fromUids.length;
        List<DaoMWorker> tasksList = new ArrayList<DaoMWorker>(size);
        for (long fromUid : fromUids) {
            DAOMaddWorker worker = new DAOMaddWorker(bothFriendService, fromUid, new long[]{toUid}, addTime);
            tasksList.add(worker);
        }
        return invokeAllTask(tasksList);
    }

    /**
     * Works like the insert path but deletes toUid for each fromUid, and sums the results the same
     * way.
     */
    public static Integer bothFriendDeleteDAO(BothFriendService bothFriendService, long[] fromUids, long toUid) {
        final int size = fromUids.length;
        List<DaoMWorker> tasksList = new ArrayList<DaoMWorker>(size);
        for (long fromUid : fromUids) {
            DAOMdelWorker worker = new DAOMdelWorker(bothFriendService, fromUid, new long[]{toUid});
            tasksList.add(worker);
        }
        return invokeAllTask(tasksList);
    }

    private static Integer invokeAllTask(List<DaoMWorker> tasksList) {
        long startTime = System.currentTimeMillis();
        List<Future<Integer>> futureList = null;
        try {
            // With a timeout, invokeAll cancels any task still unfinished at the deadline and
            // returns only when every future is done. If the wait is interrupted, futureList stays
            // null and the method returns 0.
            futureList = bothFriendDaoMgetPool.invokeAll(tasksList, Constants.OP_SOCIAL_GRAPH, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            ApiLogger.warn("BothFriendsDAOHelper bothFriendDaoMgetPool Interrupted: ", ie);
        }
        Integer result = 0;

        if (futureList != null) {
            for (Future<Integer> ftask : futureList) {
                try {
                    // A cancelled or failed task throws here, is logged and adds nothing, so
                    // workers returning 1, 0 and 1 give a result of 2.
                    Integer ret = ftask.get(100L, TimeUnit.MILLISECONDS);
                    if (ret != null) {
                        result = result + ret;
                    }
                } catch (TimeoutException te) {
                    ApiLogger.warn("BothFriendsDAOHelper DB mget timeout", te);
                } catch (Exception e) {
                    ApiLogger.warn("BothFriendsDAOHelper DB mget error,  error: ", e);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        long useTime = endTime - startTime;

        ApiLogger.info(new StringBuilder(128).append("BothFriendsDAOHelper time use :").append(useTime)
                .append("ms length : ").append(tasksList.size())
                + " result :" + result);

        return result;
    }

    /**
     * Holds the state each worker reads in call(), which the subclass constructors fill in.
     */
    abstract static class DaoMWorker implements Callable<Integer> {
        BothFriendService bothFriendService;
        long fromUid;
        long[] toUids;
    }

    static class DAOMaddWorker extends DaoMWorker {

        long addTime;

        public DAOMaddWorker(BothFriendService bothFriendService, long fromUid, long[] toUids, long addTime) {
            this.bothFriendService = bothFriendService;
            this.fromUid = fromUid;
            this.toUids = toUids;
            this.addTime = addTime;
        }

        @Override
        public Integer call() throws Exception {
            // Each worker passes one fromUid and a one-element toUids array to the service.
            int result = this.bothFriendService.addBothFriendListSingle(this.fromUid, this.toUids, addTime);
            return result;
        }

    }

    static class DAOMdelWorker extends DaoMWorker {

        public DAOMdelWorker(BothFriendService bothFriendService, long fromUid, long[] toUids) {
            this.bothFriendService = bothFriendService;
            this.fromUid = fromUid;
            this.toUids = toUids;
        }

        @Override
        public Integer call() throws Exception {
            int result = this.bothFriendService.delBothFriendListSingle(this.fromUid, this.toUids);
            return result;
        }

    }

}
