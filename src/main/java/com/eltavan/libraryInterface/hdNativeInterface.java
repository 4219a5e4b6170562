package com.eltavan.libraryInterface;

/**
 * The Java side's link to the native engine: the folder the engine's files are extracted to, and
 * the engine's callbacks.
 */
public class hdNativeInterface
{
	public static String m_resourcePath;

	public static native void OnPlaySoundComplete(int nPlayID);
}
