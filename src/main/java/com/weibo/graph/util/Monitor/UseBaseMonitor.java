/*
 * Routes each hit to the UnitMonitor for its usage type, creating that monitor on first use.
 * Creation is checked again under a lock on the map, so each type gets one monitor and one
 * scheduler thread. A null useType throws NullPointerException from ConcurrentHashMap.
 */
package com.weibo.graph.util.Monitor;

import java.util.concurrent.ConcurrentHashMap;

/**
 *基于名称的统计
 *
 */
public class UseBaseMonitor {

    static ConcurrentHashMap<String, UnitMonitor> useBaseMap = new ConcurrentHashMap<String, UnitMonitor>(20);

    public static void statistic(long uid, String useType) {
        UnitMonitor monitor = useBaseMap.get(useType);
        if (null == monitor) {
            synchronized (useBaseMap) {
                // another thread may have created it meanwhile
                monitor = useBaseMap.get(useType);
                if (null == monitor) {
                    monitor = new UnitMonitor(useType);
                    useBaseMap.put(useType, monitor);
                }
            }
        }

        monitor.statistic(uid);
        useBaseMap.put(useType, monitor);
    }

}
