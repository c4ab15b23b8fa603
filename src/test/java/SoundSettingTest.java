/*
 * Menu entry 2 opens the sound screen (state 43), where each SELECT toggles soundOff; turning
 * sound off closes the musicPlayer present while it was on, and BACK returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundSettingTest {
	@Test
	public void selectTogglesSoundAndStopsTheMusicAndBackReturnsToTheMenu() {
		Emulator.toMenu();
		Emulator.choose(2);
		Emulator.waitForState(43);
		Emulator.tap(Emulator.SELECT);
		assertEquals(false, Emulator.staticValue("GameCanvas", "soundOff"));
		Player music = (Player) Emulator.staticValue("GameCanvas", "musicPlayer");
		Emulator.tap(Emulator.SELECT);
		assertEquals(true, Emulator.staticValue("GameCanvas", "soundOff"));
		assertEquals(Player.CLOSED, music.getState());
		Emulator.tap(Emulator.BACK);
		Emulator.waitForState(2);
	}
}
