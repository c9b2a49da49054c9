/*
 * Counts hits per uid, and every ten seconds turns each window's counts into a ranking on one
 * background thread, which the static initializer starts when the class loads. Each run drains the
 * counter map and keeps uids with more than keyNum hits. It sorts them busiest first, rebuilds
 * hotUid from the head of that list, and logs counts and timings. statistic feeds the counters and
 * the scheduled task consumes them. Every field is static, so one set of counts serves the whole
 * JVM.
 */
package com.weibo.graph.util.Monitor;

import cn.galvevio.api.commons.util.ApiLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Monitor {
    /**
     * Total statistic calls in the current window. It is only logged, and it is zeroed after every
     * run.
     */
    static AtomicInteger accessNum =new AtomicInteger(0);
    /**
     * Largest single-window count seen so far. It is never reset, so it only grows.
     */
    static int maxUserNum = 0;
    static int avgTime = 0;
    static int totalTime = 0;
    /**
     * A uid needs more than this many hits in one window to be ranked.
     */
    static int keyNum = 10;
    /**
     * How many ranked uids go into hotUid. It is recomputed each run from its previous value and
     * the list size.
     */
    static int topNum = 30;
    static ArrayList<UserCompare> userSortList = new ArrayList<UserCompare>(100);
    static ConcurrentHashMap<Long, AtomicInteger> hashMap = new ConcurrentHashMap<Long, AtomicInteger>(80000);
    static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    public static Set<Long> hotUid = new HashSet<Long>();

    static {
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
            try {
                long begin = System.currentTimeMillis();
                Set collections = hashMap.keySet();
                ApiLogger.info("collections size:" + collections.size() + "  accessNum:" + accessNum.intValue());
                Iterator itr = collections.iterator();
                while(itr.hasNext()){
                    Long key = (Long)itr.next();
                    // Each window starts counting from zero: the uid's counter is taken out of the
                    // map, so hits arriving later start a fresh counter for the next window.
                    AtomicInteger value = hashMap.remove(key);
                    if(value.intValue() > keyNum){
                        userSortList.add(new UserCompare(key, value.intValue()));
                    }
                }
                Collections.sort(userSortList);
                hotUid.clear();
                // Worked cases. With the previous value 30 and 50 ranked uids, 30 is not above 50
                // and 50/3 = 16 is not above 100, so topNum = 20 + 30/3 = 30. With 400 ranked
                // uids, 400/3 = 133 gives 150. With 12 ranked uids, topNum drops to 12.
                topNum = topNum > userSortList.size() ? userSortList.size() : userSortList.size()/3 > 100 ? 150 : 20 + (userSortList.size() - 20) / 3;
                for(int ii = 0; ii < userSortList.size(); ii++){
                    hotUid.add(userSortList.get(ii).getUid());
                    if(ii == 0){
                        // The list is sorted busiest first, so index 0 holds this window's highest
                        // count.
                        maxUserNum = maxUserNum < userSortList.get(ii).getUseNum() ? userSortList.get(ii).getUseNum() : maxUserNum;
                    }
                    ApiLogger.info("collections useNum:"+ userSortList.get(ii).getUseNum() + "| uid:" + userSortList.get(ii).getUid() + "| topNum:" + ii);
                    totalTime += userSortList.get(ii).getUseNum();
                    // avgTime changes only when the list reaches topNum entries; otherwise the
                    // previous average stays.
                    if(ii == topNum -1){
                        avgTime = totalTime / topNum;
                        ApiLogger.info("collections avgTime:" + avgTime + " | totalTime:" + totalTime + " | keyNum:" + keyNum);
                        break;
                    }
                }
                ApiLogger.info("collections topNum:" + topNum + "| userSortList:" + userSortList.size());
                totalTime = 0;
                userSortList.clear();
                long end = System.currentTimeMillis();
                ApiLogger.info("collections  cost:"+(end-begin)+"| maxUserNum:" + maxUserNum);
            } catch (Exception ex) {
                ApiLogger.info("Monitor error:" + ex);
            } finally {
                // Also reset here so that a run that throws does not carry its partial total and
                // list into the next window.
                totalTime = 0;
                userSortList.clear();
                accessNum.set(0);
            }

            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    public static void statistic(long uid) {
        try {
            accessNum.incrementAndGet();
            AtomicInteger num = hashMap.get(uid);
            if (null == num) {
                num = new AtomicInteger(1);
                // putIfAbsent settles races on a new uid: the losing thread drops its fresh
                // counter and increments the one already stored.
                AtomicInteger existNum = hashMap.putIfAbsent(uid, num);
                if (existNum != null) {
                    existNum.incrementAndGet();
                }
            } else {
                num.incrementAndGet();
            }
        } catch (Exception ex) {
            ApiLogger.info("statistic ex:" + ex);
        }
    }

}
