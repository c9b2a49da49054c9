// Stand-in for the maker's com.weibo.api.common.util.CommonHitCounter: counts, under a name, how many
// items were asked for and how many were hit.
package com.weibo.api.common.util;

import java.util.concurrent.atomic.AtomicLong;

public class CommonHitCounter {

	private final String name;

	private final AtomicLong requested = new AtomicLong();

	private final AtomicLong hits = new AtomicLong();

	public CommonHitCounter(String name) {
		this.name = name;
	}

	public void mark(int requestedCount, int hitCount) {
		requested.addAndGet(requestedCount);
		hits.addAndGet(hitCount);
	}

	@Override
	public String toString() {
		return name + " hits=" + hits.get() + "/" + requested.get();
	}
}
