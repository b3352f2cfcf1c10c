/*
 * Plays the real game through Phone's key, frame and screen helpers and checks the state that
 * results. Each level test starts from the main menu, restarting the MIDlet if an earlier test
 * left it somewhere else, then asserts hero tiles, counters, screen states and a few screenshot
 * pixels. Arrow actions are -1 up, -2 down, -3 left, -4 right; -5 is fire, -6 and -7 the soft
 * keys, and 48 the bomb key.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** The map engine, the script panel and the levels, played through the real MIDlet. */
public class EngineTest {

	static GameScreen v() {
		return Phone.view();
	}

	static void keys(int... codes) {
		for (int c : codes) {
			Phone.press(c);
		}
	}

	static void at(int x, int y) {
		assertEquals("hero x", x, v().hero.tileX);
		assertEquals("hero y", y, v().hero.tileY);
	}

	static void untilPlay() {
		// Free play needs both state values at 2 and a ready hero; the wait gives up after 20000.
		Phone.until("free play", () -> GameScreen.screenState == 2 && GameScreen.subScreenState == 2 && v().hero != null && v().hero.ready, 20000);
	}

	/** The main menu, restarting the MIDlet if a test left it elsewhere. */
	static void menu() throws Exception {
		if (Main.main != null && GameScreen.screenState != 3) {
			Phone.restart();
		}
		Phone.toMenu();
	}

	/** Normal level n in free play. */
	static void level(int n) throws Exception {
		menu();
		Phone.startLevel(n);
		untilPlay();
	}

	@Test
	public void newGameBannerIntroPlayToExitUnlocksTheNextLevel() throws Exception {
		menu();
		keys(-5, -5); // 新游戏, confirm
		Phone.untilScreen(4);
		assertEquals(0, v().currentLevel);
		Phone.press(-5);
		assertEquals(99, GameScreen.screenState);
		while (GameScreen.screenState == 99) {
			Phone.press(-5);
		}
		Phone.until("the intro script", () -> GameScreen.subScreenState == 4 && v().actionPanel.panelState == 28, 5000);
		assertFalse(v().hero.ready);
		for (int i = 0; i < 4; i++) {
			assertEquals(4, GameScreen.subScreenState);
			Phone.press(-5);
		}
		untilPlay();
		// Steps from the intro's end to the exit, which shows screen 6; after that, level 1 is
		// unlocked and stored under "plan".
		keys(-4, -4, -2, -4, -4, -4, -1, -4);
		Phone.untilScreen(6);
		assertEquals(-1, v().stepsUsed);
		Phone.frames(10);
		Phone.press(-5);
		Phone.untilScreen(4);
		assertEquals(1, v().currentLevel);
		assertEquals("1", Phone.stored("plan"));
	}

	@Test
	public void wallsKnockAndStepsCount() throws Exception {
		level(3); // level 0's layout, with steps counted
		// Level 3 starts at (1,1), so up and left both hit walls; a bump moves nothing and counts
		// no step.
		keys(-1, -3);
		at(1, 1);
		assertEquals(0, v().stepsUsed);
		keys(-4, -2);
		at(2, 2);
		assertEquals(2, v().stepsUsed);
	}

	@Test
	public void releasedArrowStopsTheWalk() throws Exception {
		level(1);
		keys(-2); // pressed and released at once: one step, no more
		// The arrow is released at once, so walk is 0 and no repeat step comes during the 12
		// frames.
		Phone.frames(12);
		at(1, 2);
	}

	@Test
	public void keyOpensTheDoorThatStaysShutWithout() throws Exception {
		level(0);
		// Without a key, the last right press hits the door at (4,2), so the grid still holds 2
		// there.
		keys(-2, -4, -4, -4);
		at(3, 2);
		assertEquals(2, v().mapLoader.grid[2][4]);
		// After the key is picked up, the move onto the door uses it, sets the cell to floor, and
		// leaves the hero standing on the former door tile.
		keys(-1, -4, -2, -4);
		assertEquals(0, v().hero.keys);
		assertEquals(0, v().mapLoader.grid[2][4]);
		at(4, 2);
	}

