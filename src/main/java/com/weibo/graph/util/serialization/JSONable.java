package com.weibo.graph.util.serialization;

/**
 * Implemented by types that can render themselves as a JSON string.
 */
public interface JSONable {
	/**
	 * The implementation of this method should not call any method will change any state
	 * of object in execution. Because there is no promise that method call order. 
	 */
	public String toJSON();
}
