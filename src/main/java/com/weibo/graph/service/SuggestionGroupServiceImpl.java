/*
 * Saves and loads a user's suggestion groups as protobuf bytes in a byte-array cache under the
 * user's cache key with the ".sg" suffix; both operations do nothing when no cache has been
 * injected.
 */
package com.weibo.graph.service;

import cn.galvevio.api.data.model.UserSuggestionGroupNew;
import cn.galvevio.api.data.model.UserSuggestionGroupNewPBUtil;
import cn.galvevio.api.data.storage.StorageAble;

import com.weibo.api.commons.memcache.CacheAble;

import java.util.Date;

import org.apache.commons.lang.ArrayUtils;

public class SuggestionGroupServiceImpl implements SuggestionGroupService {

    private CacheAble<byte[]> suggestionGroupMc;
    private String keySuffix = ".sg";
    /**
     * 32 days in milliseconds: 32 × 86,400 s × 1,000 = 2,764,800,000, kept in long arithmetic
     * because it exceeds the int range.
     */
    private long expire = 32* 86400L* 1000L; 
    
    public CacheAble<byte[]> getSuggestionGroupMc() {
        return suggestionGroupMc;
    }

    public void setSuggestionGroupMc(CacheAble<byte[]> suggestionGroupMc) {
        this.suggestionGroupMc = suggestionGroupMc;
    }

    public UserSuggestionGroupNew getUserSuggestionGroupNew(long uid) {
        if(suggestionGroupMc !=null ){
            // A null or empty cached value yields null instead of a parsed group.
            byte[] value = suggestionGroupMc.get(StorageAble.getCacheKey(uid, keySuffix));
            if(ArrayUtils.isNotEmpty(value)){
                return UserSuggestionGroupNewPBUtil.parseFromBytes(value);
            }
        }
        return null;
    }

    public boolean setUserSuggestonGroupNew(long uid, UserSuggestionGroupNew ugroupList) {
        if(suggestionGroupMc !=null && ugroupList!=null ){
            byte[] value = UserSuggestionGroupNewPBUtil.tobytes(ugroupList);
            if(ArrayUtils.isNotEmpty(value)){
                // The expiry is an absolute date, the current time plus expire.
                return suggestionGroupMc.set(StorageAble.getCacheKey(uid,keySuffix), value, new Date(expire +System.currentTimeMillis()));
            }
        }
        // False when there is no cache, the group is null, or serialization gave no bytes.
        return false;
    }

}
