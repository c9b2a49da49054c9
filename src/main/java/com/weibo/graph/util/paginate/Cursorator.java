package com.weibo.graph.util.paginate;

import com.google.common.base.Preconditions;
import com.weibo.graph.util.paginate.strategy.CursorLocatorStrategy;

import java.util.Collections;
import java.util.List;

/**
 * Cursorator by cursor.
 *
 * <p>The interface is very similars to {@link Paginator}. This
 * could be a more conventional and convenient to operate a long sequential data list.</p>
 *
 */
public abstract class Cursorator<T> {

    /**
     * Index of the next record that range() returns. It is never negative, because the constructor
     * clamps it.
     */
    private int cursorIdx;

    /**
     * Null until size() first asks the strategy. The count is then reused, so count() runs at most
     * once per instance.
     */
    private Integer recordCount;

    private final CursorLocatorStrategy<T> cursorLocatorStrategy;

    /**
     * Already has a cursor, construct it from a table.
     *
     * @param cursor  Start Cursor
     * @param cursorLocatorStrategy Strategy that defines how to lazily get ranges.
     */
    protected Cursorator(int cursor, CursorLocatorStrategy<T> cursorLocatorStrategy) {
        super();
        // A negative start cursor is treated as 0.
        this.cursorIdx = cursor < 0 ? 0: cursor;
        this.cursorLocatorStrategy = Preconditions.checkNotNull(cursorLocatorStrategy,
                "cursorLocatorStrategy must not be null");
    }

    public boolean hasMore() {
        // Also false for an empty source, and when the start cursor was set at or past the end.
        return this.currentCursor() < this.size();
    }

    /**
     * Get elements in the given range.
     *
     * @param fetchCount Maximum fetch count.
     * @return List of range data by the given range.
     */
    public List<T> range(int fetchCount) {
        if (fetchCount > 0) {
            int startIdx = this.currentCursor();
            // The cursor moves before the fetch, and lastIdx is an exclusive end capped at size().
            // With 31 records, cursor 30 and fetchCount 2, this returns record 30 only and leaves
            // the cursor at 31.
            int lastIdx = cursorIdx = computeNextCursor(fetchCount);

            return cursorLocatorStrategy.fetchRange(startIdx, lastIdx);
        }
        else {
            // A zero or negative count leaves the cursor where it is.
            return Collections.emptyList();
        }
    }

    /**
     * compute next cursor with the given range.
     *
     * @param range  the given range
     * @return next cursor with the given range.
     */
    private int computeNextCursor(int range) {
        return Math.min(this.currentCursor() + range, this.size());
    }

    /**
     * Get the total number of elements.
     * @return Total number of elements.
     */
    public int size() {
        if (recordCount == null) {
            recordCount = cursorLocatorStrategy.count();
        }
        return recordCount;
    }

    /**
     * Get the  position of the item in the data list.
     * @return the  position of the item in the data list.
     */
    public int currentCursor() {
        return cursorIdx;
    }
}
