import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文本块：按像素宽度折行（中文没有空格），分页绘制。
 */
public final class TextBlock {

	public String[] lines; //全部折行后的行

	public int pageIndex; //当前页

	public int pageCount; //页数，每页 maxRows 行

	private int width;

	private int lineHeight;

	private int maxRows;

	private Font font;

	private byte align;

	private int textColor = 0xFFFFFF;

	private int outlineColor = -1;

	public TextBlock(String text, int width, int lineHeight, int maxRows, Font font, boolean flag) {
		this(new String[] { text == null ? "" : text }, width, lineHeight, maxRows, font, flag);
	}

	public TextBlock(String[] text, int width, int lineHeight, int maxRows, Font font, boolean flag) {
		this.width = width;
		this.lineHeight = lineHeight;
		this.maxRows = maxRows > 0 ? maxRows : 1;
		this.font = font;
		Vector v = new Vector();
		for (int i = 0; i < text.length; i++) {
			wrap(text[i] == null ? "" : text[i], v);
		}
		lines = new String[v.size()];
		v.copyInto(lines);
		pageCount = (lines.length + this.maxRows - 1) / this.maxRows;
		if (pageCount == 0) {
			pageCount = 1;
		}
	}

	/** Adds the paragraph's lines, breaking at '\n' and wherever the next character would pass width. */
	private void wrap(String s, Vector v) {
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				v.addElement(s.substring(start, i));
				start = i + 1;
			} else if (i > start && font.substringWidth(s, start, i - start + 1) > width) {
				v.addElement(s.substring(start, i));
				start = i;
			}
		}
		v.addElement(s.substring(start));
	}

	/**
	 * align 0 left, 3 centred in width. The outline is a shadow one pixel down and right. A negative
	 * textColor is drawn as its positive value without it; outlineColor -1 is none.
	 */
	public void layout(byte align, int textColor, int outlineColor, int unused) {
		this.align = align;
		this.textColor = textColor < 0 ? -textColor : textColor;
		this.outlineColor = textColor < 0 ? -1 : outlineColor;
	}

	public void draw(Graphics g, int x, int y) {
		g.setFont(font);
		int first = pageIndex * maxRows;
		for (int i = first; i < lines.length && i < first + maxRows; i++) {
			int lx = align == 3 ? x + (width - font.stringWidth(lines[i])) / 2 : x;
			int ly = y + (i - first) * lineHeight;
			if (outlineColor != -1) {
				g.setColor(outlineColor);
				g.drawString(lines[i], lx + 1, ly + 1, 0);
			}
			g.setColor(textColor);
			g.drawString(lines[i], lx, ly, 0);
		}
	}

	/**
	 * mode 1 (help): up and down turn the page. mode 0 (story banner): fire or left soft turns to
	 * the next page and returns true once the last page is passed.
	 */
	public boolean handleKey(int keyCode, int action, byte mode) {
		if (mode == 1) {
			if (action == -1 && pageIndex > 0) {
				pageIndex--;
			} else if (action == -2 && pageIndex < pageCount - 1) {
				pageIndex++;
			}
			return false;
		}
		if (action == -5 || keyCode == -6) {
			if (pageIndex >= pageCount - 1) {
				return true;
			}
			pageIndex++;
		}
		return false;
	}
}
