import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows one GameCanvas, and quitApp ends the MIDlet when the canvas's loop stops.
 */
public class GameMIDlet extends MIDlet {
	static GameMIDlet instance;
	GameCanvas canvas;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
