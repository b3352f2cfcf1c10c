/*
 * Keeps one level's state: the picture table, the tile grid, the sprite list and the camera. open
 * loads the pictures and reset clears the level. loadPak and loadSpit read one level's grid and
 * sprites from pak files, using loadHeader to reach the record, and loadSpit picks the first
 * type-0 sprite as the view's hero. MapTile moves through cell, spriteAt and watch and recentres
 * with centerOn. drawMap paints the view at the camera and also drives held-key walking, while
 * drawOverlay paints the small map.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图引擎：图片表、地块网格（0 地面 1 墙 2 门）、精灵、镜头、地图与小地图的绘制。
 * 精灵类型：0 迈克 1 守卫 2 钥匙 3 炸弹 4 提示 5 事件 6 出口 20 金博士 21 爱伦；地块图片为 images[10 + 地块]。
 */
public final class MapLoader {

	/**
	 * Tile size in pixels; grid coordinates times T give map pixels, and subtracting the camera
	 * gives screen pixels.
	 */
	static final int T = 24; //地块像素

	public Image[] images; //按类型索引的图片

	public MapTile placedBomb; //放下的炸弹，没有时为 null

	GameScreen view;

	byte[][] grid; //grid[y][x]

	/**
	 * Every sprite of the level, including the hero, which is type 0; the placed bomb is kept
	 * outside this list.
	 */
	Vector sprites = new Vector();

	private int camX, camY, viewW, viewH;

	public MapLoader(GameScreen view) {
		this.view = view;
	}

