/*
 * From the pause menu's second entry the sound screen (state 43) turns sound on and replaces
 * musicPlayer; BACK returns to the pause menu, RIGHT and SELECT to the main menu, and Continue
 * reloads level 0, by which time that player is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseSoundTest {
	@Test
	public void soundFromThePauseMenuStartsTheMusicAndTheNextLevelLoadReplacesIt() {
		Emulator.newGame();
		Emulator.tap(Emulator.PAUSE);
		Emulator.waitForState(5);
		Emulator.tap(Emulator.RIGHT);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForState(43);
		Object before = Emulator.staticValue("GameCanvas", "musicPlayer");
		Emulator.tap(Emulator.SELECT);
		assertEquals(false, Emulator.staticValue("GameCanvas", "soundOff"));
		Player music = (Player) Emulator.staticValue("GameCanvas", "musicPlayer");
		assertNotSame(before, music);
		Emulator.tap(Emulator.BACK);
		Emulator.waitForState(5);
		Emulator.tap(Emulator.RIGHT);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForState(2);
		Emulator.choose(1);
		Emulator.waitForLevel(0);
		assertEquals(Player.CLOSED, music.getState());
	}
}
