/*
 * Calls the host's pauseApp and startApp around an outside Form taking the display: pauseApp sets
 * GameCanvas.needsMenu, and startApp clears it, makes the same canvas current again and keeps it
 * as FantasySky.engine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HostPauseTest {
	@Test
	public void pauseAppMarksTheCanvasAndStartAppMakesItCurrentAgain() throws Exception {
		Emulator.toMenu();
		Object canvas = Emulator.current();
		MIDletAccess host = MIDletBridge.getMIDletAccess(Emulator.midlet);
		host.pauseApp();
		assertEquals(true, Emulator.staticValue("GameCanvas", "needsMenu"));
		Display.getDisplay(Emulator.midlet).setCurrent(new Form("call"));
		Emulator.waitUntil("the canvas is hidden", () -> Emulator.current() != canvas);
		host.startApp();
		Emulator.waitUntil("the canvas is current again", () -> Emulator.current() == canvas);
		assertEquals(false, Emulator.staticValue("GameCanvas", "needsMenu"));
		// suspended turns false only after the canvas is shown again, so it is polled rather than
		// asserted at once.
		Emulator.waitUntil("the canvas is shown", () -> Emulator.staticValue("GameCanvas", "suspended").equals(false));
		assertSame(canvas, Emulator.staticValue("FantasySky", "engine"));
	}
}
