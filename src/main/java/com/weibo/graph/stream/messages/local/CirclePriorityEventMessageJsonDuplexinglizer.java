/*
 * Converts a CirclePriorityEvent to and from JSON in the unit-event format, with OrderedCircles as
 * the payload type and nothing added beyond the base parts.
 */
package com.weibo.graph.stream.messages.local;

import com.weibo.graph.model.OrderedCircles;
import com.weibo.graph.stream.events.unitevents.CirclePriorityEvent;

/**
 * Writes and reads a {@link CirclePriorityEvent}.
 */
public class CirclePriorityEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<CirclePriorityEvent, OrderedCircles, CirclePriorityEvent.Builder> {

    public CirclePriorityEventMessageJsonDuplexinglizer() {
        super(CirclePriorityEvent.class, OrderedCircles.class);
    }

    @Override
    protected CirclePriorityEvent.Builder newBuilder() {
        // Gives the base class a fresh builder for each message it reads.
        return CirclePriorityEvent.newBuilder();
    }
}
