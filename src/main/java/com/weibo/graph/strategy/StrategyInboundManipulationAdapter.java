package com.weibo.graph.strategy;

import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.util.TypeParameterMatcher;

/**
 * A manipulator that takes commands of type I; others are not for it.
 */
public abstract class StrategyInboundManipulationAdapter<I> implements StrategyManipulator {

    private final TypeParameterMatcher matcher;

    /**
     * I is taken from the type argument the subclass gives this class.
     */
    protected StrategyInboundManipulationAdapter() {
        matcher = TypeParameterMatcher.find(this, StrategyInboundManipulationAdapter.class, "I");
    }

    protected StrategyInboundManipulationAdapter(Class<? extends I> inboundManipulationType) {
        matcher = TypeParameterMatcher.get(checkNotNull(inboundManipulationType, "inboundManipulationType must not be null"));
    }

    /**
     * Whether the command is of type I.
     */
    public boolean acceptManipulation(Object manipulation) {
        return matcher.match(manipulation);
    }
}
