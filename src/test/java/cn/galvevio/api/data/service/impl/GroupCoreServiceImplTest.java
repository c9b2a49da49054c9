/*
 * Checks through the GroupCoreService bean how the groups holding a followed user are looked up,
 * cached and forgotten. GroupService first creates the groups and moves the members, so the stored
 * rows exist before any core read. groupSourceOfFollows builds mutual follows and two groups with
 * one member each. It then compares single and batch source reads, flattened to "gid name"
 * strings, before and after members leave. specialGroupMembers checks that isExistSpecialGroup
 * reports only the members of the special-named group. Every id comes from id(), so runs do not
 * share rows.
 */
package cn.galvevio.api.data.service.impl;

import static cn.galvevio.api.data.service.impl.GroupTrinityServiceImplTest.followEachOther;
import static cn.galvevio.api.data.service.impl.GroupTrinityServiceImplTest.group;
import static cn.galvevio.api.data.service.impl.GroupTrinityServiceImplTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.model.GroupModel;
import cn.galvevio.api.data.service.GroupCoreService;
import cn.galvevio.api.data.service.GroupService;

import com.weibo.graph.GraphContextSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The group source of a follow through GroupCoreServiceImpl (Redis cache service, MariaDB
 * through GroupDaoSplitImpl, memcached group names), and the special group check.
 */
public class GroupCoreServiceImplTest extends GraphContextSupport {

    /**
     * Both services come from the same context, and the assertions need GroupService writes to be
     * visible to the core reads.
     */
    private final GroupCoreService core = bean("groupCoreService", GroupCoreService.class);
    private final GroupService groups = bean("groupService", GroupService.class);

    /**
     * Flattens each model to "id name" so whole lists compare by value and order; for example, gid
     * 5 named 同学 becomes "5 同学".
     */
    private static List<String> names(List<GroupModel> models) {
        List<String> names = new ArrayList<String>();
        for (GroupModel model : models) {
            names.add(model.getId() + " " + model.getName());
        }
        return names;
    }

    @Test
    public void groupSourceOfFollows() {
        long owner = id();
        long b = id();
        long c = id();
        long stranger = id();
        // The owner and b and c must follow each other; the stranger is left out so the empty
        // result for a non-follow can be checked.
        followEachOther(owner, b, c);
        long classmates = id();
        long special = id();
        assertTrue(groups.createGroup(owner, group(classmates, owner, "同学")));
        assertTrue(groups.createGroup(owner, group(special, owner, "特别关注")));
        assertTrue(groups.addGroupMember(classmates, owner, b, "", 0));
        assertTrue(groups.addGroupMember(special, owner, c, "", 0));

        // b's source in classmates is recorded first, so the next single read must return exactly
        // that group.
        assertTrue(core.addGroupSource(owner, classmates, b));
        assertEquals(Collections.singletonList(classmates + " 同学"), names(core.getGroupSource(owner, b)));
        // c is read from the database, the stranger is no following
        Map<Long, List<GroupModel>> many = core.mutilGetGroupSource(owner, b, c, stranger);
        assertEquals(Collections.singletonList(classmates + " 同学"), names(many.get(b)));
        assertEquals(Collections.singletonList(special + " 特别关注"), names(many.get(c)));
        // A user who is not followed gets an empty list under its key, not a missing key.
        assertTrue(many.get(stranger).isEmpty());
        assertTrue(core.getGroupSource(owner, stranger).isEmpty());

        // The member row goes first and the source entry second; only after both must the single
        // and batch reads be empty.
        assertTrue(groups.removeGroupMember(classmates, owner, b));
        assertTrue(core.delGroupSource(owner, classmates, b));
        assertTrue(core.getGroupSource(owner, b).isEmpty());
        assertTrue(core.mutilGetGroupSource(owner, b).get(b).isEmpty());

        // forgotten, then read again from the database
        assertTrue(groups.removeGroupMember(special, owner, c));
        // Removing c from the special group in storage does not change this read, because the
        // earlier lookup of c still answers it.
        assertEquals(Collections.singletonList(special + " 特别关注"), names(core.getGroupSource(owner, c)));
        // Once c's entry is dropped, the next read goes back to storage, where c is no longer a
        // member, so it is empty.
        assertTrue(core.delAttForGroupSource(owner, c));
        assertTrue(core.getGroupSource(owner, c).isEmpty());
    }

    @Test
    public void specialGroupMembers() {
        long owner = id();
        long b = id();
        long c = id();
        long special = id();
        assertTrue(groups.createGroup(owner, group(special, owner, "特别关注")));
        assertTrue(groups.addGroupMember(special, owner, c, "", 0));

        // The result is keyed by the special group's id and holds only the asked uids that are its
        // members; b, in no group, does not appear.
        Map<Long, Set<Long>> found = core.isExistSpecialGroup(owner, new long[] {b, c});
        assertEquals(Collections.singletonMap(special, Collections.singleton(c)), found);
        // When none of the asked uids is a member, the map is empty rather than holding an empty
        // set.
        assertTrue(core.isExistSpecialGroup(owner, new long[] {b}).isEmpty());
    }
}
