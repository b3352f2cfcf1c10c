/*
 * Each test continues from the screen the one before it left, because tests run in name order and
 * share one MIDlet booted through Phone. watchPhone records what the game asks of the emulator
 * into asked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The menu side, as a player reaches it with keys from the emulator's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/** What the game asked of the phone: platformRequest URLs and notifyDestroyed. */
	static final Vector asked = new Vector();

	static void watchPhone() {
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, m, args) -> {
					if (m.getName().equals("platformRequest") || m.getName().equals("notifyDestroyed")) {
						asked.addElement(m.getName() + (m.getName().equals("platformRequest") ? " " + args[0] : ""));
					}
					// Every call is passed to the real emulator, so the game still gets the real
					// effects and return values.
					return m.invoke(real, args);
				}));
	}

	/**
	 * Each down press moves the cursor one item, and press waits two frames after each one.
	 */
	static void down(int n) {
		for (int i = 0; i < n; i++) {
			Phone.press(-2);
		}
	}

	@Test
	public void a_startShowsLogosLoadingThenTheSoundQuestion() {
		// Boots only if no MIDlet is running yet, so this first test is the one that starts the
		// game.
		Phone.boot();
		assertEquals(0, GameScreen.screenState);
		Phone.untilScreen(1);
		Phone.until("the loading figure", () -> Phone.view().loadingAnim != null, 5000);
		// Screen -1 is the sound question; its player must already exist before the player
		// answers.
		Phone.untilScreen(-1);
		assertNotNull(Phone.view().soundManager.player);
	}

	@Test
	public void b_soundOnStartsTheTitleMusicAndTheCoverLeadsToTheMenu() {
		Phone.press(-5);
		assertFalse(SoundManager.muted);
		assertEquals(Player.STARTED, Phone.view().soundManager.player.getState());
		assertEquals(13, GameScreen.screenState);
		Phone.toMenu();
		assertEquals(7, Phone.view().menuItems.length);
	}

	@Test
	public void c_arrowsCycleTheSevenItems() {
		// Seven presses down wrap round to the first item, so one press up lands on the last.
		down(7);
		Phone.press(-1);
		Phone.press(-5);
		assertEquals("the last item, 退出游戏, asks first", 7, GameScreen.screenState);
		// Declining the question returns to the menu, and the closing down press sets the cursor
		// for the next test.
		Phone.press(-7);
		Phone.untilScreen(3);
		Phone.press(-2);
	}

	@Test
	public void d_helpTurnsItsPages() {
		down(3);
		Phone.press(-5);
		assertEquals(8, GameScreen.screenState);
		TextBlock help = Phone.view().helpText;
		assertEquals(GameStrings.introTexts[2].substring(0, 4), help.lines[2].substring(0, 4));
		assertTrue(help.pageCount > 1);
		Phone.press(-2);
		assertEquals(1, help.pageIndex);
		Phone.press(-1);
		assertEquals(0, help.pageIndex);
		Phone.press(-7);
		assertEquals(3, GameScreen.screenState);
	}

	@Test
	public void e_settingsToggleSchemeSoundAndTheBoughtSmallMapAndKeepThemOverARestart() throws Exception {
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-5);
		assertFalse(GameScreen.dpadNormal);
		Phone.press(-2); // the small map is skipped while unbought
		Phone.press(-5);
		assertTrue(SoundManager.muted);
		Phone.press(-5);
		assertFalse(SoundManager.muted);
		Phone.press(-7);
		Phone.view().startGame(); // what buying the small map does
		Phone.press(-5);
		Phone.press(-2);
		assertTrue(GameConfig.smallMap);
		Phone.press(-5);
		assertFalse(GameConfig.smallMap);
		Phone.press(-7);
		// restart sets these statics back to their first values, so the checks after it see only
		// what the game reads back from its record stores.
		Phone.restart();
		Phone.toMenu();
		assertFalse(GameScreen.dpadNormal);
		assertFalse(GameConfig.smallMap);
		assertTrue(GameConfig.countEnabled);
	}

	@Test
	public void f_aboutShowsTheCreditsWithTheJadVersion() {
		down(5);
		Phone.press(-5);
		String[] lines = Phone.view().helpText.lines;
		// The credits end with the "版本" label, then the version, then one more line.
		assertEquals("版本", lines[lines.length - 3]);
		assertEquals(Main.main.getAppProperty("MIDlet-Version"), lines[lines.length - 2]);
		// The equality alone would pass if the jad had no MIDlet-Version and both sides were null.
		assertNotNull(lines[lines.length - 2]);
		Phone.press(-7);
	}

	@Test
	public void g_exitAsksThenEndsTheMidlet() {
		watchPhone();
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(7, GameScreen.screenState);
		Phone.press(-5);
		// A null sound manager shows the game tore itself down before it told the phone it had
		// ended.
		assertNull(Phone.view().soundManager);
		assertTrue(asked.contains("notifyDestroyed"));
	}
}
