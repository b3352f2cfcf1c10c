import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音乐与音效。序号：0 标题 1 过关 2 击杀 3 爆炸 4 撞墙 5 提示 6 失败 7 开门 8 警报。
 */
public final class SoundManager {

	public static boolean muted;

	/** The title music, realized at construction, then the sound last played. */
	public Player player;

	private String[] paths;

	public SoundManager(String[] paths) throws Exception {
		this.paths = paths;
		player = create(0);
	}

	private Player create(int index) throws Exception {
		InputStream in = getClass().getResourceAsStream(paths[index]);
		Player p = Manager.createPlayer(in, paths[index].endsWith(".mid") ? "audio/midi" : "audio/x-wav");
		p.realize();
		return p;
	}

	/** loopCount -1 loops until stopped. A sound the phone cannot play is skipped. */
	public void play(int index, int loopCount) {
		if (muted) {
			return;
		}
		try {
			Player p = create(index);
			p.setLoopCount(loopCount);
			close();
			player = p;
			p.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public void close() {
		player.close();
	}
}
