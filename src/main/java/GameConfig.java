/*
 * Static settings shared across the game: one small bold system font, the line height and
 * character widths measured from it, and the flags that MapLoader checks before drawing its small
 * map.
 */
import javax.microedition.lcdui.Font;

/**
 * 游戏配置：字体、行高与小地图开关。
 */
public final class GameConfig {

	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static Font font = defaultFont;

	/** Keeps 320 / (lineHeight + 4) - 4, the level list's rowCount, at 13 rows or fewer. */
	public static int lineHeight = Math.max(font.getHeight() + 2, 16);

	/**
	 * Width of one CJK character in the font, used as a per-character width for Chinese text.
	 */
	public static int charWidth = font.charWidth('\u6c49');

	public static int charSpacing = charWidth / 2;

	public static byte rowCount;

	public static boolean smallMap;

	public static boolean countEnabled;

	public static byte countMarker;
}
