/*
 * Builds a tourist's following on a user through the static factory, which rejects a null time and
 * then hands tourist, target and time to the Relation constructor; the private constructor leaves
 * the factory as the only way in.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.stream.events.local.MillisecondsTime;

/**
 * A following of a tourist (source) on a user (target).
 */
public class TouristFollowing extends Relation {

    private static final long serialVersionUID = 5630125744618434385L;

    public static TouristFollowing touristFollowingFor(IdUser tourist, IdUser target, MillisecondsTime time) {
        return new TouristFollowing(tourist, target, checkNotNull(time, "time must not be null"));
    }

    private TouristFollowing(IdUser tourist, IdUser target, MillisecondsTime time) {
        super(tourist, target, time);
    }
}
