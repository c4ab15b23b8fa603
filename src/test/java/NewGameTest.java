/*
 * With nothing unlocked, menu entry 0 goes straight to loading (state 15) and level 0, placing the
 * hero at (33, 191) with totalSpawns 2 and a kind 1 sprite present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void startWithNothingUnlockedLoadsLevelZeroWithTheHeroAtItsStart() {
		Emulator.toMenu();
		Emulator.choose(0);
		Emulator.waitForState(15);
		Emulator.waitForLevel(0);
		assertEquals(33, Emulator.heroData()[2]);
		assertEquals(191, Emulator.heroData()[3]);
		assertEquals(2, Emulator.number("GameCanvas", "totalSpawns"));
		assertNotNull(Emulator.sprite(1));
	}
}
