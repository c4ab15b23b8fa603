import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class PauseSoundTest {
	@Test
	public void soundFromThePauseMenuStartsTheMusicAndBackReturnsToPause() {
		Emulator.newGame();
		Emulator.tap(Emulator.PAUSE);
		Emulator.waitForState(5);
		Emulator.tap(Emulator.RIGHT);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForState(43);
		Object before = Emulator.staticValue("GameCanvas", "musicPlayer");
		Emulator.tap(Emulator.SELECT);
		assertEquals(false, Emulator.staticValue("GameCanvas", "soundOff"));
		assertNotSame(before, Emulator.staticValue("GameCanvas", "musicPlayer"));
		Emulator.tap(Emulator.BACK);
		Emulator.waitForState(5);
	}
}
