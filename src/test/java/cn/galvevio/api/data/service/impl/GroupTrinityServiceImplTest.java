/*
 * Exercises GroupTrinityServiceImpl on real storage: creating, ordering, renaming, changing status
 * of and deleting groups, and adding and removing members with reasons and counters. It also
 * covers the special and system groups, like counters, and reverse membership rows with a
 * page-size limit and a shared rate limit. The static helpers id, group and followEachOther are
 * also imported by GroupCoreServiceImplTest, so changing their signatures affects both tests. One
 * test writes SQL rows directly and reads them back through the groupDaoImpl bean.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.data.dao.GroupDao;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.data.exception.RateLimitException;
import cn.galvevio.api.data.model.GroupInfo;
import cn.galvevio.api.data.model.GroupInfo.Group;
import cn.galvevio.api.data.model.GroupInfo.Group.GroupStatus;
import cn.galvevio.api.data.model.GroupMember.Member;
import cn.galvevio.api.data.model.SystemGroup;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.util.TrafficShaper;

import com.weibo.graph.GraphContextSupport;

import java.sql.Timestamp;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Groups and their order, members, reverse membership, through GroupTrinityServiceImpl
 * over GroupDaoSplitImpl (MariaDB, one database), memcached and the counters (Redis).
 */
public class GroupTrinityServiceImplTest extends GraphContextSupport {

    /**
     * The tests treat this negative status as a system group: getGroups leaves such groups out,
     * and getSystemGroups returns them.
     */
    private static final GroupStatus SYSTEM = GroupStatus.getValueRepresentGroupStatus(-2);

    private final GroupTrinityServiceImpl service = bean("groupService", GroupTrinityServiceImpl.class);
    private final JdbcTemplate jdbc = bean("graphJdbcTemplate", JdbcTemplate.class);
    /**
     * The time in seconds; reverseMembership checks a stored add time against it.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /**
     * Draws from [1000000000, 9000000000), the upper bound exclusive, so ids are ten digits and
     * fresh on each call.
     */
    static long id() {
        return ThreadLocalRandom.current().nextLong(1000000000L, 9000000000L);
    }

    /**
     * Builds a group with an empty description, one tag "t" and zero in the other numeric slots;
     * tests that need a real add time construct Group themselves.
     */
    static Group group(long gid, long uid, String name) {
        return new Group(gid, uid, name, 0, 0, "", new String[] {"t"}, 0);
    }

    /**
     * owner and the others follow each other through FriendServiceImpl.
     */
    static void followEachOther(long owner, long... others) {
        // The same bean is fetched twice: through the interface for the friend count and through
        // the implementation for the create calls.
        FriendService friends = bean("friendService", FriendService.class);
        FriendServiceImpl impl = bean("friendService", FriendServiceImpl.class);
        long time = System.currentTimeMillis() / 1000;
        // The owner follows all the others in one batch, then each follows back one at a time,
        // which makes every link mutual.
        assertTrue(impl.createAttentions(owner, others, 0, "127.0.0.1", time));
        for (long other : others) {
            assertTrue(impl.createAttention(other, owner, 0, "127.0.0.1", time));
        }
        // Mutual follows only, so the owner's friend count must equal the number of others.
        assertEquals(others.length, friends.getFriendUids(owner, false).length);
    }

    /**
     * Sorts a copy so the caller's array keeps its order; used where the service gives no fixed
     * order.
     */
    private static long[] sorted(long... ids) {
        long[] copy = ids.clone();
        Arrays.sort(copy);
        return copy;
    }

    /**
     * Keeps list order, so assertArrayEquals also checks the order of the groups.
     */
    private static long[] ids(List<Group> groups) {
        long[] ids = new long[groups.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = groups.get(i).id;
        }
        return ids;
    }

