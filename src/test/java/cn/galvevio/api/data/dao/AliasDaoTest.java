package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.Alias;
import com.weibo.graph.model.Aliases;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The DAO side: remarks, one per target, each relation in its own table family.
 */
public class AliasDaoTest extends GraphContextSupport {

    private final AliasDao attentionRemarks = bean("attentionRemarksAliasDao", AliasDao.class);
    private final AliasDao fanRemarks = bean("fanRemarksAliasDao", AliasDao.class);
    private final IdUser source = new IdUser(ThreadLocalRandom.current().nextLong(1000000000L, 9000000000L));
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    private Alias remark(long target, String text, long millis) {
        return Alias.aliasForWithTime(source, new IdUser(target), text, MillisecondsTime.time(millis));
    }

    @Test
    public void setListReplaceAndRemoveRemarks() {
        assertTrue(attentionRemarks.addAlias(remark(61, "老同学", now - 2000)));
        assertTrue(attentionRemarks.addAlias(remark(62, "boss", now - 1000)));
        // setting the remark again replaces its text and time
        assertTrue(attentionRemarks.addAlias(remark(61, "classmate", now)));

        Aliases listed = attentionRemarks.aliases(source);
        assertEquals(2, listed.size());
        assertEquals("classmate", listed.get(0).alias());
        assertEquals(now, listed.get(0).time().timestamp());
        assertEquals("boss", listed.get(1).alias());
        assertTrue("the fan remarks are another table family", fanRemarks.aliases(source).isEmpty());

        assertTrue(attentionRemarks.removeAlias(Alias.aliasItem(source, new IdUser(61))));
        assertFalse(attentionRemarks.removeAlias(Alias.aliasItem(source, new IdUser(61))));
        assertTrue(attentionRemarks.removeAlias(Alias.aliasItem(source, new IdUser(62))));
        assertTrue(attentionRemarks.aliases(source).isEmpty());
    }
}
