/*
 * Makes the GameCanvas once, resets its settings and shows it on every start or resume; exitApp
 * ends the app through the instance the constructor stored.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it shows the one GameCanvas.
public final class Skee extends MIDlet {
	private static Skee instance;
	private GameCanvas canvas;

	public Skee() {
		instance = this;
	}

	protected void startApp() {
		// The canvas is kept across pauses, so a resume reuses it and only initSettings runs
		// again.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		canvas.initSettings();
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
