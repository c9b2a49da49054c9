/*
 * Tests MutesDao, where mutes are keyed by source, target and scope, so the same target can be
 * muted in FOLLOWINGS and in PAGES. It adds mutes singly and in a batch, lists each scope newest
 * first, checks that FOLLOWINGS mutes appear as FeedFilteredDao filtered ids, and removes mutes by
 * scope.
 */
package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mute.Scope;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The DAO side: mutes of several scopes in the feedfilter_user rows.
 */
public class MutesDaoTest extends GraphContextSupport {

    private final MutesDao dao = bean("mutesDao", MutesDao.class);
    private final FeedFilteredDao feedFilteredDao = bean("feedFilteredDao", FeedFilteredDao.class);
    private final IdUser source = new IdUser(ThreadLocalRandom.current().nextLong(1000000000L, 9000000000L));
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    private Mute mute(long target, Scope scope, long millis) {
        // Builds a mute of target in the given scope at the given millisecond time.
        return Mute.maskFor(source, new IdUser(target), scope, MillisecondsTime.time(millis));
    }

    @Test
    public void addListAndRemoveMutesByScope() {
        assertTrue(dao.addMute(mute(31, Scope.FOLLOWINGS, now - 3000)));
        // Muting 31 again with a later time writes nothing; the listing below still shows 31 at
        // now - 3000.
        assertFalse("an existing mute is not written again", dao.addMute(mute(31, Scope.FOLLOWINGS, now)));

        Mutes many = Mutes.forSource(source);
        many.add(mute(31, Scope.PAGES, now - 2000));
        many.add(mute(32, Scope.FOLLOWINGS, now - 1000));
        many.add(mute(31, Scope.FOLLOWINGS, now - 3000));
        // 31 in PAGES and 32 in FOLLOWINGS are new, while 31 in FOLLOWINGS already exists, so 2
        // rows are written.
        assertEquals(2, dao.addMutes(many));

        // FOLLOWINGS comes back newest first: 32 at now - 1000, then 31 at its first time, now -
        // 3000.
        Mutes followings = dao.mutes(source, Scope.FOLLOWINGS);
        assertEquals(2, followings.size());
        assertEquals(mute(32, Scope.FOLLOWINGS, now - 1000), followings.get(0));
        assertEquals(now - 3000, followings.get(1).time().timestamp());
        assertEquals(1, dao.mutes(source, Scope.PAGES).size());
        // the feed filter of FOLLOWINGS is the filtered flag of FeedFilteredDao
        assertEquals(2, feedFilteredDao.getFilteredIds(source.userId(), Scope.FOLLOWINGS.uniqueId()).getCount());

        // maskItem builds a mute with no time, which is enough to remove one.
        assertTrue(dao.removeMute(Mute.maskItem(source, new IdUser(32), Scope.FOLLOWINGS)));
        Mutes removing = Mutes.forSource(source);
        removing.add(Mute.maskItem(source, new IdUser(31), Scope.FOLLOWINGS));
        removing.add(Mute.maskItem(source, new IdUser(31), Scope.PAGES));
        removing.add(Mute.maskItem(source, new IdUser(32), Scope.PAGES));
        // 31 exists in both scopes but 32 is not muted in PAGES, so 2 of the 3 are removed.
        assertEquals("each mute is removed in its own scope", 2, dao.removeMutes(removing));
        assertTrue(dao.mutes(source, Scope.FOLLOWINGS).isEmpty());
        assertTrue(dao.mutes(source, Scope.PAGES).isEmpty());
    }
}
