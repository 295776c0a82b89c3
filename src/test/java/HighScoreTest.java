/*
 * Tests how a finished run enters the nine-score table, sorted high to low, in both the canvas
 * field and the record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoreTest {
	static final int[] TABLE = { 900, 800, 700, 600, 500, 400, 300, 200, 100 };

	static int[] gameOverWith(int score) throws Exception {
		Phone.ski();
		// Cloned so TABLE stays as it is whatever the game does with the array it is given.
		Phone.set("highScores", TABLE.clone());
		Phone.set("score", Integer.valueOf(score));
		GameOverTest.timeRunsOut();
		return (int[]) Phone.get("highScores");
	}

	@Test
	public void aNewScoreGoesInAtItsPlaceTheLowerMoveDownAndTheNinthFallsOff() throws Exception {
		synchronized (Phone.start()) {
			// 550 goes in between 600 and 500, and 100 drops off the end.
			int[] expected = { 900, 800, 700, 600, 550, 500, 400, 300, 200 };
			assertArrayEquals(expected, gameOverWith(550));
			assertArrayEquals(expected, Phone.storedScores());
		}
	}

	@Test
	public void aTieOrALowerScoreChangesNothing() throws Exception {
		synchronized (Phone.start()) {
			int[] stored = Phone.storedScores();
			// 500 equals an entry and so does not go in; 50 is below the last.
			assertArrayEquals(TABLE, gameOverWith(500));
			assertArrayEquals(TABLE, gameOverWith(50));
			assertArrayEquals(stored, Phone.storedScores());
		}
	}
}
