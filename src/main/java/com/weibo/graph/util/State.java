package com.weibo.graph.util;

/**
 * A value slot identified by a StateKey. The compare-and-set style methods let threads update it
 * without losing each other's writes.
 */
public interface State<T> {
    
    /**
     * the key of this slot
     * 
     * @return StateKey
     */
    StateKey<T> key();

    /**
     * Return the object store in this slot
     */
    T get();

    /**
     * Sets the object stored in this slot
     * 
     * @param value
     */
    void set(T value);

    /**
     * Atomically sets this slot's object to the given updated value and returns the old value.
     *
     * @param newValue The new value
     */
    T getAndSet(T newValue);


    /**
     * Sets the object to the specified newValue if its old value equals with the expected value.
     *
     * @param expect The expected value
     * @param update The new value
     */
    boolean compareAndSet(T expect, T update);
    
    /**
     * set the value only if it has a null value
     * @param value
     * @return value
     */
    T setIfAbsent(T value);
    
    /**
     * get the value and delete this value
     * @return old value
     */
    T getAndRemove();
    
    /**
     * remove this state
     */
    void remove();
}
