/*
 * Checks that the main menu's exit option stores the current score in the record store and that
 * the emulator then drops the Skee MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitRecordsTheScoreAndEndsTheMidlet() throws Exception {
		Phone.start();
		Phone.mainMenu();
		Phone.set("score", 700);
		Phone.press(Phone.UP); // wraps to option 5, exit
		assertEquals(5, Phone.num("menuIndex"));
		Phone.press(Phone.FIRE);
		assertEquals(700, Phone.storedScores()[0]);
		// Polls up to 100 times at 50 ms, 5 seconds in all, for the MIDlet to go.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Skee; i++)
			Thread.sleep(50);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Skee);
	}
}
