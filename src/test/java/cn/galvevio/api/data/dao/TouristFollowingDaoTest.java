/*
 * Tests TouristFollowingDao: a random tourist's followings are added in batches, existing ones are
 * skipped, and the list is read back newest first.
 */
package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertEquals;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.TouristFollowing;
import com.weibo.graph.model.TouristFollowings;
import com.weibo.graph.model.TouristUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The DAO side: the users a tourist follows.
 */
public class TouristFollowingDaoTest extends GraphContextSupport {

    private final TouristFollowingDao dao = bean("touristFollowingDao", TouristFollowingDao.class);
    /**
     * Tourist ids are drawn as 13-digit numbers.
     */
    private final TouristUser tourist = new TouristUser(ThreadLocalRandom.current().nextLong(1000000000000L, 9999999999999L));
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Builds a batch in which each target gets the time now - target * 1000, so target 1 is one
     * second newer than target 2.
     */
    private TouristFollowings followings(long... targets) {
        TouristFollowings followings = TouristFollowings.forTourist(tourist, targets.length);
        for (long target : targets) {
            followings.add(TouristFollowing.touristFollowingFor(tourist, new IdUser(target), MillisecondsTime.time(now - target * 1000)));
        }
        return followings;
    }

    @Test
    public void addAndListTouristFollowings() {
        assertEquals(1, dao.addTouristFollowings(followings(2)));
        // 2 is already followed, so of (1, 2) only 1 is written.
        assertEquals("the existing following is skipped", 1, dao.addTouristFollowings(followings(1, 2)));

        TouristFollowings listed = dao.touristFollowings(tourist);
        assertEquals(2, listed.size());
        // Newest first: target 1 at now - 1000, then target 2 at now - 2000.
        assertEquals(1L, listed.get(0).target().userId().longValue());
        assertEquals(now - 2000, listed.get(1).time().timestamp());
    }
}
