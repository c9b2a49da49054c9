package com.weibo.graph.service;

import com.weibo.graph.model.Followers;

import javax.annotation.Nonnull;

/**
 * Tells which app each follow came from.
 */
public interface AppOriginService {

    /**
     * @return the followers, in the same order, each with the app its follow came from (null
     *         when unknown)
     */
    @Nonnull
    Followers followersAppOrigins(@Nonnull Followers followers);
}
