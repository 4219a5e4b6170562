package com.eltavan.fluffydiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import android.view.WindowManager;

import com.calnetor.sdk.queue.EventQueue;
import com.calnetor.sdk.util.Prefs;
import com.eltavan.libraryInterface.hdNativeInterface;
import com.eltavan.libraryInterface.hdSoundPlayer;
import com.eltavan.openfeint.OpenfeintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsTheGame() {
		Application app = RuntimeEnvironment.getApplication();
		// tries begin behind the app-key gate: today's answer "A" is already stored
		Prefs.getPreferences(app).edit().putString("pref_validation", "A")
				.putLong("pref_check_date", System.currentTimeMillis()).commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

		FluffyDiver game = Robolectric.buildActivity(FluffyDiver.class).setup().get();

		assertTrue(OpenfeintManager.isUserLoggedIn());
		assertEquals("1", OpenfeintManager.getCurrentPlayerID());
		int flags = game.getWindow().getAttributes().flags;
		int wanted = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(wanted, flags & wanted);
		assertNotNull(hdSoundPlayer.GetInstance());
		assertNotNull(hdNativeInterface.m_resourcePath);
		assertTrue(FluffyDiver.libLoaded);
		assertNotEquals(-1, OpenfeintManager.friendsCount());
		assertEquals("start", EventQueue.getInstance(app).getLastEvent()[0]);
	}
}
