package com.weibo.graph.util.paginate;

import com.google.common.base.Preconditions;
import com.weibo.graph.util.paginate.strategy.RecordLocatorStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Paginator should allow an application to display data in pages.
 */
public abstract class Paginator<K, T> {
	
    private static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * Always greater than 0: the default is 50, and the sized constructor checks its argument.
     * pageCount() divides by it and get() takes a modulo with it.
     */
    private int pageSize;

    /**
     * Page number of the current page
     */
    private int pageNumber;

    /**
     * Number of records in an result set
     */
    private Integer recordCount;

    /**
     * The map of current pages, it would not be a large data size in
     * application, so the pages was not limited by {@link #pageSize}.
     */
    private Map<Long, List<T>> pages;

    /**
     * Set by both protected constructors, which reject null. Every count, fetch and index lookup
     * goes through it.
     */
    private RecordLocatorStrategy<T> recordLocatorStrategy;


    private Paginator() {
        this.pageSize = DEFAULT_PAGE_SIZE;
        this.pages = new HashMap<Long, List<T>>();
        this.pageNumber = 0;
    }

    /**
     * Construct a Paginator without initialise {@link #recordLocatorStrategy}.
     *
     * @param pageSize size of each page
     */
    private Paginator(int pageSize) {
        Preconditions.checkArgument(pageSize > 0, "page size must > 0");
        this.pageSize = pageSize;
        this.pages = new HashMap<Long, List<T>>();
        this.pageNumber = 0;
    }


    protected Paginator(int pageSize, RecordLocatorStrategy<T> recordLocatorStrategy) {
        this(pageSize);
        this.recordLocatorStrategy = Preconditions.checkNotNull(recordLocatorStrategy, "recordLocatorStrategy must not be null");
    }

    protected Paginator(RecordLocatorStrategy<T> recordLocatorStrategy) {
        this();
        this.recordLocatorStrategy = Preconditions.checkNotNull(recordLocatorStrategy, "recordLocatorStrategy must not be null");
    }

    public int pageSize(){
        return this.pageSize;
    }

    public int recordCount(){
        return this.size();
    }

    public int getPageNumber() {
        // Stored zero-based and exposed one-based, so a stored 0 is page 1.
        return pageNumber + 1;
    }

    public void setPageNumber(int currentPageNumber) {
        // No upper bound is checked against pageCount().
        Preconditions.checkArgument(currentPageNumber >= 1, "current page number must >= 1");
        this.pageNumber = currentPageNumber - 1;
    }

    public int pageCount() {
        int numberOfRecords = this.size();
        int numberOfFullPages = numberOfRecords / pageSize;
        // Rounds up: 101 records at 50 per page give 2 full pages plus one, so 3. Zero records
        // give 0 pages.
        return (numberOfRecords % pageSize > 0) ? numberOfFullPages + 1 : numberOfFullPages;
    }

    /**
     * @return elements of the current page
     */
    public List<T> currentPage() {
        return this.pageLocatedByRecord(this.firstRecordIndex());
    }

    public boolean hasPreviousPage() {
        return this.pageNumber != 0;
    }

    public boolean hasNextPage() {
        // With no records pageCount() is 0, so this is false on page 1.
        return this.pageNumber < (this.pageCount() - 1);
    }

    /**
     * Get the first elements index of the current page.
     *
     * @return first elements index of the current page.
     */
    public int firstRecordIndex() {
        return this.pageNumber * this.pageSize;
    }

    public int lastRecordIndex() {
        int startRecord = this.firstRecordIndex();
        // Inclusive index of the last record on the current page. With 101 records, 50 per page,
        // page 3 spans 100 to 100. An empty source gives -1.
        int lastRecord = Math.min(this.recordCount(), startRecord + this.pageSize);
        return lastRecord - 1;
    }

    public List<T> page(int pageNumber){
        // Takes a one-based page number and does not change the current page.
        if(pageNumber <= 0 || pageNumber > this.pageCount()) {
            // it doesn't throw an Exception.
            return Collections.emptyList();
        }

        // The cache is keyed by start record index, the same key pageLocatedByRecord uses, so
        // page(n) and currentPage() share entries.
        int startRecordIdx = (pageNumber - 1) * this.pageSize;

        List<T> page = this.pages.get((long)startRecordIdx);
        if (page == null) {
            page = this.fetchPage(startRecordIdx);
            this.pages.put((long)startRecordIdx, page);
        }
        return page;
    }

