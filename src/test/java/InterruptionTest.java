/*
 * Simulates the phone hiding and reshowing the game: hideNotify stops the music, then startApp and
 * showNotify bring the same stage back behind the in-game menu with music playing and the track
 * standing still.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InterruptionTest {
	@Test
	public void hideStopsTheMusicAndResumeRestoresTheStageBehindTheInGameMenu() throws Exception {
		synchronized (Phone.start()) {
			Phone.startStage(1);
			Phone.frames(20);
			int position = Phone.num("trackPosition");
			Phone.canvas.hideNotify();
			assertTrue(Phone.bgm().getState() != Player.STARTED);
			((Skee) MIDletBridge.getCurrentMIDlet()).startApp();
			Phone.canvas.showNotify();
			assertEquals(1, Phone.num("currentStage"));
			assertEquals(Boolean.TRUE, Phone.get("inGameMenu"));
			assertEquals(Player.STARTED, Phone.bgm().getState());
			Phone.frames(2); // the frozen view
			assertEquals(position, Phone.num("trackPosition"));
		}
	}
}