    @Test
    public void groupsAndTheirOrder() {
        long owner = id();
        long g1 = id();
        long g2 = id();
        long g3 = id();
        assertTrue(service.createGroup(owner, group(g1, owner, "家人")));
        assertTrue(service.createGroup(owner, group(g2, owner, "同事")));
        // With no stored order yet, ids come back in creation order.
        assertArrayEquals(new long[] {g1, g2}, service.getGroupsId(owner));
        GroupInfo more = new GroupInfo();
        // The same gid appears twice in one batch, and createGroups reports a single creation.
        more.setGroups(Arrays.asList(group(g3, owner, "同学"), group(g3, owner, "同学")));
        assertEquals("the repeated group is created once", 1, service.createGroups(owner, more));
        assertArrayEquals("the cached index grows", new long[] {g1, g2, g3}, service.getGroupsId(owner));

        // The order is a comma-led list of gids, such as ",g3,g1,g2", and later reads follow it.
        assertTrue(service.updateGroupOrder(owner, "," + g3 + "," + g1 + "," + g2));
        assertArrayEquals(new long[] {g3, g1, g2}, service.getGroupsId(owner));

        assertTrue(service.changeGroupName(owner, g1, "亲人"));
        assertEquals("亲人", service.getGroup(owner, g1).name);
        // The new name is read from the DAO as well, so the rename must reach storage and not just
        // the cache.
        assertEquals("亲人", bean("groupDao", GroupDao.class).getGroupById(owner, g1).name);

        // a negative status makes g2 a system group: left out of getGroups
        assertTrue(service.changeGroupStatus(owner, g2, SYSTEM));
        // With g2 now a system group, getGroups keeps g3 and g1 in stored order, and both status
        // reads return only g2.
        assertArrayEquals(new long[] {g3, g1}, ids(service.getGroups(owner).getGroups()));
        assertArrayEquals(new long[] {g2}, ids(service.getSystemGroups(owner)));
        assertArrayEquals(new long[] {g2}, service.getGroupsIdsByStatus(owner, new GroupStatus[] {SYSTEM}));

        // deleting drops the gid's status and picture from the cached index with it
        assertTrue(service.deleteGroup(owner, g3));
        // g3 leaves the order while g1 and g2 keep their relative places, and the system index
        // still holds g2.
        assertArrayEquals(new long[] {g1, g2}, service.getGroupsId(owner));
        assertArrayEquals(new long[] {g2}, service.getGroupsIdsByStatus(owner, new GroupStatus[] {SYSTEM}));
        assertNull(service.getGroup(owner, g3));
        // groupsBelongToUser narrows the asked gids to those the owner still has, so the deleted
        // g3 drops out.
        assertArrayEquals(new long[] {g1}, service.groupsBelongToUser(owner, new long[] {g1, g3}));
        // so does the cache upkeep for another writer's delete
        service.clearGroupInfoMC(owner, service.getGroup(owner, g1), -1);
        assertArrayEquals(new long[] {g2}, service.getGroupsIdsByStatus(owner, new GroupStatus[] {SYSTEM}));

        // After the order is destroyed, getGroupsWithSystemGroups still returns both remaining
        // groups, including the system one.
        assertTrue(service.destroyGroupOrder(owner));
        assertEquals(2, service.getGroupsWithSystemGroups(owner).getGroups().size());
    }

    @Test
    public void theStatusReadIndexesTheGroupsInTheStoredOrder() {
        long owner = id(), g1 = id(), g2 = id(), g3 = id();
        long[] added = {g1, g2, g3};
        for (int i = 0; i < added.length; i++) {
            // Add times are now-30, now-29 and now-28 for g1, g2 and g3, so creation order differs
            // from the order stored next.
            assertTrue(service.createGroup(owner, new Group(added[i], owner, "g" + i, 0, 0, "", new String[] {"t"}, now - 30 + i)));
        }
        assertTrue(service.updateGroupOrder(owner, "," + g2 + "," + g3 + "," + g1));
        // A null status filter returns every gid in the stored order g2, g3, g1, not in add-time
        // order.
        assertArrayEquals(new long[] {g2, g3, g1}, service.getGroupsIdsByStatus(owner, null));
        assertArrayEquals(new long[] {g2, g3, g1}, service.getGroupsId(owner));
    }

    @Test
    public void createGroupsLeavesAGroupAlreadyIndexedAlone() {
        long owner = id(), g1 = id(), g5 = id();
        assertTrue(service.createGroup(owner, group(g1, owner, "家人")));
        // This read builds the cached gid index before createGroups runs, which is the case this
        // test covers.
        service.getGroupsId(owner);
        GroupInfo again = new GroupInfo();
        again.setGroups(Arrays.asList(new Group(g1, owner, "家人", 0, 0, "second", new String[] {"t"}, 0),
                group(g5, owner, "同事")));
        // g1 already exists, so only g5 counts; g1 keeps its empty description instead of taking
        // "second".
        assertEquals(1, service.createGroups(owner, again));
        assertArrayEquals(new long[] {g1, g5}, service.getGroupsId(owner));
        assertEquals("", service.getGroup(owner, g1).description);
    }

    @Test
    public void membersAddedByGroupMap() {
        long owner = id(), f6 = id(), gb = id();
        assertTrue(service.createGroup(owner, group(gb, owner, "同学")));
        // Before any member is added, both reads give empty arrays rather than null.
        assertArrayEquals(new long[0], service.getGroupMembersUids(owner, gb).getAttentions());
        assertArrayEquals(new long[0], service.getUserListedGroups(owner, f6));
        // Members can be added as a map from gid to members; the reverse lookup
        // getUserListedGroups then finds gb for f6.
        assertTrue(service.addGroupMember(owner, Collections.singletonMap(gb, new Member[] {new Member(f6, "同桌")}), now));
        assertArrayEquals(new long[] {f6}, service.getGroupMembersUids(owner, gb).getAttentions());
        assertArrayEquals(new long[] {gb}, service.getUserListedGroups(owner, f6));
    }

