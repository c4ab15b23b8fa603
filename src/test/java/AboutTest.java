/*
 * Opens main menu entry 4 (state 17), scrolls its text down to the far limit and back up to 0 with
 * held keys, then BACK returns to the menu (state 2).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {
	@Test
	public void aboutScrollsAndStopsAtBothEnds() {
		Emulator.toMenu();
		Emulator.choose(4);
		Emulator.waitForState(17);
		// The far limit is the text's height less the clipped view height, plus 50; the 300 ms
		// pauses show that a held key scrolls no further.
		int end = Emulator.number("TextView", "lineCount") * Emulator.number("TextView", "lineHeight")
			- Emulator.number("TextView", "clipHeight") + 50;
		Emulator.press(Emulator.DOWN);
		Emulator.waitUntil("the text scrolls to its end", () -> Emulator.number("TextView", "scrollPos") == end);
		Emulator.pause(300);
		assertEquals(end, Emulator.number("TextView", "scrollPos"));
		Emulator.release(Emulator.DOWN);
		Emulator.press(Emulator.UP);
		Emulator.waitUntil("the text scrolls back", () -> Emulator.number("TextView", "scrollPos") == 0);
		Emulator.pause(300);
		assertEquals(0, Emulator.number("TextView", "scrollPos"));
		Emulator.release(Emulator.UP);
		Emulator.tap(Emulator.BACK);
		Emulator.waitForState(2);
	}
}
