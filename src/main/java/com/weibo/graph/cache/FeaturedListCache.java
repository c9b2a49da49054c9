package com.weibo.graph.cache;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cached list of one user's targets (blocks, mutes, privates, followers...), kept per user.
 * A {@code null} answer means the user's list is not cached (or could not be read): the caller
 * goes to the database and resets the list.
 *
 * @param <T> the list type
 */
public interface FeaturedListCache<T> {

    /**
     * @return the whole list, {@code null} if not cached
     */
    @Nullable
    T featuredList(@Nonnull Long user);

    /**
     * @return the size of the list, {@code null} if not cached
     */
    @Nullable
    Integer featuredListCount(@Nonnull Long user);

    /**
     * @return whether the target is in the list, {@code null} if not cached
     */
    @Nullable
    Boolean existsInFeaturedList(@Nonnull Long user, @Nonnull Long uncertain);

    /**
     * Adds the targets to a cached list; an uncached list stays uncached.
     *
     * @return whether the list was updated, {@code null} if not cached
     */
    @Nullable
    Boolean addToFeaturedList(@Nonnull Long user, @Nonnull T featuredList, int secondsToExpire);

    /**
     * Removes the targets from a cached list; an uncached list stays uncached.
     *
     * @return whether the list was updated, {@code null} if not cached
     */
    @Nullable
    Boolean removeFromFeaturedList(@Nonnull Long user, @Nonnull List<Long> uncertains, int secondsToExpire);

    /**
     * Replaces the cached list with the given one (an empty list is cached as empty).
     */
    boolean resetFeaturedList(@Nonnull Long user, @Nonnull T featuredList, int secondsToExpire);

    boolean deleteFeaturedList(@Nonnull Long user);
}
