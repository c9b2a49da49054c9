/*
 * Stores a per-user list in memcached as one serialised byte value and implements list reads and
 * edits on top of it. Keys come from a resolver bound to the storage type the subclass passes in,
 * and subclasses supply fromBytes and toBytes. Reads decode the whole value and answer from it.
 * Add and remove run a read-modify-write loop with getCas and cas, making up to three attempts. A
 * null result from any list method means the user's list was not cached.
 */
package com.weibo.graph.memcache;

import cn.galvevio.api.data.storage.StorageAble;
import cn.vika.memcached.CasValue;

import com.google.common.base.Preconditions;
import com.weibo.graph.cache.FeaturedListCache;
import com.weibo.graph.service.unit.DefaultCompoundingKeyResolver;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class FeaturedListMemcached<S, T extends List<S>> extends MemcachedSupporter<byte[]> implements FeaturedListCache<T> {
    protected final DefaultCompoundingKeyResolver compoundingKeyResolver;
    public FeaturedListMemcached(StorageAble.Type compoundingKey) {
        compoundingKeyResolver = new DefaultCompoundingKeyResolver(
                Preconditions.checkNotNull(compoundingKey, "compounding key"));
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public T featuredList(@Nonnull Long user) {
        // Every read fetches and decodes the full stored value. There is no partial lookup.
        final String key = compoundingKeyResolver.resolveSingleStringKey(user);
        final byte[] cachedList = (byte[]) getMemcached().get(key);
        return fromBytes(cachedList);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public Integer featuredListCount(@Nonnull Long user) {
        final String key = compoundingKeyResolver.resolveSingleStringKey(user);
        final byte[] cachedList = (byte[]) getMemcached().get(key);
        final T list = fromBytes(cachedList);
        // Returns null on a miss, so callers can tell an uncached list from a cached empty one,
        // which gives 0.
        return list != null ? list.size() : null;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public Boolean existsInFeaturedList(@Nonnull Long user, @Nonnull Long uncertain) {
        final String key = compoundingKeyResolver.resolveSingleStringKey(user);
        final byte[] cachedList = (byte[]) getMemcached().get(key);
        final T list = fromBytes(cachedList);
        return list != null ? list.contains(uncertain) : null;
    }

    @Nullable
    public Boolean addToFeaturedList(@Nonnull Long user, @Nonnull T targets) {
        // Overloads without an expiry use defaultSecondsToExpire from the parent.
        return this.addToFeaturedList(user, targets, this.defaultSecondsToExpire());
    }

    @Nullable
    @Override
    public Boolean addToFeaturedList(@Nonnull Long user, @Nonnull T targets, int secondsToExpire) {
        final String key = compoundingKeyResolver.resolveSingleStringKey(user);
        int tryCount = 0;
        boolean cased;
        // Each pass re-reads the value with its CAS token. If another client writes between the
        // read and the cas, the cas fails and the next pass works on fresh data.
        do {
            final CasValue<byte[]> cachedList = getMemcached().getCas(key);
            final T list = cachedList != null
                    ? fromBytes(cachedList.getValue())
                    : null;
            // An uncached list is not created here. The method returns null and leaves the cache
            // unchanged.
            if (list == null) {
                return null;
            }

            boolean chd = false;
            for (S target : targets) {
                if (!list.contains(target)) {
                    // Missing targets go to the front in iteration order, so list [5] with targets
                    // [7, 8] becomes [8, 7, 5]. Targets already present keep their position.
                    list.add(0, target);
                    chd = true;
                }
            }
            // When nothing new is added, the method reports success without writing.
            if (!chd) {
                cased = true;
                break;
            }

            cachedList.setValue(toBytes(list));
            cased = cas(key, cachedList, secondsToExpire);
        } while (++tryCount < 3 && !cased);
        if (!cased) {
            // After three failed attempts the key is deleted, so later reads miss until the list
            // is reset, and false is returned.
            delete(key);
        }
        return cased;
    }

    @Nullable
    public Boolean removeFromFeaturedList(@Nonnull Long user, @Nonnull List<Long> targets) {
        return this.removeFromFeaturedList(user, targets, this.defaultSecondsToExpire());
    }

    @Nullable
    @Override
    public Boolean removeFromFeaturedList(@Nonnull Long user, @Nonnull List<Long> targets, int secondsToExpire) {
        final String key = compoundingKeyResolver.resolveSingleStringKey(user);

        int tryCount = 0;
        boolean cased;
        do {
            final CasValue<byte[]> cachedList = getMemcached().getCas(key);
            final T list = cachedList != null
                    ? fromBytes(cachedList.getValue())
                    : null;
            if (list == null) {
                return null;
            }

            boolean chd = false;
            for (Long target : targets) {
                // List.remove(Object) drops only the first equal element for each target. For
                // example, [8, 7, 5] minus [7, 9] gives [8, 5].
                if (list.remove(target)) {
                    chd = true;
                }
            }
            if (!chd) {
                cased = true;
                break;
            }

            cachedList.setValue(toBytes(list));
            cased = cas(key, cachedList, secondsToExpire);
        } while (++tryCount < 3 && !cased);
        if (!cased) {
            delete(key);
        }
        return cased;
    }

    public boolean resetFeaturedList(@Nonnull Long user, @Nonnull T featuredList) {
        return this.resetFeaturedList(user, featuredList, this.defaultSecondsToExpire());
    }

    @Override
    public boolean resetFeaturedList(@Nonnull Long user, @Nonnull T featuredList, int secondsToExpire) {
        final byte[] bytes = toBytes(featuredList);
        // If serialisation yields null, the method returns false without touching the cache.
        return bytes != null
                && set(compoundingKeyResolver.resolveSingleStringKey(user), bytes, secondsToExpire);
    }

    @Override
    public boolean deleteFeaturedList(@Nonnull Long user) {
        return delete(compoundingKeyResolver.resolveSingleStringKey(user));
    }

    @Nullable
    protected abstract T fromBytes(@Nullable byte[] cachedData);

    @Nullable
    protected abstract byte[] toBytes(@Nonnull T value);
}
