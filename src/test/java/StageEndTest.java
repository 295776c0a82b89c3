/*
 * Tests finishing a stage: the time left becomes score, rounded down to tens and multiplied by
 * ten, then the stage selection follows; after the fifth stage the run ends and the score is
 * stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageEndTest {
	// Skis the current stage to its end: returns the time left there.
	static int skiToTheEnd(int length) throws Exception {
		Phone.clearTrack();
		// Jumps to two steps before the end, length being the stage's step count: 225 for the
		// first stage, 1035 for the fifth.
		Phone.set("trackPosition", Integer.valueOf(length - 2));
		int timeLeft = Phone.num("goalDistance") - Phone.num("distanceTravelled");
		for (int i = 0; i < 300 && Phone.num("screenState") == 2; i++)
			Phone.frames(1);
		return timeLeft;
	}

	@Test
	public void theTimeLeftTurnsIntoScoreAndTheNextStageFollowsUntilTheFifth() throws Exception {
		synchronized (Phone.start()) {
			Phone.ski();
			Phone.set("score", Integer.valueOf(1000));
			int timeLeft = skiToTheEnd(225);
			assertEquals(-3, Phone.num("screenState"));
			// For example, 1000 and 2347 time left give 1000 + 2340 * 10 = 24400.
			int score = 1000 + (timeLeft - timeLeft % 10) * 10;
			assertEquals(score, Phone.num("score"));
			// The selection moves on to 1, the next stage; two lefts then wrap it from 1 through 0
			// to 4, the fifth.
			assertEquals(1, Phone.num("menuSelection"));

			Phone.settle();
			Phone.press(Phone.LEFT);
			Phone.settle();
			Phone.press(Phone.LEFT);
			Phone.settle();
			Phone.press(Phone.FIRE);
			assertEquals(4, Phone.num("currentStage"));
			Phone.frames(20);
			timeLeft = skiToTheEnd(1035);
			assertEquals(0, Phone.num("screenState"));
			assertEquals(score + (timeLeft - timeLeft % 10) * 10, Phone.storedScores()[0]);
		}
	}
}
