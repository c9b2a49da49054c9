package com.weibo.graph.util.paginate.strategy;

import java.util.List;

/**
 * Paginator calls fetchPage with a start that is a multiple of the page size and an end of start
 * plus page size, capped at count(). The shown implementations treat that end as exclusive.
 */
public interface RecordLocatorStrategy<Element> {
    /**
     * Returned when no record matches; Paginator.contains tests for a negative result.
     */
    public static int INDEX_NOT_FOUND = -1;

    /**
     * Loads the contiguous records from result set after the startIndex position,
     * it can retrieve maximum of lastIndex - rangeidx records.
     * @param startIndex Starting position record index
     * @param lastIndex  Returns including records up the last position
     * @return  A list of locatable records
     */
    public List<Element> fetchPage(int startIndex, int lastIndex);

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

    /**
     * Returns the ending location index of the records.
     * @param element A record
     * @return Returns index if the record is present in the current result set,else -1
     */
    public int lastIndexOf(Element element);
}
