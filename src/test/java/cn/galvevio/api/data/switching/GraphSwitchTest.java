package cn.galvevio.api.data.switching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J1: named switches from the default factory, seen and flipped through the pannel.
 */
public class GraphSwitchTest {

	@Test
	public void factorySwitchesAreRegisteredInThePannel() {
		String name = "graphSwitchTest." + System.nanoTime();
		InternalSwitch alternation = InternalSwitchFactory.getInstance(name, true);
		assertTrue(alternation.isEnabled());
		assertEquals(name, alternation.name());

		// the same name gives the same switch, whatever default the second caller asks for
		assertSame(alternation, InternalSwitchFactory.getInstance(name, false));

		assertTrue(GraphSwitchPannel.attached());
		GraphSwitch pinpointed = GraphSwitchPannel.pinpoint(name);
		assertSame(alternation, pinpointed);
		assertTrue(GraphSwitchPannel.toMap().containsKey(name));

		pinpointed.switchOff();
		assertFalse(alternation.isEnabled());
		pinpointed.switchOn();
		assertTrue(alternation.isEnabled());

		assertNull(GraphSwitchPannel.pinpoint(name + ".unknown"));
	}

	@Test
	public void classSwitchesStartDisabledUnderTheClassName() {
		InternalSwitch alternation = InternalSwitchFactory.getInstance(GraphSwitchTest.class);
		assertFalse(alternation.isEnabled());
		assertSame(alternation, GraphSwitchPannel.pinpoint(GraphSwitchTest.class.getName()));
	}
}
