/*
 * Guards every call to an injected byte-array cache template. Each operation first checks that the
 * template has been set. It then answers a null or empty key, or key array, with a fixed neutral
 * result instead of delegating. The template must be injected through
 * setAccountRecommMemcacheTemplate before any call.
 */
package com.weibo.graph.memcache;

import cn.vika.memcached.CasValue;

import com.google.common.base.Preconditions;
import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.util.StringUtil;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class AccountTimelineMemcached  {
    private CacheAble<byte[]> accountRecommMemcacheTemplate;

    /**
     * Throws IllegalStateException while no template is injected. It runs before the key check, so
     * even an empty key fails in that state.
     */
    protected void checkState() {
        Preconditions.checkState( accountRecommMemcacheTemplate != null,
                "accountRecommMemcacheTemplate must be not null during service time" );
    }

    public byte[] get( String key ) { 
        checkState();
        if ( StringUtil.isNullOrEmpty( key )) {
            // An empty or null key yields a non-null empty array without reaching the cache.
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
        return accountRecommMemcacheTemplate.get( key );
    }

    public Map<String, byte[]> getMulti( String[] keys ) {
        checkState();
        // Covers both a null and a zero-length array and returns an immutable empty map.
        if ( ArrayUtils.isEmpty( keys )) {
            return Collections.emptyMap();
        }
        return accountRecommMemcacheTemplate.getMulti( keys );
    }

    public boolean set( String key, byte[] value, Date secondsToExpire ) {
        checkState();
        if ( StringUtil.isNullOrEmpty( key )) {
            return false;
        }
        return accountRecommMemcacheTemplate.set( key, value, secondsToExpire );
    }

    /**
     * Stores only if the key is absent.
     */
    public boolean add( String key, byte[] value, Date secondsToExpire ) {
        checkState();
        if ( StringUtil.isNullOrEmpty( key )) {
            return false;
        }
        return accountRecommMemcacheTemplate.add( key, value, secondsToExpire );
    }

    public CasValue<byte[]> getCas( String key ) {
        checkState();
        if ( StringUtil.isNullOrEmpty( key ) ) {
            // Unlike the boolean methods, an empty key gives null here rather than false. A caller
            // passing this result on to cas must handle that.
            return null;
        }
        return accountRecommMemcacheTemplate.getCas( key );
    }

    public boolean cas( String key, CasValue<byte[]> casValue ) {
        checkState();
        if ( StringUtil.isNullOrEmpty( key ) ) {
            return false;
        }
        return accountRecommMemcacheTemplate.cas( key, casValue );
    }

    public boolean cas( String key, CasValue<byte[]> casValue, Date secondsToExpire ) {
        checkState();
        if ( StringUtil.isNullOrEmpty( key ) ) {
            return false;
        }
        return accountRecommMemcacheTemplate.cas( key, casValue, secondsToExpire );
    }

    /**
     * Delete the specified key from cache
     *
     * @param key key to be deleted
     */
    public boolean delete(String key) {
        checkState();
        if ( StringUtil.isNullOrEmpty( key )) {
            return false;
        }
        return accountRecommMemcacheTemplate.delete(key);
    }

    /**
     * This is the only way the template is set. Passing null makes every later call fail in
     * checkState.
     */
    public void setAccountRecommMemcacheTemplate( CacheAble<byte[]> accountRecommMemcacheTemplate ) {
        this.accountRecommMemcacheTemplate = accountRecommMemcacheTemplate;
    }
}
