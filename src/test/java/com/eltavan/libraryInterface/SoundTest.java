/*
 * Drives hdSoundPlayer after a full game launch. Its private media-player channels and sound pool
 * are read by reflection and checked through Robolectric shadows. Effects are loaded into the pool
 * and recorded under asset@<offset>, while channel plays go through MediaPlayer. Play ids, pause,
 * stop, volume scaling and completion are traced back to the channel that holds each id.
 */
package com.eltavan.libraryInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;

import com.eltavan.fluffydiver.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	private static final String SPLASH = "splash.wav";
	private hdSoundPlayer sound;
	private AudioManager audio;

	@Before
	public void startTheGame() throws Exception {
		Game.newProcess();
		// Every media source reports a 1000 ms duration, so a channel play finishes once the main
		// looper idles past one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audio = (AudioManager) Game.app().getSystemService(Context.AUDIO_SERVICE);
		// Volumes scale with the music stream over its maximum: at 15 the factor is 1, and at 6 it
		// is 0.4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		// With storage mounted, the launch takes its resource path on external storage, which the
		// too-big test writes into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Game.start();
		sound = hdSoundPlayer.GetInstance();
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private hdMediaPlayer channel(int i) throws Exception {
		return ((hdMediaPlayer[]) field(sound, "m_hdMediaPlayer"))[i];
	}

	private ShadowMediaPlayer player(int i) throws Exception {
		return shadowOf((MediaPlayer) field(channel(i), "m_player"));
	}

	private ShadowSoundPool pool() throws Exception {
		return Shadow.extract((SoundPool) field(field(sound, "m_hdSoundPool"), "m_soundPool"));
	}

	private List<ShadowSoundPool.Playback> splashEffects() throws Exception {
		// Effect loads are recorded under the asset's start offset, so the splash playbacks are
		// found by that same key.
		long offset = Game.app().getAssets().openFd("sounds/" + SPLASH).getStartOffset();
		return pool().getPathPlaybacks("asset@" + offset);
	}

	@Test
	public void bgmFromAnAssetTakesAFreeChannel() throws Exception {
		List<FileDescriptor> opened = new ArrayList<FileDescriptor>();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			opened.add(fd);
			return "asset@" + offset;
		});
		int first = sound.PlaySoundFromFilePath(0, SPLASH, false, true, true);
		assertNotEquals(0, first);
		assertTrue(player(0).isReallyPlaying());
		// The asset descriptor handed to the player is already closed after the play starts.
		assertFalse(opened.get(0).valid());
		// A second identical call while the first still plays is refused with id 0.
		assertEquals(0, sound.PlaySoundFromFilePath(0, SPLASH, false, true, true));

		int second = sound.PlaySoundFromFilePath(0, SPLASH, true, false, false);
		// Ids count up by one per play, and this play takes the next free channel, index 1.
		assertEquals(first + 1, second);
		assertEquals(second, channel(1).m_nPlayID);
		assertEquals(0, sound.PlaySoundFromFilePath(0, SPLASH, false, false, true));
	}

	@Test
	public void anEffectIsLoadedOnFirstUseAndPlayedAtTheEffectVolume() throws Exception {
		sound.SetEFMVolume(0.5f);
		sound.PlaySoundFromFilePath(0, SPLASH, false, false, false);
		sound.PlaySoundFromFilePath(0, SPLASH, false, false, false);

		List<ShadowSoundPool.Playback> plays = splashEffects();
		assertEquals(2, plays.size());
		// Both plays share one sound id, so the file was loaded only on first use.
		assertEquals(plays.get(0).soundId, plays.get(1).soundId);
		// The stream factor is 1 at volume 15, so the pool plays at the bare effect volume of 0.5.
		assertEquals(0.5f, plays.get(0).leftVolume, 1e-6);
		assertFalse(((ShadowAssetSoundPool) pool()).lastAsset.valid());
	}

	@Test
	public void anEffectWhoseExternalFileIsTooBigIsNotLoaded() throws Exception {
		try (RandomAccessFile big = new RandomAccessFile(hdNativeInterface.m_resourcePath + SPLASH, "rw")) {
			// A file whose length equals SoundPool_LimitLoadSize already counts as too big, and no
			// playback is recorded.
			big.setLength(hdSoundPlayer.SoundPool_LimitLoadSize);
		}
		sound.PlaySoundFromFilePath(0, SPLASH, false, false, false);
		assertTrue(splashEffects().isEmpty());
	}

	@Test
	public void rawResourcesPlayByName() throws Exception {
		int bubble = Game.app().getResources().getIdentifier("bubble", "raw", Game.app().getPackageName());
		sound.PlaySoundFromRes(0, "bubble", false, false, false);
		assertTrue(pool().wasResourcePlayed(bubble));

		// With the last flag set, the resource plays on channel 0 and the channel records its
		// resource id; an unknown name gives 0.
		assertNotEquals(0, sound.PlaySoundFromRes(0, "bubble", false, false, true));
		assertEquals(bubble, channel(0).m_nResID);
		assertEquals(0, sound.PlaySoundFromRes(0, "missing", false, false, true));
	}

	@Test
	public void stopPauseAndResumeReachTheChannelOfTheirPlayId() throws Exception {
		int first = sound.PlaySoundFromFilePath(0, SPLASH, false, false, true);
		int second = sound.PlaySoundFromFilePath(0, SPLASH, true, false, false);

		// Pause and resume touch only the channel whose id matches, and channel 0 keeps playing.
		sound.PauseSound(second);
		assertTrue(player(0).isReallyPlaying());
		assertFalse(player(1).isReallyPlaying());
		sound.ResumeSound(second);
		assertTrue(player(1).isReallyPlaying());

		sound.StopSound(first);
		assertFalse(channel(0).IsPlaying());
		assertTrue(channel(1).IsPlaying());
		sound.StopAllSound();
		assertFalse(channel(1).IsPlaying());
	}

	@Test
	public void volumesFollowTheirCategoryAndTheMusicStream() throws Exception {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		sound.SetBGMVolume(0.8f);
		// 0.8 times the stream factor 6/15 gives 0.32.
		assertEquals(0.32f, sound.AdjustSoundVolume(true), 1e-6);

		sound.PlaySoundFromFilePath(0, SPLASH, false, false, true);
		sound.PlaySoundFromFilePath(0, SPLASH, true, false, false);
		sound.SetBGMVolume(0.5f);
		// Changing the BGM volume reaches the playing channel 0: 0.5 × 0.4 = 0.2. Channel 1 keeps
		// 0.4, the effect factor of 1 times 0.4.
		assertEquals(0.2f, player(0).getLeftVolume(), 1e-6);
		assertEquals(0.4f, player(1).getLeftVolume(), 1e-6);

		sound.SetBGMEnable(false);
		assertEquals(0f, player(0).getLeftVolume(), 0);
		// Disabling BGM zeroes channel 0 but leaves the effect volume at 1 × 0.4.
		assertEquals(0.4f, sound.AdjustSoundVolume(false), 1e-6);

		sound.SetMediaVolumeUp();
		// One step up takes the music stream from 6 to 7.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aFinishedBgmTellsTheEngineAndFreesItsChannel() throws Exception {
		// The array lets the lambda hand the play id out.
		int[] id = new int[1];
		String lines = Game.engineLines(() -> {
			id[0] = sound.PlaySoundFromFilePath(0, SPLASH, false, false, true);
			// Two seconds passes the 1000 ms duration, so the completion callback runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		});

		assertTrue(lines, lines.contains("engine: OnPlaySoundComplete " + id[0]));
		assertFalse(channel(0).IsPlaying());
	}
}
