package com.weibo.graph.util.paginate.strategy;

import java.util.List;

/**
 * Cursorator reads count() once and then asks for ranges whose end is capped at that count.
 */
public interface CursorLocatorStrategy<Element> {
    /**
     * Returned by indexOf when no record matches.
     */
    public static int INDEX_NOT_FOUND = -1;

    /**
     * Retrieves the contiguous range records from result set after the startIndex position,
     * it can retrieve maximum of lastIndex - rangeidx records.
     * @param startIndex Starting position record index
     * @param lastIndex  Returns including records up the last position
     * @return  A list of locatable records
     */
    public List<Element> fetchRange(int startIndex, int lastIndex);

    /**
     * Returns the number of records.
     * @return  Return the number of records
     */
    public int count();

    /**
     * Returns the starting location index of the records.
     *
     * @param element  A record
     * @return  Returns index if the record is present in the current result set,else -1
     */
    public int indexOf(Element element);

}
