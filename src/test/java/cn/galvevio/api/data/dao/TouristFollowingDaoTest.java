package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.TouristFollowing;
import com.weibo.graph.model.TouristFollowings;
import com.weibo.graph.model.TouristUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * J19, the DAO half: the users a tourist follows.
 */
public class TouristFollowingDaoTest extends GraphContextSupport {

    private final TouristFollowingDao dao = bean("touristFollowingDao", TouristFollowingDao.class);
    private final TouristUser tourist = new TouristUser(ThreadLocalRandom.current().nextLong(1000000000000L, 9999999999999L));
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    private TouristFollowing following(long target, long millis) {
        return TouristFollowing.touristFollowingFor(tourist, new IdUser(target), MillisecondsTime.time(millis));
    }

    @Test
    public void addListAndRemoveTouristFollowings() {
        assertTrue(dao.addTouristFollowing(following(71, now - 2000)));
        assertFalse(dao.addTouristFollowing(following(71, now - 2000)));
        TouristFollowings many = TouristFollowings.forTourist(tourist, 2);
        many.add(following(71, now - 2000));
        many.add(following(72, now - 1000));
        assertEquals(1, dao.addTouristFollowings(many));

        TouristFollowings listed = dao.touristFollowings(tourist);
        assertEquals(2, listed.size());
        assertEquals(72L, listed.get(0).target().userId().longValue());
        assertEquals(now - 2000, listed.get(1).time().timestamp());

        assertTrue(dao.removeTouristFollowing(following(72, now)));
        assertEquals(1, dao.removeTouristFollowings(many));
        assertTrue(dao.touristFollowings(tourist).isEmpty());
    }
}
