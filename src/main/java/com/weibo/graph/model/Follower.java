package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.stream.events.local.MillisecondsTime;

import javax.annotation.Nullable;

/**
 * A follower item: the target user follows the source user. The app the follow came from (its
 * app origin) is null until an app origin service fills it in; it is not compared in equals.
 */
public class Follower extends Relation {

    private static final long serialVersionUID = -1830529536713812452L;

    private final Integer appOrigin;

    public static Follower followerFor(IdUser source, IdUser target, MillisecondsTime time) {
        return new Follower(source, target, checkNotNull(time, "time must not be null"), null);
    }

    /**
     * Key-only item (time null), used as a lookup probe or for removal.
     */
    public static Follower followerItem(IdUser source, IdUser target) {
        return new Follower(source, target, null, null);
    }

    private Follower(IdUser source, IdUser target, @Nullable MillisecondsTime time, @Nullable Integer appOrigin) {
        super(source, target, time);
        this.appOrigin = appOrigin;
    }

    /**
     * A copy of this follower that came from the given app.
     */
    public Follower withAppOrigin(@Nullable Integer appOrigin) {
        return new Follower(source(), target(), time(), appOrigin);
    }

    @Nullable
    public Integer appOrigin() {
        return appOrigin;
    }

    @Override
    public String toString() {
        return toStringHelper().add("appOrigin", appOrigin).toString();
    }
}
