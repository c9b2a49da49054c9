package com.weibo.graph.util.Monitor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.LogCapture;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/**
 * Hot uids are counted and ranked periodically, by Monitor and per use type by UseBaseMonitor.
 */
public class MonitorTest {

	@Test
	public void hotUidsAreRankedWithEveryHitCounted() throws Exception {
		final long hotUid = System.nanoTime();
		try (LogCapture capture = new LogCapture("api")) {
			for (int i = 0; i < 50; i++) {
				Monitor.statistic(hotUid);
			}

			// 4 threads hit the same fresh uids at once, so each uid counts 4 (> 3, ranked) only
			// when no concurrent first hit is lost
			final String type = "monitorTest." + hotUid;
			final int uids = 200000;
			final int threads = 4;
			UseBaseMonitor.statistic(hotUid, type);
			final CyclicBarrier barrier = new CyclicBarrier(threads);
			List<Thread> workers = new ArrayList<Thread>();
			for (int i = 0; i < threads; i++) {
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							barrier.await();
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
						for (int u = 1; u <= uids; u++) {
							UseBaseMonitor.statistic(hotUid + u, type);
						}
					}
				});
				worker.start();
				workers.add(worker);
			}
			for (Thread worker : workers) {
				worker.join();
			}
			assertNotNull(capture.await("| userSortList:" + uids, 8000));

			long deadline = System.currentTimeMillis() + 12000;
			while (!Monitor.hotUid.contains(hotUid) && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			assertTrue(Monitor.hotUid.contains(hotUid));
		}
	}
}
