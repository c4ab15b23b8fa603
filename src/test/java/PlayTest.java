/*
 * Plays level 0 by keys: walking right past x 110 takes one item while the enemy moves, a jump
 * rises above y 150 and lands at 191, then strikes remove the enemy from the sprite list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayTest {
	@Test
	public void theHeroWalksJumpsTakesACollectibleAndStrikesAnEnemy() {
		Emulator.newGame();
		int[] hero = Emulator.heroData();
		int[] enemy = Emulator.sprite(1);
		int enemyX = enemy[2];
		Emulator.hold(Emulator.RIGHT, () -> hero[2] > 110);
		assertEquals(1, Emulator.number("GameCanvas", "collected"));
		Emulator.waitUntil("the hero stops", () -> ((Number) Emulator.value(Emulator.hero(), "state")).intValue() == 0);
		assertNotEquals(enemyX, enemy[2]);

		Emulator.tap(Emulator.UP);
		Emulator.waitUntil("the hero jumps", () -> hero[3] < 150);
		Emulator.waitUntil("the hero lands", () -> hero[3] == 191);

		Emulator.waitUntil("the enemy is struck", () -> {
			// Attack when the enemy is 8 to 24 pixels ahead and direction is 0, the strike box's
			// reach; otherwise step right when it is over 16 away, left when nearer.
			int distance = enemy[2] - hero[2];
			if (distance >= 8 && distance <= 24 && hero[4] == 0) {
				Emulator.tap(Emulator.ATTACK);
			} else {
				Emulator.tap(distance > 16 ? Emulator.RIGHT : Emulator.LEFT);
			}
			return Emulator.sprite(1) == null;
		});
		assertNull(Emulator.sprite(1));
		assertEquals(191, hero[3]);
	}
}
