/*
 * Drives PageFriendServiceImpl through follows of topic, webpage and group pages: follower lists,
 * counters, source lookups, type changes, unfollows and page mutes, each test with its own random
 * ids. The assertions require that group pages count in feed ids but not in friend lists or friend
 * counts. They also require that counters move only for rows a call really adds or removes, and
 * that fan lists are served only up to 5000. Some tests write fan rows straight through
 * PageFansDao, so the service meets rows it did not add. The last test checks PageInfo's JSON
 * form.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.PageFansDao;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.model.PageAttentionResult;
import cn.galvevio.api.data.model.PageInfo;
import cn.galvevio.api.user.UserAttentions;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.util.GraphConstans;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Page follows and page mutes through PageFriendServiceImpl (MariaDB page_following and
 * page_fans, memcached lists, Redis counters, mutes in feedfilter_user).
 */
public class PageFriendServiceImplTest extends GraphContextSupport {

    /**
     * The page types, passed one per id in the create calls.
     */
    private static final int TOPIC = GraphConstans.PAGE_TOPIC_TYPE;
    private static final int WEBPAGE = GraphConstans.PAGE_WEBPAGE_TYPE;
    private static final int GROUP = GraphConstans.PAGE_GROUP_TYPE;

    private final PageFriendServiceImpl service = bean("pageFriendService", PageFriendServiceImpl.class);

    /**
     * Draws from [1000000, 1000000000000), the upper bound exclusive; the range is wide enough
     * that ids rarely repeat.
     */
    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    @Test
    public void followListsCountsChecksSourcesTypeChangeAndUnfollow() {
        long user = uid(), topic = uid(), webpage = uid(), group = uid(), fan1 = uid(), fan2 = uid(), other = uid();
        // Service create calls here take seconds; where the DAO or a mute call gets milliseconds,
        // the caller multiplies or passes currentTimeMillis.
        long now = System.currentTimeMillis() / 1000;

        // The type array lines up with the id array: webpage is WEBPAGE and topic is TOPIC.
        assertTrue(service.createAttention(user, new long[] { webpage, topic }, 7, "10.0.0.1", now - 20,
                new int[] { WEBPAGE, TOPIC }));
        assertTrue(service.createAttention(user, group, 7, "10.0.0.1", now - 10, GROUP));
        // A repeat follow returns false and changes no counter.
        assertFalse("a repeat adds nothing", service.createAttention(user, group, 7, "10.0.0.1", now, GROUP));
        // Two users follow the topic in one call, so the topic ends with three followers including
        // user.
        assertTrue(service.createAttention(new long[] { fan1, fan2 }, topic, 8, "10.0.0.2", now, TOPIC));

        // lists leave the group page out; the feed ids keep it unless asked
        PageAttentionResult<long[]> all = service.getFriends(user, 0, 10);
        // Three pages are followed, but the group page is left out, so the total is 2.
        assertEquals(2, all.getTotalNumber());
        assertEquals(ImmutableSet.of(topic, webpage), Sets.newHashSet(Longs.asList(all.getAttentions())));
        PageAttentionResult<long[]> first = service.getFriends(user, 0, 1);
        assertEquals(1, first.getAttentions().length);
        // After one of two items, the next cursor is 1, the place to continue from.
        assertEquals(1, first.getNextCursor());
        assertArrayEquals(new long[] { topic }, service.getFriends(user, 0, 10, TOPIC).getAttentions());
        // Feed ids include the group page, so all three appear.
        assertEquals(3, service.getUltimateFriendIds(user).length);
        assertEquals(ImmutableSet.of(topic, webpage),
                Sets.newHashSet(Longs.asList(service.getUltimateFriendIdsWithoutGroup(user))));

        assertEquals(2, service.getFriendsCount(user));
        // topic has user, fan1 and fan2, so 3; webpage has only user, so 1.
        assertEquals(ImmutableMap.of(topic, 3, webpage, 1), service.getMultiFollowersCount(new long[] { topic, webpage }));
        assertTrue(service.isFriend(user, group));
        // Returns the subset of asked ids that are followed; other drops out.
        assertEquals(ImmutableSet.of(topic), service.checkFriends(user, Sets.newHashSet(topic, other)));
        AttentionResult<long[]> fans = service.getFollowers(topic, 0, 10);
        assertEquals(ImmutableSet.of(user, fan1, fan2), Sets.newHashSet(Longs.asList(fans.getAttentions())));
        assertEquals(ImmutableSet.of(fan2), service.checkFollowers(topic, Sets.newHashSet(fan2, other)));
        // Each followed page maps to the source 7 given when it was followed; other, not followed,
        // is left out.
        assertEquals(ImmutableMap.of(topic, 7, webpage, 7), service.getFriendPageSources(user, new long[] { topic, webpage, other }));

        // webpage's type becomes TOPIC, so the topic list grows to two.
        assertTrue(service.flushAttentionType(user, Arrays.asList(webpage), Arrays.asList(TOPIC)));
        assertEquals(2, service.getFriends(user, 0, 10, TOPIC).getAttentions().length);

        // unfollow: one page, several pages, several followers of a page
        assertTrue(service.destroyAttention(user, topic));
        assertFalse(service.isFriend(user, topic));
        // Only user's row goes, so topic's follower count falls from 3 to 2.
        assertEquals(2, service.getFollowersCount(topic));
        assertTrue(service.destroyAttention(user, new long[] { webpage, group }));
        // With topic, webpage and group all unfollowed, the friend count is 0.
        assertEquals(0, service.getFriendsCount(user));
        assertEquals(0, service.getFriends(user, 0, 10).getTotalNumber());
        assertTrue(service.destroyAttention(new long[] { fan1, fan2 }, topic));
        assertEquals(0, service.getFollowersCount(topic));
        assertEquals(0, service.getFollowers(topic, 0, 10).getAttentions().length);
    }

