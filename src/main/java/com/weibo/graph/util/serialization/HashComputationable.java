/*
 * Declares toHash, which returns a boxed Long hash for an implementer.
 */
package com.weibo.graph.util.serialization;

public interface HashComputationable {
	public Long toHash();
}
