/*
 * Holds one process-wide map of named GraphSwitch instances in a static field, and lets callers
 * view the map or look up a switch by name. Nothing is attached until registerSwitches runs, so
 * lookups made before that return null instead of failing.
 */
package cn.galvevio.api.data.switching;

import com.weibo.graph.util.GenericUtil;

import java.util.Collections;
import java.util.Map;

/**
 * <code>GraphSwitchPannel</code>可以用来对所有扩展分支进行统一管理.
 * 
 */
public class GraphSwitchPannel {

    private static Map<String, GraphSwitch> switches;

    /**
     * 用于区分<code>commamds</code>和<code>location</code>
     */
    public static final String DELIMITER = ":";

    public static final String PANNEL_NAME = "graph";

    public static final String STATE_COMMAND = "show";

    public static final String SWITCH_ON_COMMAND = "on";

    public static final String SWITCH_OFF_COMMAND = "off";

    public static void registerSwitches(Map<String, GraphSwitch> switches) {
        GraphSwitchPannel.switches = GenericUtil.checkNotNull(switches);
    }

    /**
     * Returns a read-only view of the registered map, so later changes to the map passed to
     * registerSwitches show through; calling this before registration passes null to
     * Collections.unmodifiableMap.
     */
    public static Map<String, GraphSwitch> toMap() {
        return Collections.unmodifiableMap(switches);
    }

    /**
     * Returns null both when no map is registered yet and when the name has no entry, so callers
     * must null-check the result.
     */
    public static GraphSwitch pinpoint(String name) {
        GraphSwitch alternation = null;
        if (GraphSwitchPannel.attached()) {
            alternation = switches.get(GenericUtil.checkNotNull(name));
        }
        return alternation;
    }

    public static boolean attached() {
        return null != switches;
    }

}