    @Test
    public void pageSourcesFollowNewFollowsWhenTheListIsNotCached() {
        long user = uid(), a = uid(), b = uid();
        long now = System.currentTimeMillis() / 1000;
        service.createAttention(user, a, 7, "10.0.0.1", now, TOPIC);
        // This read happens before b is followed; the next reads must still pick up the new follow
        // and then the unfollow.
        assertEquals(ImmutableMap.of(a, 7), service.getFriendPageSources(user, new long[] { a }));
        service.createAttention(user, b, 8, "10.0.0.1", now, TOPIC);
        assertEquals(ImmutableMap.of(a, 7, b, 8), service.getFriendPageSources(user, new long[] { a, b }));
        service.destroyAttention(user, a);
        assertEquals(ImmutableMap.of(b, 8), service.getFriendPageSources(user, new long[] { a, b }));
    }

    @Test
    public void theCountRebuildLeavesGroupPagesOut() {
        long user = uid();
        service.createAttention(user, new long[] { uid(), uid(), uid() }, 7, "10.0.0.1",
                System.currentTimeMillis() / 1000, new int[] { TOPIC, WEBPAGE, GROUP });
        // After the count is set to -1, the read must give 2 for three follows, leaving the group
        // page out.
        service.setPageFriendsCount(user, -1);
        assertEquals(2, service.getFriendsCount(user));
    }

    @Test
    public void followersUnfollowingOnePageAreCountedByTheirOwnTypes() {
        long page = uid(), groupFan = uid(), topicFan = uid();
        long now = System.currentTimeMillis() / 1000;
        service.createAttention(groupFan, page, 7, "10.0.0.1", now, GROUP);
        service.createAttention(topicFan, new long[] { page, uid() }, 7, "10.0.0.1", now, new int[] { TOPIC, TOPIC });
        // groupFan follows the page as a group page, and topicFan as a topic plus one more topic.
        // Only topicFan's count moves, from 2 to 1.
        assertTrue(service.destroyAttention(new long[] { groupFan, topicFan }, page));
        assertEquals(1, service.getFriendsCount(topicFan));
    }

