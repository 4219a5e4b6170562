/*
 * Launches FluffyDiver once from a fresh process state and checks what the launch sets up: a
 * signed-in OpenFeint player, the window flags, the sound player, the resource path, the loaded
 * engine library and a first Calnetor start row that carries a session id.
 */
package com.eltavan.fluffydiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.eltavan.libraryInterface.hdNativeInterface;
import com.eltavan.libraryInterface.hdSoundPlayer;
import com.eltavan.openfeint.OpenfeintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsTheGame() throws Exception {
		Game.newProcess();
		FluffyDiver game = Game.start().get();

		assertTrue(OpenfeintManager.isUserLoggedIn());
		assertEquals("1", OpenfeintManager.getCurrentPlayerID());
		int wanted = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Masking with the wanted bits ignores other window flags while still requiring both
		// fullscreen and keep-screen-on.
		assertEquals(wanted, game.getWindow().getAttributes().flags & wanted);
		assertNotNull(hdSoundPlayer.GetInstance());
		assertNotNull(hdNativeInterface.m_resourcePath);
		assertTrue(FluffyDiver.libLoaded);
		OpenfeintManager.friendsCount(); // reaches the engine
		assertEquals(Arrays.asList("start"), Game.kinds());
		assertNotNull(Game.fields(Game.rows().get(0)).optString("session_id", null));
	}
}
