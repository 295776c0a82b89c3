/*
 * Checks the ranking screen, option 4, screenState 97, by pixels: each of the nine score lines
 * must hold black text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RankTest {
	@Test
	public void optionFourShowsTheNineScoresAndRightSoftReturns() throws Exception {
		synchronized (Phone.start()) {
			Phone.mainMenu();
			Phone.press(Phone.UP);
			Phone.press(Phone.UP);
			Phone.press(Phone.FIRE);
			assertEquals(97, Phone.num("screenState"));
			Phone.frames(1);
			// A 100 by 20 band from x 0 is read for each line, and pure black pixels are counted
			// with alpha ignored.
			int[] band = new int[100 * 20];
			for (int i = 0; i < 9; i++) { // one line of text a score, at y 62 + 25 i
				Phone.screen.getRGB(band, 0, 100, 0, 62 + 25 * i, 100, 20);
				int black = 0;
				for (int j = 0; j < band.length; j++)
					black += (band[j] & 0xffffff) == 0 ? 1 : 0;
				assertTrue("score line " + i, black > 0);
			}
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(0, Phone.num("screenState"));
		}
	}
}
