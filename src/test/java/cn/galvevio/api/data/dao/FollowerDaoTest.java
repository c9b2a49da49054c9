/*
 * Tests FollowerDao by writing follower rows of one random source with single and batch adds,
 * listing them newest first under a limit, and removing them in a batch.
 */
package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The DAO side: followers of a user, newest first, up to a limit.
 */
public class FollowerDaoTest extends GraphContextSupport {

    private final FollowerDao dao = bean("followerDao", FollowerDao.class);
    private final IdUser source = new IdUser(ThreadLocalRandom.current().nextLong(1000000000L, 9000000000L));
    /**
     * The current time in milliseconds, cut to a whole second, so now - 3000 and the other offsets
     * are also whole seconds.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Builds the row in which target follows source at the given millisecond time.
     */
    private Follower follower(long target, long millis) {
        return Follower.followerFor(source, new IdUser(target), MillisecondsTime.time(millis));
    }

    @Test
    public void addListAndRemoveFollowers() {
        assertTrue(dao.addFollower(follower(51, now - 3000)));
        // Adding the same row again returns false.
        assertFalse(dao.addFollower(follower(51, now - 3000)));
        Followers many = Followers.forSource(source);
        many.add(follower(51, now - 3000));
        many.add(follower(52, now - 2000));
        many.add(follower(53, now - 1000));
        // 51 is already stored, so only 52 and 53 are written and the count is 2.
        assertEquals(2, dao.addFollowers(many));

        // With a limit of 2, the newest rows are 53 (now - 1000) and 52 (now - 2000); 51 at now -
        // 3000 is dropped.
        Followers newest = dao.followersItems(source, 2);
        assertEquals("the limit keeps the newest", 2, newest.size());
        assertEquals(follower(53, now - 1000), newest.get(0));
        assertEquals(follower(52, now - 2000), newest.get(1));

        // The count of 3 includes 51, which was added on its own.
        assertEquals(3, dao.removeFollowers(many));
        assertTrue(dao.followersItems(source, 5100).isEmpty());
    }
}
