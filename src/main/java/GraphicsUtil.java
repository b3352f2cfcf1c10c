/*
 * Wraps a Graphics in a new ImageDrawer on each call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 取得画布封装。
 */
public final class GraphicsUtil {

	public static ImageDrawer wrap(Graphics g) {
		return new ImageDrawer(g);
	}
}
