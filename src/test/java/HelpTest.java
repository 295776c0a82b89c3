/*
 * Checks the help screen, screenState 98, opened from the main menu's option 2 and from the
 * in-game menu's option 2: scrolling stops at page 9 and right soft returns to where it was
 * opened.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpPagesFromZeroToNineAndReturnsWhereItWasOpened() throws Exception {
		synchronized (Phone.start()) {
			Phone.mainMenu();
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals(98, Phone.num("screenState"));
			// Twelve downs with frames between still stop at page 9, the last.
			for (int i = 0; i < 12; i++) {
				Phone.press(Phone.DOWN);
				Phone.frames(1);
			}
			assertEquals(9, Phone.num("helpScroll"));
			Phone.press(Phone.UP);
			assertEquals(8, Phone.num("helpScroll"));
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(0, Phone.num("screenState"));

			Phone.startStage(0);
			Phone.frames(20);
			Phone.press(Phone.LEFT_SOFT); // the in-game menu
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals(98, Phone.num("screenState"));
			Phone.frames(1);
			Phone.press(Phone.RIGHT_SOFT);
			// Opened from a stage, closing help returns to the stage (2) with the in-game menu
			// still open.
			assertEquals(2, Phone.num("screenState"));
			assertEquals(Boolean.TRUE, Phone.get("inGameMenu"));
			Phone.frames(1);
		}
	}
}
