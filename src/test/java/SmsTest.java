import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS purchase pages through the billing stand-in, which answers unpaid. A paid answer is
 * given only here, by calling smsResult(true) as the sender would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

	private static Main sms() {
		return Main.main;
	}

	/**
	 * 发送 / 重试 shows 短信发送中 at once, then the stand-in's 发送失败. SmsSender prints the failure
	 * to System.err before it answers, so holding System.err holds the answer back.
	 */
	private static void sendFails(int key) {
		synchronized (System.err) {
			Phone.view().keyPressed(key);
			assertEquals(gameSms.SMS_SEND, sms().smsState);
		}
		Phone.until("发送失败", () -> sms().smsState == gameSms.SMS_FAIL, 5000);
	}

	/** Page `id` is open: answered paid, then 返回 hands out the reward. */
	private static void paid(int id) {
		assertTrue(gameSms.showSms);
		assertEquals(id, sms().SmsID);
		sms().smsResult(true);
		assertEquals(gameSms.SMS_SUCCESS, sms().smsState);
		Phone.press(-7);
		assertFalse(gameSms.showSms);
	}

	private static void toCover() {
		Phone.untilScreen(-1);
		Phone.press(-7);
		Phone.untilScreen(13);
		Phone.press(-5);
	}

	@Test
	public void a_coverOffersTheSmallMap() throws Exception {
		Phone.boot();
		toCover();
		assertTrue(gameSms.showSms);
		assertEquals(2, sms().SmsID);
		sendFails(-5);
		sendFails(-6); // 重试
		Phone.press(-7); // 返回
		assertFalse(gameSms.showSms);
		Phone.untilScreen(3);

		Phone.restart();
		toCover();
		paid(2);
		assertEquals(3, GameScreen.screenState);
		// 设置 now has the 小地图 row below the control scheme: fire there switches it.
		boolean smallMap = GameConfig.smallMap;
		Phone.menu(4);
		Phone.untilScreen(8);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(!smallMap, GameConfig.smallMap);
	}

	@Test
	public void b_activationIsReadBackOnTheNextStart() throws Exception {
		sms().smsState = gameSms.SMS_SEND;
		sms().SmsID = 30;
		gameSms.showSms = true;
		sms().smsResult(true); // the first of two messages: recorded, then the second is asked
		assertEquals(4, sms().SmsID);
		assertEquals(gameSms.SMS_ASK, sms().smsState);
		assertEquals(1, gameSms.activeTime);
		sms().smsState = gameSms.SMS_SEND;
		sms().SmsID = 40;
		sms().smsResult(true);
		assertEquals(gameSms.SMS_SUCCESS, sms().smsState);
		Phone.press(-7);
		assertFalse(gameSms.showSms);

		Phone.restart();
		assertTrue(gameSms.isOfficeVersion);
		assertEquals(1, gameSms.activeTime);
		Phone.toMenu(); // the small map stays bought: no page on the cover
		assertEquals(1, GameConfig.countMarker);
	}

	@Test
	public void c_challengeStagePastTheBoughtOne() throws Exception {
		Phone.toMenu();
		Phone.view().deathModeUnlocked = 1; // stage 0 won, stage 1 not bought
		Phone.menu(2); // 挑战模式
		Phone.untilScreen(9);
		Phone.until("the list", () -> Phone.view().slideDone, 3000);
		Phone.press(-5);
		Phone.untilScreen(4);
		Phone.press(-5);
		assertEquals(0, sms().SmsID);
		sendFails(-5);
		Phone.press(-7);
		assertFalse(gameSms.showSms);
		assertEquals(4, GameScreen.screenState);

		Phone.press(-5);
		paid(0);
		assertEquals(1, Phone.view().deathModeLevel);
		assertEquals("1", Phone.stored("TheNext_deathModeLevel"));
		Phone.play();
		assertEquals(1, Phone.view().currentStage);
	}

	@Test
	public void d_skipLevel() throws Exception {
		Phone.restart();
		Phone.toMenu();
		Phone.startLevel(0);
		Phone.press(35);
		assertEquals(1, sms().SmsID);
		sendFails(-5);
		Phone.press(-7);
		assertFalse(gameSms.showSms);
		assertEquals(2, GameScreen.screenState);

		Phone.press(35);
		paid(1);
		Phone.until("the next level", () -> Phone.view().currentLevel == 1, 5000);
		Phone.untilScreen(4);
	}

	@Test
	public void e_qqScoreSms() {
		sms().goQQPage();
		sms().keyPressedQQPage(-2); // 1
		sms().keyPressedQQPage(-4);
		sms().keyPressedQQPage(-2);
		sms().keyPressedQQPage(-2); // 2
		synchronized (System.err) {
			sms().keyPressedUploadPage(-5);
			assertEquals("1066170046", sms().smsChannel);
			assertEquals("66 65 005 12 0 0030#Z600", sms().smsCode);
			assertEquals(gameSms.SMS_SEND, sms().smsState);
		}
		Phone.until("发送失败", () -> sms().smsState == gameSms.SMS_FAIL, 5000);
	}
}
