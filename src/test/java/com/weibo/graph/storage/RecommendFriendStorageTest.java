/*
 * Checks that the recommendation storage bean answers from the key-list store first and from
 * memcached once that answer has been written there. Each test seeds a random user's row through
 * addRecommended. It reads with getRecommend and uses the returned DataSource to tell which layer
 * answered. It then adds more rows after caching, so a later read that does not show them must
 * have come from the cache. setRecommendDataToMC has to run between the two reads for the second
 * one to hit memcached.
 */
package com.weibo.graph.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.keylist.KeyListServiceImpl;
import cn.galvevio.api.data.model.Recommended;

import com.google.protobuf.CodedOutputStream;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.RecommendExt;
import com.weibo.graph.model.RecommendExt.DataSource;
import com.weibo.graph.service.RecommendFriendStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Friend recommendations through RecommendFriendStorageImpl, read from the key-list store
 * (RecommHBaseRPCImpl), written back to memcached by their source, then read from there.
 */
public class RecommendFriendStorageTest extends GraphContextSupport {

    /**
     * A random uid from 1,000,000 up to but not including 2^50, so each run almost surely starts
     * on an empty row in both stores.
     */
    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1L << 50);
    }

    private final RecommendFriendStorage storage = bean("recommendFriendStorage", RecommendFriendStorage.class);

    /**
     * Stores one recommended user in the key-list row of uid, as the writer of the store does
     * (protobuf uid 1).
     */
    private void addRecommended(long uid, int column, long recommended) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // CodedOutputStream buffers internally, so the flush below is what moves the encoded field
        // into the byte array; without it the stored value would be empty.
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt64(1, recommended);
        out.flush();
        KeyListServiceImpl recommendations = bean("recommendKeyListService", KeyListServiceImpl.class);
        // The row key is the user's uid bytes and the column qualifier is the column number as a
        // long; add has to report success or the reads below test nothing.
        assertTrue(recommendations.add(Util.toBytes(uid), Util.toBytes((long) column), bytes.toByteArray()));
    }

    @Test
    public void recommendationsFromKeyListThenFromCache() throws IOException {
        long user = uid(), first = uid(), second = uid();
        // Two columns in ascending order; the test expects the bridges back in this same order,
        // first then second.
        addRecommended(user, 1, first);
        addRecommended(user, 2, second);

        RecommendExt read = storage.getRecommend(user);
        assertEquals(DataSource.HBASE, read.getDataSource());
        assertEquals(user, read.getRecommended().getUid());
        List<Recommended.Bridge> bridges = read.getRecommended().getBridge();
        assertEquals(2, bridges.size());
        assertEquals(first, bridges.get(0).getUid());
        assertEquals(second, bridges.get(1).getUid());
        // Writing an answer read from the key-list store into memcached must succeed; the next
        // read depends on it.
        assertTrue(storage.setRecommendDataToMC(read));

        // from memcached now, whatever the store holds; a cached answer is not written again
        addRecommended(user, 3, uid());
        RecommendExt cached = storage.getRecommend(user);
        assertEquals(DataSource.MC, cached.getDataSource());
        assertEquals(2, cached.getRecommended().getBridge().size());
        assertEquals(second, cached.getRecommended().getBridge().get(1).getUid());
        assertFalse(storage.setRecommendDataToMC(cached));
    }

    @Test
    public void noRecommendationsAreCachedAsEmpty() throws IOException {
        // A fresh uid with no rows: the store still gives an answer, just with no bridges.
        long user = uid();
        RecommendExt read = storage.getRecommend(user);
        assertEquals(DataSource.HBASE, read.getDataSource());
        assertTrue(read.getRecommended().getBridge().isEmpty());
        // An empty answer is written to memcached as well, so the later row added at column 1
        // stays invisible and the cached read is still empty.
        assertTrue(storage.setRecommendDataToMC(read));

        addRecommended(user, 1, uid());
        RecommendExt cached = storage.getRecommend(user);
        assertEquals(DataSource.MC, cached.getDataSource());
        assertTrue(cached.getRecommended().getBridge().isEmpty());
    }
}
