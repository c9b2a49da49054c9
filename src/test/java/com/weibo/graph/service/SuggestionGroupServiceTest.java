package com.weibo.graph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.model.UserSuggestionGroupNew;
import cn.galvevio.api.data.model.UserSuggestionGroupNew.SuggestionGroup;

import com.weibo.graph.GraphContextSupport;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * J51: the groups suggested to a user, through SuggestionGroupServiceImpl (memcached).
 */
public class SuggestionGroupServiceTest extends GraphContextSupport {

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1L << 50);
    }

    @Test
    public void setAndGetSuggestedGroups() {
        SuggestionGroupService service = bean("suggestionGroupService", SuggestionGroupService.class);
        long user = uid(), member1 = uid(), member2 = uid();
        assertNull(service.getUserSuggestionGroupNew(user));

        UserSuggestionGroupNew suggestion = new UserSuggestionGroupNew();
        suggestion.setUid(user);
        SuggestionGroup group = new SuggestionGroup();
        group.setName("同学");
        group.setMemberUids(Arrays.asList(member1, member2));
        suggestion.getGroups().add(group);
        suggestion.getGroups().add(new SuggestionGroup());

        // kept 32 days (an absolute expiry date)
        assertTrue(service.setUserSuggestonGroupNew(user, suggestion));
        UserSuggestionGroupNew read = service.getUserSuggestionGroupNew(user);
        assertEquals(user, read.getUid());
        assertEquals(2, read.getGroups().size());
        assertEquals("同学", read.getGroups().get(0).getName());
        assertEquals(Arrays.asList(member1, member2), read.getGroups().get(0).getMemberUids());
    }
}
