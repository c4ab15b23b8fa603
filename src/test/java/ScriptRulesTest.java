/*
 * Calls GameCanvas's private checkCondition and runScript by reflection on a canvas made without
 * its constructor, after resetting the static state the scripts read: hero alone in the list,
 * collected 0 of totalSpawns 2, state 4, nothing unlocked, flags and line run counts cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level script conditions and commands that the levels use, on a canvas with no thread. */
public class ScriptRulesTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void host() throws Exception {
		Emulator.device();
		// sun.misc.Unsafe.allocateInstance creates the GameCanvas without running any of its
		// constructor.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object allocator = unsafe.get(null);
		canvas = (GameCanvas) allocator.getClass().getMethod("allocateInstance", Class.class)
			.invoke(allocator, GameCanvas.class);
	}

	@Before
	public void heroOnTheMap() {
		GameCanvas.tileW = GameCanvas.tileH = 16;
		GameCanvas.hero = new Player2();
		GameCanvas.hero.setData(new int[9]);
		GameCanvas.spriteList = new EntityList();
		GameCanvas.spriteList.add(GameCanvas.hero);
		GameCanvas.collected = 0;
		GameCanvas.totalSpawns = 2;
		GameCanvas.state = 4;
		GameCanvas.unlockedLevel = 0;
		GameCanvas.flags = 0;
		GameCanvas.scriptLine = 1;
		java.util.Arrays.fill(GameCanvas.lineCounts, (byte) 0);
	}

	static boolean condition(int line) throws Exception {
		Method check = GameCanvas.class.getDeclaredMethod("checkCondition", int.class);
		check.setAccessible(true);
		return (Boolean) check.invoke(canvas, line);
	}

	/**
	 * runScript consumes the text in GameCanvas.script; the tests check what is left afterwards.
	 */
	static void run(String script) throws Exception {
		GameCanvas.script = script;
		Method run = GameCanvas.class.getDeclaredMethod("runScript");
		run.setAccessible(true);
		run.invoke(canvas);
	}

	@Test
	public void theExitNeedsEveryCollectibleAndTheHeroOnColumn63Row12() throws Exception {
		GameCanvas.hero.setSector(63 * 16 + 4, 192);
		assertFalse(condition(1));
		GameCanvas.collected = 2;
		assertTrue(condition(1));
		GameCanvas.hero.setSector(62 * 16 + 15, 192);
		assertFalse(condition(1));
	}

	@Test
	public void theLastLevelEndsOnlyOnce() throws Exception {
		GameCanvas.collected = 2;
		GameCanvas.hero.setSector(63 * 16, 192);
		assertTrue(condition(12));
		GameCanvas.lineCounts[12] = 1;
		assertFalse(condition(12));
	}

	@Test
	public void theFirstLineWaitsForFrameOne() throws Exception {
		GameCanvas.frameCount = 2;
		assertFalse(condition(0));
		GameCanvas.frameCount = 1;
		assertTrue(condition(0));
	}

	@Test
	public void loadingALevelUnlocksItAndKeepsTheRestOfTheChain() throws Exception {
		// R01 switches to loading (state 15), raises unlockedLevel to 1 and leaves the rest of the
		// line in script; R02 does not lower an unlockedLevel of 5.
		run("R01&S0000e8&Aff000210bf0");
		assertEquals(15, GameCanvas.state);
		assertEquals(1, GameCanvas.unlockedLevel);
		assertEquals("&S0000e8&Aff000210bf0", GameCanvas.script);
		GameCanvas.unlockedLevel = 5;
		run("R02");
		assertEquals(5, GameCanvas.unlockedLevel);
	}

	@Test
	public void theStartCommandsPlaceTheCameraAndTheHero() throws Exception {
		GameCanvas.spriteList.insert(new Sprite(), 0);
		GameCanvas.spriteList.get(0).setData(new int[8]);
		run("&S0000e8&Aff000210bf0");
		assertEquals(232, GameCanvas.targetY);
		assertEquals(33, GameCanvas.hero.data[2]);
		assertEquals(191, GameCanvas.hero.data[3]);
		assertEquals(null, GameCanvas.script);
		assertEquals(1, GameCanvas.lineCounts[1]);
	}

	@Test
	public void aSlotBeyondTheListGetsANewSpriteOfTheGivenKind() throws Exception {
		// Only the hero is in the list, so the slot named lies beyond it, and a kind 3 sprite is
		// made at (100, 191).
		run("A0500030640bf001");
		Sprite made = (Sprite) GameCanvas.sprites.lastElement();
		assertEquals(3, made.data[0]);
		assertEquals(100, made.data[2]);
		assertEquals(191, made.data[3]);
	}

	@Test
	public void theEndCommandFinishesTheGame() throws Exception {
		run("E");
		assertEquals(20, GameCanvas.state);
	}

	@Test
	public void hexDigitsReadAsTheScriptsWriteThem() {
		// parseHex reads from the first index to the second, both included: 0e8 gives 232, ff in
		// Aff gives 255, and 3f in Cff3f0c gives 63.
		assertEquals(232, GameCanvas.parseHex("0e8", 0, 2));
		assertEquals(255, GameCanvas.parseHex("Aff", 1, 2));
		assertEquals(63, GameCanvas.parseHex("Cff3f0c", 3, 4));
	}
}
