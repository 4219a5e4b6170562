/* Stand-in for OpenFeint's dashboard (the service is gone): each page tells the delegate it appears and logs its page. */
package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.OpenFeint;

public class Dashboard {

	public static void open() {
		openPath("dashboard");
	}

	public static void openLeaderboards() {
		openPath("leaderboards");
	}

	public static void openAchievements() {
		openPath("achievements");
	}

	public static void openPath(String path) {
		Log.i("Dashboard", "open " + path);
		OpenFeint.delegate.onDashboardAppear();
	}
}
