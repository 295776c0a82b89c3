import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
	@Test
	public void optionOneFlipsMusicAndAStageStartsTheMusicOnlyWhenOn() throws Exception {
		synchronized (Phone.start()) {
			Phone.mainMenu();
			Phone.press(Phone.DOWN);
			// Option 1 flips the music, which starts on.
			Phone.press(Phone.FIRE);
			assertEquals(Boolean.FALSE, Phone.get("musicOn"));
			Phone.startStage(0);
			assertEquals(2, Phone.num("screenState"));
			assertTrue(Phone.bgm().getState() != Player.STARTED);
			// Back to the main menu through the in-game menu: during the first steps the keys go to it.
			Phone.press(Phone.UP);
			// Two UPs from option 0 wrap round to option 3, the main menu.
			Phone.press(Phone.UP);
			Phone.press(Phone.FIRE);
			assertEquals(0, Phone.num("screenState"));
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals(Boolean.TRUE, Phone.get("musicOn"));
			Phone.startStage(0);
			// With music on, a stage starts it.
			assertEquals(Player.STARTED, Phone.bgm().getState());
		}
	}
}
