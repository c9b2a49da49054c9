/*
 * Tests named switches made by the factory and found through the pannel. A switch flipped there
 * changes what the service owning that switch reports. One name always maps to one switch, which
 * keeps the default given on the first request.
 */
package cn.galvevio.api.data.switching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.service.BlockServiceImpl;

import org.junit.Test;

/**
 * Named switches from the default factory, seen and flipped through the pannel.
 */
public class GraphSwitchTest extends GraphContextSupport {

	@Test
	public void pannelFlipsTheSwitchesOfTheContext() {
		// FriendServiceImpl's init puts FriendAttentionUtil's grey-release switches in
		assertNotNull(GraphSwitchPannel.pinpoint("userNewRedisCache100"));

		BlockServiceImpl blockService = bean("blockService", BlockServiceImpl.class);
		// The block service's degradation switch is registered under its class name.
		GraphSwitch degradation = GraphSwitchPannel.pinpoint(BlockServiceImpl.class.getName());
		assertFalse(blockService.serviceDegraded());
		degradation.switchOn();
		try {
			assertTrue(blockService.serviceDegraded());
		} finally {
			// Switched off in finally, so a failed assertion cannot leave this shared switch on
			// for other tests.
			degradation.switchOff();
		}
		assertFalse(blockService.serviceDegraded());
	}

	@Test
	public void aNameGivesOneSwitchWithTheFirstDefault() {
		// The nanoTime suffix gives a name the factory has not seen before.
		String name = "graphSwitchTest." + System.nanoTime();
		InternalSwitch alternation = InternalSwitchFactory.getInstance(name, true);
		// A second request returns the same instance and ignores its default, so the switch stays
		// enabled.
		assertSame(alternation, InternalSwitchFactory.getInstance(name, false));
		assertTrue(alternation.isEnabled());
		assertSame(alternation, GraphSwitchPannel.pinpoint(name));
		// An unknown name gives null rather than a new switch.
		assertNull(GraphSwitchPannel.pinpoint(name + ".unknown"));

		// class switches start disabled, under the class name
		assertFalse(InternalSwitchFactory.getInstance(GraphSwitchTest.class).isEnabled());
		// Requesting a switch by class also registers it with the pannel.
		assertNotNull(GraphSwitchPannel.pinpoint(GraphSwitchTest.class.getName()));
	}
}
