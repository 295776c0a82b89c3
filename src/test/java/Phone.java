import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real Skee MIDlet in MicroEmulator, headless, once a JVM, and drives its canvas.
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static GameCanvas canvas;
	static Image screen;

	static GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "Skee" });
			for (int i = 0; i < 200 && canvas == null; i++) {
				Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				if (current instanceof GameCanvas)
					canvas = (GameCanvas) current;
				else
					Thread.sleep(50);
			}
			screen = Image.createImage(240, 320);
		}
		return canvas;
	}

	// Paints frames through the splash and the loading screen until the main menu shows.
	static void mainMenu() throws Exception {
		for (int i = 0; i < 120 && num("screenState") != 0; i++)
			frames(1);
	}

	// Paints n frames, as the game's own thread does.
	static void frames(int n) {
		Graphics g = screen.getGraphics();
		for (int i = 0; i < n; i++)
			canvas.paint(g);
	}

	static void press(int keyCode) {
		synchronized (canvas) {
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		}
	}

	// Holds a key down for n frames.
	static void hold(int keyCode, int n) {
		synchronized (canvas) {
			canvas.keyPressed(keyCode);
			frames(n);
			canvas.keyReleased(keyCode);
		}
	}

	static Object get(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}

	static int[] storedScores() throws Exception {
		RecordStore store = RecordStore.openRecordStore("altraskee", false);
		int[] scores = new int[store.getNumRecords()];
		for (int i = 0; i < scores.length; i++) {
			byte[] r = store.getRecord(i + 1);
			scores[i] = (r[0] & 255) << 24 | (r[1] & 255) << 16 | (r[2] & 255) << 8 | r[3] & 255;
		}
		store.closeRecordStore();
		return scores;
	}
}
