package com.eltavan.libraryInterface;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Robolectric leaves SoundPool.load(AssetFileDescriptor) unshadowed: it is recorded as a load of "asset@<offset>",
 * and the last descriptor loaded is kept.
 */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {

	FileDescriptor lastAsset;

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		lastAsset = afd.getFileDescriptor();
		return load("asset@" + afd.getStartOffset(), priority);
	}
}
