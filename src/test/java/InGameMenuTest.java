/*
 * Tests the in-game menu that left soft opens: it freezes the track, its five options wrap, option
 * 0 resumes, left soft on option 1 turns music off and option 3 goes to the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class InGameMenuTest {
	@Test
	public void leftSoftOpensTheMenuThatFreezesTheGameAndChoosesResumeMusicOrMainMenu() throws Exception {
		synchronized (Phone.start()) {
			Phone.ski();
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(Boolean.TRUE, Phone.get("inGameMenu"));
			Phone.frames(3);
			// trackPosition stays at 20 while the menu is open, across three painted frames.
			assertEquals(20, Phone.num("trackPosition"));
			Phone.press(Phone.UP);
			assertEquals(4, Phone.num("subMenuIndex"));
			Phone.press(Phone.DOWN);
			assertEquals(0, Phone.num("subMenuIndex"));
			Phone.press(Phone.FIRE); // resume
			Phone.frames(1);
			// One frame after resuming, the track moves one step at speed 1.
			assertEquals(21, Phone.num("trackPosition"));

			Phone.press(Phone.LEFT_SOFT);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.LEFT_SOFT); // music off
			assertEquals(Boolean.FALSE, Phone.get("musicOn"));
			assertTrue(Phone.bgm().getState() != Player.STARTED);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE); // main menu
			assertEquals(0, Phone.num("screenState"));
		}
	}
}
