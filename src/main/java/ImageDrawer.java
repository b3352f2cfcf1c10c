/*
 * Wraps a Graphics object to add two drawing operations: an alpha-blended rectangle fill drawn
 * with drawRGB, and a full-image draw whose manipulation code is mapped to a Sprite transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 画布封装：带透明度的填充与翻转绘图。
 */
public final class ImageDrawer {

	private Graphics g;

	public ImageDrawer(Graphics g) {
		this.g = g;
	}

	/**
	 * Fills the polygon's bounding box (callers pass rectangles) with an ARGB colour, alpha
	 * blended, within the clip.
	 */
	public void fillPolygon(int[] xs, int[] ys, int argb) {
		// Clip rectangle as half-open bounds; it is then intersected with the points' bounding
		// box.
		int x0 = g.getClipX(), y0 = g.getClipY(), x1 = x0 + g.getClipWidth(), y1 = y0 + g.getClipHeight();
		int bx0 = xs[0], by0 = ys[0], bx1 = xs[0], by1 = ys[0];
		for (int i = 1; i < xs.length; i++) {
			bx0 = Math.min(bx0, xs[i]);
			bx1 = Math.max(bx1, xs[i]);
			by0 = Math.min(by0, ys[i]);
			by1 = Math.max(by1, ys[i]);
		}
		x0 = Math.max(x0, bx0);
		y0 = Math.max(y0, by0);
		x1 = Math.min(x1, bx1);
		y1 = Math.min(y1, by1);
		// The box's right and bottom edges are exclusive. For example, xs {10, 50} gives w = 40,
		// and if the clip starts at x 30, x0 becomes 30 and w becomes 20.
		int w = x1 - x0, h = y1 - y0;
		if (w <= 0 || h <= 0) {
			return;
		}
		// A single row of the colour is filled once and reused for every line; processAlpha true
		// blends it over what is already drawn.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x0, y0 + j, w, 1, true);
		}
	}

	/** manipulation: 0 as is, 8192 flipped horizontally, 16384 flipped vertically, 180 rotated. */
	public void drawImage(Image img, int x, int y, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		if (manipulation == 8192) {
			transform = Sprite.TRANS_MIRROR;
		} else if (manipulation == 16384) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else if (manipulation == 180) {
			transform = Sprite.TRANS_ROT180;
		}
		// The whole image is drawn with anchor 0, which is top-left; any other manipulation value
		// draws it unchanged.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
	}
}
