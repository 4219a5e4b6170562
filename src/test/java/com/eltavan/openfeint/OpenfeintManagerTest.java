/*
 * Tests OpenfeintManager against the in-memory OpenFeint service after a game launch. Effects are
 * read from Robolectric's log records under the Openfeint and Dashboard tags, and from the engine
 * lines written to System.err, which Game.engineLines captures. Sign-in, scores, achievements,
 * dashboard pages and player pictures are each traced to what the engine or the service receives.
 */
package com.eltavan.openfeint;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.eltavan.fluffydiver.FluffyDiver;
import com.eltavan.fluffydiver.Game;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenfeintManagerTest {

	@Before
	public void startTheGame() throws Exception {
		Game.newProcess();
		Game.start();
	}

	private static List<String> logs(String tag, String prefix) {
		List<String> messages = new ArrayList<String>();
		// Keeps the messages of one tag that start with the prefix, in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(prefix)) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	/** The Application's start again: OpenFeint set up, and the sign-in answered on the main thread. */
	private static String signIn() throws Exception {
		return Game.engineLines(() -> {
			// Running onCreate again makes OpenFeint sign out and post the sign-in to the main
			// looper. The player is therefore logged out until the looper is idled.
			Game.app().onCreate();
			assertFalse(OpenfeintManager.isUserLoggedIn());
			shadowOf(Looper.getMainLooper()).idle();
		});
	}

	@Test
	public void signInCachesThePlayerAndTellsTheEngineOnlyOnceItIsLoaded() throws Exception {
		assertTrue(signIn().contains("engine: authenticationFinished"));
		assertTrue(OpenfeintManager.isUserLoggedIn());
		assertEquals("1", OpenfeintManager.getCurrentPlayerID());

		// The engine is told of sign-in only while the library counts as loaded. The flag is
		// restored afterwards because later tests expect it set.
		FluffyDiver.libLoaded = false;
		try {
			assertFalse(signIn().contains("authenticationFinished"));
		} finally {
			FluffyDiver.libLoaded = true;
		}
	}

	@Test
	public void aLowerScoreLaterIsNoNewHighScore() throws Exception {
		OpenfeintManager.reportScore(500);
		OpenfeintManager.reportScore(300);

		// The 300 reported after 500 is no new high score, and the ranking still shows the best
		// score, 500.
		assertEquals(asList("new high score? true", "new high score? false"), logs("Openfeint", "new high score?"));
		assertTrue(Game.engineLines(OpenfeintManager::downloadScores).contains("setFriendInfo 1 Player rank=1 score=500 current=true"));
	}

	@Test
	public void anAchievementIsUnlockedByItsGameIndexOnce() throws Exception {
		OpenfeintManager.reportAchievement(24, 1f);
		OpenfeintManager.reportAchievement(24, 1f);

		assertEquals(asList("new unlock? true", "new unlock? false"), logs("Openfeint", "new unlock?"));
		// Game index 24 maps to the achievement id shown. The second report adds nothing to the
		// unlocked set.
		assertEquals(asList("1720072"), new ArrayList<String>(OpenFeint.unlocked));
	}

	@Test
	public void eachDashboardCallOpensItsOwnPage() {
		OpenfeintManager.showDashboard();
		OpenfeintManager.showLeaderboards();
		OpenfeintManager.showAchievements();
		OpenfeintManager.showFriends();

		assertEquals(asList("open dashboard", "open leaderboards", "open achievements", "open me/friends"),
				logs("Dashboard", "open "));
	}

	@Test
	public void thePlayersPictureReachesTheEngineInItsPixelOrder() throws Exception {
		int[] colour = new int[1];
		// Fetching the same picture here gives the raw first pixel, so the expected engine line
		// can be built from it.
		OpenFeint.getCurrentUser().downloadProfilePicture(new User.DownloadProfilePictureCB() {
			public void onSuccess(Bitmap picture) {
				colour[0] = picture.getPixel(0, 0);
			}
		});

		String lines = Game.engineLines(OpenfeintManager::getCurrentUser);
		assertTrue(lines, lines.contains(String.format("setIconImage 1 64x64 %08x", OpenfeintManager.abgr2argb(colour[0]))));
		assertTrue(OpenfeintManager.existIconImage("1"));
		// abgr2argb keeps the alpha and green bytes and swaps the other two: 0xAABBCCDD becomes
		// 0xAADDCCBB.
		assertEquals(0xAADDCCBB, OpenfeintManager.abgr2argb(0xAABBCCDD));
	}

	@Test
	public void downloadScoresRebuildsTheRankingWithThePlayerAndFetchesMissingPictures() throws Exception {
		Score friend = new Score(900);
		friend.user = new User("diver-o7", "Fin");
		// A friend's 900 on the leaderboard ranks above the player's 0.
		friend.submitTo(new Leaderboard("1085927"), new Score.SubmitToCB() {
			public void onSuccess(boolean newHighScore) {
			}
		});

		String first = Game.engineLines(OpenfeintManager::downloadScores);
		// The ranking is cleared first and then rebuilt with both rows. The friend's 60x60 picture
		// is fetched, and the run ends with requestFinished rows=2.
		assertTrue(first, first.startsWith("engine: clearRankingsFriends"));
		assertTrue(first.contains("setFriendInfo diver-o7 Fin rank=1 score=900 current=false"));
		assertTrue(first.contains("setFriendInfo 1 Player rank=2 score=0 current=true"));
		assertTrue(first.contains("setIconImage diver-o7 60x60"));
		assertTrue(first.trim().endsWith("engine: requestFinished rows=2"));

		String second = Game.engineLines(OpenfeintManager::downloadScores);
		// The second download finds the friend's picture already held and fetches none.
		assertFalse(second.contains("setIconImage"));
		assertTrue(second.trim().endsWith("engine: requestFinished rows=2"));
	}
}
