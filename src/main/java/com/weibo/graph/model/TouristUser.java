/*
 * Wraps a user id that Util.isTouristId accepts, rejecting any other id with
 * IllegalArgumentException when the instance is built. Equality and hashing use only the id.
 */
package com.weibo.graph.model;

import cn.galvevio.api.commons.util.Util;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class TouristUser extends IdUser {

	public TouristUser(final long touristId) {
		super(touristId);
		// The super call must come first, so the id is checked after IdUser has already taken it.
		Preconditions.checkArgument(Util.isTouristId(touristId), "tourist id must be a 13 digits number");
	}

	public TouristUser(final Long touristId) {
		super(touristId);
		Preconditions.checkArgument(Util.isTouristId(touristId), "tourist id must be a 13 digits number");
	}

	public TouristUser(final TouristUser tourist) {
		super(tourist);
		Preconditions.checkArgument(Util.isTouristId(tourist.userId()), "tourist id must be a 13 digits number");
	}

	/**
	 * Lets callers test an id before constructing one, which avoids the exception the constructors
	 * throw for an id that fails the check.
	 */
	public static boolean isTouristUser(final Long userId) {
		if (Util.isTouristId(userId)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// A plain IdUser with the same id is never equal to a TouristUser, but a subclass instance
		// can be.
		if (!(o instanceof TouristUser)) {
			return false;
		}
		return this.userId().equals(((TouristUser) o).userId());
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares; a null id hashes to 0.
		return this.userId() != null ? this.userId().hashCode() : 0;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("touristId", userId()).toString();
	}
}
