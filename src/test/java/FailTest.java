/*
 * With health forced to 0, walking on through level 0 leads to state 12; SELECT then returns to
 * the menu, where image slot 7 is null and slot 22 is loaded.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;

import org.junit.Test;

public class FailTest {
	@Test
	public void runningOutOfHealthShowsGameOverAndSelectReturnsToTheMenu() {
		Emulator.newGame();
		((int[]) Emulator.value(Emulator.hero(), "hitBox"))[0] = 0;
		Emulator.walkThrough();
		Emulator.waitForState(12);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForState(2);
		Object images = Emulator.staticValue("GameCanvas", "images");
		assertNull(Array.get(images, 7));
		assertNotNull(Array.get(images, 22));
	}
}
