/*
 * Declares reads, checks and writes of a user's privates, taking either one Private or a whole
 * Privates list for each write.
 */
package com.weibo.graph.service;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;

import javax.annotation.Nonnull;

/**
 * A user's privates (secret follows).
 */
public interface PrivateService {

    @Nonnull
    Privates privates(@Nonnull IdUser source);

    int privatesCount(@Nonnull IdUser user);

    boolean isExistingPrivate(@Nonnull Private uncertainPrivate);

    /**
     * Entries of the given list may be missing from storage; the result is marked never null, so
     * callers need no null check.
     */
    @Nonnull
    Privates retainExistingPrivates(@Nonnull Privates uncertainPrivates);

    boolean addPrivate(@Nonnull Private newPrivate);

    boolean addPrivates(@Nonnull Privates newPrivates);

    boolean removePrivate(@Nonnull Private existingPrivate);

    boolean removePrivates(@Nonnull Privates existingPrivates);
}
