/*
 * Keeps the followings of one tourist as a Relations list that is built only through forTourist,
 * which rejects a null tourist.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Followings of one tourist.
 */
public class TouristFollowings extends Relations<TouristFollowing> {

    private static final long serialVersionUID = -2154335213577403170L;

    public static TouristFollowings forTourist(IdUser tourist, int initialCapacity) {
        return new TouristFollowings(checkNotNull(tourist, "tourist must not be null"), initialCapacity);
    }

    private TouristFollowings(IdUser tourist, int initialCapacity) {
        super(tourist, initialCapacity);
    }

    /**
     * The same user as source(), so every following added to this list must have this tourist as
     * its source.
     */
    public IdUser tourist() {
        return source();
    }
}
