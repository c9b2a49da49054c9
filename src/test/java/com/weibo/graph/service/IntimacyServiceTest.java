/*
 * Integration tests for intimacy scores kept in Redis and for the per-user intimacy object. One
 * fan–star pair update is expected to move several structures together: the pair score, the star's
 * total, the star's ranked fan list, the per-level counts, the fan's friends list and, optionally,
 * an interaction record and tag lists. Removal and clearIntimacy are checked to undo them. Other
 * tests cover follow-time tie breaks, tag id mapping, the capped friends list, and a round trip of
 * the user intimacy object.
 */
package com.weibo.graph.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.service.impl.FriendServiceImpl;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.Intimacy;
import com.weibo.graph.model.IntimacyRankValue;
import com.weibo.graph.model.UserIntimacy;
import com.weibo.graph.model.UserIntimacy.FriendIntimacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import reactor.tuple.Tuple2;

/**
 * Intimacy through IntimacyServiceImpl (Redis via IntimacyPikaStorage); user intimacy
 * through UserIntimacyServiceImpl.
 */
public class IntimacyServiceTest extends GraphContextSupport {

    /**
     * Random uid in [1000000, 2^50), well above the below-1000 refusal.
     */
    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1L << 50);
    }

    /**
     * JUnit builds a new instance for each test, so the bean lookup runs once per test method.
     */
    private final IntimacyService intimacyService = bean("intimacyService", IntimacyService.class);

    /**
     * Keeps the uid (T1) of each entry in list order, so rankings can be compared as plain lists.
     */
    private static List<Long> uids(List<? extends Tuple2<Long, ?>> rankList) {
        List<Long> uids = new ArrayList<Long>();
        for (Tuple2<Long, ?> entry : rankList) {
            uids.add(entry.getT1());
        }
        return uids;
    }

    @Test
    public void scoreUpdatesTotalsRanksLevelsAndRecord() {
        long star = uid(), fan1 = uid(), fan2 = uid();
        // One hour in the past, in seconds. The rank list must return it unchanged.
        long addTime = System.currentTimeMillis() / 1000 - 3600;
        // Arbitrary bytes, compared by content after the round trip.
        byte[] record = { 1, 2, 3 };

        assertTrue(intimacyService.setFansIntimacy(new Intimacy(fan1, star, 150)));
        assertEquals(150, intimacyService.getFansIntimacy(fan1, star).getScore());
        // No score has been stored for fan2 yet, so the lookup returns null.
        assertNull(intimacyService.getFansIntimacy(fan2, star));

        // The second argument is the previous score (0 for a new pair). The trailing bytes are
        // stored as the star's interaction record.
        assertTrue(intimacyService.updateByScore(new Intimacy(fan1, star, 150), 0, null, addTime, true, record));
        assertTrue(intimacyService.updateByScore(new Intimacy(fan2, star, 50), 0, "", addTime, true));
        // The total is the sum of the pair scores: 150 + 50 = 200.
        assertEquals(200, intimacyService.getUserIntimacy(star));
        // Ranks are 1-based, with the higher score first.
        assertEquals(1, intimacyService.getRank(star, fan1));
        assertEquals(2, intimacyService.getRank(star, fan2));
        List<Tuple2<Long, IntimacyRankValue>> ranks = intimacyService.getRankList(star, 1, 10);
        assertEquals(Arrays.asList(fan1, fan2), uids(ranks));
        assertEquals(150, ranks.get(0).getT2().getRealScore());
        assertEquals(addTime, ranks.get(0).getT2().getAddTime());
        assertEquals(Arrays.asList(fan2), uids(intimacyService.getRankListByScore(star, 100e10, 1, 0, 10)));
        // 150 is level 2, 50 level 1
        assertEquals(1, intimacyService.getLevelCount(star, 2));
        assertEquals(1, intimacyService.getLevelCount(star, 1));
        // The update also put star into fan1's friends list.
        assertEquals(Arrays.asList(star), uids(intimacyService.getFriendsRankList(fan1)));
        assertArrayEquals(record, intimacyService.getInteractionRecord(star));

        // fan2 rises to 400 (level 3) and to the top
        assertTrue(intimacyService.updateByScore(new Intimacy(fan2, star, 400), 50, null, addTime, true));
        assertEquals(550, intimacyService.getUserIntimacy(star));
        assertEquals(1, intimacyService.getRank(star, fan2));
        // fan2 left level 1 for level 3.
        assertEquals(0, intimacyService.getLevelCount(star, 1));
        assertEquals(1, intimacyService.getLevelCount(star, 3));
        assertTrue(intimacyService.addUserIntimacy(star, -600));
        // 550 − 600 would be −50, but the total is expected to stop at 0.
        assertEquals(0, intimacyService.getUserIntimacy(star));
        // a user with no stored total starts from 0
        assertTrue(intimacyService.addUserIntimacy(fan1, 30));
        assertEquals(30, intimacyService.getUserIntimacy(fan1));

        // Removing the pair takes fan1 out of the rank list, out of the level-2 count and out of
        // fan1's own friends list.
        assertTrue(intimacyService.removeIntimacyScore(new Intimacy(fan1, star, 150), true));
        assertEquals(Arrays.asList(fan2), uids(intimacyService.getRankList(star, 1, 10)));
        assertEquals(0, intimacyService.getLevelCount(star, 2));
        assertTrue(intimacyService.getFriendsRankList(fan1).isEmpty());

        // Clearing with every fan and a null tag empties the levels, the rank list, the pair
        // scores and the friends lists.
        assertTrue(intimacyService.clearIntimacy(star, new long[] { fan1, fan2 }, null));
        assertTrue(intimacyService.getAllLevels(star).isEmpty());
        assertTrue(intimacyService.getRankList(star, 1, 10).isEmpty());
        assertNull(intimacyService.getFansIntimacy(fan1, star));
        assertTrue(intimacyService.getFriendsRankList(fan2).isEmpty());
        assertTrue(intimacyService.deleteInteractionRecord(star));
        // Once deleted, the interaction record reads as null.
        assertNull(intimacyService.getInteractionRecord(star));
    }

    @Test
    public void rankListTakesTheFollowTimeOfTheFan() {
        long star = uid(), fan = uid(), stranger = uid();
        // Thirty seconds ago, in seconds, used as the fan's follow time.
        long followed = System.currentTimeMillis() / 1000 - 30;
        // Makes fan follow star at time followed, so that the later lookup has a value to find.
        assertTrue(bean("friendService", FriendServiceImpl.class).createAttention(fan, star, 7, "10.1.2.3", followed));

        // no follow time given (-1): the fan's follow time is looked up
        assertTrue(intimacyService.updateByScore(new Intimacy(fan, star, 120), 0, null, -1, true));
        // stranger gets the same score, 120, without any follow time.
        assertTrue(intimacyService.addToRankList(star, stranger, 120));
        List<Tuple2<Long, IntimacyRankValue>> ranks = intimacyService.getRankList(star, 1, 10);
        // equal scores: the earlier follower ranks first; a user who does not follow counts as 0
        assertEquals(Arrays.asList(stranger, fan), uids(ranks));
        // The add time of fan's entry is the follow time from createAttention.
        assertEquals(followed, ranks.get(1).getT2().getAddTime());
    }

    @Test
    public void tagRankLists() {
        long tagId = uid(), user1 = uid(), user2 = uid();
        // Tag lists are ordered by score, so user2 (30) should come before user1 (10).
        assertTrue(intimacyService.updateTagRankList(tagId, user1, 10));
        assertTrue(intimacyService.updateTagRankList(tagId, user2, 30));
        assertEquals(1, intimacyService.getTagRank(tagId, user2));
        List<Tuple2<Long, Double>> list = intimacyService.getTagRankListByScore(tagId, 100, 0, 0, 10);
        assertEquals(Arrays.asList(user2, user1), uids(list));
        // Scores in tag lists come back as doubles.
        assertEquals(30.0, list.get(0).getT2(), 0.0);

        // a tag string puts the user's total into the all-tags list (1000), which only takes a
        // total above its lowest: a score rising with time keeps reruns above earlier runs
        long star = uid(), fan = uid();
        int score = (int) (System.currentTimeMillis() / 1000);
        assertTrue(intimacyService.updateByScore(new Intimacy(fan, star, score), 0, "unknown|tag", 0, true));
        // A rank of 1 or more means star is in the all-tags list 1000. A rank of 0 means it is
        // absent, as checked after the clear.
        assertTrue(intimacyService.getTagRank(1000L, star) >= 1);
        assertTrue(intimacyService.clearIntimacy(star, new long[] { fan }, "unknown"));
        assertEquals(0, intimacyService.getTagRank(1000L, star));

        // tag names map to their id with a leading 1; only the first tag of a string counts
        IntimacyServiceImpl tagged = new IntimacyServiceImpl();
        // Entries are separated by ';'. Names before '=' share the id after it, and a '1' is put
        // in front of that id: "05" gives 105 and "12" gives 112. "bad=x" has no numeric id.
        tagged.setTagIdMap("music,film=05;sport=12;bad=x");
        assertEquals(105L, tagged.convertTagIdStr("film"));
        // Only sport, the first tag, is used, giving 112.
        assertEquals(112L, tagged.convertTagIdStr("sport|music"));
        // The non-numeric id maps to 0.
        assertEquals(0L, tagged.convertTagIdStr("bad"));
        // The bean from the context returns 0 for music, so the mapping belongs to each instance.
        assertEquals(0L, intimacyService.convertTagIdStr("music"));
    }

    /**
     * A capped list (the friends list holds 20) fills up to its cap, then a higher score evicts
     * the lowest entry and a lower one is refused; a member already in it is only rescored.
     */
    @Test
    public void cappedListKeepsItsLengthAndEvictsTheLowest() {
        // The stars get scores 1 to 20, which fills the list to its cap of 20.
        long fan = uid();
        long[] stars = new long[20];
        for (int i = 0; i < stars.length; i++) {
            stars[i] = uid();
            assertTrue(intimacyService.updateFriendsList(fan, stars[i], i + 1));
        }
        assertEquals(20, intimacyService.getFriendsRankList(fan).size());

        long top = uid();
        // The score of 100 evicts stars[0], which has the lowest score of 1.
        assertTrue(intimacyService.updateFriendsList(fan, top, 100));
        List<Tuple2<Long, Double>> list = intimacyService.getFriendsRankList(fan);
        assertEquals(20, list.size());
        assertEquals(top, list.get(0).getT1().longValue());
        // The lowest entry is now stars[1], with a score of 2.
        assertEquals(stars[1], list.get(19).getT1().longValue());

        // A new member scoring 1, below the lowest (2), is refused and the length stays 20.
        assertFalse(intimacyService.updateFriendsList(fan, uid(), 1));
        assertEquals(20, intimacyService.getFriendsRankList(fan).size());

        // a member already in the full list only gets its new score, lower or higher
        assertTrue(intimacyService.updateFriendsList(fan, top, 1));
        // stars[5] moves from 6 to 500, while top dropped to 1 and now sits last.
        assertTrue(intimacyService.updateFriendsList(fan, stars[5], 500));
        list = intimacyService.getFriendsRankList(fan);
        assertEquals(20, list.size());
        assertEquals(stars[5], list.get(0).getT1().longValue());
        assertEquals(top, list.get(19).getT1().longValue());
        assertEquals(1.0, list.get(19).getT2(), 0.0);
    }

    @Test
    public void userIntimacyRoundTrip() {
        UserIntimacyService userIntimacyService = bean("userIntimacyService", UserIntimacyService.class);
        long user = uid(), friend1 = uid(), friend2 = uid();
        UserIntimacy userIntimacy = new UserIntimacy();
        userIntimacy.setUid(user);
        List<FriendIntimacy> friends = new ArrayList<FriendIntimacy>();
        for (long friend : new long[] { friend1, friend2 }) {
            FriendIntimacy friendIntimacy = new FriendIntimacy();
            friendIntimacy.setUid(friend);
            // friend1 gets a weight of 0.75 and friend2 a weight of 2.5, so that the round trip
            // checks both uid order and weight.
            friendIntimacy.setWeight(friend == friend1 ? 0.75 : 2.5);
            friends.add(friendIntimacy);
        }
        userIntimacy.setFriendIntimacies(friends);

        assertTrue(userIntimacyService.setUserIntimacy(user, userIntimacy));
        UserIntimacy read = userIntimacyService.getUserIntimacy(user);
        assertEquals(user, read.getUid());
        assertEquals(2, read.getFriendIntimacies().size());
        // Friends are read back in the order they were set.
        assertEquals(friend2, read.getFriendIntimacies().get(1).getUid());
        assertEquals(0.75, read.getFriendIntimacies().get(0).getWeight(), 0.0);

        assertTrue(userIntimacyService.delUserIntimacy(user));
        // The second delete finds nothing and returns false.
        assertFalse(userIntimacyService.delUserIntimacy(user));
        // An absent user still yields an object, which reports that it is not valid.
        assertFalse(userIntimacyService.getUserIntimacy(user).isValid());

        // uids below 1000 never reach Redis; an object without friends is not stored
        assertFalse(userIntimacyService.setUserIntimacy(999L, userIntimacy));
        assertFalse(userIntimacyService.getUserIntimacy(999L).isValid());
        // An empty UserIntimacy has no friends, so it is not stored.
        assertFalse(userIntimacyService.setUserIntimacy(user, new UserIntimacy()));
    }
}
