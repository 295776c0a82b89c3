import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real Skee MIDlet in MicroEmulator, headless, once a JVM, and drives its canvas.
final class Phone {
	/**
	 * Digit keys are sent as their character codes, such as '0'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static GameCanvas canvas;
	static Image screen;

	/**
	 * Tests lock the canvas returned here, and press and hold lock it as well.
	 */
	static GameCanvas start() throws Exception {
		if (canvas == null) {
			// Running the MIDlet on the system class loader makes GameCanvas here the same class
			// as the game's, so the cast and reflection work.
			Headless.main(new String[] { "--usesystemclassloader", "Skee" });
			// Waits up to 200 × 50 ms for startApp to show the canvas.
			for (int i = 0; i < 200 && canvas == null; i++) {
				Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				if (current instanceof GameCanvas)
					canvas = (GameCanvas) current;
				else
					Thread.sleep(50);
			}
			// Frames paint into this 240 × 320 image; RankTest reads its pixels.
			screen = Image.createImage(240, 320);
		}
		return canvas;
	}

	// Paints frames through the splash and the loading screen until the main menu shows.
	static void mainMenu() throws Exception {
		// Up to 120 frames for the splash and the loading screen.
		for (int i = 0; i < 120 && num("screenState") != 0; i++)
			frames(1);
	}

	// Chooses the main menu's option 0 and starts stage number stage + 1 from the stage selection.
	static void startStage(int stage) throws Exception {
		mainMenu();
		// An earlier test may leave the menu on any option.
		while (num("menuIndex") != 0)
			press(UP);
		press(FIRE);
		// Keys are ignored while the selection slides, so each waits for the slide to end.
		settle();
		for (int i = 0; i < stage; i++) {
			press(RIGHT);
			settle();
		}
		press(FIRE);
	}

	// Paints until the stage selection's slide animation ends.
	static void settle() throws Exception {
		frames(1);
		for (int i = 0; i < 100 && ((Boolean) get("slideActive")).booleanValue(); i++)
			frames(1);
	}

	// Starts stage 1 and skis past its start (the first 20 steps, straight from there to step 45),
	// with no object on the track.
	static void ski() throws Exception {
		mainMenu();
		set("screenState", Integer.valueOf(0)); // a new game from the main menu when a test starts another
		set("score", Integer.valueOf(0));
		startStage(0);
		// Twenty frames at speed 1 reach step 20.
		frames(20);
		// The test places its own objects.
		clearTrack();
	}

	static Sprite[] clearTrack() throws Exception {
		Sprite[] sprites = (Sprite[]) get("sprites");
		for (int i = 0; i < sprites.length; i++)
			sprites[i].active = 0;
		return sprites;
	}

	static Player bgm() throws Exception {
		return (Player) get("bgmPlayer");
	}

	// Paints n frames, as the game's own thread does.
	static void frames(int n) {
		Graphics g = screen.getGraphics();
		for (int i = 0; i < n; i++)
			canvas.paint(g);
	}

	static void press(int keyCode) {
		// Press and release happen under the canvas lock, between frames.
		synchronized (canvas) {
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		}
	}

	// Holds a key down for n frames.
	static void hold(int keyCode, int n) {
		synchronized (canvas) {
			canvas.keyPressed(keyCode);
			// The frames are painted with the key down.
			frames(n);
			canvas.keyReleased(keyCode);
		}
	}

	static Object get(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		// The fields are private.
		f.setAccessible(true);
		return f.get(canvas);
	}

	static int num(String name) throws Exception {
		// Any Number field reads as an int.
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}

	static int[] storedScores() throws Exception {
		// false: the store must already exist.
		RecordStore store = RecordStore.openRecordStore("altraskee", false);
		int[] scores = new int[store.getNumRecords()];
		for (int i = 0; i < scores.length; i++) {
			// Record ids start at 1, one record a score.
			byte[] r = store.getRecord(i + 1);
			// Four bytes, highest first: 0, 0, 2, 188 gives 700.
			scores[i] = (r[0] & 255) << 24 | (r[1] & 255) << 16 | (r[2] & 255) << 8 | r[3] & 255;
		}
		store.closeRecordStore();
		return scores;
	}
}
