/*
 * Publishes the ratio of two caller-owned counters as a Metrics gauge, reading both counts afresh
 * on each call; a zero denominator gives NaN.
 */
package com.weibo.graph.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.RatioGauge;

public class CounterRatio extends RatioGauge {

    private final Counter numerator;
    private final Counter denominator;

    public CounterRatio(Counter numerator, Counter denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    protected Ratio getRatio() {
        return Ratio.of(numerator.getCount(), denominator.getCount());
    }

}
