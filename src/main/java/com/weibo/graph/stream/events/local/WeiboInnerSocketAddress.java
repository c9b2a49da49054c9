package com.weibo.graph.stream.events.local;

import static com.google.common.base.Preconditions.checkNotNull;

import java.net.SocketAddress;

/**
 * An address inside the service network, as host text and port; it is never resolved.
 */
public class WeiboInnerSocketAddress extends SocketAddress {

    private static final long serialVersionUID = -3364812826163402563L;

    private final String host;
    private final int port;

    public WeiboInnerSocketAddress(String host, int port) {
        // A null host fails here, which lets equals, hashCode and toString use host without null
        // checks.
        this.host = checkNotNull(host, "host must not be null");
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WeiboInnerSocketAddress)) {
            return false;
        }
        WeiboInnerSocketAddress that = (WeiboInnerSocketAddress) o;
        return port == that.port && host.equals(that.host);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal addresses land in the same
        // hash bucket.
        return 31 * host.hashCode() + port;
    }

    /**
     * host:port, e.g. 127.0.0.1:8080.
     */
    @Override
    public String toString() {
        return host + ':' + port;
    }
}
