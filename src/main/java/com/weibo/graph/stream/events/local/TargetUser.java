/*
 * Wraps one user id as the target of a graph event; TargetUsers expands its id array into these.
 * Equality, hashing and ordering all rest on userId(), and isIndividual reports true to mark a
 * single user.
 */
package com.weibo.graph.stream.events.local;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.Target;

/**
 * 对图数据变更事件目标处理;
 */
public class TargetUser extends IdUser implements Target,Comparable<TargetUser>{

	public static TargetUser target(long user) {
		return new TargetUser(user);
	}
	
	public static TargetUser target(IdUser user) {
		return new TargetUser(user);
	}
	
	private TargetUser(long user) {
		super(user);
	}
	
	private TargetUser(IdUser user) {
		super(Preconditions.checkNotNull(user,"user must not be null"));
	}

	@Override
	public boolean isIndividual() {
		return true;
	}
	
	@Override
	public Long object() {
		return userId();
	}
	
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("targetUser", userId())
				.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TargetUser)) {
			return false;
		}
		
		final TargetUser other =(TargetUser)o;
		
		// Only another TargetUser can be equal, so a SourceUser with the same id does not match.
		return userId().equals(other.userId());
	}
	
	@Override
	public int hashCode() {
		return userId() != null ? userId().hashCode() : 0;
	}

	@Override
	public int compareTo(TargetUser o) {
		if (o == this) {
			return 0;
		}
		// Explicit comparison avoids the overflow that subtracting two extreme long ids would
		// cause.
		final long thisValue= this.userId();
		final long otherValue =o.userId();
		return (thisValue == otherValue ? 0 : (thisValue > otherValue ? 1 : -1));
	}
	
}
