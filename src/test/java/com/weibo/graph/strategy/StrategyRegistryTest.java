/*
 * Exercises the context's strategy registry. Strategies are added under names, and nested
 * StrategySets are flattened into dotted names. Each strategy gets a manipulator that takes JSON
 * commands and writes a text answer into a ManipulationResponse. Every test instance uses its own
 * clock-based prefix, and the filter ours selects only names under it. That lets the tests list,
 * command and finally remove just their own strategies. send resolves a name relative to the
 * prefix, hands the parsed command to that manipulator and returns its answer.
 */
package com.weibo.graph.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.galvevio.api.commons.util.ApiUtil;

import com.google.gson.JsonParser;
import com.weibo.graph.GraphContextSupport;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;

import org.junit.After;
import org.junit.Test;

/**
 * Uid strategies in the registry of the context, changed through JSON commands.
 */
public class StrategyRegistryTest extends GraphContextSupport {

    private final StrategyRegistry registry = bean("strategyRegistry", StrategyRegistry.class);
    /**
     * The nanoTime suffix keeps this instance's names apart from those of other tests using the
     * same registry.
     */
    private final String prefix = "test" + System.nanoTime();
    /**
     * Given to each manipulator as the sender of the command; port 0 here is only a placeholder
     * address.
     */
    private final SocketAddress manipulator = new InetSocketAddress("127.0.0.1", 0);

    private final StrategyFilter ours = new StrategyFilter() {
        @Override
        public boolean matches(String name, Strategy strategy) {
            // The trailing dot means a name merely starting with the prefix's characters, without
            // being under it, is not matched.
            return name.startsWith(prefix + ".");
        }
    };

    @After
    public void removeOurStrategies() {
        // Removing after each test keeps this test's names out of the shared registry, where a
        // second add of the same name is refused.
        registry.removeMatching(ours);
    }

    /**
     * name is relative, e.g. "reject.tables" becomes prefix + ".reject.tables"; the command string
     * is parsed with Gson into a JsonElement before it is handed over.
     */
    private String send(String name, String command) throws Exception {
        final ManipulationResponse response = new ManipulationResponse();
        registry.getManipulators(ours).get(prefix + "." + name)
                .onManipulationReceived(manipulator, JsonParser.parseString(command), response);
        return response.getResponse();
    }

    /**
     * Wraps a map as a StrategySet; the tests pass LinkedHashMaps so the members keep the order
     * they were put in.
     */
    private static StrategySet set(final Map<String, Strategy> strategies) {
        return new StrategySet() {
            @Override
            public Map<String, Strategy> strategies() {
                return strategies;
            }
        };
    }

