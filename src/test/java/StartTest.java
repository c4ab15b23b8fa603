/*
 * Starting the MIDlet sets FantasySky.engine and shows a GameCanvas in state 1, then reaches the
 * sound prompt (state 6) no sooner than 1800 ms after the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theAdStandInStartsTheCanvasThatShowsTheLogoThenTheSoundPrompt() {
		long started = System.currentTimeMillis();
		Emulator.start();
		assertNotNull(Emulator.staticValue("FantasySky", "engine"));
		Emulator.waitForState(1);
		assertEquals("GameCanvas", Emulator.current().getClass().getName());
		Emulator.waitForState(6);
		assertTrue(System.currentTimeMillis() - started >= 1800);
	}
}
