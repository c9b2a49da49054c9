/*
 * Holds a group of target user ids in a LongArray and can split them into one TargetUser per id.
 * Both factories wrap the input in a new LongArray after a null check. isIndividual reports false,
 * which separates this group form from a single TargetUser.
 */
package com.weibo.graph.stream.events.local;

import com.weibo.graph.stream.events.Targets;
import com.weibo.graph.util.GenericUtil;
import com.weibo.graph.util.LongArray;
import com.weibo.graph.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TargetUsers implements Targets{

	private LongArray userIds;

	public static TargetUsers targets(long[] userIds) {
		return new TargetUsers(userIds);
	}
	
	public static TargetUsers targets(LongArray userIds) {
		return new TargetUsers(userIds);
	}
	
	private TargetUsers(long[] userIds) {
		this.userIds =new LongArray(GenericUtil.checkNotNull(userIds,"userIds must not be null"));
	}
	
	private TargetUsers(LongArray userIds) {
		this.userIds =new LongArray(GenericUtil.checkNotNull(userIds,"userIds must not be null"));
	}
	
	@Override
	public LongArray object() {
		return userIds;
	}
	@Override
	public List<TargetUser> convertToIndividualsFromSameOrigin() {
		// An empty array yields Collections.emptyList(). Otherwise the result is an unmodifiable
		// list in array order, with one TargetUser per entry and duplicates kept, so ids {7, 7}
		// give two equal elements.
		final int size =userIds.size();
		if (size > 0) {
			final List<TargetUser> singles =new ArrayList<TargetUser>(size);
			final long[] backedIds =userIds.toArray();
			for (long backedId :backedIds) {
				singles.add(TargetUser.target(backedId));
			}
			return Collections.unmodifiableList(singles);
		}else {
			return Collections.emptyList();
		}
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("targetUsers", userIds)
				.toString();
	}

	@Override
	public int size() {
		return userIds.size();
	}

	@Override
	public boolean isIndividual() {
		return false;
	}

}
