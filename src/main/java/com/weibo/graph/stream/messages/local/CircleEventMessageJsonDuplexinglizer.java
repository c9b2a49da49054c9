package com.weibo.graph.stream.messages.local;

import com.weibo.graph.model.Circle;
import com.weibo.graph.stream.events.unitevents.CircleEvent;

/**
 * Writes and reads a {@link CircleEvent}; the circle is written as a Circle, whatever its class.
 */
public class CircleEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<CircleEvent, Circle, CircleEvent.Builder> {

    public CircleEventMessageJsonDuplexinglizer() {
        super(CircleEvent.class, Circle.class);
    }

    @Override
    protected CircleEvent.Builder newBuilder() {
        return CircleEvent.newBuilder();
    }
}
