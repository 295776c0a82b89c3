import static org.junit.Assert.*;

import org.junit.Test;

public class SkiingTest {
	@Test
	public void theTrackScrollsAndCurvesAndTheKeysSteerSpeedAndJump() throws Exception {
		synchronized (Phone.start()) {
			Phone.ski();
			assertEquals(20, Phone.num("trackPosition"));
			int[][] rows = (int[][]) Phone.get("terrainPoints");
			// The rows ahead are laid at the start of a frame, before the track moves on.
			assertEquals(0, rows[22][1]); // steps 20 to 41: straight
			Phone.frames(5);
			assertEquals(25, Phone.num("trackPosition"));
			// From step 45 on, the value is 2.
			assertEquals(2, rows[22][1]); // steps 25 to 46: the curve from step 45 on
			assertEquals(24, Phone.num("minimapIndex")); // the minimap marks the step the frame was drawn at

			int x = Phone.num("playerX");
			Phone.hold(Phone.LEFT, 3);
			// Steering moves playerX by 10 a frame: 3 frames give 30.
			assertEquals(x - 30, Phone.num("playerX"));
			x = Phone.num("playerX");
			Phone.hold(Phone.RIGHT, 3);
			assertTrue(Phone.num("playerX") > x);

			Phone.hold(Phone.UP, 1);
			// UP raises speed to 2.
			assertEquals(2, Phone.num("speed"));
			int position = Phone.num("trackPosition");
			Phone.frames(1);
			// The track moves on by speed steps a frame.
			assertEquals(position + 2, Phone.num("trackPosition"));
			Phone.hold(Phone.DOWN, 1);
			// DOWN lowers speed back to 1.
			assertEquals(1, Phone.num("speed"));

			Phone.hold('0', 1);
			// Key '0' jumps.
			assertTrue(Phone.num("playerHeight") > 0);
		}
	}
}
