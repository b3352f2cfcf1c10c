import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 加载动画：.dat 记录帧数和每帧在图中的 x、y、宽、高（short），每次绘制前进一帧。
 */
public final class LoadingAnim {

	private Image image;

	private short[] frames; //每帧 x, y, w, h

	private int frame;

	public LoadingAnim(String datPath, String pngPath) {
		try {
			image = Image.createImage(pngPath);
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(datPath));
			frames = new short[in.readByte() * 4];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = in.readShort();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Draws the current frame standing on y, then moves to the next. */
	public void draw(Graphics g, int x, int y) {
		if (frames == null || frames.length == 0) {
			return;
		}
		int f = frame * 4;
		g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], 0, x, y, Graphics.LEFT | Graphics.BOTTOM);
		frame = (frame + 1) % (frames.length / 4);
	}
}
