/*
 * Tests that a tourist's followings, written straight through the DAO, come back from the service
 * as followed ids with the newest first.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.dao.TouristFollowingDao;
import cn.galvevio.api.data.service.TouristGraphService;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.TouristFollowing;
import com.weibo.graph.model.TouristFollowings;
import com.weibo.graph.model.TouristUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * A tourist's followings through TouristGraphService over TouristFollowingDao.
 */
public class TouristGraphServiceTest extends GraphContextSupport {

	@Test
	public void touristAttentionsNewestFirst() {
		TouristGraphService touristGraphService = bean("touristGraphService", TouristGraphService.class);
		TouristFollowingDao dao = bean("touristFollowingDao", TouristFollowingDao.class);
		ThreadLocalRandom random = ThreadLocalRandom.current();
		// A random 13-digit tourist id, so the tourist starts with no followings.
		TouristUser tourist = new TouristUser(random.nextLong(1000000000000L, 9999999999999L));
		long older = random.nextLong(1000000L, 1L << 50), newer = random.nextLong(1000000L, 1L << 50);

		// A tourist with no rows gives an empty list.
		assertTrue(touristGraphService.getTouristAttentions(tourist.userId()).isEmpty());
		TouristFollowings followings = TouristFollowings.forTourist(tourist, 2);
		// The older following is added first, 1000 ms before the newer one, so insertion order is
		// the reverse of the expected result.
		followings.add(TouristFollowing.touristFollowingFor(tourist, new IdUser(older), MillisecondsTime.time(1400000000000L)));
		followings.add(TouristFollowing.touristFollowingFor(tourist, new IdUser(newer), MillisecondsTime.time(1400000001000L)));
		// The DAO returns the number of rows it added.
		assertEquals(2, dao.addTouristFollowings(followings));

		// The service orders by follow time, newest first, not by insertion order.
		assertEquals(Arrays.asList(newer, older), touristGraphService.getTouristAttentions(tourist.userId()));
	}
}
