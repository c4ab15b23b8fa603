/*
 * After level 1 is unlocked, New Game opens the level select (state 42), where DOWN gives
 * levelSelect 1 and then 0, and UP then SELECT plays level 1 with the hero at x 33.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
	@Test
	public void theLevelChosenOnTheLevelSelectScreenIsPlayed() {
		Emulator.newGame();
		Emulator.walkThrough();
		Emulator.waitForLevel(1);
		Emulator.pauseToMenu();
		Emulator.choose(0);
		Emulator.waitForState(42);
		Emulator.tap(Emulator.DOWN);
		assertEquals(1, Emulator.number("GameCanvas", "levelSelect"));
		Emulator.tap(Emulator.DOWN);
		assertEquals(0, Emulator.number("GameCanvas", "levelSelect"));
		Emulator.tap(Emulator.UP);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForLevel(1);
		assertEquals(33, Emulator.heroData()[2]);
	}
}
