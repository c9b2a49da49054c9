package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.stream.events.local.MillisecondsTime;

/**
 * A user (target) shown to the source user in the account timeline at a time.
 */
public class ExposureUser extends Relation {

    private static final long serialVersionUID = 1046245718315730119L;

    public static ExposureUser exposureItem(IdUser source, IdUser target, MillisecondsTime time) {
        return new ExposureUser(source, target, checkNotNull(time, "time must not be null"));
    }

    private ExposureUser(IdUser source, IdUser target, MillisecondsTime time) {
        super(source, target, time);
    }
}
