/*
 * One sprite on the map, with the hero's movement rules. handleKey places or detonates bombs and
 * takes one step per arrow press; walkOn repeats the step while the arrow is held; explode clears
 * guards or the hero around the bomb. step checks the tile ahead through MapLoader, moves and
 * recentres, tests every guard's sight, applies the pickup and, in challenge mode, spends the step
 * budget.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * 地图上的精灵：主角（行走、钥匙与门、炸弹、步数）、守卫（朝向与视距）、钥匙、炸弹、提示、事件、出口、人物。
 */
public final class MapTile {

	/** 朝向 0 上 1 下 2 左 3 右 的位移。 */
	static final int[][] DIRS = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };

	public int imageIndex; //类型

	public int tileX;

	public int tileY;

	public int ammo; //携带炸弹数

	public int keys; //钥匙数

	public boolean ready; //可以操作

	public MapLoader mapLoader;

	byte dir, range; //守卫朝向与视距

	private Vector script; //提示文字或事件剧情

	private int walk; //按住的方向键，0 为无

	private long walkTime;

	/** event.pak 中每个精灵的数据：朝向、视距、一段剧情。 */
	public void readFrom(DataInputStream in) throws Exception {
		// Field order matches one per-sprite entry of event.pak: direction byte, range byte, then
		// a script.
		dir = in.readByte();
		range = in.readByte();
		script = ActionPanel.readScript(in);
	}

	public void activate() {
		ready = true;
	}

	public void handleKey(int keyCode, int action) {
		if (!ready) {
			return;
		}
		// Key code 48 detonates a bomb that is already down; otherwise it places one on the hero's
		// tile if ammo remains. Only one bomb can be down at a time.
		if (keyCode == 48) {
			if (mapLoader.placedBomb != null) {
				mapLoader.placedBomb.explode();
			} else if (ammo > 0) {
				ammo--;
				MapTile bomb = new MapTile();
				bomb.imageIndex = 3;
				bomb.tileX = tileX;
				bomb.tileY = tileY;
				bomb.mapLoader = mapLoader;
				mapLoader.placedBomb = bomb;
			}
			return;
		}
		if (action >= -4 && action <= -1) {
			walk = action;
			walkTime = System.currentTimeMillis();
			// Actions -1 to -4 map to DIRS index 0 to 3 through -1 - action: -1 up, -2 down, -3
			// left, -4 right. The first step is immediate, and walkOn repeats it.
			step(DIRS[-1 - action]);
		}
	}

	/** 松开方向键时停步，别的键不停。 */
	public void release(int action) {
		if (action >= -4 && action <= -1) {
			walk = 0;
		}
	}

	/** 按住方向键时每 300 毫秒再走一步。 */
	void walkOn() {
		if (walk != 0 && ready && System.currentTimeMillis() - walkTime > 300) {
			walkTime = System.currentTimeMillis();
			step(DIRS[-1 - walk]);
		}
	}

	/** 放下的炸弹爆炸：同格与相邻（含斜角）的守卫和主角被炸死。 */
	public void explode() {
		GameScreen view = mapLoader.view;
		// placedBomb is cleared first, so a second 0 press places a new bomb instead of detonating
		// again.
		mapLoader.placedBomb = null;
		view.soundManager.play(3, 1);
		// Iterating backwards lets guards be removed without skipping the next entry.
		for (int i = mapLoader.sprites.size() - 1; i >= 0; i--) {
			MapTile t = (MapTile) mapLoader.sprites.elementAt(i);
			// Anything within one tile on both axes is caught, diagonals included, so a bomb at
			// (3,2) kills a guard at (4,2).
			if (Math.abs(t.tileX - tileX) <= 1 && Math.abs(t.tileY - tileY) <= 1) {
				if (t.imageIndex == 1) {
					mapLoader.sprites.removeElementAt(i);
					view.soundManager.play(2, 1);
				} else if (t.imageIndex == 0) {
					t.ready = false;
					view.showLoseScreen();
				}
			}
		}
	}

	private void step(int[] d) {
		GameScreen view = mapLoader.view;
		int x = tileX + d[0], y = tileY + d[1];
		int cell = mapLoader.cell(x, y);
		MapTile t = mapLoader.spriteAt(x, y);
		// A door with a key left is opened and entered in the same step, because control falls
		// through to the move below.
		if (cell == 2 && keys > 0) {
			keys--;
			mapLoader.grid[y][x] = 0;
			view.soundManager.play(7, 1);
		} else if (cell != 0 || t != null && (t.imageIndex == 1 || t.imageIndex >= 20)) {
			if (cell == 2) {
				view.showMessage("需要钥匙");
			}
			view.soundManager.play(4, 1);
			walk = 0;
			return;
		}
		tileX = x;
		tileY = y;
		mapLoader.centerOn(x, y);
		// -1 means steps are not being counted for this game.
		if (view.stepsUsed != -1) {
			view.stepsUsed++;
		}
		for (int i = 0; i < mapLoader.sprites.size(); i++) {
			MapTile g = (MapTile) mapLoader.sprites.elementAt(i);
			// Sight is checked after the move and before any pickup, so stepping into view loses
			// even on the exit tile.
			if (g.imageIndex == 1 && mapLoader.watch(g, null, 0, 0, 0)) {
				ready = false;
				view.soundManager.play(8, 1);
				view.showLoseScreen();
				return;
			}
		}
		if (t != null) {
			if (t.imageIndex != 6) {
				// Every picked-up sprite except the exit leaves the map, so a tip or event fires
				// only once.
				mapLoader.sprites.removeElement(t);
			}
			switch (t.imageIndex) {
			case 2:
				keys++;
				break;
			case 3:
				ammo++;
				break;
			case 4:
				walk = 0;
				view.tipText = ((String[]) t.script.elementAt(0))[1];
				GameScreen.screenState = 15;
				view.soundManager.play(5, 1);
				break;
			case 5:
				walk = 0;
				view.startWithItems(t.script);
				break;
			case 6:
				ready = false;
				view.showWinScreen();
				// Returning here means a winning step never spends challenge budget.
				return;
			}
		}
		int stage = view.currentStage;
		// In challenge mode, stages 3, 7, 11 and 16 spend no budget; on every other stage, a step
		// that brings the budget to 0 loses.
		if (view.gameMode == 1 && stage != 3 && stage != 7 && stage != 11 && stage != 16 && --view.stepBudget <= 0) {
			ready = false;
			view.showLoseScreen();
		}
	}
}
