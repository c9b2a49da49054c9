package com.weibo.graph.service;

import com.weibo.graph.model.UserIntimacy;

/**
 * The friends a user is intimate with, kept as one object per user.
 */
public interface UserIntimacyService {

    UserIntimacy getUserIntimacy(long uid);

    boolean setUserIntimacy(long uid, UserIntimacy userIntimacy);

    boolean delUserIntimacy(long uid);
}
