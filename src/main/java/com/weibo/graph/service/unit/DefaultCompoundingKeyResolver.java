/*
 * Extends the single-key resolver with two-part keys built from a primary and a secondary Long for
 * the bound key type. String keys come from StorageAble's hash cache key, and byte keys are their
 * UTF-8 bytes. Parsing reads the primary part with the inherited keyBody and the secondary part
 * from the bare suffix.
 */
package com.weibo.graph.service.unit;

import static com.google.common.base.Preconditions.checkNotNull;

import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.storage.StorageAble.Type;

import com.weibo.graph.util.CharsetUtil;

public class DefaultCompoundingKeyResolver extends DefaultSingleKeyResolver implements
    CompoundingKeyResolver<Long, Long> {

    public DefaultCompoundingKeyResolver(Type boundingKeyType) {
        super(boundingKeyType);
    }

    @Override
    public byte[] resolveCompoundingStreamKey(Long primaryKeyBody, Long secondaryKeyBody) {
        return resolveCompoundingStringKey(checkNotNull(primaryKeyBody),
                                           checkNotNull(secondaryKeyBody)).getBytes(CharsetUtil.UTF_8);
    }

    @Override
    public String resolveCompoundingStringKey(Long primaryKeyBody, Long secondaryKeyBody) {
        return StorageAble.getHashCacheKey(checkNotNull(primaryKeyBody), boundingKeyType(),
                                           checkNotNull(secondaryKeyBody));
    }

    @Override
    public Long primaryKeyBody(byte[] key) throws NullPointerException, MalformatBytesKey {
        byte[] thisKey = checkNotNull(key);
        try {
            return primaryKeyBody(new String(thisKey, CharsetUtil.UTF_8));
        } catch (MalformatStringKey e) {
            // Rethrows with the message and cause of the string failure but keeps the original
            // bytes for the caller.
            throw new MalformatBytesKey(e.getMessage(), e.getCause(), thisKey);
        }
    }

    @Override
    public Long secondaryKeyBody(byte[] key) throws NullPointerException, MalformatBytesKey {
        byte[] thisKey = checkNotNull(key);
        try {
            return secondaryKeyBody(new String(thisKey, CharsetUtil.UTF_8));
        } catch (MalformatStringKey e) {
            throw new MalformatBytesKey(e.getMessage(), e.getCause(), thisKey);
        }
    }

    @Override
    public Long primaryKeyBody(String key) throws NullPointerException, MalformatStringKey {
        // The primary part is parsed exactly as a single key, so it fails in the same cases
        // keyBody does.
        return keyBody(checkNotNull(key));
    }

    @Override
    public Long secondaryKeyBody(String key) throws NullPointerException, MalformatStringKey {
        try {
            // The null check is inside the try, yet a null key still ends in NullPointerException
            // because MalformatStringKey rejects a null key.
            return Long.valueOf(StorageAble.getBareKeySuffixWithoutSep(checkNotNull(key)));
        } catch (Exception e) {
            throw new MalformatStringKey(key);
        }
    }
}