	@Test
	public void bombKillsTheGuardThenTheExitShowsTheSteps() throws Exception {
		level(1);
		keys(-4, -4);
		assertEquals(1, v().hero.ammo);
		// The hero picks up a bomb two tiles right, then drops it at (3,2), next to the guard at
		// (4,2).
		keys(-2, 48);
		assertNotNull(v().mapLoader.placedBomb);
		assertEquals(0, v().hero.ammo);
		// Two tiles to the left puts the hero out of the blast before the second 0 detonates the
		// bomb.
		keys(-3, -3, 48);
		assertNull(v().mapLoader.placedBomb);
		assertNull(v().mapLoader.spriteAt(4, 2));
		keys(-4, -4, -4, -4, -1, -4, -4, -4, -4, -4, -4, -4);
		int[] px = new int[1];
		Phone.shot().getRGB(px, 0, 1, 12 * 24 - 96 + 12, 24 + 88 + 12, 1, 1); // the camera at the map's right end
		assertEquals(0x2E7D32, px[0] & 0xFFFFFF);
		Phone.press(-2);
		Phone.untilScreen(6);
		// Every counted move: 2 + 1 + 2 + 12 + 1 = 18; no press in this walk bumps.
		assertEquals(18, v().stepsUsed);
	}

	@Test
	public void bombReachesOneTileAndKillsMikeOnIt() throws Exception {
		level(1);
		// The second 0 detonates the bomb at once, on the hero's own tile.
		keys(-4, -4, -3, 48, 48); // bomb at (2,1): the guard at (4,2) is two tiles off
		assertNotNull(v().mapLoader.spriteAt(4, 2));
		Phone.untilScreen(5);
	}

	@Test
	public void guardSightFailsFireRetriesRightSoftLeaves() throws Exception {
		level(2);
		Phone.press(-4); // behind the wall in the first guard's row: unseen
		keys(-2, -2, -4);
		assertEquals(2, GameScreen.screenState);
		Phone.press(-4); // in front of the second guard
		Phone.untilScreen(5);
		// Fire retries until the lose screen is gone and restarts level 2 at its start tile (5,1).
		while (GameScreen.screenState == 5) {
			Phone.press(-5);
		}
		Phone.play();
		untilPlay();
		assertEquals(2, v().currentLevel);
		at(5, 1);
		keys(-4, -2, -2, -4, -4);
		Phone.untilScreen(5);
		while (GameScreen.screenState == 5) {
			// The right soft key leaves the lose screen for the main menu, screen 3.
			Phone.press(-7);
		}
		Phone.untilScreen(3);
	}

	@Test
	public void tipTileShowsTheTipScreenOnce() throws Exception {
		level(0);
		keys(-2, -2, -4);
		assertEquals(15, GameScreen.screenState);
		assertTrue(v().tipText.length() > 0);
		Phone.press(-5);
		assertEquals(2, GameScreen.screenState);
		// The tip tile was removed when the tip was shown, so stepping off and back leaves play
		// running.
		keys(-3, -4);
		assertEquals(2, GameScreen.screenState);
	}

	@Test
	public void eventTileRunsItsScript() throws Exception {
		level(2);
		keys(-4, -2, -2, -3, -3, -3);
		assertEquals(4, GameScreen.subScreenState);
		assertEquals(28, v().actionPanel.panelState);
		// Two fire presses close the event's script, and play resumes with the hero still on the
		// event tile (3,3).
		keys(-5, -5);
		untilPlay();
		at(3, 3);
	}

	@Test
	public void pauseMenuRestartReloadsTheLevel() throws Exception {
		level(3);
		keys(-4, -6); // step, pause
		// Each press waits for slideDone; down then fire picks the restart item.
		for (int k : new int[] {-2, -5}) { // 重新开始
			Phone.until("the menu's pointer", () -> v().slideDone, 2000);
			Phone.press(k);
		}
		Phone.play();
		untilPlay();
		at(1, 1);
		// The restart puts the hero back on (1,1) and resets the step count.
		assertEquals(0, v().stepsUsed);
	}

