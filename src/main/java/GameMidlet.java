/*
 * Connects the platform's MIDlet lifecycle to one BaseballCanvas kept in a static field: startApp
 * starts its game, pauseApp marks it suspended, and destroyApp clears the display before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public static BaseballCanvas				controller						= null;
	public static long					stateFlags						= 0xFFFFFFFFL;

	public GameMidlet() {
		// The initial value 0xFFFFFFFF never matches 32, so this reset runs only if stateFlags was
		// changed to exactly 32 before construction.
		if (stateFlags == 32) {
			stateFlags = 1;
		}
		controller = new BaseballCanvas(this);
	}

	public final void startApp() {
		if (controller != null) {
			controller.startGame();
		}
	}

	public final void pauseApp() {
		this.notifyPaused();
		BaseballCanvas.suspended = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (Display.getDisplay(this) != null) {
			Display.getDisplay(this).setCurrent(null);
		}
		this.notifyDestroyed();
	}
}
