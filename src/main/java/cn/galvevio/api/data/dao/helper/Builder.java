package cn.galvevio.api.data.dao.helper;

/**
 * Builds an immutable T from the values set on the builder.
 */
public interface Builder<T> {

    T build();
}
