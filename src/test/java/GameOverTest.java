/*
 * Tests the end of a run by time: the game-over sound plays, the music stops, the score is
 * recorded and the main menu returns with score reset to 0.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class GameOverTest {
	// Lets the time run out and paints until the game leaves the stage.
	static void timeRunsOut() throws Exception {
		// A goalDistance equal to the distance travelled leaves no time; up to 50 frames are
		// painted while screenState stays 2, the stage.
		Phone.set("goalDistance", Integer.valueOf(Phone.num("distanceTravelled")));
		for (int i = 0; i < 50 && Phone.num("screenState") == 2; i++)
			Phone.frames(1);
	}

	@Test
	public void whenTheTimeRunsOutTheScoreIsRecordedAndTheMainMenuComesBack() throws Exception {
		synchronized (Phone.start()) {
			Phone.ski();
			Phone.set("score", Integer.valueOf(1234));
			timeRunsOut();
			assertEquals(Player.STARTED, ((Player) Phone.get("gameOverPlayer")).getState());
			assertTrue(Phone.bgm().getState() != Player.STARTED);
			assertEquals(0, Phone.num("screenState"));
			assertEquals(1234, Phone.storedScores()[0]);
			assertEquals(0, Phone.num("score"));
		}
	}
}
