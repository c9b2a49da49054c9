package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A mute (mask) the source user set on the target user in one scope. Mutes are equal when source,
 * target and scope are equal; the time is not compared.
 */
public class Mute extends Relation {

    private static final long serialVersionUID = 7296581404637736282L;

    /**
     * Where a mute applies. The unique id is the byte stored as the mute's flag. A mute in the
     * bidirectional scope BI_FOLLOWINGS also stands as the target muting the source in
     * BI_DIRECTIONAL_BI_FOLLOWINGS.
     */
    public enum Scope {
        /** Followings hidden from the feed. */
        FOLLOWINGS((byte) 1),
        /** Mutual followings hidden from the mutual list, in both directions. */
        BI_FOLLOWINGS((byte) 3),
        /** The reverse side of BI_FOLLOWINGS: the target hid the source. */
        BI_DIRECTIONAL_BI_FOLLOWINGS((byte) 4),
        PAGES((byte) 5),
        ACCOUNT_TIME_LINE((byte) 6);

        private final byte uniqueId;

        Scope(byte uniqueId) {
            this.uniqueId = uniqueId;
        }

        public byte uniqueId() {
            return uniqueId;
        }

        /**
         * An unknown id gives null.
         */
        @Nullable
        public static Scope getByUniqueId(byte uniqueId) {
            for (Scope scope : values()) {
                if (scope.uniqueId == uniqueId) {
                    return scope;
                }
            }
            return null;
        }

        /**
         * Whether a mute in this scope also stores the reverse mute in {@link #biDirectional()}.
         */
        public boolean isBiDirectional() {
            return this == BI_FOLLOWINGS;
        }

        /**
         * The scope of the reverse mutes: BI_FOLLOWINGS and BI_DIRECTIONAL_BI_FOLLOWINGS name each
         * other; the other scopes have none (null).
         */
        @Nullable
        public Scope biDirectional() {
            switch (this) {
                case BI_FOLLOWINGS:
                    return BI_DIRECTIONAL_BI_FOLLOWINGS;
                case BI_DIRECTIONAL_BI_FOLLOWINGS:
                    return BI_FOLLOWINGS;
                default:
                    return null;
            }
        }

        /**
         * The scopes whose mutes all apply where this scope applies: hiding from the mutual list
         * also takes the followings hidden from the feed and the reverse mutes.
         */
        public List<Scope> accumulativeScopes() {
            switch (this) {
                case BI_FOLLOWINGS:
                    return ImmutableList.of(FOLLOWINGS, BI_FOLLOWINGS, BI_DIRECTIONAL_BI_FOLLOWINGS);
                default:
                    return ImmutableList.of(this);
            }
        }
    }

    private final Scope scope;

    public static Mute maskFor(IdUser source, IdUser target, Scope scope, MillisecondsTime time) {
        return new Mute(source, target, scope, checkNotNull(time, "time must not be null"));
    }

    /**
     * Key-only mute (time null), used as a lookup probe or for removal.
     */
    public static Mute maskItem(IdUser source, IdUser target, Scope scope) {
        return new Mute(source, target, scope, null);
    }

    private Mute(IdUser source, IdUser target, Scope scope, @Nullable MillisecondsTime time) {
        super(source, target, time);
        this.scope = checkNotNull(scope, "scope must not be null");
    }

    public Scope scope() {
        return scope;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && scope == ((Mute) o).scope;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + scope.hashCode();
    }

    @Override
    public String toString() {
        return toStringHelper().add("scope", scope).toString();
    }
}
