/*
 * Tests of FeedFilteredDao taken from the test context: each test writes filtered rows and
 * secret-attention rows for one random uid, reads them back and deletes them, with all times in
 * seconds. JUnit 4 builds a new instance for each test method, so every test gets its own uid and
 * its own `now`. The local-mode test changes the global MODE system property and restores the old
 * value in a finally block, so later tests see it unchanged.
 */
package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipAttributes.FriendShipType;

import com.weibo.graph.GraphContextSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Filtered and secret rows through FeedFilteredDaoImpl (times in seconds).
 */
public class FeedFilteredDaoTest extends GraphContextSupport {

    /**
     * The int flag written with each filtered row; reads must pass the same flag to select those
     * rows.
     */
    private static final int FILTERED = FriendShipType.filtered.getValue();

    private final FeedFilteredDao dao = bean("feedFilteredDao", FeedFilteredDao.class);
    /**
     * A random uid in [1000000000, 9000000000), so tests rarely touch each other's rows.
     */
    private final long uid = ThreadLocalRandom.current().nextLong(1000000000L, 9000000000L);
    private final long now = System.currentTimeMillis() / 1000;

    @Test
    public void addReadAndDeleteFilteredRows() {
        assertTrue(dao.addFiltered(uid, 81, now - 3, FILTERED));
        // The row (uid, 81) already exists, so the second add writes nothing and returns false.
        assertFalse("INSERT IGNORE skips the existing row", dao.addFiltered(uid, 81, now - 3, FILTERED));
        assertTrue(dao.addFilteredBatch(uid, new long[] {82, 83}, now - 1, FILTERED));

        // Reads come newest first: 82 and 83 were added at now - 1 and 81 at now - 3, so 81 is
        // last at index 2, and getLastAddtime is the newest time, now - 1.
        UserAttentions filtered = dao.getFilteredIds(uid, FILTERED);
        assertEquals(3, filtered.getCount());
        assertEquals(81, filtered.getAttentions()[2]);
        assertEquals(now - 3, filtered.getAddTimes()[2]);
        assertEquals(now - 1, filtered.getLastAddtime());

        assertTrue(dao.delFiltered(uid, 81, FILTERED));
        // The batch delete takes no flag, yet it clears 82 and 83, which leaves a count of 0.
        assertTrue(dao.delFilteredBatch(uid, new long[] {82, 83}));
        assertEquals(0, dao.getFilteredIds(uid, FILTERED).getCount());
    }

    @Test
    public void addReadAndDeleteSecretRows() {
        assertTrue(dao.addSecretAttention(uid, 91, now - 2));
        // 91 is already a secret row, yet the batch still returns true; the read below finds 2
        // rows, 91 and 92.
        assertTrue(dao.addSecretAttentionBatch(uid, new long[] {92, 91}, now - 1));
        // Secret rows do not show up in the filtered read.
        assertEquals(0, dao.getFilteredIds(uid, FILTERED).getCount());
        UserAttentions secret = dao.getSecretAttention(uid);
        assertEquals(2, secret.getCount());

        // the batch delete removes only the user's secret rows of those ids
        dao.addFiltered(uid, 92, now, FILTERED);
        // Both a secret row and a filtered row exist for 92; only the secret one is deleted, so
        // the filtered count stays at 1.
        assertTrue(dao.delSecretAttentionBatch(uid, new long[] {92}));
        assertArrayEquals(new long[] {91}, dao.getSecretAttention(uid).getAttentions());
        assertEquals(1, dao.getFilteredIds(uid, FILTERED).getCount());
        assertTrue(dao.delSecretAttention(uid, 91));
        assertTrue(dao.delFilteredBatch(uid, new long[] {92}));
    }

    @Test
    public void emptyBatchesAreNoOps() {
        // Empty and null id arrays both return true.
        assertTrue(dao.addFilteredBatch(uid, new long[0], now, FILTERED));
        assertTrue(dao.addSecretAttentionBatch(uid, null, now));
        assertTrue(dao.delFilteredBatch(uid, new long[0]));
        assertTrue(dao.delSecretAttentionBatch(uid, null));
    }

    @Test
    public void duplicateInsertInLocalModeCountsAsWritten() {
        // Keeps the caller's MODE value so the finally block can put it back.
        String mode = System.getProperty("MODE");
        System.setProperty("MODE", "local");
        try {
            // In local mode the repeated add returns true, unlike the false returned at the top of
            // the first test.
            assertTrue(dao.addFiltered(uid, 99, now, FILTERED));
            assertTrue("the duplicate key error is taken as written", dao.addFiltered(uid, 99, now, FILTERED));
            assertTrue(dao.addSecretAttention(uid, 99, now));
            assertTrue(dao.addSecretAttention(uid, 99, now));
        } finally {
            // A property that was unset before is cleared rather than left as "local".
            if (mode == null) {
                System.clearProperty("MODE");
            } else {
                System.setProperty("MODE", mode);
            }
        }
        // Cleanup runs after MODE is restored, so these deletes use the normal mode.
        assertTrue(dao.delFiltered(uid, 99, FILTERED));
        assertTrue(dao.delSecretAttention(uid, 99));
    }
}