    /**
     * Get the elements of the pages where the element is located.
     *
     * @param recordIdx  Locator index value of the element.
     * @return elements of the pages where the element is located.
     */
    private List<T> pageLocatedByRecord(int recordIdx) {
        // Rounds any index down to its page start: index 120 with 50 per page maps to start 100.
        int pageNumber = recordIdx / this.pageSize ;
        int startRecord = pageNumber * this.pageSize;

        // A fetched page is never reloaded or evicted, so pagesLoaded() only grows.
        List<T> page = this.pages.get((long)startRecord);
        if (page == null) {
            page = this.fetchPage(startRecord);
            this.pages.put((long)startRecord, page);
        }
        return page;
    }

    /**
     * Flip back to the previous page
     */
    public void previous() {
        if(this.hasPreviousPage()) {
            // Goes through the one-based setter, so its page-number check still holds.
            this.setPageNumber(this.getPageNumber() - 1);

        }
    }

    /**
     * Flip the next page
     */
    public void next() {
        if(this.hasNextPage()) {
            this.setPageNumber(this.getPageNumber() + 1);
        }
    }

    /**
     * Get the size of the loaded pages.
     *
     * @return size of the loaded pages.
     */
    public int pagesLoaded() {
        return this.pages.keySet().size();
    }

    /**
     * Get the total number of records.
     * @return total number of records.
     */
    private int size() {
        if (this.recordCount == null) {
            // count() runs only on the first call, and the result is reused afterwards.
            this.recordCount = this.recordLocatorStrategy.count();
        }
        return this.recordCount;
    }

    /**
     * Whether there are elements in the element list.
     *
     * @param o the element whose presence was currently tested in the list.
     * @return <code>true</code> if there are elements in the list.
     * <code>false</code> if there are no elements in the list.
     */
    public boolean contains(Object o) {
        return this.indexOf(o) >= 0;
    }

    /**
     * Returns whether all the current element in part of the page contains all
     * elements in the specified {@code collection} of elements.
     *
     * @param collection the elements to test for presence
     * @return true if all the elements of {@code collection} are present,
     * otherwise false.
     */
    public boolean containsAll(Collection<?> collection) {
        for (Iterator<?> iterator = collection.iterator(); iterator.hasNext();) {
            // Stops at the first element not found. An empty collection gives true.
            int idx = this.indexOf(iterator.next());
            if (idx < 0) {
                return false;
            }
        }
        return true;
    }

    public T get(int recordIndex) {
        List<T> page = this.pageLocatedByRecord(recordIndex);
        // Offset inside the page. Past the last record the page is short or empty and null comes
        // back. With 101 records at 50 per page, get(150) loads an empty page and yields null.
        int idx = recordIndex % this.pageSize;
        return idx >= page.size() ? null : page.get(idx);
    }

    public int indexOf(Object o) {
        // Unchecked cast: the value reaches the strategy as is and is matched only by equality.
        return this.recordLocatorStrategy.indexOf((T)o);
    }

    public int lastIndexOf(Object o) {
        return this.recordLocatorStrategy.lastIndexOf((T)o);
    }

    private int lastRecordIndexForPage(int startIdx, int pageSize, int recordCount) {
        int lastRecord = startIdx + pageSize;
        if (lastRecord > recordCount) {
            //## when it was last record of pages
            lastRecord = recordCount;
        }
        return lastRecord;
    }

    private List<T> fetchPage(int startIdx) {
        // The end passed on is exclusive: start plus page size, capped at the record count.
        int lastRecordIdx = this.lastRecordIndexForPage(startIdx, this.pageSize, this.recordCount());
        return this.recordLocatorStrategy.fetchPage(startIdx, lastRecordIdx);
    }

    protected RecordLocatorStrategy<T> recordLocatorStrategy() {
        return recordLocatorStrategy;
    }

}
