package com.weibo.graph.service.unit;

/**
 * Converts between two forms of one value, e.g. a model and its cached bytes.
 *
 * @param <F> the stored form
 * @param <T> the object form
 */
public interface ObjectToObjectConvertable<F, T> {

    /**
     * @throws ClassCastException if the value cannot be read as a {@code T}
     */
    T from(F value) throws ClassCastException;

    /**
     * @throws ClassCastException if the value cannot be written as an {@code F}
     */
    F to(T value) throws ClassCastException;
}
