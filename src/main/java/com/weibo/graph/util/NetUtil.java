package com.weibo.graph.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetUtil {

    private static final InetAddress LOCALHOST = findLocalhost();

    private NetUtil() {
    }

    private static InetAddress findLocalhost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * The address of this host, or the loopback address when the host name does not resolve.
     */
    public static InetAddress localhost() {
        return LOCALHOST;
    }
}
