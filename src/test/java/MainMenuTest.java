/*
 * Tests the main menu: six options, 0 to 5, wrap up and down, and fire or left soft opens the
 * chosen one, here option 3 (service, 99) and option 2 (help, 98).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void upAndDownWrapAmongSixOptionsAndFireOrLeftSoftChooses() throws Exception {
		synchronized (Phone.start()) {
			Phone.mainMenu();
			Phone.press(Phone.UP);
			assertEquals(5, Phone.num("menuIndex"));
			Phone.press(Phone.DOWN);
			assertEquals(0, Phone.num("menuIndex"));
			for (int i = 0; i < 3; i++)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(99, Phone.num("screenState"));
			Phone.press(Phone.RIGHT_SOFT);
			// The menu keeps index 3 after right soft, so up selects option 2.
			Phone.press(Phone.UP);
			Phone.press(Phone.FIRE);
			assertEquals(98, Phone.num("screenState"));
		}
	}
}
