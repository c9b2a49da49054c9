package cn.galvevio.api.data.switching;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The default {@link InternalSwitchFactory}: one {@link GraphSwitch} per name, kept in
 * {@link #switches}, the map {@link GraphSwitchPannel} shows and pinpoints from.
 */
public class GraphSwitchFactory extends InternalSwitchFactory {

    /**
     * Every switch by name; switches made elsewhere may be put in too.
     */
    public static final Map<String, GraphSwitch> switches = new ConcurrentHashMap<String, GraphSwitch>();

    static {
        GraphSwitchPannel.registerSwitches(switches);
    }

    /**
     * A name asked for again gives the switch made first, in its current state.
     */
    @Override
    public InternalSwitch newInstance(String name, boolean isDefaultEnabled) {
        return switches.computeIfAbsent(name, key -> new GraphSwitch(key, new AtomicBoolean(isDefaultEnabled)));
    }
}
