/*
 * Tests the first start: initSettings has set the fonts, the splash passes through the loading
 * screen (-1) to the main menu (0), and the record store holds nine zero scores.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsSplashThenLoadingThenMainMenuWithNineZeroScores() throws Exception {
		Phone.start();
		assertNotNull("initSettings() set the fonts", Phone.get("gameFont"));
		boolean loadingSeen = false;
		for (int i = 0; i < 120 && Phone.num("screenState") != 0; i++) {
			loadingSeen |= Phone.num("screenState") == -1;
			Phone.frames(1);
		}
		assertTrue(loadingSeen);
		assertEquals(0, Phone.num("screenState"));
		assertArrayEquals(new int[9], Phone.storedScores());
	}
}
