package com.weibo.graph.util.paginate;

import com.weibo.graph.util.paginate.strategy.ByArrayValueRecordLocatorStrategy;
import com.weibo.graph.util.paginate.strategy.ByValueRecordLocatorStrategy;

import java.util.Collection;
import java.util.Map;

/**
 *
 * <strong>A Paginator with the elements virtual table as a data source.</strong>
 *
 * @param <T>  The type of page elements.
 *
 *
 */
public class ValuePaginator<T> extends Paginator<Object, T> {

    /**
     * Uses the default page size of 50.
     */
    public ValuePaginator(Collection<T> values) {
        super(new ByValueRecordLocatorStrategy<T>(values));
    }

    /**
     * Construct a fixed elements table.
     *
     * @param pageSize
     * @param values
     */
    public ValuePaginator(Collection<T> values, int pageSize) {
        super(pageSize, new ByValueRecordLocatorStrategy<T>(values));
    }

    public ValuePaginator(Map<?, T> values) {
        // Only the map's values are paged, in the map's iteration order.
        super(new ByValueRecordLocatorStrategy<T>(values.values()));
    }

    /**
     * Construct a fixed elements table.
     * @param values
     */
    public ValuePaginator(Map<?, T> values, int pageSize) {
        super(pageSize, new ByValueRecordLocatorStrategy<T>(values.values()));
    }

    public ValuePaginator(T[] values) {
        // The array is kept by reference, so writes to it show up in pages that are not yet
        // cached.
        super(new ByArrayValueRecordLocatorStrategy<T>(values));
    }

    /**
     * Construct a fixed elements table.
     * @param values
     */
    public ValuePaginator(T[] values, int pageSize) {
        super(pageSize, new ByArrayValueRecordLocatorStrategy<T>(values));
    }

}
