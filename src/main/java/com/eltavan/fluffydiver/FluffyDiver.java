package com.eltavan.fluffydiver;

import android.app.Activity;
import android.os.Bundle;

import com.calnetor.sdk.Calnetor;
import com.eltavan.libraryInterface.hdNativeInterface;
import com.eltavan.libraryInterface.hdSoundPlayer;
import com.eltavan.libraryInterface.hdUtil;

/**
 * The game's start: sets up the screen, the resource path and the sound bridge, loads the engine
 * and runs the Calnetor session with the activity's lifecycle.
 */
public class FluffyDiver extends Activity {

	public static boolean libLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hdUtil.SetDefaultScreenMode(this);
		hdNativeInterface.m_resourcePath = hdUtil.GetExtractPath(this, "FluffyDiver");
		hdSoundPlayer.CreateInstance(this);
		System.loadLibrary("fluffydiver");
		libLoaded = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Calnetor.getInstance(this).startSession();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Calnetor.getInstance(this).endSession();
	}
}
