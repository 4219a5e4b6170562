/*
 * Checks hdUtil against a launched game. GetExtractPath picks external storage when it is mounted
 * and the app's internal files folder otherwise, and DestroyApplication closes the activity and
 * its process.
 */
package com.eltavan.libraryInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Process;

import com.eltavan.fluffydiver.FluffyDiver;
import com.eltavan.fluffydiver.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private FluffyDiver game;

	@Before
	public void startTheGame() throws Exception {
		Game.newProcess();
		game = Game.start().get();
	}

	@Test
	public void theExtractPathIsOnExternalStorageWhenItIsMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = hdUtil.GetExtractPath(game, "FluffyDiver");
		// When mounted, the path is the external folder named after the game with a trailing
		// slash, and it is created if missing.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FluffyDiver/", path);
		assertTrue(new File(path).isDirectory());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// When storage is removed, the path falls back to the package's internal files folder.
		assertEquals("/data/data/com.eltavan.fluffydiver/files/", hdUtil.GetExtractPath(game, "FluffyDiver"));
	}

	@Test
	public void destroyApplicationClosesTheGameAndKillsItsProcess() {
		hdUtil.DestroyApplication(game);

		assertTrue(shadowOf(game).isTaskMovedToBack());
		assertTrue(game.isFinishing());
		// The shadows record each step: the task moved to the back, the activity finishing and the
		// kill of its own pid.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
