package com.weibo.graph.service.unit;

/**
 * Maps a pair of key bodies (e.g. a user and a target) to one storage key and back.
 *
 * @param <P> the primary key body type
 * @param <S> the secondary key body type
 */
public interface CompoundingKeyResolver<P, S> {

    byte[] resolveCompoundingStreamKey(P primaryKeyBody, S secondaryKeyBody);

    String resolveCompoundingStringKey(P primaryKeyBody, S secondaryKeyBody);

    P primaryKeyBody(byte[] key) throws MalformatBytesKey;

    P primaryKeyBody(String key) throws MalformatStringKey;

    S secondaryKeyBody(byte[] key) throws MalformatBytesKey;

    S secondaryKeyBody(String key) throws MalformatStringKey;
}
