package com.weibo.graph.util.paginate;

import com.weibo.graph.util.paginate.strategy.ByArrayValueCursorLocatorStrategy;
import com.weibo.graph.util.paginate.strategy.ByValueCursorLocatorStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A Cursorator with the elements virtual table as a data source.
 *
 *
 * @param <T>  Data type of the the row elements
 */
public class ValueCursorator<T> extends Cursorator<T> {

    public ValueCursorator(Collection<T> values) {
        this(0,values);
    }

    /**
     * Construct a fixed elements table and initialize the cursor.
     *
     * @param values
     */
    public ValueCursorator(int cursor, Collection<T> values) {
        // The strategy copies the collection, so later changes to it are not seen.
        super(cursor, new ByValueCursorLocatorStrategy<T>(values));
    }

    public ValueCursorator(Map<?, T> values) {
        this(0, values);
    }

    public ValueCursorator(int cursor, Map<?, T> values) {
        // Only the map's values are used, in the map's iteration order, and the keys are dropped.
        super(cursor, new ByValueCursorLocatorStrategy<T>(values.values()));
    }

    public ValueCursorator(T[] values) {
        this(0, values);
    }

    public ValueCursorator(int cursor, T[] values) {
        // The array strategy keeps the array itself rather than a copy.
        super(cursor, new ByArrayValueCursorLocatorStrategy<T>(values));
    }


    public static void main(String[] args) {
        List<Integer> list = new ArrayList<Integer>(31);
        for (int i = 0; i < 31; i++) {
            list.add(i);
        }
        ValueCursorator<Integer> valueCursorator = new ValueCursorator<Integer>(list);
        // Prints fifteen pairs and then [30], since 31 records taken 2 at a time leave one over.
        while (valueCursorator.hasMore()) {
            List<Integer> range = valueCursorator.range(2);
            System.out.println(range);
        }

    }


}
