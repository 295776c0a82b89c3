/*
 * Tests the stage selection, screenState -3: left and right wrap among stages 0 to 4, keys pressed
 * while it slides are ignored, '6' moves as right does, '5' starts as fire does, and a start sets
 * the stage's values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageSelectTest {
	@Test
	public void leftAndRightWrapAmongFiveStagesAndFireStartsTheChosenOne() throws Exception {
		synchronized (Phone.start()) {
			Phone.mainMenu();
			Phone.press(Phone.FIRE);
			assertEquals(-3, Phone.num("screenState"));
			Phone.settle();
			Phone.press(Phone.LEFT);
			assertEquals(4, Phone.num("menuSelection"));
			Phone.press(Phone.RIGHT); // ignored while the selection slides
			assertEquals(4, Phone.num("menuSelection"));
			Phone.settle();
			Phone.press('6');
			assertEquals(0, Phone.num("menuSelection"));
			Phone.settle();
			Phone.press(Phone.RIGHT);
			Phone.settle();
			Phone.press('5');
			assertEquals(2, Phone.num("screenState"));
			assertEquals(1, Phone.num("currentStage"));
			// The second stage, currentStage 1, starts with goalDistance 2999 and a 785-point
			// minimap path, at speed 1 from step 0.
			assertEquals(2999, Phone.num("goalDistance"));
			assertEquals(785, ((int[][]) Phone.get("minimapPath")).length);
			assertEquals(1, Phone.num("speed"));
			assertEquals(0, Phone.num("trackPosition"));
		}
	}
}
