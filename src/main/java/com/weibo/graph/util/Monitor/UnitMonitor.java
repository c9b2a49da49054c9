/*
 * Runs the same windowed per-uid ranking as Monitor, but per instance, and UseBaseMonitor keeps
 * one instance per usage type. Each instance has its own counters, list and one-thread scheduler,
 * which the constructor starts. Runs begin five seconds after construction and repeat every twenty
 * seconds. A uid is ranked once it has more than keyNum hits in a window.
 */
package com.weibo.graph.util.Monitor;

import cn.galvevio.api.commons.util.ApiLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生成单元的统计
 *
 */
public class UnitMonitor {
    /**
     * Highest single-window count across all instances. It is updated under the UnitMonitor.class
     * lock because the schedulers of several instances can write it.
     */
    static int maxUserNum = 0;
    static int Hilimit = 20;
    static int keyNum = 3;
    private int avgTime = 0;
    private int totalTime = 0;
    /**
     * Number of top entries averaged. After each run it is clamped to the list size, but never
     * below 5.
     */
    private int topNum = 10;
    private String useType;
    private ArrayList<UserCompare> userSortList = new ArrayList<UserCompare>(100);
    private ConcurrentHashMap<Long, AtomicInteger> hashMap = new ConcurrentHashMap<Long, AtomicInteger>(20000);
    /**
     * The periodic task runs only on this single thread, so two runs of one instance never
     * overlap.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    public UnitMonitor(String type) {
        this.useType = type;
        startMonitor();
    }

    private void startMonitor() {
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
            try {
                long begin = System.currentTimeMillis();
                Set collections = hashMap.keySet();
                ApiLogger.info("useType:" + useType + " num:" + collections.size());
                Iterator itr = collections.iterator();
                while(itr.hasNext()){
                    Long key = (Long)itr.next();
                    // Taken out of the map, so hits arriving later count toward the next window.
                    AtomicInteger value = hashMap.remove(key);
                    if(value.intValue() > keyNum){
                        userSortList.add(new UserCompare(key, value.intValue()));
                    }
                }
                Collections.sort(userSortList);
                for(int ii = 0; ii < userSortList.size(); ii++){
                    if(ii == 0){
                        synchronized (UnitMonitor.class) {
                            maxUserNum = maxUserNum < userSortList.get(ii).getUseNum() ? userSortList.get(ii).getUseNum() : maxUserNum;
                        }
                    }
                    ApiLogger.info("collections useNum:"+ userSortList.get(ii).getUseNum() + "| uid:" + userSortList.get(ii).getUid() + "| topNum:" + topNum);
                    totalTime = totalTime + userSortList.get(ii).getUseNum();
                    // avgTime is set only when the sorted list has at least topNum entries. For
                    // example, topNum 10 with 7 ranked uids leaves avgTime unchanged.
                    if(ii == topNum -1){
                        avgTime = totalTime / topNum;
                        ApiLogger.info("collections avgTime:" + avgTime + " | totalTime:" + totalTime + " | keyNum:" + keyNum + " |type:" +useType);
                        break;
                    }
                }
                // Clamps topNum for the next window: first shrink it to the list size, then raise
                // it to at least 5. For example, 7 ranked uids give 7, and 3 give 3, which is
                // raised to 5. It never grows back above its current value except up to 5.
                topNum = topNum > userSortList.size() ? userSortList.size() : topNum;
                topNum = topNum <= 5 ? 5 : topNum;
                ApiLogger.info("collections topNum:" + topNum + "| userSortList:" + userSortList.size());
                totalTime = 0;
                userSortList.clear();
                long end = System.currentTimeMillis();
                ApiLogger.info("collections  cost:"+(end-begin)+"| maxUserNum:" + maxUserNum);
            } catch (Exception ex) {
                ApiLogger.info("ex:" + ex);
            } finally {
                // Cleared again so that a run that throws does not leave its partial total and
                // list for the next window.
                totalTime = 0;
                userSortList.clear();
            }

            }
        }, 5, 20, TimeUnit.SECONDS);
    }

    public void statistic(long uid) {
        // A new uid gets a counter starting at 0, so this call counts as 1. putIfAbsent hands
        // concurrent first hits the same counter, so none is lost.
        AtomicInteger num = hashMap.get(uid);
        if (null == num) {
            AtomicInteger created = new AtomicInteger(0);
            num = hashMap.putIfAbsent(uid, created);
            if (null == num) {
                num = created;
            }
        }
        num.incrementAndGet();
    }

}
