/*
 * Tests what happens when the skier meets each object type on the track: types 0 and 1 crash the
 * skier and cost time, types 2 to 5 are pickups, and type 6 is a ramp that opens a digit sequence.
 * Each test starts a stage with Phone.ski, puts one object in the skier's path with place, paints
 * frames and reads the canvas fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CollisionTest {
	// Puts an object of the type in the skier's path, reached in the given number of frames.
	static void place(int type, int frames) throws Exception {
		// Only the first slot is used; clearTrack has switched all the others off.
		Sprite sprite = Phone.clearTrack()[0];
		sprite.active = 1;
		sprite.type = type;
		sprite.x = Phone.num("playerX");
		// The y is the distance ahead: 150 plus 100 per speed unit for each frame, so speed 1 and
		// 2 frames give 350.
		sprite.y = 150 + 100 * Phone.num("speed") * frames;
		sprite.height = 0;
		sprite.done = 0;
	}

	@Test
	public void obstaclesCrashTheSkierAndCostTimeUnlessJustRecovered() throws Exception {
		synchronized (Phone.start()) {
			Phone.ski();
			int goal = Phone.num("goalDistance");
			place(0, 1);
			Phone.frames(1);
			assertTrue(Phone.num("crashTimer") > 0);
			// A crash takes 3 off goalDistance, the time left.
			assertEquals(goal - 3, Phone.num("goalDistance"));
			Phone.frames(23); // the crash runs its course
			assertEquals(0, Phone.num("crashTimer"));
			// Right after a crash the skier has invulnerable frames, so the same obstacle placed
			// again causes no crash.
			assertTrue(Phone.num("invulnFrames") > 0);
			place(0, 1);
			Phone.frames(1);
			assertEquals(0, Phone.num("crashTimer"));

			// Fifteen more frames let the invulnerable frames run out before the tree.
			Phone.frames(15);
			place(1, 1); // a tree throws the skier up too
			Phone.frames(2);
			assertTrue(Phone.num("crashTimer") > 0);
			assertTrue(Phone.num("playerHeight") > 0);
		}
	}

	@Test
	public void jumpingOverAnObstacleScoresOnce() throws Exception {
		synchronized (Phone.start()) {
			Phone.ski();
			int score = Phone.num("score");
			place(0, 2);
			// Holding the jump key '0' for one frame lifts the skier over an object two frames
			// away.
			Phone.hold('0', 1);
			Phone.frames(2);
			assertEquals(0, Phone.num("crashTimer"));
			// Clearing the obstacle scores 100, once.
			assertEquals(score + 100, Phone.num("score"));
		}
	}

	@Test
	public void pickupsGiveTimeSpeedAHigherJumpAndAStar() throws Exception {
		synchronized (Phone.start()) {
			Phone.ski();
			int goal = Phone.num("goalDistance");
			place(2, 1);
			Phone.frames(2); // taken once: the next frame finds it gone
			// The type 2 pickup adds 50 to goalDistance and 50 to score.
			assertEquals(goal + 50, Phone.num("goalDistance"));
			assertEquals(50, Phone.num("score"));

			place(3, 1);
			Phone.frames(1);
			assertEquals(2, Phone.num("speed"));
			assertEquals(1, Phone.num("bonusFlag"));

			place(4, 1);
			Phone.frames(1);
			// The type 4 pickup sets jumpPower to 37 and adds 100, so score goes from 50 to 150.
			assertEquals(37, Phone.num("jumpPower"));
			assertEquals(150, Phone.num("score"));

			place(5, 1);
			Phone.frames(1);
			assertEquals(1, Phone.num("starFlag"));
			// The star adds 500: 150 becomes 650.
			assertEquals(650, Phone.num("score"));

			Phone.set("score", Integer.valueOf(999800));
			place(5, 1);
			Phone.frames(1);
			// Score is capped: 999800 plus 500 would be 1000300, but it stops at 999999.
			assertEquals(999999, Phone.num("score"));
		}
	}

	// Rides a ramp and paints until the digit sequence shows; returns its length.
	static int rampToSequence() throws Exception {
		place(6, 1);
		Phone.frames(1);
		assertTrue(Phone.num("jumpVelocity") > 0);
		// Paints up to 20 more frames until comboState reaches 2, the sequence phase.
		for (int i = 0; i < 20 && Phone.num("comboState") != 2; i++)
			Phone.frames(1);
		assertEquals(2, Phone.num("comboState"));
		assertTrue(Phone.num("playerHeight") > 0);
		// The sequence length comes from comboLengths at the current comboTier.
		return ((int[]) Phone.get("comboLengths"))[Phone.num("comboTier")];
	}

	@Test
	public void aRampStartsAJumpThenTheDigitSequenceTypedRightGivesTheBonus() throws Exception {
		synchronized (Phone.start()) {
			Phone.ski();
			int length = rampToSequence();
			int[] digits = (int[]) Phone.get("sequenceKeys");
			// digits[0] % 9 + 1 differs from any digit 0 to 9: 4 gives 5, 9 gives 1.
			Phone.press('0' + digits[0] % 9 + 1); // a wrong digit counts nothing
			assertEquals(0, Phone.num("comboCount"));
			for (int i = 0; i < length; i++)
				Phone.press('0' + digits[i]);
			int score = Phone.num("score");
			Phone.frames(1);
			assertEquals(3, Phone.num("comboState"));
			// The whole sequence pays 1000 a digit once the next frame moves comboState to 3.
			assertEquals(score + length * 1000, Phone.num("score"));
		}
	}

	@Test
	public void aSequenceNotTypedInTimeGivesHalfABonusADigit() throws Exception {
		synchronized (Phone.start()) {
			Phone.ski();
			rampToSequence();
			Phone.press('0' + ((int[]) Phone.get("sequenceKeys"))[0]);
			int score = Phone.num("score");
			for (int i = 0; i < 60 && Phone.num("comboState") == 2; i++)
				Phone.frames(1);
			assertEquals(0, Phone.num("comboState"));
			// With one digit typed before time ran out, the bonus is 500, half of 1000.
			assertEquals(score + 500, Phone.num("score"));
		}
	}
}
