/*
 * Integration tests that write blocks through one service and read them back through another,
 * using beans looked up by name from the GraphContextSupport context. The first test adds blocks
 * through the blacklist service and checks that the block service sees the same rows and counts,
 * with memcached kept in step. The second test inserts rows straight through the DAO, so the first
 * service read has to load them and fill memcached. The third test degrades the block service,
 * expects empty answers, and then restores it.
 */
package com.weibo.graph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.commons.util.SecondTimer;
import cn.galvevio.api.data.dao.BlockDao;
import cn.galvevio.api.data.model.Blacklist;
import cn.galvevio.api.data.service.BlacklistService;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.memcache.BlocksMemcached;
import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Blocks through BlacklistServiceImpl and BlockServiceImpl (MariaDB, memcached).
 */
public class BlockServiceTest extends GraphContextSupport {

	/**
	 * Draws a random uid in [1000000, 2^50). The upper bound is exclusive. Every value is far
	 * above the below-1000 refusal, and the wide range keeps separate runs from reusing stored
	 * users.
	 */
	private static long uid() {
		return ThreadLocalRandom.current().nextLong(1000000L, 1L << 50);
	}

	/**
	 * Maps each blocked uid to its add time in seconds. If a uid appears twice, the later entry
	 * wins.
	 */
	private static Map<Long, Integer> addtimes(List<Blacklist> blacklists) {
		Map<Long, Integer> addtimes = new HashMap<Long, Integer>();
		for (Blacklist blacklist : blacklists) {
			addtimes.put(blacklist.getTouid(), blacklist.getAddtime());
		}
		return addtimes;
	}

	@Test
	public void blacklistAddListCountCheckRemove() {
		BlacklistService blacklistService = bean("blacklistService", BlacklistService.class);
		BlockService blockService = bean("blockService", BlockService.class);
		long user = uid();
		long first = uid(), second = uid(), third = uid();

		// Read before the adds so that the default add time of the first block can be compared
		// with it within a few seconds.
		int now = SecondTimer.currentTimeSeconds();
		// addTime 0 is the current time, in seconds
		assertTrue(blacklistService.addBlacklistBlock(user, first, 0, 0));
		// Two targets share one explicit add time, 1400000000 seconds.
		assertTrue(blacklistService.addBlacklistBlock(user, new long[] {second, third}, 0, 1400000000L));
		// again: all duplicates, still true
		assertTrue(blacklistService.addBlacklistBlock(user, new long[] {second}, 0, 1400000000L));

		// Three distinct targets are expected, because the repeated second adds no row.
		Map<Long, Integer> addtimes = addtimes(blacklistService.getBlacklist(user).getBlacklists());
		assertEquals(3, addtimes.size());
		// An addTime of 0 must become a time within 5 seconds of now.
		assertTrue(Math.abs(addtimes.get(first) - now) <= 5);
		assertEquals(Integer.valueOf(1400000000), addtimes.get(second));
		// The block service counts the rows that the blacklist service wrote.
		assertEquals(3, blockService.blocksCount(new IdUser(user)));
		assertTrue(blockService.isExistingBlock(Block.blockItem(new IdUser(user), new IdUser(third))));
		// A fresh random uid was never blocked.
		assertFalse(blockService.isExistingBlock(Block.blockItem(new IdUser(user), new IdUser(uid()))));

		assertTrue(blacklistService.delBlacklistBlock(user, first));
		assertTrue(blacklistService.delBlacklistBlock(user, new long[] {second}));
		assertEquals(1, blockService.blocksCount(new IdUser(user)));
		// Only third is left, so it is the sole entry at index 0.
		assertEquals(third, blacklistService.getBlacklist(user).getBlacklists().get(0).getTouid());
		// the cache was kept in step: after dropping it, MariaDB gives the same
		bean("blocksMemcached", BlocksMemcached.class).deleteFeaturedList(user);
		// With the cached list dropped, the service reloads from MariaDB and still finds one row.
		assertEquals(1, blockService.blocks(new IdUser(user)).size());

		// uids below 1000 are refused
		assertFalse(blacklistService.addBlacklistBlock(999L, first, 0, 0));
		// The refused add leaves nothing stored for uid 999.
		assertTrue(blacklistService.getBlacklist(999L).getBlacklists().isEmpty());
	}

	@Test
	public void cacheMissReloadsFromMariaDB() {
		BlockService blockService = bean("blockService", BlockService.class);
		BlocksMemcached memcached = bean("blocksMemcached", BlocksMemcached.class);
		IdUser user = new IdUser(uid());
		IdUser target = new IdUser(uid()), other = new IdUser(uid());
		Blocks rows = Blocks.forSource(user);
		rows.add(Block.blockFor(user, target, MillisecondsTime.time(1400000000000L)));
		rows.add(Block.blockFor(user, other, MillisecondsTime.time(1400000001000L)));
		// addBlocks returns the number of rows inserted. Writing through the DAO bypasses
		// memcached.
		assertEquals(2, bean("blockDao", BlockDao.class).addBlocks(rows));

		Blocks blocks = blockService.blocks(user);
		// The list is newest first: other at 1400000001000 ms comes before target at 1400000000000
		// ms.
		assertEquals(other, blocks.get(0).target());
		assertEquals(target, blocks.get(1).target());
		// The service read filled memcached with both rows.
		assertNotNull(memcached.featuredList(user.userId()));
		assertEquals(Integer.valueOf(2), memcached.featuredListCount(user.userId()));

		Blocks uncertain = Blocks.forSource(user);
		uncertain.add(Block.blockItem(user, new IdUser(uid())));
		uncertain.add(Block.blockItem(user, target));
		// Only the pairs that exist survive. The random target is dropped and target is kept.
		Blocks retained = blockService.retainExistingBlocks(uncertain);
		assertEquals(1, retained.size());
		assertEquals(target, retained.get(0).target());
	}

	@Test
	public void degradedServiceAnswersEmpty() {
		// Fetched as the implementation class, because degradeService and restoreService are
		// called on it.
		BlockServiceImpl blockService = bean("blockService", BlockServiceImpl.class);
		IdUser user = new IdUser(uid());
		assertTrue(blockService.addBlock(Block.blockFor(user, new IdUser(uid()), MillisecondsTime.current())));
		blockService.degradeService();
		// Restoring in finally keeps a failed assertion from leaving the service degraded for
		// later tests.
		try {
			assertTrue(blockService.blocks(user).isEmpty());
			assertEquals(0, blockService.blocksCount(user));
		} finally {
			blockService.restoreService();
		}
		// The row survived the degraded phase: only the answers were empty.
		assertEquals(1, blockService.blocksCount(user));
	}
}