    @Test
    public void olderSingleDatabaseReads() throws Exception {
        // Reads through the older DAO bean rows that are inserted by hand into group_info,
        // group_order and group_member, so no service wrote them.
        GroupDao dao = bean("groupDaoImpl", GroupDao.class);
        long uid = id();
        long gid = id();
        long toUid = id();
        jdbc.update("INSERT INTO `group_info` (`gid`, `uid`, `name`, `display`, `addtime`) VALUES (?, ?, ?, 1, NOW())",
                gid, uid, "同学".getBytes("UTF-8"));
        // The same comma-led gid order format that updateGroupOrder writes.
        jdbc.update("INSERT INTO `group_order` (`uid`, `gids`) VALUES (?, ?)", uid, "," + gid);
        jdbc.update("INSERT INTO `group_member` (`gid`, `uid`, `touid`) VALUES (?, ?, ?)", gid, uid, toUid);

        assertEquals("同学", dao.getGroups(uid).getGroups().get(0).name);
        assertEquals(Arrays.asList(gid), dao.getGroupsOrder(uid));
        assertEquals(Arrays.asList(toUid), dao.getGroupMembers(uid, gid).members);
        // Listed groups are keyed by the member uid; uid itself is a member of nothing, so only
        // toUid appears.
        assertEquals(Collections.singletonMap(toUid, Arrays.asList(gid)), dao.getListedGroups(new Long[] {uid, toUid}));
    }

    @Test
    public void membersOfGroups() {
        long owner = id();
        long b = id();
        long c = id();
        long d = id();
        // d is followed but placed in no group, so it later shows up as ungrouped.
        followEachOther(owner, b, c, d);
        long g1 = id();
        long special = id();
        assertTrue(service.createGroup(owner, group(g1, owner, "同学")));
        assertTrue(service.createGroup(owner, group(special, owner, "特别关注")));

        assertTrue(service.addGroupMember(g1, owner, b, "同桌", 0));
        assertArrayEquals(new long[] {b}, service.getGroupMembersUids(owner, g1).getAttentions());
        assertTrue(service.addGroupMember(g1, owner, new Member[] {new Member(c, "邻居")}, 0));
        // Members come back newest first, so c, added after b, leads.
        assertArrayEquals("newest first", new long[] {c, b}, service.getGroupMembersUids(owner, g1).getAttentions());
        assertEquals(2, service.getGroupMemberCounters(owner, g1));
        assertTrue(service.updateGroupMember(owner, g1, new Member(b, "老同桌")));
        Map<Long, String> reasons = new HashMap<Long, String>();
        reasons.put(b, "老同桌");
        reasons.put(c, "邻居");
        // d is not a member, so it is left out of the reason map; b shows its updated reason.
        assertEquals(reasons, service.getGroupMembersReasons(owner, g1, new long[] {b, c, d}));

        // the listed groups are read from the plain member table of the one database
        assertArrayEquals(new long[] {g1}, service.getUserListedGroups(owner, b));
        assertArrayEquals(new long[0], service.getUserListedGroups(owner, d));
        // b sits in g1 and c was added too, so d is the only ungrouped follow.
        assertArrayEquals(new long[] {d}, service.getUnGroupedMembersUids(owner, -1, 10).getAttentions());

        assertTrue(service.removeGroupMember(g1, owner, c));
        assertArrayEquals(new long[] {b}, service.getGroupMembersUids(owner, g1).getAttentions());
        // After c leaves g1 it is ungrouped again beside d; this list has no fixed order, so both
        // sides are sorted.
        assertArrayEquals(sorted(c, d), sorted(service.getUnGroupedMembersUids(owner, -1, 10).getAttentions()));
        assertEquals(1, service.getGroupMemberCounters(owner, g1));

        // the special group, found by its name, mixed with the system groups
        assertTrue(service.addGroupMember(new long[] {special}, owner, b, null, 0));
        Group specialGroup = service.getGroup(owner, special);
        assertTrue(service.isSpecialGroup(specialGroup));
        assertArrayEquals(new long[] {b}, service.getSpecialGroupMemberUidsMixedWithSystemGroups(owner, specialGroup,
                EnumSet.of(SystemGroup.SPECIAL)).getAttentions());
        long stranger = id();
        Set<Map.Entry<Long, SystemGroup>> asked = new HashSet<Map.Entry<Long, SystemGroup>>();
        asked.add(new SimpleEntry<Long, SystemGroup>(b, SystemGroup.SPECIAL));
        asked.add(new SimpleEntry<Long, SystemGroup>(d, SystemGroup.SPECIAL));
        asked.add(new SimpleEntry<Long, SystemGroup>(stranger, SystemGroup.SPECIAL));
        // The result holds only the pairs that may be added, each mapped to true; refused pairs
        // are absent rather than mapped to false.
        assertEquals("b is in already, the stranger is no following",
                Collections.singletonMap(new SimpleEntry<Long, SystemGroup>(d, SystemGroup.SPECIAL), true),
                service.canAddToGroup(owner, asked));

        // likes: once a week per group
        assertEquals(1, service.incrGroupLikeCounter(owner, b, g1));
        assertEquals(-1, service.incrGroupLikeCounter(owner, c, g1));
        assertEquals(1, service.getGroupLikeCounters(b, g1));
        // The batch read returns the same count, keyed by gid.
        assertEquals(Integer.valueOf(1), service.getGroupLikeCounters(new long[] {g1}).get(g1));

        SinaUser user = new SinaUser();
        user.mbtype = 12;
        user.mbrank = 4;
        // Only this one pair of mbtype and mbrank is checked, and it must give a limit of 800.
        assertEquals(800, service.getGroupMemberLimitByUserType(user));
    }

