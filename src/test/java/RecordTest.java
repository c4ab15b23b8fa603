/*
 * unlockedLevel 2 survives an exit and restart of the MIDlet, and with it New Game opens the level
 * select (state 42).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordTest {
	@Test
	public void theUnlockedLevelWrittenOnExitIsReadBackOnTheNextStart() {
		Emulator.toMenu();
		Emulator.setStatic("GameCanvas", "unlockedLevel", 2);
		Emulator.restart();
		Emulator.waitForState(6);
		assertEquals(2, Emulator.number("GameCanvas", "unlockedLevel"));
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForState(2);
		Emulator.choose(0);
		Emulator.waitForState(42);
	}
}
