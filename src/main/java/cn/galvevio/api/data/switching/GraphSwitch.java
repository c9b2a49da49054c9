package cn.galvevio.api.data.switching;

import com.weibo.graph.util.GenericUtil;
import com.weibo.graph.util.Objects;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 一个GraphSwitch实例代表一个"分支调度器".
 * 
 * <p>
 * <code>GraphSwitch</code>可以用于链式条件判断,以下是一个场景:
 * 
 * <pre>
 * <code>
 * if (graphSwitchForFilter1.isEnabled()) {
 *     // do something enhanced to filter 1
 * } else if (graphSwitchForFilter2.isEnabled()) {
 *     // do something enhanced to filter 2
 * } else {
 *     // without any filter
 * }
 * </code>
 * </pre>
 * 
 * 实例一般由{@link InternalSwitchFactory}提供
 * 
 */
public class GraphSwitch implements InternalSwitch {

    private final String name;

    private final AtomicBoolean alternation;

    /**
     * Both arguments must be non-null.
     */
    public GraphSwitch(String name, AtomicBoolean alternation) {
        this.name = GenericUtil.checkNotNull(name);
        this.alternation = GenericUtil.checkNotNull(alternation);
    }

    @Override
    public boolean isEnabled() {
        return this.alternation.get();
    }

    @Override
    public void switchOn() {
        // Does nothing if already on; the compareAndSet result is dropped, so the caller cannot
        // tell whether this call changed the state.
        this.alternation.compareAndSet(false, true);
    }

    @Override
    public void switchOff() {
        // Mirror of switchOn: a switch that is already off stays off.
        this.alternation.compareAndSet(true, false);
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(getClass()).add("@name", this.name).add("@state", this.isEnabled()).toString();
    }

}