    @Test
    public void countersMoveOnlyForTheRowsACallChanges() {
        long user = uid(), fanAlready = uid(), fresh = uid(), group = uid();
        long now = System.currentTimeMillis() / 1000;
        PageFansDao fans = bean("pageFansDao", PageFansDao.class);
        // A fan row for user on page fanAlready is written through the DAO, with a time in
        // milliseconds. The later create finds it, so fanAlready's follower count stays 0 while
        // fresh reaches 1.
        fans.addFollower(fanAlready, user, 7, "10.0.0.1", now * 1000, TOPIC);
        service.createAttention(user, group, 7, "10.0.0.1", now, GROUP);
        assertTrue(service.createAttention(user, new long[] { fanAlready, fresh, group }, 7, "10.0.0.1", now,
                new int[] { TOPIC, TOPIC, GROUP }));
        assertEquals(ImmutableMap.of(fanAlready, 0, fresh, 1), service.getMultiFollowersCount(new long[] { fanAlready, fresh }));
        // fanAlready and fresh count as topics, and the group page is neither counted nor new, so
        // the friend count is 2.
        assertEquals(2, service.getFriendsCount(user));
        // fresh's fan row is removed outside the service, so the unfollow removes no fan row for
        // it and its follower count stays at 1.
        fans.delFollower(fresh, user);
        assertTrue(service.destroyAttention(user, new long[] { fanAlready, fresh }));
        assertEquals(1, service.getFollowersCount(fresh));

        // several followers of one page: one follows it already, one does not follow it
        long page = uid(), follower = uid(), newcomer = uid();
        service.createAttention(follower, page, 7, "10.0.0.1", now, TOPIC);
        service.createAttention(newcomer, uid(), 7, "10.0.0.1", now, TOPIC);
        assertTrue(service.createAttention(new long[] { follower, user }, page, 7, "10.0.0.1", now, TOPIC));
        // follower already followed page, so the batch create leaves its count at 1.
        assertEquals(1, service.getFriendsCount(follower));
        assertTrue(service.destroyAttention(new long[] { follower, newcomer }, page));
        // newcomer never followed page, so the unfollow leaves its count at 1 from its other
        // follow.
        assertEquals(1, service.getFriendsCount(newcomer));
    }

    @Test
    public void aRejectedIdLeavesTheOthersTheirOwnTypes() {
        long user = uid(), a = uid(), b = uid();
        // Id 0 is rejected, yet a keeps TOPIC and b keeps WEBPAGE; the types do not shift into
        // GROUP.
        service.createAttention(user, new long[] { a, 0, b }, 7, "10.0.0.1", System.currentTimeMillis() / 1000,
                new int[] { TOPIC, GROUP, WEBPAGE });
        assertEquals(2, service.getFriendsCount(user));
        assertEquals(2, service.getFriends(user, 0, 10).getTotalNumber());
        assertArrayEquals(new long[] { b }, service.getFriends(user, 0, 10, WEBPAGE).getAttentions());
    }

