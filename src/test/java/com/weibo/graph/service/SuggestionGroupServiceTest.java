/*
 * Tests that a user's suggested groups are written to and read back from memcached through the
 * suggestion group service. A suggestion with no groups is refused and a stored one keeps its
 * group order.
 */
package com.weibo.graph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.model.UserSuggestionGroupNew;

import com.weibo.graph.GraphContextSupport;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The groups suggested to a user, through SuggestionGroupServiceImpl (memcached).
 */
public class SuggestionGroupServiceTest extends GraphContextSupport {

    /**
     * Random uid in [1000000, 2^50), so the first read finds nothing stored.
     */
    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1L << 50);
    }

    @Test
    public void setAndGetSuggestedGroups() {
        SuggestionGroupService service = bean("suggestionGroupService", SuggestionGroupService.class);
        long user = uid();
        // A user with nothing stored yields null rather than an empty object.
        assertNull(service.getUserSuggestionGroupNew(user));

        // nothing to suggest: nothing is stored
        UserSuggestionGroupNew suggestion = new UserSuggestionGroupNew();
        assertFalse(service.setUserSuggestonGroupNew(user, suggestion));

        // kept 32 days (an absolute expiry date)
        suggestion.getGroups().addAll(Arrays.asList("同学", "同事"));
        assertTrue(service.setUserSuggestonGroupNew(user, suggestion));
        // The groups come back in the order they were added.
        assertEquals(Arrays.asList("同学", "同事"), service.getUserSuggestionGroupNew(user).getGroups());
    }
}
