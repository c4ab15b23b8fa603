/*
 * On the main menu image slots 21 to 23 are loaded, six RIGHT taps step menuSelection through 1 to
 * 5 and back to 0, and LEFT from 0 wraps to 5 without leaving state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Array;

import org.junit.Test;

public class MenuTest {
	@Test
	public void leftAndRightCycleSixEntriesWrappingBothWays() {
		Emulator.toMenu();
		Object images = Emulator.staticValue("GameCanvas", "images");
		for (int i = 21; i <= 23; i++) {
			assertNotNull(Array.get(images, i));
		}
		for (int i = 1; i <= 6; i++) {
			Emulator.tap(Emulator.RIGHT);
			assertEquals(i % 6, Emulator.number("GameCanvas", "menuSelection"));
		}
		Emulator.tap(Emulator.LEFT);
		assertEquals(5, Emulator.number("GameCanvas", "menuSelection"));
		assertEquals(2, Emulator.state());
	}
}
