package com.weibo.graph.container.spring;

/**
 * A {@link Configurable} whose getInstance() always returns the one T it built.
 */
public interface SingletonConfigurable<T> extends Configurable<T> {
}
