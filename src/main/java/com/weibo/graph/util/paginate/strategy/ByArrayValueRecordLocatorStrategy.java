package com.weibo.graph.util.paginate.strategy;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * This strategy is to get the record ranges by virtual table of elements .
 *
 *
 * @param <Element> Data type of the the row elements
 */
public class ByArrayValueRecordLocatorStrategy<Element> implements RecordLocatorStrategy<Element> {
    /**
     * Held by reference; this strategy never copies the array.
     */
    private final Element[] values;

    /**
     * The ByArrayValueRecordLocatorStrategy is construct with a given array of values.
     *
     * @param values Data array
     */
    public ByArrayValueRecordLocatorStrategy(Element[] values) {
        this.values = Preconditions.checkNotNull(values, "values must not be null");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Element> fetchPage(int startIndex, int lastIndex) {

        // A reversed range yields an empty list rather than an exception.
        if (startIndex > lastIndex) {
             return Collections.emptyList();
        }

        // lastIndex is exclusive, so an equal one is an empty range, as in the ByValue* strategies.
        if (startIndex == lastIndex){
            return Collections.emptyList();
        }

        // lastIndex is exclusive here, so 3 to 5 gives values[3] and values[4]. Each page is a new
        // list, so Paginator's cached pages are detached from the array.
        int size = lastIndex-startIndex;
        List<Element> array = new ArrayList<Element>(size);
        for (int i = startIndex; i < lastIndex; i++) {
            array.add(values[i]);
        }

        return array;
    }

    /**
     * {@inheritDoc}
     */
    public int count(){
        return values.length;
    }

    /**
     * {@inheritDoc}
     */
    public int indexOf(Element element){
        for (int i = 0; i < values.length; i++) {
            Element pos = values[i];
            // Objects.equal matches null to null, so a null element can be located.
            if(Objects.equal(pos, element)) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * {@inheritDoc}
     */
    public int lastIndexOf(Element element){
        // Scans backward with i one above the slot read, so the loop stops after values[0] and
        // never reads values[-1].
        for (int i = values.length; i > 0; i--) {
            Element pos = values[i - 1];
            if(Objects.equal(pos, element)) {
                return i - 1;
            }
        }
        return INDEX_NOT_FOUND;
    }

}
