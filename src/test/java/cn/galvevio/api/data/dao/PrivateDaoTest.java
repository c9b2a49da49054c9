/*
 * Tests PrivateDao, which writes secret follows for a random source, lists them newest first,
 * checks the same rows through FeedFilteredDao's secret-attention read, and removes them singly
 * and in a batch.
 */
package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The DAO side: secret follows in the feedfilter_user rows, the same rows FeedFilteredDao
 * reads as secret attentions.
 */
public class PrivateDaoTest extends GraphContextSupport {

    private final PrivateDao dao = bean("privateDao", PrivateDao.class);
    private final FeedFilteredDao feedFilteredDao = bean("feedFilteredDao", FeedFilteredDao.class);
    private final IdUser source = new IdUser(ThreadLocalRandom.current().nextLong(1000000000L, 9000000000L));
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    private Private secret(long target, long millis) {
        return Private.privateFor(source, new IdUser(target), MillisecondsTime.time(millis));
    }

    @Test
    public void addListAndRemovePrivates() {
        assertTrue(dao.addPrivate(secret(41, now - 2000)));
        // A repeated secret follow returns false.
        assertFalse(dao.addPrivate(secret(41, now - 2000)));
        Privates many = Privates.forSource(source);
        many.add(secret(41, now - 2000));
        many.add(secret(42, now - 1000));
        // 41 already exists, so only 42 is written.
        assertEquals(1, dao.addPrivates(many));

        Privates listed = dao.privates(source);
        assertEquals(2, listed.size());
        // Newest first, so 42 (now - 1000) comes before 41 (now - 2000).
        assertEquals(42L, listed.get(0).target().userId().longValue());
        // FeedFilteredDao sees the same rows in the same order, {42, 41}.
        assertArrayEquals(new long[] {42, 41}, feedFilteredDao.getSecretAttention(source.userId()).getAttentions());

        // The removal finds 41 even though the time given, now, differs from the stored now -
        // 2000.
        assertTrue(dao.removePrivate(secret(41, now)));
        // 41 is already gone, so only 42 is removed.
        assertEquals(1, dao.removePrivates(many));
        assertTrue(dao.privates(source).isEmpty());
    }
}
