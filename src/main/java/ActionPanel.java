/*
 * Holds the level's scripts and plays one at a time. readData fills scripts, startAction or
 * setItems picks a list and sets panelState to 28, and draw shows the current line each frame.
 * handleKey moves to the next line, and after the last one finish goes back to idle and calls the
 * view's reloadLevel.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 剧情面板：逐行显示一段剧情。每行是 {说话者类型, 文字}，说话者为 null 时是提示。
 */
public final class ActionPanel {

	public byte panelState; //0 空闲，28 等待按键

	private GameScreen view;

	private Vector scripts = new Vector(); //本关的剧情，0 为开场

	private Vector items; //正在显示的剧情

	private int line;

	public ActionPanel(GameScreen view) {
		this.view = view;
	}

	/** 一段剧情：行数，再每行说话者类型（-1 为提示）与文字。 */
	static Vector readScript(DataInputStream in) throws Exception {
		Vector v = new Vector();
		for (int n = in.readByte(); n > 0; n--) {
			byte speaker = in.readByte();
			// A negative speaker byte becomes a null speaker, which draw shows as a tip banner.
			// Any other value is kept as decimal text and parsed back into a portrait index in
			// draw.
			v.addElement(new String[] { speaker < 0 ? null : String.valueOf(speaker), in.readUTF() });
		}
		return v;
	}

	public void readData(DataInputStream in) throws Exception {
		// Scripts from an earlier level are dropped, so index 0 is always this level's first
		// script.
		scripts.removeAllElements();
		for (int n = in.readByte(); n > 0; n--) {
			scripts.addElement(readScript(in));
		}
	}

	public void startAction(int script) {
		setItems((Vector) scripts.elementAt(script));
	}

	public void setItems(Vector items) {
		this.items = items;
		line = 0;
		panelState = 28;
		// An empty script finishes at once, so draw never reads element 0 of an empty list.
		if (items.size() == 0) {
			finish();
		}
	}

	public void draw(Graphics g) {
		if (panelState != 28) {
			return;
		}
		String[] l = (String[]) items.elementAt(line);
		g.setClip(0, 0, 240, 320);
		if (l[0] == null) {
			view.drawTipBanner(g, l[1]);
			return;
		}
		view.drawSpeaker(g, 4, 266, Integer.parseInt(l[0]));
		// The text wraps at 232 pixels into up to 3 rows; the block is rebuilt on every draw, so
		// its page stays 0.
		TextBlock block = new TextBlock(l[1], 232, GameConfig.lineHeight, 3, GameConfig.font, false);
		block.layout((byte) 0, 0xFFFFFF, -1, 0);
		block.draw(g, 4, 270);
	}

	public void handleKey(int keyCode, int action) {
		// Fire (-5) or keyCode -6 moves one line. The check on size only runs after the increment,
		// and finish runs exactly when line passes the last index.
		if (panelState == 28 && (action == -5 || keyCode == -6) && ++line >= items.size()) {
			finish();
		}
	}

	private void finish() {
		panelState = 0;
		view.reloadLevel();
	}
}
