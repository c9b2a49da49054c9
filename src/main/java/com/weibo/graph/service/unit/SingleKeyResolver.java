package com.weibo.graph.service.unit;

import cn.galvevio.api.data.storage.StorageAble.Type;

import java.util.List;

/**
 * Maps a key body (e.g. a user id) to a storage key and back.
 *
 * @param <K> the key body type
 */
public interface SingleKeyResolver<K> {

    byte[] resolveSingleStreamKey(K keyBody);

    String resolveSingleStringKey(K keyBody);

    boolean canResolveKeyType(Type keyType);

    List<Type> keyTypesCanBeResolved();

    K keyBody(String key) throws MalformatStringKey;

    K keyBody(byte[] key) throws MalformatBytesKey;
}
