/*
 * On the sound prompt (state 6) SELECT turns sound on and BACK turns it off, both leading to the
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPromptTest {
	@Test
	public void selectTurnsSoundOnAndBackTurnsItOffOnTheWayToTheMenu() {
		Emulator.start();
		Emulator.waitForState(6);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForState(2);
		assertEquals(false, Emulator.staticValue("GameCanvas", "soundOff"));

		Emulator.restart();
		Emulator.waitForState(6);
		// soundOff is forced false first so that BACK setting it to true can be seen.
		Emulator.setStatic("GameCanvas", "soundOff", false);
		Emulator.tap(Emulator.BACK);
		Emulator.waitForState(2);
		assertEquals(true, Emulator.staticValue("GameCanvas", "soundOff"));
	}
}
