/*
 * Takes an item on level 0, sets health to 2, quits through the pause menu and picks Continue
 * (entry 1): level 0 reloads through state 15 with the same hero object at x 33, health 6 and
 * nothing collected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void continueStartsAGameAndThenReplaysTheCurrentLevelWithAFreshHero() {
		Emulator.toMenu();
		Emulator.choose(1);
		Emulator.waitForLevel(0);
		Object hero = Emulator.hero();
		Emulator.hold(Emulator.RIGHT, () -> Emulator.heroData()[2] > 110);
		((int[]) Emulator.value(hero, "hitBox"))[0] = 2;
		Emulator.pauseToMenu();
		Emulator.choose(1);
		Emulator.waitForState(15);
		Emulator.waitForLevel(0);
		assertSame(hero, Emulator.hero());
		assertEquals(33, Emulator.heroData()[2]);
		assertEquals(6, Emulator.health());
		assertEquals(0, Emulator.number("GameCanvas", "collected"));
	}
}
