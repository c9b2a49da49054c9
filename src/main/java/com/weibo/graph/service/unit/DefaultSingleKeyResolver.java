/*
 * Maps Long ids to storage keys for one fixed key type and parses them back. Keys are built by
 * StorageAble's cache-key scheme, and byte keys are the UTF-8 form of the string key. Parsing
 * takes the SQL key part and reads it as a Long.
 */
package com.weibo.graph.service.unit;

import static com.google.common.base.Preconditions.checkNotNull;

import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.storage.StorageAble.Type;

import com.google.common.collect.ImmutableList;
import com.weibo.graph.util.CharsetUtil;

import java.util.List;

public class DefaultSingleKeyResolver implements SingleKeyResolver<Long> {


    private final Type boundingKeyType;

    public DefaultSingleKeyResolver(Type boundingKeyType) {
        this.boundingKeyType = checkNotNull(boundingKeyType, "boundingKeyType must not be null");
    }

    @Override
    public byte[] resolveSingleStreamKey(Long keyBody) {
        return resolveSingleStringKey(checkNotNull(keyBody)).getBytes(CharsetUtil.UTF_8);
    }

    @Override
    public String resolveSingleStringKey(Long keyBody) {
        return StorageAble.getCacheKey(checkNotNull(keyBody).longValue(), boundingKeyType);
    }

    @Override
    public boolean canResolveKeyType(Type keyType) {
        // Compared by reference, so only the exact bound type instance matches.
        return boundingKeyType == keyType;
    }

    @Override
    public List<Type> keyTypesCanBeResolved() {
        // Always a one-element list holding the bound type.
        return ImmutableList.of(boundingKeyType);
    }

    @Override
    public Long keyBody(String key) throws NullPointerException, MalformatStringKey {
        String thisKey = checkNotNull(key);
        try {
            // Any failure from extraction or number parsing becomes MalformatStringKey; a null key
            // fails earlier with NullPointerException.
            return Long.valueOf(StorageAble.getSqlKey(thisKey));
        } catch (Exception e) {
            throw new MalformatStringKey(thisKey);
        }
    }

    @Override
    public Long keyBody(byte[] key) throws NullPointerException, MalformatBytesKey {
        byte[] thisKey = checkNotNull(key);
        try {
            // Decodes as UTF-8 first, matching how resolveSingleStreamKey encodes keys; failures
            // become MalformatBytesKey holding the raw bytes.
            return Long.valueOf(StorageAble.getSqlKey(new String(thisKey, CharsetUtil.UTF_8)));
        } catch (Exception e) {
            throw new MalformatBytesKey(thisKey);
        }
    }

    /**
     * @return A specified {@link Type} that this resolver can deal with
     */
    public Type boundingKeyType() {
        return boundingKeyType;
    }
}
