/*
 * Sets unlockedLevel to 3 on the main menu, wraps LEFT from the first entry to the last and
 * selects it; the MIDlet is destroyed with state -1, and record 1 of the store jumpbear begins
 * with the byte 3.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheLoopSavesTheRecordAndDestroysTheMidlet() throws Exception {
		Emulator.toMenu();
		Emulator.setStatic("GameCanvas", "unlockedLevel", 3);
		Emulator.tap(Emulator.LEFT);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
		assertEquals(-1, Emulator.state());
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("jumpbear", false);
		assertEquals(3, store.getRecord(1)[0]);
	}
}