	/** 图片表：数量，再逐个文件名（空串表示没有）。 */
	public void open(GameScreen view, String path) throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		images = new Image[in.readByte()];
		for (int i = 0; i < images.length; i++) {
			String name = in.readUTF();
			if (name.length() > 0) {
				// An empty name leaves the slot null. Tile pictures sit at 10 + tile value, and
				// sprite pictures sit at the sprite's type.
				images[i] = Image.createImage("/res/" + name);
			}
		}
		in.close();
	}

	public void reset() {
		sprites.removeAllElements();
		placedBomb = null;
		grid = null;
	}

	/** 所有 pak 的文件头：关卡数，再每关记录的起始偏移（自文件开头）；读完后停在该关记录处。 */
	public static void loadHeader(DataInputStream in, int level) throws Exception {
		int n = in.readByte();
		int[] offsets = new int[n];
		for (int i = 0; i < n; i++) {
			offsets[i] = in.readInt();
		}
		// The header itself takes 1 + 4n bytes, so only the gap up to the record is skipped. With
		// 3 levels the header is 13 bytes, so offset 13 for level 0 skips nothing.
		in.readFully(new byte[offsets[level] - 1 - 4 * n]);
	}

	public void loadPak(String path, int level) throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		loadHeader(in, level);
		int w = in.readByte(), h = in.readByte();
		grid = new byte[h][w];
		for (int y = 0; y < h; y++) {
			// Rows are read in order, one w-byte row per y, which matches the writer's y * w + x
			// layout.
			in.readFully(grid[y]);
		}
		in.close();
	}

	public void setViewSize(int w, int h) {
		viewW = w;
		viewH = h;
	}

	public void loadSpit(String path, boolean loadVisuals, byte level) throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		loadHeader(in, level);
		// Sprites are appended without clearing the list, so reset has to run before loading a new
		// level.
		for (int n = in.readByte(); n > 0; n--) {
			MapTile t = new MapTile();
			t.mapLoader = this;
			t.imageIndex = in.readByte();
			t.tileX = in.readByte();
			t.tileY = in.readByte();
			sprites.addElement(t);
		}
		in.close();
		// The hero is the first type-0 sprite; with none, hero is null, and the draw and key code
		// check for that.
		view.hero = createHero((byte) 0);
	}

	public MapTile getTile(byte id) {
		// The id is 1-based: 0 and anything past the list give null.
		return id > 0 && id <= sprites.size() ? (MapTile) sprites.elementAt(id - 1) : null;
	}

	public MapTile createHero(byte type) {
		for (int i = 0; i < sprites.size(); i++) {
			if (((MapTile) sprites.elementAt(i)).imageIndex == type) {
				return (MapTile) sprites.elementAt(i);
			}
		}
		return null;
	}

	MapTile spriteAt(int x, int y) {
		for (int i = 0; i < sprites.size(); i++) {
			MapTile t = (MapTile) sprites.elementAt(i);
			// Type 0 is skipped, so the hero never blocks or is picked up by its own step.
			if (t.tileX == x && t.tileY == y && t.imageIndex != 0) {
				return t;
			}
		}
		return null;
	}

	/** 地块，图外算墙。 */
	int cell(int x, int y) {
		// Because outside tiles count as walls, step and watch stop at the map edge without
		// separate bounds checks.
		return y < 0 || x < 0 || y >= grid.length || x >= grid[0].length ? 1 : grid[y][x];
	}

	public void centerOn(int tileX, int tileY) {
		// Puts the tile's centre in the middle of the view. With tile 10 and viewW 240 this gives
		// 240 + 12 - 120 = 132, limited to the map width minus the view width.
		camX = clamp(tileX * T + T / 2 - viewW / 2, grid[0].length * T - viewW);
		camY = clamp(tileY * T + T / 2 - viewH / 2, grid.length * T - viewH);
	}

	private static int clamp(int v, int max) {
		// When the map is smaller than the view, max is negative and half of it centres the map.
		// For example, a 120-pixel map in a 240-pixel view gives camX -60, so the map is drawn
		// from x 60 to 180.
		return max < 0 ? max / 2 : v < 0 ? 0 : v > max ? max : v;
	}

	/**
	 * 守卫视线：面前一条直线，至多 range 格，墙和门挡住。g 不为空时在每格画框。返回主角是否在线上。
	 */
	boolean watch(MapTile guard, Graphics g, int ox, int oy, int size) {
		int[] d = MapTile.DIRS[guard.dir];
		// The ray starts one tile ahead and ends at the first wall, door or off-map tile. Sprites
		// do not block it.
		for (int i = 1, x = guard.tileX + d[0], y = guard.tileY + d[1]; i <= guard.range && cell(x, y) == 0; i++, x += d[0], y += d[1]) {
			if (g != null) {
				g.drawRect(ox + x * size, oy + y * size, size - 1, size - 1);
			}
			if (view.hero != null && view.hero.tileX == x && view.hero.tileY == y) {
				return true;
			}
		}
		return false;
	}

	public void drawMap(Graphics g) {
		if (GameScreen.screenState == 2 && GameScreen.subScreenState == 2 && !GameScreen.pauseMenuOpen && view.hero != null) {
			// Held-arrow walking is driven from the draw loop and only during free play, so it
			// stops while paused or outside that state.
			view.hero.walkOn();
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (grid == null) {
			return;
		}
		for (int y = 0; y < grid.length; y++) {
			for (int x = 0; x < grid[0].length; x++) {
				// Tiles are drawn first, then the yellow sight boxes, then the sprites, the bomb
				// and the hero. The hero comes last, after its own entry in the list, so it is
				// always on top.
				g.drawImage(images[10 + grid[y][x]], x * T - camX, y * T - camY, 0);
			}
		}
		g.setColor(0xFFFF00);
		for (int i = 0; i < sprites.size(); i++) {
			MapTile t = (MapTile) sprites.elementAt(i);
			if (t.imageIndex == 1) {
				watch(t, g, -camX, -camY, T);
			}
		}
		for (int i = 0; i < sprites.size(); i++) {
			drawSprite(g, (MapTile) sprites.elementAt(i));
		}
		if (placedBomb != null) {
			drawSprite(g, placedBomb);
		}
		if (view.hero != null) {
			drawSprite(g, view.hero);
		}
	}

	private void drawSprite(Graphics g, MapTile t) {
		g.drawImage(images[t.imageIndex], t.tileX * T - camX, t.tileY * T - camY, 0);
	}

	/** 小地图：墙、门、守卫视线、守卫、主角，每格 4 像素。 */
	public void drawOverlay(Graphics g) {
		// Both flags must be on for the small map to show.
		if (!GameConfig.smallMap || !GameConfig.countEnabled || grid == null) {
			return;
		}
		int ox = 4, oy = 40, s = 4;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x202020);
		g.fillRect(ox, oy, grid[0].length * s, grid.length * s);
		for (int y = 0; y < grid.length; y++) {
			for (int x = 0; x < grid[0].length; x++) {
				if (grid[y][x] != 0) {
					// Walls are grey and doors brown; floor keeps the dark background.
					g.setColor(grid[y][x] == 1 ? 0xA0A0A0 : 0x996633);
					g.fillRect(ox + x * s, oy + y * s, s, s);
				}
			}
		}
		for (int i = 0; i < sprites.size(); i++) {
			MapTile t = (MapTile) sprites.elementAt(i);
			if (t.imageIndex == 1) {
				g.setColor(0xFFFF00);
				watch(t, g, ox, oy, s);
				g.setColor(0xFF0000);
				g.fillRect(ox + t.tileX * s, oy + t.tileY * s, s, s);
			}
		}
		if (view.hero != null) {
			g.setColor(0x00FF00);
			g.fillRect(ox + view.hero.tileX * s, oy + view.hero.tileY * s, s, s);
		}
	}
}
