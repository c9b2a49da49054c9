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
public class ByValueRecordLocatorStrategy<Element> implements RecordLocatorStrategy<Element> {

    private final List<Element> values;

    /**
     * Chosen over the Collection overload for List arguments; both copy the input the same way.
     */
    public ByValueRecordLocatorStrategy(List<Element> values) {
        this.values = new ArrayList<Element>(Preconditions.checkNotNull(values, "values must not be null"));
    }

    public ByValueRecordLocatorStrategy(Collection<Element> values) {
        this.values = new ArrayList<Element>(Preconditions.checkNotNull(values, "values must not be null"));
    }

    /**
     * {@inheritDoc}
     */
    public List<Element> fetchPage(int startIndex, int lastIndex){
        if (startIndex > lastIndex) {
            return Collections.emptyList();
        }

        // Returns a subList view of the internal copy, with lastIndex exclusive. Paginator caches
        // this view.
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
        int position = values.indexOf(element);
        // INDEX_NOT_FOUND is also -1, so List.indexOf's result comes back unchanged.
        return position == -1 ? INDEX_NOT_FOUND : position;
    }

    /**
     * {@inheritDoc}
     */
    public int lastIndexOf(Element element){
        int position = values.lastIndexOf(element);
        return position == -1 ? INDEX_NOT_FOUND : position;
    }

}
