/*
 * Boots the game from a copy of the build's .jad with a URL_ECAP_GMG line appended, then checks
 * that the main menu grows to eight items and that five steps down and fire send that URL to
 * platformRequest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** With URL_ECAP_GMG in the .jad the main menu has 8 items, and QQ游戏中心 opens that URL. */
public class GameCenterTest {

	@Test
	public void theGameCenterItemHandsTheUrlToThePhone() throws Exception {
		File jad = new File(System.getProperty("phone"), "gmg.jad");
		jad.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(jad);
		out.write(Files.readAllBytes(new File(System.getProperty("jad")).toPath()));
		// The leading newline keeps the property off the jad's last line.
		out.write("\nURL_ECAP_GMG: http://127.0.0.1/gmg\n".getBytes("UTF-8"));
		out.close();
		Phone.boot(jad.getPath());
		Phone.toMenu();
		assertEquals(8, Phone.view().menuItems.length);
		MenuTest.watchPhone();
		MenuTest.down(5);
		Phone.press(-5);
		assertTrue(MenuTest.asked.contains("platformRequest http://127.0.0.1/gmg"));
		assertEquals(3, GameScreen.screenState);
	}
}
