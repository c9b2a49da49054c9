/*
 * Wraps one user id as the source side of a graph event, built from a raw long or from an existing
 * IdUser. Equality, hashing, ordering and the serialisation hash all derive from userId(), so two
 * SourceUsers with the same id are interchangeable.
 */
package com.weibo.graph.stream.events.local;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.Source;
import com.weibo.graph.util.serialization.HashComputationable;

/**
 * 对图数据变更事件来源处理;
 */
public class SourceUser extends IdUser implements Source,HashComputationable,Comparable<SourceUser>{

	public static SourceUser source(long user) {
		return new SourceUser(user);
	}
	
	public static SourceUser source(IdUser user) {
		return new SourceUser(user);
	}
	
	private SourceUser(long user) {
		super(user);
	}
	
	private SourceUser(IdUser user) {
		super(Preconditions.checkNotNull(user,"user must not be null"));
	}

	@Override
	public Long object() {
		return userId();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SourceUser)) {
			return false;
		}
		
		final SourceUser other =(SourceUser)o;
		
		// Only another SourceUser can be equal; a TargetUser with the same id is not.
		return userId().equals(other.userId());
	}
	
	@Override
	public int hashCode() {
		return userId() != null ? userId().hashCode() : 0;
	}

	@Override
	public int compareTo(SourceUser other) {
		if (this == other) {
			return 0;
		}
		// The ids are unboxed and compared explicitly rather than subtracted. Comparing
		// Long.MAX_VALUE with -1 therefore correctly returns 1, where subtraction would overflow.
		final long thisValue= this.userId();
		final long otherValue =other.userId();
		return (thisValue == otherValue ? 0 : (thisValue > otherValue ? 1 : -1));
	}

	@Override
	public boolean isIndividual() {
		return true;
	}

	@Override
	public Long toHash() {
		// The raw user id itself serves as the hash value.
		return userId();
	}
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("sourceUser", userId())
				.toString();
	}
	
}
