/*
 * Checks both ways into the pause menu (state 5): the PAUSE key, and another Displayable replacing
 * the canvas; SELECT on the first entry resumes play (state 4) each time.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
	@Test
	public void theRightSoftKeyOrTheHostHidingTheCanvasPausesAndResumeReturnsToPlay() {
		Emulator.newGame();
		Emulator.tap(Emulator.PAUSE);
		Emulator.waitForState(5);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForState(4);

		Display display = Display.getDisplay(Emulator.midlet);
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("call"));
		Emulator.waitForState(5);
		display.setCurrent(canvas);
		// SELECT is sent only once suspended is false, after the canvas is shown again.
		Emulator.waitUntil("the canvas is shown", () -> Emulator.staticValue("GameCanvas", "suspended").equals(false));
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForState(4);
	}
}
