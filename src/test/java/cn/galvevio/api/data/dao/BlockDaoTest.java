package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The DAO side: blocks in MariaDB, split over two databases of 8 tables each.
 */
public class BlockDaoTest extends GraphContextSupport {

    private final BlockDao dao = bean("blockDao", BlockDao.class);
    private final IdUser source = new IdUser(ThreadLocalRandom.current().nextLong(1000000000L, 9000000000L));
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    private Block block(long target, long millis) {
        return Block.blockFor(source, new IdUser(target), MillisecondsTime.time(millis));
    }

    @Test
    public void addListAndRemoveBlocks() {
        assertTrue(dao.addBlock(block(11, now - 3000)));
        // the duplicate insert counts as written
        assertTrue(dao.addBlock(block(11, now - 3000)));

        Blocks many = Blocks.forSource(source);
        many.add(block(11, now - 3000));
        many.add(block(12, now - 2000));
        many.add(block(13, now - 1000));
        assertEquals("the existing block is skipped", 2, dao.addBlocks(many));

        Blocks listed = dao.blocks(source);
        assertEquals(3, listed.size());
        assertEquals("newest first", 13L, listed.get(0).target().userId().longValue());
        assertEquals(now - 1000, listed.get(0).time().timestamp());
        assertEquals(11L, listed.get(2).target().userId().longValue());

        // the rows are in the table and database the uid hashes to: table t in graph_0(t / 8)
        int table = ApiUtil.getHash4split(source.userId(), 16);
        String name = String.format("`graph_%02x`.`blacklist_%02x`", table / 8, table);
        assertEquals(Integer.valueOf(3), bean("graphJdbcTemplate", JdbcTemplate.class)
                .queryForObject("SELECT COUNT(*) FROM " + name + " WHERE `fromuid` = ?", Integer.class, source.userId()));

        assertTrue(dao.removeBlock(Block.blockItem(source, new IdUser(11))));
        assertFalse(dao.removeBlock(Block.blockItem(source, new IdUser(11))));
        Blocks removing = Blocks.forSource(source);
        removing.add(Block.blockItem(source, new IdUser(12)));
        removing.add(Block.blockItem(source, new IdUser(13)));
        removing.add(Block.blockItem(source, new IdUser(14)));
        assertEquals(2, dao.removeBlocks(removing));
        assertTrue(dao.blocks(source).isEmpty());
    }

    @Test
    public void zeroAddTimeReadsAsTheFixedFallback() {
        int table = ApiUtil.getHash4split(source.userId(), 16);
        String name = String.format("`graph_%02x`.`blacklist_%02x`", table / 8, table);
        bean("graphJdbcTemplate", JdbcTemplate.class).update("INSERT INTO " + name
                + " (`fromuid`, `touid`, `type`, `addtime`) VALUES (?, 21, 0, '0000-00-00 00:00:00')", source.userId());

        Blocks listed = dao.blocks(source);
        assertEquals(1, listed.size());
        assertEquals(1250208000000L, listed.get(0).time().timestamp());
        assertEquals(1, dao.removeBlocks(listed));
    }
}
