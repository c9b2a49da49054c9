package com.weibo.graph.stream.events.local;

import com.weibo.graph.stream.events.Event;
import com.weibo.graph.stream.events.polymerevents.BlockPolyEvent;
import com.weibo.graph.stream.events.polymerevents.FollowerPolyEvent;
import com.weibo.graph.stream.events.polymerevents.FollowingPolyEvent;
import com.weibo.graph.stream.events.polymerevents.MaskPolyEvent;
import com.weibo.graph.stream.events.polymerevents.PrivatePolyEvent;
import com.weibo.graph.stream.events.unitevents.AliasEvent;
import com.weibo.graph.stream.events.unitevents.BlockEvent;
import com.weibo.graph.stream.events.unitevents.CircleEvent;
import com.weibo.graph.stream.events.unitevents.CircleMemberEvent;
import com.weibo.graph.stream.events.unitevents.CirclePriorityEvent;
import com.weibo.graph.stream.events.unitevents.FollowerEvent;
import com.weibo.graph.stream.events.unitevents.FollowingEvent;
import com.weibo.graph.stream.events.unitevents.IntimateEvent;
import com.weibo.graph.stream.events.unitevents.MaskEvent;
import com.weibo.graph.stream.events.unitevents.PrivateEvent;

/**
 * The kind of relation an event changes, with the event classes of that kind: the one on a single
 * target and, where there is one, the one on many targets.
 */
public enum GraphGenreEnum {
    FOLLOWING(1, FollowingEvent.class, FollowingPolyEvent.class),
    FOLLOWER(2, FollowerEvent.class, FollowerPolyEvent.class),
    PRIVATE(3, PrivateEvent.class, PrivatePolyEvent.class),
    MASK(4, MaskEvent.class, MaskPolyEvent.class),
    BLOCK(5, BlockEvent.class, BlockPolyEvent.class),
    ALIAS(6, AliasEvent.class, null),
    CIRCLE(7, CircleEvent.class, null),
    CIRCLE_MEMBER(8, CircleMemberEvent.class, null),
    CIRCLE_PRIORITY(9, CirclePriorityEvent.class, null),
    INTIMATE(10, IntimateEvent.class, null);

    /**
     * The code in messages; separate from ordinal(), so reordering constants does not change it.
     */
    private final int value;
    private final Class<? extends Event> unitEvent;
    private final Class<? extends Event> polymerEvent;

    GraphGenreEnum(int value, Class<? extends Event> unitEvent, Class<? extends Event> polymerEvent) {
        this.value = value;
        this.unitEvent = unitEvent;
        this.polymerEvent = polymerEvent;
    }

    public int value() {
        return value;
    }

    public Class<? extends Event> unitEvent() {
        return unitEvent;
    }

    /**
     * Null for a kind that has no event on many targets.
     */
    public Class<? extends Event> polymerEvent() {
        return polymerEvent;
    }

    /**
     * An unknown code gives null.
     */
    public static GraphGenreEnum valueOf(int value) {
        for (GraphGenreEnum genre : values()) {
            if (genre.value == value) {
                return genre;
            }
        }
        return null;
    }
}
