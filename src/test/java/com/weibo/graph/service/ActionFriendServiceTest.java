package com.weibo.graph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.keylist.KeyListServiceImpl;
import cn.galvevio.api.data.model.ActionRecomm;

import com.google.protobuf.CodedOutputStream;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.RecommendExt;
import com.weibo.graph.model.RecommendExt.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * A user's interactions through ActionFriendServiceImpl, read from the key-list store
 * (InteractionHBaseRPCImpl) and then from memcached.
 */
public class ActionFriendServiceTest extends GraphContextSupport {

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1L << 50);
    }

    private final ActionFriendService actionFriendService = bean("actionFriendService", ActionFriendService.class);
    private final KeyListServiceImpl interactions = bean("interactionKeyListService", KeyListServiceImpl.class);

    /**
     * Stores one interaction in the key-list row of uid, as the writer of the store does (protobuf
     * to_uid 1, link 2, action_type 3).
     */
    private void addInteraction(long uid, int column, long toUid, String link, int actionType) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt64(1, toUid);
        out.writeString(2, link);
        out.writeInt32(3, actionType);
        out.flush();
        assertTrue(interactions.add(Util.toBytes(uid), Util.toBytes((long) column), bytes.toByteArray()));
    }

    @Test
    public void interactionsFromKeyListThenFromCache() throws IOException {
        long user = uid(), friend = uid(), other = uid();
        addInteraction(user, 1, friend, "m1", 1);
        addInteraction(user, 2, friend, "m2", 2);
        addInteraction(user, 3, other, "m3", 1);

        // in the order of the row's columns
        String json = actionFriendService.getActionRecomm(user);
        assertTrue(json.startsWith("{\"uid\":" + user + ","));
        assertTrue(json.indexOf("m1") > 0 && json.indexOf("m1") < json.indexOf("m2") && json.indexOf("m2") < json.indexOf("m3"));
        assertTrue(json.contains(String.valueOf(other)));

        Map<Long, Set<ActionRecomm>> byUser = actionFriendService.getActionForTimeLine(user);
        assertEquals(2, byUser.size());
        assertEquals(2, byUser.get(friend).size());
        assertEquals("m3", byUser.get(other).iterator().next().getLink());

        // both are cached now: a new interaction in the store is not seen until the cache expires
        addInteraction(user, 4, uid(), "m4", 3);
        assertEquals(json, actionFriendService.getActionRecomm(user));
        assertEquals(2, actionFriendService.getActionForTimeLine(user).size());
    }

    @Test
    public void noInteractionsAreCachedAsEmpty() throws IOException {
        long user = uid();
        assertEquals(ActionFriendServiceImpl.toEmptyJson(user), actionFriendService.getActionRecomm(user));
        assertTrue(actionFriendService.getActionForTimeLine(user).isEmpty());

        // the empty answer is cached (a day): interactions added later are not read yet
        addInteraction(user, 1, uid(), "m1", 1);
        assertEquals(ActionFriendServiceImpl.toEmptyJson(user), actionFriendService.getActionRecomm(user));
        assertTrue(actionFriendService.getActionForTimeLine(user).isEmpty());
    }

    /**
     * getActionRecomm and RecommendFriendStorageImpl cache under the same key (friendlist_recommend),
     * each in its own memcached: the recommendations of a user are not read from the interactions.
     */
    @Test
    public void interactionsAndRecommendationsKeepTheirOwnCache() throws IOException {
        long user = uid();
        addInteraction(user, 1, uid(), "m1", 1);
        assertTrue(actionFriendService.getActionRecomm(user).contains("m1"));

        RecommendExt recommendations = bean("recommendFriendStorage", RecommendFriendStorage.class).getRecommend(user);
        assertEquals(DataSource.HBASE, recommendations.getDataSource());
        assertTrue(recommendations.getRecommended().getBridge().isEmpty());
    }
}
