package com.weibo.graph.stream.events;

/**
 * A change of the graph: what happened ({@link #action()}), whose relation changed
 * ({@link #source()}) and where the change came from ({@link #origin()}).
 */
public interface Event {

    Happening action();

    Source source();

    Origin origin();
}
