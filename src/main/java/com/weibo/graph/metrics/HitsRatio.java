/*
 * Counts lookup outcomes as hits, misses and exceptions, each of which also adds to a running
 * total, and reports hits over total as a gauge; misses are not stored but derived from the other
 * counts.
 */
package com.weibo.graph.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.RatioGauge;

public class HitsRatio extends RatioGauge {

    private Counter total = new Counter();
    private Counter hits = new Counter();
    private Counter exceptions = new Counter();

    public static HitsRatio of() {
        return new HitsRatio();
    }

    private HitsRatio() {}

    public void miss() {
        total.inc();
    }

    public void hit() {
        total.inc();
        hits.inc();
    }

    public void exceptioned() {
        total.inc();
        exceptions.inc();
    }

    /**
     * Misses are total minus hits minus exceptions, e.g. 6 total, 3 hits and 1 exception print
     * miss(2).
     */
    public String toString() {
        long theHits = hits.getCount();
        long theTotal = total.getCount();
        long theExceptions = exceptions.getCount();
        StringBuilder b = new StringBuilder();
        b.append("hits(").append(theHits).append(")/")
         .append("miss(").append(theTotal - theHits - theExceptions).append(")/")
         .append("exception(").append(theExceptions).append(")/")
         .append("total(").append(theTotal).append(')');
        return b.toString();
    }

    /**
     * Before any call the total is zero, so the gauge reads NaN.
     */
    @Override
    protected Ratio getRatio() {
        return Ratio.of(hits.getCount(), total.getCount());
    }

}
