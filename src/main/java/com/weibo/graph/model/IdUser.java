/*
 * Wraps a user id as a value object whose equality and hash both come from the boxed id alone, so
 * relations can compare sources and targets by id.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.util.Objects;

import java.io.Serializable;

/**
 * A user known only by its id. Two users are equal when their ids are equal.
 */
public class IdUser implements Serializable {

    private static final long serialVersionUID = 4915404722309419310L;

    private final Long userId;

    /**
     * A primitive long is autoboxed, so the id is never null on this path.
     */
    public IdUser(long userId) {
        this.userId = userId;
    }

    public IdUser(Long userId) {
        this.userId = checkNotNull(userId, "userId must not be null");
    }

    public IdUser(IdUser user) {
        this.userId = checkNotNull(user, "user must not be null").userId();
    }

    public Long userId() {
        return userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An instanceof test rather than a class check, so a subclass instance with the same id
        // also counts as equal.
        if (!(o instanceof IdUser)) {
            return false;
        }
        return userId.equals(((IdUser) o).userId());
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("userId", userId).toString();
    }
}
