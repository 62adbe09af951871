/*
 * Checks the commands LedProcessBuilder builds for the top and bottom LED, without running them.
 */
import static org.junit.jupiter.api.Assertions.*;

import at.draverel.toolkit.appliance.led.LedBlinkingInterval;
import at.draverel.toolkit.appliance.led.LedProcessBuilder;
import at.draverel.toolkit.appliance.led.LedStatus;
import at.draverel.toolkit.appliance.led.LedStatus.LedState;
import at.draverel.toolkit.appliance.led.LedStatus.LedType;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The LED control commands; the executables are the device and are not run. */
class LedProcessBuilderTest {

	@Test
	void buildsTheCommandForTheChangedLedKeepingTheOther() {
		LedStatus top = new LedStatus(LedType.TOP, LedState.BLINKING, LedBlinkingInterval.FAST);
		LedStatus bottom = new LedStatus(LedType.BOTTOM, LedState.OFF);

		// Changing the bottom LED to slow blinking keeps the top blinking. The program name holds
		// both states and is followed by the interval arguments 200 and 2000, in that order.
		assertEquals(List.of("/bin/esl/top_blinking_bottom_blinking", "200", "2000"), LedProcessBuilder.getLedProcessBuilder(top, bottom,
				new LedStatus(LedType.BOTTOM, LedState.BLINKING, LedBlinkingInterval.SLOW)).command());
		// Turning the top LED on ends its blinking, so no interval arguments follow.
		assertEquals(List.of("/bin/esl/top_on_bottom_off"), LedProcessBuilder.getLedProcessBuilder(top, bottom,
				new LedStatus(LedType.TOP, LedState.ON)).command());
		assertEquals(List.of("/bin/esl/top_off_bottom_off"), LedProcessBuilder.getLedProcessBuilderTurnOffAll().command());
		assertEquals(List.of("/bin/esl/top_on_bottom_on"), LedProcessBuilder.getLedProcessBuilderTurnOnAll().command());

		// The steady command is not restartable, while one with a blinking LED is.
		assertFalse(LedProcessBuilder.isRestartable("/bin/esl/top_on_bottom_off"));
		assertTrue(LedProcessBuilder.isRestartable("/bin/esl/top_blinking_bottom_off"));
	}
}
