/*
 * Passes a user's intimacy get, set and delete to an injected storage, except for user ids below
 * 1000, which never reach it.
 */
package com.weibo.graph.service;

import com.weibo.graph.model.UserIntimacy;
import com.weibo.graph.redis.UserIntimacyStorage;

import javax.annotation.Resource;

public class UserIntimacyServiceImpl implements UserIntimacyService {

    @Resource
    private UserIntimacyStorage userIntimacyStorage;

    public UserIntimacy getUserIntimacy(long uid) {
        // Ids below 1000, including zero and negatives, get a freshly constructed UserIntimacy on
        // read, and false from set and delete.
        if(uid < 1000){
            return new UserIntimacy();
        }
        return userIntimacyStorage.getUserIntimacy(uid);
    }

    public boolean setUserIntimacy(long uid, UserIntimacy userIntimacy) {
        if(uid <1000){
            return false;
        }
        return userIntimacyStorage.setUserIntimacy(uid, userIntimacy);
    }

    public boolean delUserIntimacy(long uid) {
        if(uid <1000){
            return false;
        }
        return userIntimacyStorage.delUserIntimacy(uid);
    }

    public void setUserIntimacyStorage(UserIntimacyStorage userIntimacyStorage) {
        this.userIntimacyStorage = userIntimacyStorage;
    }

}
