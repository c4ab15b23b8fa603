/*
 * Menu entry 3 opens state 16, where TextView.lineOffsets holds more than two entries; BACK
 * returns to the menu.
 */
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpShowsItsTextWrappedAndBackLeavesIt() {
		Emulator.toMenu();
		Emulator.choose(3);
		Emulator.waitForState(16);
		assertTrue(((Vector<?>) Emulator.staticValue("TextView", "lineOffsets")).size() > 2);
		Emulator.tap(Emulator.BACK);
		Emulator.waitForState(2);
	}
}
