/*
 * Tests a user's recent contacts in a Redis sorted set, each member a contact id with a name and
 * scored by time. Reads go from a given time downward, newest first, and a removal needs both the
 * id and the name.
 */
package cn.galvevio.api.data.storage.redis;

import static org.junit.Assert.assertEquals;

import cn.galvevio.api.data.model.Pair;

import com.weibo.graph.GraphContextSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * A user's recent contacts, newest first, in a Redis sorted set.
 */
public class UserContactRedisStorageTest extends GraphContextSupport {

	/**
	 * Turns pairs into "id:name" strings so that a list compare checks both order and content.
	 */
	private static List<String> contacts(Collection<Pair<Long, String>> pairs) {
		List<String> contacts = new ArrayList<String>();
		for (Pair<Long, String> pair : pairs) {
			contacts.add(pair.getFirst() + ":" + pair.getSecond());
		}
		return contacts;
	}

	@Test
	public void contactsAreAddedReadNewestFirstAndRemoved() {
		UserContactRedisStorage storage = bean("userContactRedisStorage", UserContactRedisStorage.class);
		long uid = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);

		// A new contact returns 1.
		assertEquals(1L, storage.addContact(uid, 11L, "eleven", 100L));
		assertEquals(1L, storage.addContact(uid, 12L, "twelve", 200L));
		// A time of 0 is accepted and ranks last.
		assertEquals(1L, storage.addContact(uid, 13L, "thirteen", 0L));
		// the same contact again only moves its time
		assertEquals(0L, storage.addContact(uid, 11L, "eleven", 300L));

		// The order follows the times 300, 200 and 0, since 11 was moved to 300.
		assertEquals(Arrays.asList("11:eleven", "12:twelve", "13:thirteen"),
				contacts(storage.getContact(uid, 1000L, 10)));
		// from the given time down, at most count of them
		assertEquals(Arrays.asList("12:twelve"), contacts(storage.getContact(uid, 250L, 1)));

		// Removal matches the id together with its name.
		assertEquals(1L, storage.delContact(uid, 11L, "eleven"));
		// The wrong name matches nothing, so 0 comes back and twelve stays.
		assertEquals(0L, storage.delContact(uid, 12L, "another name"));
		assertEquals(Arrays.asList("12:twelve", "13:thirteen"), contacts(storage.getContact(uid, 1000L, 10)));

		// a name may hold the separator
		assertEquals(1L, storage.addContact(uid, 14L, "four|teen", 400L));
		// At 400, fourteen is the newest, and the separator in the name survives the round trip.
		assertEquals(Arrays.asList("14:four|teen"), contacts(storage.getContact(uid, 1000L, 1)));
	}
}
