package com.welnolin.android.eyotrip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of Helper that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	private static String rep(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(s);
		return sb.toString();
	}

	@Test
	public void weiboLengthAndCut() {
		String zh140 = rep("游", 140);
		// counted as S003's counter and ShareMenu's 140 check count it (a CharSequence while typing)
		assertEquals(0, Helper.getQuanJiaoNum(""));
		// Full-width characters count 1 and half-width ones ½, rounded up: 281 × "a" is 140.5,
		// counted as 141.
		assertEquals(1, Helper.getQuanJiaoNum("a"));
		assertEquals(2, Helper.getQuanJiaoNum("游a"));
		assertEquals(140, Helper.getQuanJiaoNum(new SpannableStringBuilder(zh140)));
		assertEquals(140, Helper.getQuanJiaoNum(rep("a", 280)));
		assertEquals(141, Helper.getQuanJiaoNum(rep("a", 281)));
		assertEquals(140, Helper.getQuanJiaoNum(rep("游", 139) + "ab"));
		assertEquals(141, Helper.getQuanJiaoNum(rep("游", 139) + "abc"));
		// cut to 140 (ShareMenu) and 36 (trip titles in S000/S009): never over the limit, nothing cut that fits
		assertEquals(zh140, Helper.cutQuanJiaoString(zh140 + "x", 140));
		// "a" plus 140 full-width characters counts 140.5, so one 游 is dropped, leaving 139.5.
		assertEquals("a" + rep("游", 139), Helper.cutQuanJiaoString("a" + zh140, 140));
		// "ab" plus 140 counts 141; dropping one 游 gives exactly 140.
		assertEquals("ab" + rep("游", 139), Helper.cutQuanJiaoString("ab" + zh140, 140));
		assertEquals(rep("a", 280), Helper.cutQuanJiaoString(rep("a", 281), 140));
		assertEquals(rep("游", 36), Helper.cutQuanJiaoString(rep("游", 40), 36));
		// "2012年" counts 3, plus 32 makes 35; "abc" would bring it to 36.5, so only "c" is cut.
		assertEquals("2012年" + rep("游", 32) + "ab", Helper.cutQuanJiaoString("2012年" + rep("游", 32) + "abc", 36));
		// Here 36 is reached exactly and the single "a" (36.5) is cut.
		assertEquals("2012年" + rep("游", 33), Helper.cutQuanJiaoString("2012年" + rep("游", 33) + "a", 36));
		assertEquals("短标题 ok", Helper.cutQuanJiaoString("短标题 ok", 36));
		// 72 half-width characters count exactly 36 and stay whole.
		assertEquals(rep("a", 72), Helper.cutQuanJiaoString(rep("a", 72), 36));
	}

	@Test
	public void durationTextFollowsTheTimerSteps() {
		// S000 ticks every second below an hour, every minute from an hour, every hour from a day.
		assertEquals("59秒", Helper.secondToString(59));
		assertEquals("1分0秒", Helper.secondToString(60));
		assertEquals("59分59秒", Helper.secondToString(3599));
		assertEquals("1小时0分", Helper.secondToString(3600));
		assertEquals("23小时59分", Helper.secondToString(86399));
		assertEquals("1天0小时", Helper.secondToString(86400));
		assertEquals("2天3小时", Helper.secondToString(2 * 86400 + 3 * 3600 + 59 * 60));
		// each tick shows a new text, and nothing finer than the tick changes between two ticks
		assertNotEquals(Helper.secondToString(3598), Helper.secondToString(3599));
		assertEquals(Helper.secondToString(3600), Helper.secondToString(3659));
		assertNotEquals(Helper.secondToString(3659), Helper.secondToString(3660));
		assertEquals(Helper.secondToString(86400), Helper.secondToString(89999));
		assertNotEquals(Helper.secondToString(89999), Helper.secondToString(90000));
	}

	private static int sample(int w, int h, int maxW, int maxH) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = w;
		o.outHeight = h;
		return Helper.computeSampleSize(o, maxW, maxH);
	}

	@Test
	public void sampleSizeKeepsThePictureAtLeastTheTarget() {
		// The largest power of two that keeps both sides at least the target: 4 gives 1000x750,
		// while 8 would give 500x375, below 640.
		assertEquals(4, sample(4000, 3000, 640, 640)); // ShareMenu: 1000x750, then scaled to 640
		// A target of 0 on one side is ignored: 2 gives 2000 wide, while 4 would give 1000, below
		// 1024.
		assertEquals(2, sample(4000, 3000, 1024, 0)); // ImageProcess: 2000x1500, then scaled to 1024
		assertEquals(2, sample(3000, 4000, 0, 1024));
		assertEquals(2, sample(1280, 1280, 640, 640));
		// 4 gives 612x816, both above 480x800; 8 would give 306x408.
		assertEquals(4, sample(2448, 3264, 480, 800)); // S005's view: 612x816
		// 1279 / 2 = 639 < 640, so no sampling at all.
		assertEquals(1, sample(1279, 1279, 640, 640));
		assertEquals(1, sample(300, 200, 640, 640)); // small pictures are not sampled
		// With both targets 0 the sample size is 1.
		assertEquals(1, sample(4000, 3000, 0, 0)); // a view not laid out yet
	}

	@Test
	public void tokenEncryptionRoundTrip() throws Exception {
		// Covers an empty token and non-ASCII text.
		for (String token : new String[] { "2.00abcDEF_xyz0123456789", "", "令牌 token" }) {
			String stored = new String(Helper.encrypt(token)); // as S042/S043 store it
			// The stored form is in Base64 characters only, so it fits a String preference.
			assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+"));
			assertFalse(stored.contains("abcDEF"));
			assertEquals(token, Helper.decrypt(stored)); // as ShareMenu reads it
		}
	}

	@Test
	public void errorMessages() {
		int[] codes = { 25, 101, 102, 103, 104, 105, 106, 107, 108, 998, 999 };
		Set<String> texts = new HashSet<String>();
		for (int c : codes)
			texts.add(Helper.getError(c));
		assertEquals("one text per code", codes.length, texts.size());
		assertTrue(Helper.getError(106).contains("昵称")); // S042 sends the user to S043 to pick another
		assertTrue(Helper.getError(998).contains("网络"));
		// A code without its own text still shows the number.
		assertTrue(Helper.getError(4321).contains("4321"));
	}
}