    @Test
    public void reverseMembership() throws Exception {
        long toUid = id();
        long a = id();
        long b = id();
        long ga = id();
        long gb = id();
        // The last argument selects a list: entries made under 1 do not show in the counter for 2.
        assertTrue(service.addGroupMemberReverse(ga, toUid, a, now, 1));
        assertTrue(service.addGroupMemberReverse(gb, toUid, b, now, 1));
        // Repeating an identical row returns false and adds nothing, so the counter stays at 2.
        assertFalse("a repeat adds no row", service.addGroupMemberReverse(gb, toUid, b, now, 1));
        // A gid and uid pair that matches no row returns false and removes nothing.
        assertFalse("no row to delete", service.delGroupMemberReverse(ga, toUid, b, 1));
        assertEquals(2, service.getGroupMemberReverseCounter(toUid, 1));
        assertEquals(0, service.getGroupMemberReverseCounter(toUid, 2));
        Timestamp added = jdbc.queryForObject("SELECT `addtime` FROM `member_reverse` WHERE `touid` = ? AND `uid` = ?",
                Timestamp.class, toUid, a);
        // The stored add time is a SQL timestamp, so its milliseconds are divided by 1000 to match
        // now.
        assertEquals("the add time is taken in seconds", now, added.getTime() / 1000);

        assertArrayEquals(sorted(a, b), sorted(service.listGroupMemberReverse(toUid, 0, 10, 1)));
        Map<Long, Long> groups = new HashMap<Long, Long>();
        groups.put(a, ga);
        groups.put(b, gb);
        assertEquals(groups, service.getGroupMemberReverse(toUid, 0, 10, 1));
        assertEquals(groups, service.getGroupMemberReverseFromDb(toUid, 0, 10, 1));
        // With the cursor at the smaller uid, only the larger one comes back, so the cursor is
        // exclusive and rows follow uid order; for example, a=3 and b=7 with cursor 3 give {7:
        // gb}.
        assertEquals(Collections.singletonMap(Math.max(a, b), groups.get(Math.max(a, b))),
                service.getGroupMemberReverseFromDb(toUid, Math.min(a, b), 10, 1));

        // at most 2000 a page
        assertNull(service.listGroupMemberReverse(toUid, 0, 2001, 1));
        assertTrue(service.getGroupMemberReverse(toUid, 0, 2001, 1).isEmpty());

        assertTrue(service.delGroupMemberReverse(gb, toUid, b, 1));
        assertArrayEquals(new long[] {a}, service.listGroupMemberReverse(toUid, 0, 10, 1));
        assertEquals(1, service.getGroupMemberReverseCounter(toUid, 1));

        // the reads share the rate of "GroupReverse"
        TrafficShaper shaper = bean("groupTrafficShaper", TrafficShaper.class);
        // At 0.2 permits a second, three back-to-back database reads must exceed the rate.
        shaper.setPermitsPerSecond(0.2);
        try {
            try {
                for (int i = 0; i < 3; i++) {
                    service.getGroupMemberReverseFromDb(toUid, 0, 10, 1);
                }
                fail("the rate is exceeded");
            } catch (RateLimitException expected) {
                // Once the rate is spent, the other reads give empty results instead of throwing.
                assertArrayEquals(new long[0], service.listGroupMemberReverse(toUid, 0, 10, 1));
                assertFalse(service.getGroupMemberReverse(toUid, 0, 10, 1).containsKey(a));
            }
        } finally {
            // The rate is restored in finally, so later tests on the shared bean are not
            // throttled.
            shaper.setPermitsPerSecond(1000);
        }
    }
}
