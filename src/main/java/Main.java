/*
 * Starts the game as a MIDlet: the constructor creates the GameScreen canvas, shows it and runs it
 * on its own thread, then startApp and pauseApp pass visibility to the screen and destroyApp
 * closes its sound manager before exiting.
 */
import javax.microedition.lcdui.Display;

public class Main extends gameSms {

	public static Main main;

	public GameScreen view;

	public static Display display;

	public Main() throws Exception {
		super();
		display = Display.getDisplay(this);
		main = this;
		view = new GameScreen();
		display.setCurrent(view);
		Thread t = new Thread(view);
		t.start();
	}

	public void startApp() {
		view.showNotify();
		display.setCurrent(view);
	}

	public void destroyApp(boolean unconditional) {
		try {
			if (view.soundManager != null) {
				view.soundManager.close();
				view.soundManager = null;
			}
			notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseApp() {
		view.hideNotify();
	}
}
