package com.weibo.graph.service;

/**
 * A service that can be degraded at runtime: while degraded its reads answer empty, 0 or false
 * without touching any backend.
 */
public interface ServiceDegradable {

    boolean serviceDegraded();

    void degradeService();

    void restoreService();
}
