package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.weibo.graph.service.unit.ExposureUsersConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Users shown to one source user in the account timeline, in the order they were added.
 */
public class ExposureUsers implements Serializable {

    private static final long serialVersionUID = -3787766826913340211L;

    private final IdUser source;
    private final List<ExposureUser> users;

    public static ExposureUsers forSource(IdUser source, int initialCapacity) {
        return new ExposureUsers(checkNotNull(source, "source must not be null"), initialCapacity);
    }

    public static ExposureUsers emptyExposureUsersForSource(IdUser source) {
        return new ExposureUsers(checkNotNull(source, "source must not be null"), 0);
    }

    private ExposureUsers(IdUser source, int initialCapacity) {
        this.source = source;
        this.users = new ArrayList<ExposureUser>(initialCapacity);
    }

    public IdUser source() {
        return source;
    }

    /**
     * Adds a user shown to this source; a user of another source throws.
     */
    public boolean add(ExposureUser user) {
        checkArgument(checkNotNull(user, "adding user must not be null").source().equals(source),
            "adding user must belong to source %s, but actually it belongs to %s", source.userId(), user.source().userId());
        return users.add(user);
    }

    public int size() {
        return users.size();
    }

    /**
     * Read-only view over the live list.
     */
    public List<ExposureUser> toList() {
        return Collections.unmodifiableList(users);
    }

    /**
     * Drops the users shown longer ago than the cache keeps an entry, by the 7-day rule of
     * {@link ExposureUsersConverter#needEnforceExpiring(long)}.
     */
    public void cleanExpiredUser() {
        for (Iterator<ExposureUser> it = users.iterator(); it.hasNext();) {
            if (ExposureUsersConverter.needEnforceExpiring(it.next().time().seconds())) {
                it.remove();
            }
        }
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("source", source.userId())
            .add("users", users)
            .toString();
    }
}
