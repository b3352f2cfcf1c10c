import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/**
 * Drives the real MIDlet in MicroEmulator's headless host. The game's own thread repaints and the
 * host paints, as on the phone; the test presses keys and waits for what the player would see.
 */
public final class Phone {

	private static boolean first = true;

	/**
	 * Starts Main in the headless emulator, with the properties of the given .jad. The record
	 * stores are files under the build's target/phone, new for each test class.
	 */
	public static void boot(String jad) {
		if (first) {
			first = false;
			System.setProperty("user.home", System.getProperty("phone", "target/phone"));
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", jad, "Main" });
		until("the MIDlet to start", () -> Main.main != null && Main.main.view != null, 10000);
	}

	/** Starts the game from the build's .jad, once per test class. */
	public static void boot() {
		if (Main.main == null) {
			boot(System.getProperty("jad"));
		}
	}

	/**
	 * Ends the MIDlet as the phone does, and its process with it (the old game thread stops and the
	 * statics it had read from the stores go back to their first values), then starts it again.
	 */
	public static void restart() throws Exception {
		Main.main.destroyApp(true);
		Field loop = GameScreen.class.getDeclaredField("runLoop");
		loop.setAccessible(true);
		loop.setBoolean(view(), false);
		Main.main = null;
		GameScreen.dpadNormal = true;
		GameConfig.smallMap = false;
		GameConfig.countMarker = 0;
		GameConfig.countEnabled = false;
		gameSms.isOfficeVersion = false;
		gameSms.activeTime = 0;
		boot(System.getProperty("jad"));
	}

	/** On the main menu, puts the cursor on `item` and confirms it. */
	public static void menu(int item) throws Exception {
		Field cursor = GameScreen.class.getDeclaredField("menuCursor");
		cursor.setAccessible(true);
		cursor.setByte(view(), (byte) item);
		press(-5);
	}

	/** The value the game saved under `key` in its "rms" store. */
	public static String stored(String key) throws Exception {
		KeyValueStore store = new KeyValueStore();
		store.open("rms");
		String value = KeyValueStore.get(key);
		store.close();
		return value;
	}

	/** From the main menu: 新游戏, confirmed, then on to normal level `level` and into its play. */
	public static void startLevel(int level) throws Exception {
		menu(0);
		press(-5);
		untilScreen(4);
		if (level > 0) {
			view().currentLevel = (byte) (level - 1);
			view().nextStage();
			frames(2);
			untilScreen(4);
		}
		play();
	}

	/** Goes on through the stage name, the story banner, the step notice and the script to free play. */
	public static void play() {
		long end = System.currentTimeMillis() + 30000;
		while (!(GameScreen.screenState == 2 && GameScreen.subScreenState == 2 && !GameScreen.scriptRunning)) {
			int s = GameScreen.screenState;
			if (s == 4 || s == 99 || s == 102 || (s == 2 && GameScreen.subScreenState == 4 && view().actionPanel.panelState == 28)) {
				press(-5);
			}
			if (System.currentTimeMillis() > end) {
				fail("no free play: screen " + s + "/" + GameScreen.subScreenState);
			}
			sleep(20);
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	public static GameScreen view() {
		return Main.main.view;
	}

	/** Lets the game run for n frames of its loop. */
	public static void frames(int n) {
		sleep(n * 60);
	}

	public static void press(int key) {
		view().keyPressed(key);
		view().keyReleased(key);
		frames(2);
	}

	/** Paints one frame into an offscreen image, as the screen would show it now. */
	public static Image shot() {
		Image img = Image.createImage(240, 320);
		view().paint(img.getGraphics());
		return img;
	}

	public static void until(String what, BooleanSupplier cond, int millis) {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			sleep(10);
		}
	}

	public static void untilScreen(int state) {
		until("screen " + state + " (now " + GameScreen.screenState + ")", () -> GameScreen.screenState == state, 20000);
	}

	/** From the start of the game to the main menu. */
	public static void toMenu() {
		boot();
		if (GameScreen.screenState <= 1) {
			untilScreen(-1);
			press(-7); // sound question: mute
		}
		if (GameScreen.screenState == 13) {
			press(-5);
			if (gameSms.showSms) {
				press(-7); // the small-map purchase page: 返回
			}
		}
		untilScreen(3);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
