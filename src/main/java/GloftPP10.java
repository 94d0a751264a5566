/*
 * MIDlet entry point. The first startApp creates the game canvas, shows it and starts its thread;
 * later calls show it again in full screen. pauseApp hands off to hideNotify, and destroyApp sets
 * screenState to 11 and saves before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPP10 extends MIDlet {
	private static GameCanvas canvas = null;
	private static Display display = null;
	static GloftPP10 instance;
	
	public GloftPP10() {
		instance = this;
	}

	public void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
		}

		if (canvas == null) {
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			Thread thread = new Thread(canvas);
			thread.start();
		} else {
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
		}
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			if (GameCanvas.screenState != 11) {
				GameCanvas.screenState = 11;
			}
			GameCanvas.saveGame(true);
		}
		notifyDestroyed();
	}
}
