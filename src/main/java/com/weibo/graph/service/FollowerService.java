/*
 * Declares reads and writes of a user's followers, each write offered for one Follower and for a
 * whole Followers list.
 */
package com.weibo.graph.service;

import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.model.IdUser;

import javax.annotation.Nonnull;

/**
 * A user's follower items (fans).
 */
public interface FollowerService {

    /**
     * The plain items; followers below is the variant that also carries app origins.
     */
    @Nonnull
    Followers followersItems(@Nonnull IdUser user);

    /**
     * The follower items with their app origins.
     */
    @Nonnull
    Followers followers(@Nonnull IdUser user);

    int followersCount(@Nonnull IdUser user);

    boolean isExistingFollower(@Nonnull Follower uncertainFollower);

    /**
     * The input may hold followers that are not stored; the result is marked never null, so
     * callers need no null check.
     */
    @Nonnull
    Followers retainExistingFollowers(@Nonnull Followers uncertainFollowers);

    boolean addFollower(@Nonnull Follower newFollower);

    boolean addFollowers(@Nonnull Followers newFollowers);

    boolean removeFollower(@Nonnull Follower existingFollower);

    boolean removeFollowers(@Nonnull Followers existingFollowers);
}
