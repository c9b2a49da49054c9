/*
 * Submits three jobs to the context's concurrent service with a 200 ms limit: one returns a value,
 * one throws and one sleeps for 5 seconds. The merger walks TaskResults with next and getAsObject
 * and collects them into a list. The test expects the list to be in job order, with null for the
 * failed and the late job. It also expects submit to return in under 2 seconds, so it does not
 * wait for the sleeping job.
 */
package com.weibo.graph.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.GraphContextSupport;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The context's concurrent service (the one accumulated mutes run on): jobs that fail or miss the
 * time limit give null, the others are merged in job order.
 */
public class ConcurrentServiceTest extends GraphContextSupport {

	@Test
	public void failedAndLateJobsGiveNull() {
		ConcurrentService service = bean("muteConcurrentService", ConcurrentService.class);
		List<Callable<String>> jobs = new ArrayList<Callable<String>>();
		jobs.add(new Callable<String>() {
			@Override
			public String call() {
				return "fast";
			}
		});
		jobs.add(new Callable<String>() {
			@Override
			public String call() {
				throw new IllegalStateException("failed job");
			}
		});
		jobs.add(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// 5000 ms is far beyond the 200 ms limit passed to submit, so this job always
				// counts as late.
				Thread.sleep(5000);
				return "late";
			}
		});

		long start = System.currentTimeMillis();
		List<String> merged = service.submit(jobs, new TaskResultsMerger<String, List<String>>() {
			@Override
			public List<String> merge(TaskResults<String> results) {
				List<String> all = new ArrayList<String>();
				// next moves to the following job's result and getAsObject reads it; a failed or
				// late job gives null here.
				while (results.next()) {
					all.add(results.getAsObject());
				}
				return all;
			}
		}, 200L, TimeUnit.MILLISECONDS);

		assertEquals(Arrays.asList("fast", null, null), merged);
		// Well below the 5 seconds of the sleeping job, so submit must have stopped waiting at
		// about the time limit.
		assertTrue(System.currentTimeMillis() - start < 2000);
	}
}
