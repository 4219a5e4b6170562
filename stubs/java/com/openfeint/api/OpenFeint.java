/*
 * Stand-in for the OpenFeint sign-in and leaderboard service, which is gone: only the members that
 * OpenfeintManager calls. It signs one local player in and keeps this run's scores and unlocks in
 * memory.
 */
package com.openfeint.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Score;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OpenFeint {

	/** The service's data for this run: the best score per leaderboard and player, the unlocked achievement ids. */
	public static final Map<String, Map<String, Score>> scores = new HashMap<String, Map<String, Score>>();
	public static final Set<String> unlocked = new HashSet<String>();
	public static OpenFeintDelegate delegate;

	private static CurrentUser currentUser;

	/** Keeps the delegate; the local player is signed in afterwards, as the service's answer comes later. */
	public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
		OpenFeint.delegate = delegate;
		currentUser = null;
		scores.clear();
		unlocked.clear();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				currentUser = new CurrentUser("1", "Player");
				OpenFeint.delegate.userLoggedIn(currentUser);
			}
		});
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null;
	}

	public static CurrentUser getCurrentUser() {
		return currentUser;
	}
}