    @Test
    public void pageMutesHideFollowedPagesFromTheFeed() {
        long user = uid(), page1 = uid(), page2 = uid(), page3 = uid();
        long now = System.currentTimeMillis() / 1000;
        service.createAttention(user, new long[] { page1, page2, page3 }, 1, "10.0.0.1", now,
                new int[] { TOPIC, TOPIC, TOPIC });

        assertEquals(0, service.getPageFilteredIds(user).getCount());
        // This mute time is in milliseconds, while the batch call below gets seconds.
        assertTrue(service.createPageFilter(user, page1, (now - 10) * 1000));
        assertTrue(service.createBatchPageFilter(user, new long[] { page2, page3 }, now));
        UserAttentions muted = service.getPageFilteredIds(user);
        assertEquals(ImmutableSet.of(page1, page2, page3), Sets.newHashSet(Longs.asList(muted.getAttentions())));
        // With arguments 2 and 2, the read returns one of the three muted ids while its count
        // still reports 3.
        UserAttentions secondPage = service.getPageFilteredIds(user, 2, 2);
        assertEquals(1, secondPage.getAttentions().length);
        assertEquals(3, secondPage.getCount());
        assertTrue(service.checkPageFiltered(user, page2));
        assertEquals(ImmutableSet.of(page3), service.checkPageFiltered(user, new long[] { page3, uid() }));
        // All three followed topics are muted, so no topic ids reach the feed.
        assertEquals(0, service.getUltimateFriendIds(user, TOPIC).length);

        assertTrue(service.destroyPageFilter(user, page1));
        // The batch unmute still returns true when one of its ids was never muted.
        assertTrue(service.destroyBatchPageFilter(user, new long[] { page2, uid() }));
        assertFalse(service.checkPageFiltered(user, page1));
        assertArrayEquals(new long[] { page3 }, service.getPageFilteredIds(user).getAttentions());
        // The unmuted pages return to the feed ids; page3, still muted, stays hidden.
        assertEquals(ImmutableSet.of(page1, page2), Sets.newHashSet(Longs.asList(service.getUltimateFriendIds(user))));
        // an unfollow takes the mute of the page with it
        service.destroyAttention(user, page3);
        assertEquals(0, service.getPageFilteredIds(user).getCount());
    }

    @Test
    public void checkFollowersOfABigPageAsksWhetherEachIdFollowsThePage() {
        long fan = uid(), page = uid(), other = uid();
        service.createAttention(fan, page, 1, "10.0.0.1", System.currentTimeMillis(), TOPIC);
        // With the fan count set to 6000, checkFollowers must still report exactly the real
        // follower.
        service.setPageFansCount(page, 6000);
        assertEquals(ImmutableSet.of(fan), service.checkFollowers(page, Sets.newHashSet(fan, other)));
    }

    @Test
    public void fansPastTheFirst5000AreNotServed() {
        long page = uid();
        long[] fans = new long[5050];
        for (int i = 0; i < fans.length; i++) {
            // Fan ids are consecutive, starting just after the page id, 5050 in all.
            fans[i] = page + 1 + i;
        }
        bean("pageFansDao", PageFansDao.class).addFollowers(page, fans, 1, "10.0.0.1", System.currentTimeMillis(), TOPIC);

        // the cached list holds 5050 fans, 5000 of them are served
        assertEquals(5, service.getFollowers(page, 4995, 10).getAttentions().length);
        AttentionResult<long[]> past = service.getFollowers(page, 5020, 10);
        assertEquals(0, past.getAttentions().length);
        // Past the cut, the result is empty, and the cursor is CURSOR_NO_RECORD rather than a
        // position.
        assertEquals(Constants.CURSOR_NO_RECORD, past.getNextCursor());
    }

    @Test
    public void pageInfoAsJson() {
        PageInfo page = new PageInfo();
        page.id = 42;
        page.screen_name = "<b>cafe</b>";
        page.status = "{\"id\":1}";
        String json = page.toJsonV4(false, true, null).toString();
        // The screen name comes out HTML-escaped, while status is embedded as a JSON object, not a
        // string.
        assertTrue(json, json.contains("\"screen_name\":\"&lt;b&gt;cafe&lt;/b&gt;\""));
        assertTrue(json, json.contains("\"status\":{\"id\":1}"));
        // A null remark argument gives an empty remark string.
        assertTrue(json, json.contains("\"remark\":\"\""));
        // With the other flag values, the JSON holds status_id 0 instead.
        assertTrue(page.toJsonV4(true, false, "r").toString().contains("\"status_id\":0"));
    }
}
