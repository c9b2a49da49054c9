package com.weibo.graph.stream.events;

import java.net.SocketAddress;

/**
 * Where an event came from. Origins are ordered by id.
 */
public interface Origin extends Comparable<Origin> {

    Integer id();

    Integer source();

    /** The address that received the change. */
    SocketAddress localAddress();

    /** The address the change was sent from; may be null. */
    SocketAddress remoteAddress();
}
