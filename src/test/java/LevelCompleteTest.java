/*
 * Walking right through level 0 takes every item and loads level 1, which unlocks it, resets the
 * item count and puts the hero at x 33.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelCompleteTest {
	@Test
	public void takingEveryCollectibleAndReachingColumn63LoadsAndUnlocksTheNextLevel() {
		Emulator.newGame();
		Emulator.walkThrough();
		Emulator.waitForLevel(1);
		assertEquals(1, Emulator.number("GameCanvas", "unlockedLevel"));
		assertEquals(0, Emulator.number("GameCanvas", "collected"));
		assertEquals(33, Emulator.heroData()[2]);
	}
}
