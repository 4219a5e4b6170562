package com.calnetor.sdk.util;

import android.util.Log;

import com.calnetor.sdk.Calnetor;

/**
 * Logs at every level unless Calnetor.debugMode is exactly "none"; a null debugMode throws.
 */
public class CustomLogger {
	private static final String TAG = "CalnetorAnalyTracker";

	public static void logDebug(String msg) {
		if(!Calnetor.debugMode.equals(Calnetor.DEBUG_MODE_NONE)) {
			Log.d(TAG, msg);
		}
	}

	public static void logError(String msg) {
		if( !Calnetor.debugMode.equals(Calnetor.DEBUG_MODE_NONE)) {
			Log.e(TAG, msg);
		}
	}
	public static void logInfo(String msg) {
		if( !Calnetor.debugMode.equals(Calnetor.DEBUG_MODE_NONE)) {
			Log.i(TAG, msg);
		}
	}
}
