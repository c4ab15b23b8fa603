/*
 * Drives Player2 directly on a 64 by 13 map of 16-pixel tiles, with rows 0 to 11 set to -1 and row
 * 12 left at tile 0, the hero at x 100 with feet at y 191, during play (state 4); tests fake key
 * presses through GameCanvas's key arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Player2's input codes, state table, movement and ground rules on a 64x13 map with a floor. */
public class PlayerRulesTest {
	Player2 hero;

	@BeforeClass
	public static void host() {
		Emulator.device();
	}

	@Before
	public void floorAndHero() {
		GameCanvas.tileW = GameCanvas.tileH = 16;
		GameCanvas.mapPixelWidth = 1024;
		GameCanvas.mapPixelHeight = 208;
		GameCanvas.tileLayer = new byte[13][64];
		for (int row = 0; row < 12; row++) {
			java.util.Arrays.fill(GameCanvas.tileLayer[row], (byte) -1);
		}
		GameCanvas.currentLevel = 0;
		GameCanvas.state = 4;
		GameCanvas.clearKeys();
		hero = new Player2();
		hero.setData(new int[9]);
		hero.data[2] = 100;
		hero.data[3] = 191;
	}

	/**
	 * Slot 1, named by keySlot, holds the newest key and slot 0 the older one.
	 */
	static void keys(int older, int olderTicks, int newest, int newestTicks) {
		GameCanvas.keySlot = 1;
		GameCanvas.keyState[0] = older;
		GameCanvas.keyTicks[0] = olderTicks;
		GameCanvas.keyState[1] = newest;
		GameCanvas.keyTicks[1] = newestTicks;
	}

	@Test
	public void keysMapToInputCodes() {
		// Key 2 alone gives 2, but after an older 2 at 1 tick it gives 9, and at 3 ticks 2 again;
		// 1 after 1 at 2 ticks gives 8; 3, 11 and 13 give 3, 6 and 7 at 1 tick, but 3 gives 0 at 0
		// ticks; 5 at 4 ticks gives 10.
		keys(0, 0, 2, 0);
		assertEquals(2, Player2.readInput());
		keys(2, 1, 2, 0);
		assertEquals(9, Player2.readInput());
		keys(2, 3, 2, 0);
		assertEquals(2, Player2.readInput());
		keys(1, 2, 1, 0);
		assertEquals(8, Player2.readInput());
		keys(0, 0, 3, 1);
		assertEquals(3, Player2.readInput());
		keys(0, 0, 3, 0);
		assertEquals(0, Player2.readInput());
		keys(0, 0, 11, 1);
		assertEquals(6, Player2.readInput());
		keys(0, 0, 13, 1);
		assertEquals(7, Player2.readInput());
		keys(0, 0, 5, 4);
		assertEquals(10, Player2.readInput());
	}

	@Test
	public void setStateAppliesTheTableAndIgnoresTheCurrentState() {
		// Walking right sets velocityX 3, direction 0 and animation 1; setting it again keeps
		// stateTicks at 5.
		hero.setState(Player2.STATE_WALK_RIGHT);
		assertEquals(3, hero.velocityX);
		assertEquals(0, hero.data[4]);
		assertEquals(1, hero.data[1]);
		hero.stateTicks = 5;
		hero.setState(Player2.STATE_WALK_RIGHT);
		assertEquals(5, hero.stateTicks);
		hero.setState(Player2.STATE_JUMP_UP);
		assertEquals(0, hero.velocityX);
		assertEquals(-11, hero.velocityY);
		assertEquals(0, hero.data[4]);
		hero.setState(Player2.STATE_FLINCH);
		assertTrue(hero.busy);
	}

	@Test
	public void inputMovesTheHeroOnlyDuringPlay() {
		keys(0, 0, 2, 0);
		// Key 2 walks 3 pixels per advance; outside state 4 the hero rests in place.
		hero.advance();
		assertEquals(Player2.STATE_WALK_RIGHT, hero.state);
		assertEquals(103, hero.data[2]);
		GameCanvas.state = 5;
		hero.advance();
		assertEquals(Player2.STATE_REST, hero.state);
		assertEquals(103, hero.data[2]);
	}