    @Test
    public void strategiesAreRegisteredAndChangedThroughCommands() throws Exception {
        // A uid offset by 2,000,000,000 with a clock-derived remainder, so a run is unlikely to
        // reuse one from another run.
        final long uid = 2000000000L + System.nanoTime() % 1000000000L;
        // The tables strategy below is built with 8 and rejects the uid once this number is in its
        // roster, as the add and del commands further down show.
        final int table = ApiUtil.getHash4split(uid, 8) + 1;
        final Map<String, Strategy> members = new LinkedHashMap<String, Strategy>();
        // Only last digit 3 is permitted at first: 13 passes and 14 does not.
        members.put("lastDigit", new UidPermitByLastDigitStrategy(new int[]{3}));
        members.put("permitted", new UidPermitByRosterStrategy(Collections.<Long>emptySet()));
        final Map<String, Strategy> rejects = new LinkedHashMap<String, Strategy>();
        rejects.put("rejected", new UidRejectByRosterStrategy(Collections.<Long>emptySet()));
        rejects.put("tables", new UidRejectByTableSequenceStrategy(Collections.<Integer>emptySet(), 8));
        // A set nested as a member; its own members are registered as "reject.rejected" and
        // "reject.tables".
        members.put("reject", set(rejects));
        registry.add(prefix, set(members));

        // a set is registered member by member, nested sets under dotted names
        final SortedMap<String, StrategyManipulator> manipulators = registry.getManipulators(ours);
        // The manipulators come back in a SortedMap, so this order is the sorted order of the
        // names, which here also matches insertion order.
        assertEquals(Arrays.asList(prefix + ".lastDigit", prefix + ".permitted", prefix + ".reject.rejected",
                prefix + ".reject.tables"), Arrays.asList(manipulators.keySet().toArray()));
        final UidPermitStrategy lastDigit = (UidPermitStrategy) registry.get(prefix + ".lastDigit");
        final UidPermitStrategy permitted = (UidPermitStrategy) registry.get(prefix + ".permitted");
        final UidRejectStrategy rejected = (UidRejectStrategy) registry.get(prefix + ".reject.rejected");
        final UidRejectStrategy tables = (UidRejectStrategy) registry.get(prefix + ".reject.tables");

        assertTrue(lastDigit.permit(13L));
        assertFalse(lastDigit.permit(14L));
        assertEquals("expanded all the new digits=[4]", send("lastDigit", "{\"act\":\"add\",\"digits\":[4]}"));
        assertTrue(lastDigit.permit(14L));
        assertEquals("disabled all the new digits=[3]", send("lastDigit", "{\"act\":\"del\",\"digits\":[3]}"));
        assertFalse(lastDigit.permit(13L));
        // reset replaces the whole digit set rather than adding to it: 17 now passes and 14, added
        // earlier, no longer does.
        send("lastDigit", "{\"act\":\"reset\",\"digits\":[7]}");
        assertTrue(lastDigit.permit(17L));
        assertFalse(lastDigit.permit(14L));
        assertTrue(send("lastDigit", "{\"act\":\"show\"}").contains("permit=[7]"));

        assertFalse(permitted.permit(uid));
        assertEquals("added all the new ids=[" + uid + "]", send("permitted", "{\"act\":\"add\",\"roster\":[" + uid + "]}"));
        assertTrue(permitted.permit(uid));
        // The literal 5 is boxed to an Integer, which the roster of Long uids does not match.
        assertFalse("an Integer is not a uid", permitted.permit(5));
        send("permitted", "{\"act\":\"del\",\"roster\":[" + uid + "]}");
        assertFalse(permitted.permit(uid));

        // reset leaves exactly the given uid in the reject roster, so the neighbouring uid + 1 is
        // not rejected.
        send("reject.rejected", "{\"act\":\"reset\",\"roster\":[" + uid + "]}");
        assertTrue(rejected.reject(uid));
        assertFalse(rejected.reject(uid + 1));
        assertTrue(send("reject.rejected", "{\"act\":\"show\"}").contains(String.valueOf(uid)));

        assertFalse(tables.reject(uid));
        // Adding the table number computed above makes this uid rejected; deleting it lifts the
        // rejection again.
        assertEquals("added all the new elements=[" + table + "]", send("reject.tables", "{\"act\":\"add\",\"roster\":[" + table + "]}"));
        assertTrue(tables.reject(uid));
        send("reject.tables", "{\"act\":\"del\",\"roster\":[" + table + "]}");
        assertFalse(tables.reject(uid));
        // help lists every act the manipulator accepts.
        assertTrue(send("reject.tables", "{\"act\":\"help\"}").contains("\"act\":\"add/del/reset/show/help\""));

        // a command that is not JSON is not for these strategies and gets no answer
        final ManipulationResponse response = new ManipulationResponse();
        manipulators.get(prefix + ".lastDigit").onManipulationReceived(manipulator, "{\"act\":\"reset\",\"digits\":[]}", response);
        assertNull(response.getResponse());
        // 17 is still permitted, so the reset with an empty digit list sent as a plain String was
        // never applied.
        assertTrue(lastDigit.permit(17L));
    }

    @Test
    public void dottedNamesHaveNoLeadingDot() {
        // Null and empty parts are skipped, so no doubled or leading dot appears.
        assertEquals("a.b.c", GraphStrategyRegistry.name("a", "b", null, "", "c"));
        // A class contributes its simple name, not its package-qualified one.
        assertEquals("GraphStrategyRegistry.x", GraphStrategyRegistry.name(GraphStrategyRegistry.class, "x"));
    }

    @Test
    public void aManipulatorTheListenerRejectsIsNotKeptSoItsNameCanBeUsedAgain() {
        final String name = prefix + ".noHelp";
        // A strategy whose helpInfo is null, which the registry refuses when it is added.
        final UidPermitByRosterStrategy withoutHelp = new UidPermitByRosterStrategy(Collections.<Long>emptySet()) {
            @Override
            public String helpInfo() {
                return null;
            }
        };
        try {
            registry.add(name, withoutHelp);
            fail("a manipulator without help is rejected");
        } catch (NullPointerException expected) {
        }
        // After the failed add nothing is left under the name, so the same name can be added again
        // just below.
        assertNull(registry.get(name));

        final UidPermitByRosterStrategy withHelp = new UidPermitByRosterStrategy(Collections.<Long>emptySet());
        registry.add(name, withHelp);
        // The registry hands back the very instance that was added.
        assertSame(withHelp, registry.get(name));
        try {
            // A second add under a name already in use throws IllegalArgumentException.
            registry.add(name, withHelp);
            fail("a name is taken once");
        } catch (IllegalArgumentException expected) {
        }
    }
}
