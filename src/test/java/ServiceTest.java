/*
 * Checks that option 3 opens the service text screen, screenState 99, that one frame paints, and
 * that right soft returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ServiceTest {
	@Test
	public void optionThreeShowsTheServiceTextsAndRightSoftReturns() throws Exception {
		synchronized (Phone.start()) {
			Phone.mainMenu();
			for (int i = 0; i < 3; i++)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals(99, Phone.num("screenState"));
			Phone.frames(1);
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(0, Phone.num("screenState"));
		}
	}
}
