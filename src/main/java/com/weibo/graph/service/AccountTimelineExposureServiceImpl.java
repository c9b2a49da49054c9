/*
 * Caches each user's ExposureUsers in memcached under a key built from the uid and the ".ale"
 * suffix, converting to and from bytes through the injected ExposureUsersConverter. Writes first
 * drop expired users from the object and refuse to store an empty serialization. Reads substitute
 * an empty ExposureUsers for the uid when nothing is cached. Both the converter and the memcached
 * client must be set through their setters before use.
 */
package com.weibo.graph.service;

import cn.galvevio.api.data.storage.StorageAble;

import com.weibo.graph.memcache.AccountTimelineMemcached;
import com.weibo.graph.model.ExposureUsers;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.service.unit.ExposureUsersConverter;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;

public class AccountTimelineExposureServiceImpl implements AccountTimelineExposureService {
    protected static final String SUFFIX = ".ale";
    protected static final int EXPIRE_DAYS = 7;
    /**
     * The 24L makes the product long arithmetic: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, passed
     * as a Date to the cache client.
     */
    protected static final Date EXPIRE_TIME = new Date(EXPIRE_DAYS * 24L * 60 * 60 * 1000);

    private ExposureUsersConverter converter;
    private AccountTimelineMemcached accountTimelineMemcached;

    @Override
    public ExposureUsers getExposureUsers(long uid) {
        byte[] data = accountTimelineMemcached.get(getCacheKey(uid));
        if (ArrayUtils.isEmpty(data)) {
            // A missing or zero-length entry yields an empty ExposureUsers bound to this uid, so
            // fromBytes is only reached with non-empty data.
            return ExposureUsers.emptyExposureUsersForSource(new IdUser(uid));
        }
        ExposureUsers exposureUsers = fromBytes(data);
        return exposureUsers;
    }

    @Override
    public boolean setExposureUsers(long uid, ExposureUsers exposureUsers) {
        if (exposureUsers == null) {
            return false;
        }
        // cleanExpiredUser changes the caller's object, so the pruned list is both what gets
        // stored and what the caller holds afterwards.
        exposureUsers.cleanExpiredUser();
        byte[] data = toBytes(exposureUsers);
        if (ArrayUtils.isEmpty(data)) {
            return false;
        }

        return accountTimelineMemcached.set(getCacheKey(uid), data, EXPIRE_TIME);
    }

    @Override
    public boolean setExposureUsers(long uid, ExposureUsers exposureUsers, Date expireTime) {
        if (exposureUsers == null) {
            return false;
        }
        exposureUsers.cleanExpiredUser();
        byte[] data = toBytes(exposureUsers);
        if (ArrayUtils.isEmpty(data)) {
            return false;
        }

        return accountTimelineMemcached.set(getCacheKey(uid), data, expireTime);
    }

    @Override
    public boolean delAllExposureUsers(long uid) {
        return accountTimelineMemcached.delete(getCacheKey(uid));
    }

    protected ExposureUsers fromBytes(@Nullable byte[] cachedData) {
        return cachedData != null ? converter.from(cachedData) : null;
    }

    protected byte[] toBytes(@Nonnull ExposureUsers value) {
        return converter.to(value);
    }

    public void setConverter(ExposureUsersConverter converter) {
        this.converter = converter;
    }

    private String getCacheKey(long uid) {
        return StorageAble.getCacheKey(uid, SUFFIX);
    }

    public void setAccountTimelineMemcached(AccountTimelineMemcached accountTimelineMemcached) {
        this.accountTimelineMemcached = accountTimelineMemcached;
    }
}
