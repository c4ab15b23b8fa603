/*
 * Checks contact rules without a running game: each test puts a fresh Player2 (x 100, feet y 191)
 * alone in GameCanvas.spriteList, adds sprites ahead of it and calls the rule methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Overlaps, pick-ups, hits, strikes, stomps and patrols between the hero and the sprites. */
public class CollisionRulesTest {
	Player2 hero;

	@BeforeClass
	public static void host() {
		Emulator.device();
	}

	@Before
	public void heroAndList() {
		GameCanvas.clearKeys();
		hero = new Player2();
		hero.setData(new int[9]);
		hero.data[2] = 100;
		hero.data[3] = 191;
		GameCanvas.spriteList = new EntityList();
		GameCanvas.spriteList.add(hero);
	}

	/**
	 * Inserts the new sprite at the front of the list, ahead of the hero.
	 */
	Sprite sprite(int kind, int x, int y) {
		Sprite sprite = new Sprite();
		sprite.setData(new int[8]);
		sprite.data[0] = kind;
		sprite.data[2] = x;
		sprite.data[3] = y;
		GameCanvas.spriteList.insert(sprite, 0);
		return sprite;
	}

	@Test
	public void overlapsWidensTheFeetPointAndIsNearIsClose() {
		// Boxes at x 85 to 105 overlap and 84 or 106 miss, so a 10-wide box must come within 5 of
		// the feet at 100; a box whose top is below the feet misses.
		Sprite enemy = sprite(1, 100, 190);
		assertTrue(enemy.overlaps(105, 170, 10, 15));
		assertFalse(enemy.overlaps(106, 170, 10, 15));
		assertTrue(enemy.overlaps(85, 170, 10, 15));
		assertFalse(enemy.overlaps(84, 170, 10, 15));
		assertFalse(enemy.overlaps(95, 191, 10, 15));
		// isNear allows a horizontal gap of 14 but not 15, and rejects a sprite 10 pixels higher.
		assertTrue(sprite(8, 114, 190).isNear(hero));
		assertFalse(sprite(8, 115, 190).isNear(hero));
		assertFalse(sprite(8, 100, 181).isNear(hero));
	}

	@Test
	public void anEnemyTouchingTheHeroCostsOneHealthThenNoneWhileTheHeroIsBusy() {
		Sprite enemy = sprite(1, 108, 190);
		// At 108 the box around the enemy reaches the hero, costing one health and a flinch; the
		// next update, while the hero is busy, costs nothing.
		AttackBehavior touch = new AttackBehavior(new int[] {-5, -15, 10, 15}, hero, enemy, 0, 0);
		touch.update();
		assertEquals(5, hero.hitBox[0]);
		assertEquals(Player2.STATE_FLINCH, hero.state);
		touch.update();
		assertEquals(5, hero.hitBox[0]);
		// At 111 the box misses the hero, so health stays 5 even though the hero is not busy.
		enemy.data[2] = 111;
		hero.busy = false;
		touch.update();
		assertEquals(5, hero.hitBox[0]);
	}

	@Test
	public void anEnemyThatStrikesTheHeroGoesBackToItsPatrolAtFullSpeed() {
		Sprite enemy = sprite(1, 100, 191);
		PatrolBehavior patrol = new PatrolBehavior(new int[] {96, 191, 104, 191}, enemy, 0);
		enemy.behaviors.add(patrol);
		// The strike box spans 8 to 24 pixels ahead of the enemy, so the hero at 115 is struck:
		// animation 1, frame speed 64, patrol off.
		AttackBehavior strike = new AttackBehavior(new int[] {8, -25, 16, 30}, hero, enemy, 1, 2);
		enemy.behaviors.add(strike);
		GameCanvas.animFrames = new short[][][][] {null, {null, new short[1][]}};
		hero.data[2] = 115;
		strike.update();
		assertEquals(1, enemy.data[1]);
		assertEquals(64, enemy.frameSpeed);
		assertFalse(patrol.active);
		// With frameProgress at 192 on the one-frame animation set up in animFrames, the next
		// update restores the patrol and frame speed 128.
		enemy.frameProgress = 192;
		strike.update();
		assertTrue(patrol.active);
		assertEquals(128, enemy.frameSpeed);
	}

	@Test
	public void theHeroStrikesOnlyWithTheKeyOnTheGroundAndOnlyInFront() {
		Sprite ahead = sprite(1, 115, 190);
		Sprite behind = sprite(3, 85, 190);
		// With no target the hero strikes sprites from the list, but only while key state 5 is
		// held and velocityY is 0.
		AttackBehavior strike = new AttackBehavior(new int[] {8, -25, 16, 30}, null, hero, 15, 2);
		strike.update();
		assertEquals(0, ahead.data[1]);
		GameCanvas.keyState[GameCanvas.keySlot] = 5;
		hero.velocityY = 1;
		strike.update();
		assertEquals(0, ahead.data[1]);
		hero.velocityY = 0;
		strike.update();
		assertEquals(GameCanvas.hitAnim[1], ahead.data[1]);
		assertEquals(0, behind.data[1]);
		assertEquals(Player2.STATE_ATTACK, hero.state);
		assertTrue(ahead.isHit());
	}

	@Test
	public void fallingFastOntoAnEnemyStompsIt() {
		Sprite enemy = sprite(5, 100, 195);
		// Falling at 3 does nothing; at 4 the stomp box hits the enemy and the hero bounces.
		AttackBehavior stomp = new AttackBehavior(new int[] {-8, -9, 16, 11}, null, hero, 14, 3);
		hero.velocityY = 3;
		stomp.update();
		assertEquals(0, enemy.data[1]);
		hero.velocityY = 4;
		stomp.update();
		assertEquals(GameCanvas.hitAnim[5], enemy.data[1]);
		assertEquals(Player2.STATE_BOUNCE, hero.state);
	}

	@Test
	public void aPatrolWalksItsRouteAndLoops() {
		// Steps of 2 (data[7]) head first to 96, stay one extra advance at each end, then go to
		// 104 and back; with its hit animation set the sprite stays at 96.
		Sprite enemy = sprite(1, 100, 190);
		enemy.data[7] = 2;
		enemy.behaviors.add(new PatrolBehavior(new int[] {96, 190, 104, 190}, enemy, 0));
		int[] xs = new int[12];
		for (int i = 0; i < xs.length; i++) {
			enemy.advance();
			xs[i] = enemy.data[2];
		}
		assertEquals("[98, 96, 96, 98, 100, 102, 104, 104, 102, 100, 98, 96]", java.util.Arrays.toString(xs));
		enemy.data[1] = GameCanvas.hitAnim[1];
		enemy.advance();
		assertEquals(96, enemy.data[2]);
	}
}
