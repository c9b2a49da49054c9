package com.weibo.graph.service;

import cn.galvevio.api.data.model.UserSuggestionGroupNew;

/**
 * The groups suggested to a user for sorting the followings.
 */
public interface SuggestionGroupService {

    UserSuggestionGroupNew getUserSuggestionGroupNew(long uid);

    boolean setUserSuggestonGroupNew(long uid, UserSuggestionGroupNew ugroupList);
}