	@Test
	public void challengeStageZeroCountsTheBudgetDownToFailure() throws Exception {
		menu();
		keys(-2, -2, -5); // 挑战模式
		Phone.untilScreen(9);
		Phone.frames(10);
		Phone.press(-5);
		Phone.untilScreen(4);
		Phone.press(-5);
		assertEquals(102, GameScreen.screenState);
		Phone.play();
		untilPlay();
		assertEquals(0, v().currentStage);
		// Stage 0 is not among the exempt stages, so each of the two steps takes one from 123.
		assertEquals(123, v().stepBudget);
		keys(-4, -4);
		assertEquals(121, v().stepBudget);
		v().stepBudget = 1;
		// With the budget at 1, one more step brings it to 0, which brings up the lose screen.
		Phone.press(-3);
		Phone.untilScreen(5);
	}

	@Test
	public void cheatWinsTheLevel() throws Exception {
		level(3);
		// This digit sequence is expected to win level 3 straight away.
		keys(57, 55, 51, 49, 57, 55, 51, 49);
		Phone.untilScreen(6);
	}

	@Test
	public void lastLevelLeadsToTheEndingStoryAndCredits() throws Exception {
		level(16);
		// The two fire presses in the middle close the event's script before the last two steps
		// reach the exit.
		keys(-4, -2, -2, -3, -3, -3, -5, -5, -3, -3); // past the event to the exit
		Phone.untilScreen(6);
		while (GameScreen.screenState == 6) {
			Phone.press(-5);
		}
		Phone.untilScreen(100);
		// The ending story is screen 100; passing it leads to screen 12.
		while (GameScreen.screenState == 100) {
			Phone.press(-5);
		}
		assertEquals(12, GameScreen.screenState);
	}

	@Test
	public void challengeStageElevenShowsItsPicturesThenMissionComplete() throws Exception {
		menu();
		v().deathModeUnlocked = 11;
		v().deathModeLevel = 11;
		keys(-2, -2, -5);
		Phone.untilScreen(9);
		Phone.frames(10);
		Phone.press(-5);
		Phone.untilScreen(101);
		assertEquals(11, v().currentStage);
		assertEquals(4, v().showImages.length);
		assertEquals(200, v().showImages[3].getWidth());
		// Moving the show's start 21000 back lets the picture show for stage 11 end and lead to
		// screen 6.
		v().showStartTime -= 21000;
		Phone.untilScreen(6);
	}

	@Test
	public void smallMapOverlayShowsWhenBoughtAndOn() throws Exception {
		level(3);
		GameConfig.countEnabled = true;
		GameConfig.smallMap = true;
		int[] px = new int[1];
		// The hero's overlay cell at (1,1) covers pixels 8 to 11 from the overlay's origin at
		// (4,40), so (9,45) lies inside it.
		Phone.shot().getRGB(px, 0, 1, 4 + 4 + 1, 40 + 4 + 1, 1, 1); // the hero at (1,1), 4 pixels a tile
		assertEquals(0x00FF00, px[0] & 0xFFFFFF);
		GameConfig.smallMap = false;
		Phone.shot().getRGB(px, 0, 1, 4 + 4 + 1, 40 + 4 + 1, 1, 1);
		assertNotEquals(0x00FF00, px[0] & 0xFFFFFF);
		// The flag is cleared so later tests draw no overlay.
		GameConfig.countEnabled = false;
	}

	@Test
	public void pakHeaderFindsTheFirstAndTheLastLevel() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/map.pak"));
		MapLoader.loadHeader(in, 0);
		// The map record of level 0 is expected to start with a width byte of 9.
		assertEquals(9, in.readByte());
		in.close();
		in = new DataInputStream(getClass().getResourceAsStream("/res/map.pak"));
		MapLoader.loadHeader(in, 16);
		int w = in.readByte(), h = in.readByte();
		in.readFully(new byte[w * h]);
		// Reading all of level 16's tiles ends exactly at end of file, so its offset and the
		// record sizes agree.
		assertEquals(-1, in.read());
		in.close();
	}
}