	@Test
	public void aJumpRisesFallsByGravityAndLandsOnTheFloor() {
		keys(0, 0, 3, 1);
		// The first advance lifts the feet from 191 to 181; within 40 advances the hero peaks
		// above 150 and lands back at 191 with attackCount 0.
		hero.advance();
		assertEquals(181, hero.data[3]);
		GameCanvas.clearKeys();
		int top = hero.data[3];
		for (int i = 0; i < 40 && hero.state != Player2.STATE_REST; i++) {
			hero.advance();
			top = Math.min(top, hero.data[3]);
		}
		assertEquals(Player2.STATE_REST, hero.state);
		assertEquals(191, hero.data[3]);
		assertEquals(0, hero.attackCount);
		assertTrue(top < 150);
	}

	@Test
	public void atMostTwoJumpsBeforeLanding() {
		// After three presses of key 13 attackCount is 2 and velocityY stays above -9, so the
		// third press starts no jump.
		for (int jump = 0; jump < 3; jump++) {
			keys(0, 0, 13, 1);
			hero.advance();
			GameCanvas.clearKeys();
			while (hero.state != Player2.STATE_RISE) {
				hero.advance();
			}
		}
		assertEquals(2, hero.attackCount);
		assertTrue(hero.velocityY > -9);
	}

	@Test
	public void aDashTurnsIntoBrakeAndSlowsToRest() {
		// BRAKE follows after 11 advances, and rest with velocityX 0 after 6 more.
		hero.setState(Player2.STATE_DASH_RIGHT);
		for (int i = 0; i < 11; i++) {
			hero.advance();
		}
		assertEquals(Player2.STATE_BRAKE, hero.state);
		for (int i = 0; i < 6; i++) {
			hero.advance();
		}
		assertEquals(Player2.STATE_REST, hero.state);
		assertEquals(0, hero.velocityX);
	}

	@Test
	public void theHeroWaitsWhenSpentOnTheGroundOrBelowTheFloor() {
		// With health 0 the hero still rests on the ground; at -1 it waits, and so it does with
		// its feet at 201, below the floor top at 192.
		hero.hitBox[0] = 0;
		hero.advance();
		assertEquals(Player2.STATE_REST, hero.state);
		hero.hitBox[0] = -1;
		hero.advance();
		assertEquals(Player2.STATE_WAIT, hero.state);

		floorAndHero();
		hero.data[3] = 201;
		hero.advance();
		assertEquals(Player2.STATE_WAIT, hero.state);
	}

	@Test
	public void groundIsTheTopEdgeOfASolidTileOfTheLevelGroup() {
		// Beyond the map's x range is ground, and y 208, past its bottom, is not. x 100, y 192 is
		// the top edge of row 12, column 6: ground, but not at 193 or while rising. Solid tiles
		// depend on currentLevel: in level 0 tile 7 is not, in level 3 17 is and 11 not, in level
		// 9 41 is and 32 not.
		assertTrue(hero.isGroundAt(-1, 100));
		assertTrue(hero.isGroundAt(1024, 100));
		assertFalse(hero.isGroundAt(100, 208));
		assertTrue(hero.isGroundAt(100, 192));
		assertFalse(hero.isGroundAt(100, 193));
		hero.velocityY = -1;
		assertFalse(hero.isGroundAt(100, 192));
		hero.velocityY = 0;
		GameCanvas.tileLayer[12][6] = 7;
		assertFalse(hero.isGroundAt(100, 192));
		GameCanvas.currentLevel = 3;
		GameCanvas.tileLayer[12][6] = 17;
		assertTrue(hero.isGroundAt(100, 192));
		GameCanvas.tileLayer[12][6] = 11;
		assertFalse(hero.isGroundAt(100, 192));
		GameCanvas.currentLevel = 9;
		GameCanvas.tileLayer[12][6] = 41;
		assertTrue(hero.isGroundAt(100, 192));
		GameCanvas.tileLayer[12][6] = 32;
		assertFalse(hero.isGroundAt(100, 192));
	}
}
