/*
 * A fixed per-proprietor circle named Ungrouped, with id 0, private visibility, an empty blurb,
 * cover 0 and a constant creation time; only the proprietor varies.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.util.GraphConstans;
import com.weibo.graph.util.Objects;

public class CircleForUnsettledFollowing extends Circle {

    private static final String NAME = "Ungrouped";

    /**
     * 创建一个{@link CircleForUnsettledFollowing}实例
     */
    public final static CircleForUnsettledFollowing circle(Long proprietor) {
        // A null proprietor throws NullPointerException; no range check is made on its value.
        return new CircleForUnsettledFollowing(checkNotNull(proprietor, "proprietor must not be null"));
    }

    private CircleForUnsettledFollowing(Long proprietor) {
        // Null visibility, blurb, cover and time are passed up, but the overrides below return
        // fixed values for those accessors instead of the stored nulls.
        super(0L,
              proprietor,
              NAME,
              null, null, null, null);
    }

    @Override
    public Long id() {
        return 0L;
    }

    @Override
    public Circle.Visibility visibility() {
        return Visibility.VISIBILE_TO_ONLY_MYSELF;
    }

    @Override
    public String blurb() {
        return "";
    }

    @Override
    public Long cover() {
        return 0L;
    }

    @Override
    public Long createAt() {
        return GraphConstans.SINA_WEIBO_MILESTONE;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("proprietor", proprietor())
            .add("name", name())
            .toString();
    }
}
