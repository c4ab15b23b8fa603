/*
 * With 11 unlocked, the level select (state 42) takes one UP to start level 11; walking through
 * that level reaches state 20, and SELECT returns to the menu.
 */
import org.junit.Test;

public class GameFinishedTest {
	@Test
	public void completingLevel11ShowsCongratulationsAndSelectReturnsToTheMenu() {
		Emulator.toMenu();
		Emulator.setStatic("GameCanvas", "unlockedLevel", 11);
		Emulator.choose(0);
		Emulator.waitForState(42);
		Emulator.tap(Emulator.UP);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForLevel(11);
		Emulator.walkThrough();
		Emulator.waitForState(20);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitForState(2);
	}
}
