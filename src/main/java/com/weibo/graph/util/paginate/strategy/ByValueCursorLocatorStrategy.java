package com.weibo.graph.util.paginate.strategy;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 *
 * This strategy is to get the record ranges by an uncertain number of virtual table row elements .
 *
 *
 * @param <Element> Data type of the the row elements
 */
public class ByValueCursorLocatorStrategy<Element> implements CursorLocatorStrategy<Element> {


    private final List<Element> values;

    public ByValueCursorLocatorStrategy(Collection<Element> values) {
        // Copies the input, so later changes to the caller's collection are not seen.
        this.values = new ArrayList<Element>(Preconditions.checkNotNull(values, "values must not be null"));
    }

    /**
     * {@inheritDoc}
     */
    public List<Element> fetchRange(int startIndex, int lastIndex){
        if (startIndex > lastIndex) {
            return Collections.emptyList();
        }

        // Returns a subList view of the internal copy, with lastIndex exclusive. Writes to the
        // view go through to that copy.
        return values.subList(startIndex, lastIndex);
    }

    /**
     * {@inheritDoc}
     */
    public int count(){
        return values.size();
    }

    /**
     * {@inheritDoc}
     */
    public int indexOf(Element element){
        int idx = values.indexOf(element);
        // List.indexOf returns -1 when absent, which equals INDEX_NOT_FOUND.
        return idx >= 0 ? idx : INDEX_NOT_FOUND;
    }
}
