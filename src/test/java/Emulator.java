import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs FantasySky in MicroEmulator with no window, as a phone would, presses the game's key codes
 * and reads the game's classes through the MIDlet's own class loader.
 */
class Emulator {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, BACK = -21, PAUSE = -22;
	static final int ATTACK = '5';

	static MIDlet midlet;

	/** A new host, with new record stores in memory, runs FantasySky.startApp. */
	static void start() {
		stop();
		Headless.main(new String[] {"--device", "org/microemu/device/default/fantasysky.xml",
			"--appclasspath", "target/classes", "FantasySky"});
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * A host with no MIDlet, so that the game's classes can be used directly by the tests of the
	 * rules (GameCanvas needs a device for its images).
	 */
	static void device() {
		Headless.main(new String[] {"--device", "org/microemu/device/default/fantasysky.xml"});
	}

	/** Ends the game as menu Exit does, then the same host starts it again. */
	static void restart() {
		stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	static void stop() {
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
			setStatic("GameCanvas", "state", -1);
			waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		}
	}

	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name + " in " + type);
	}

	static Object staticValue(String type, String name) {
		try {
			return field(type(type), name).get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int number(String type, String name) {
		return ((Number) staticValue(type, name)).intValue();
	}

	static void setStatic(String type, String name, Object value) {
		try {
			field(type(type), name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static Object value(Object object, String name) {
		try {
			return field(object.getClass(), name).get(object);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int state() {
		return number("GameCanvas", "state");
	}

	static Object current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
	}

	static void release(int key) {
		display().keyReleased(key);
	}

	/** Presses and releases a key, then gives the game loop a few frames to read it. */
	static void tap(int key) {
		press(key);
		release(key);
		pause(250);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what + " (state " + state() + ")");
			}
			pause(10);
		}
	}

	static void waitForState(int state) {
		waitUntil("state " + state, () -> state() == state);
	}

	/** From startApp through the logo and the sound prompt (sound off) to the main menu. */
	static void toMenu() {
		start();
		waitForState(6);
		tap(BACK);
		waitForState(2);
	}

	/** Moves the main menu to an entry with the right key and selects it. */
	static void choose(int entry) {
		while (number("GameCanvas", "menuSelection") != entry) {
			tap(RIGHT);
		}
		tap(SELECT);
	}

	/** From play through the pause menu's last entry back to the main menu. */
	static void pauseToMenu() {
		tap(PAUSE);
		waitForState(5);
		tap(LEFT);
		tap(SELECT);
		waitForState(2);
	}

	/** Waits until a level has loaded and its start commands have run. */
	static void waitForLevel(int level) {
		waitUntil("play on level " + level, () -> state() == 4 && number("GameCanvas", "currentLevel") == level
			&& staticValue("GameCanvas", "script") == null);
	}

	static Object hero() {
		return staticValue("GameCanvas", "hero");
	}

	/** data of the hero: [2] x, [3] y (the feet), [4] direction. */
	static int[] heroData() {
		return (int[]) value(hero(), "data");
	}

	static int health() {
		return ((int[]) value(hero(), "hitBox"))[0];
	}

	/** The first sprite of a kind in GameCanvas.spriteList, or null. */
	static int[] sprite(int kind) {
		Object list = staticValue("GameCanvas", "spriteList");
		Vector<?> items = (Vector<?>) value(list, "items");
		for (Object sprite : items.toArray()) {
			int[] data = (int[]) value(sprite, "data");
			if (data[0] == kind) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Holds a key until the condition holds. A hit on the hero clears the newest key, so the key is
	 * pressed again whenever the game has dropped it.
	 */
	static void hold(int key, BooleanSupplier until) {
		press(key);
		waitUntil("the hero gets there", () -> {
			if (until.getAsBoolean()) {
				return true;
			}
			if (((int[]) staticValue("GameCanvas", "keyState"))[number("GameCanvas", "keySlot")] == 0) {
				release(key);
				press(key);
			}
			return false;
		});
		release(key);
	}

	/** Walks right through the level until the next level has loaded or the state changes. */
	static void walkThrough() {
		int level = number("GameCanvas", "currentLevel");
		hold(RIGHT, () -> number("GameCanvas", "currentLevel") != level || state() != 4);
	}

	/** A new game from the menu, through loading, to play on level 0. */
	static void newGame() {
		toMenu();
		choose(0);
		waitForLevel(0);
	}
}
