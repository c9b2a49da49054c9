/*
 * A remark event on one target user that adds an optional Alias to the shared parts. The builder
 * collects the target and the alias, and equality adds the alias to the target comparison.
 */
package com.weibo.graph.stream.events.unitevents;

import com.google.common.base.Objects;
import com.weibo.graph.model.Alias;
import com.weibo.graph.stream.events.local.GraphEvent;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.TargetUser;

/**
 * The source user set or reset the remark on the target user.
 */
public class AliasEvent extends GraphUnitEvent<TargetUser> {

    private final Alias alias;

    public static Builder newBuilder() {
        return new Builder();
    }

    private AliasEvent(Builder builder) {
        super(builder);
        // Copied without a null check, since a null alias stands for a reset.
        this.alias = builder.alias;
    }

    /**
     * The remark set; null when it is reset.
     */
    public Alias alias() {
        return alias;
    }

    @Override
    public GraphGenreEnum genre() {
        return GraphGenreEnum.ALIAS;
    }

    @Override
    protected boolean partsEqual(GraphEvent other) {
        // The cast is sound because equals has already matched the classes; Objects.equal treats
        // two nulls as equal and otherwise defers to Alias.equals.
        return super.partsEqual(other) && Objects.equal(alias, ((AliasEvent) other).alias);
    }

    @Override
    public String toString() {
        return toStringHelper().add("alias", alias).toString();
    }

    public static final class Builder extends GraphUnitEvent.Builder<AliasEvent, TargetUser, Builder> {
        private Alias alias;

        private Builder() {
        }

        public Builder setAlias(Alias alias) {
            this.alias = alias;
            return this;
        }

        @Override
        public AliasEvent build() {
            return new AliasEvent(this);
        }
    }
}
