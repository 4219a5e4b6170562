package com.eltavan.libraryInterface;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/** Robolectric leaves SoundPool.load(AssetFileDescriptor) unshadowed: it is recorded as a load of "asset@<offset>". */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		return load("asset@" + afd.getStartOffset(), priority);
	}
}
