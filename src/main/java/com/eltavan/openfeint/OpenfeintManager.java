/*
 * Bridges the game's native code to the OpenFeint service through static methods that the native
 * side calls and native callbacks that this class calls back. onCreate initializes OpenFeint and
 * builds the achievement table, and a login listener records the current player and then notifies
 * native code. Score download, profile pictures and login checks all run through asynchronous
 * OpenFeint callbacks. Those callbacks hand results to native code as plain fields or as ARGB
 * pixel buffers wrapped in ImageInfo. The player ID and name are held in static fields and shared
 * by the login listener and the friend-score code.
 */
package com.eltavan.openfeint;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.eltavan.fluffydiver.FluffyDiver;
import com.eltavan.jni.ImageInfo;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenfeintManager extends Application {

	private static final String tag = "Openfeint";

	private static final String gameName = "FluffyDiver";
	private static final String gameKey = "YOUR_GAME_KEY";
	private static final String gameSecret = "YOUR_GAME_SECRET";
	private static final String gameID = "YOUR_GAME_ID";
	private static final String leaderboardID = "1085927";
	/**
	 * Maps the game's achievement index to its OpenFeint achievement ID; it is filled in onCreate,
	 * so reportAchievement needs onCreate to have run first.
	 */
	private static HashMap<Integer,String> achievements;
	/**
	 * Set on login and read when marking and adding the current player among friend scores; it
	 * stays null until a user logs in.
	 */
	private static String currentPlayerID = null;
	private static String currentPlayerName = null;
	
	
	/**
	 * Implemented in native code; Java calls these to push results and to query the native friend
	 * list and icon cache.
	 */
	public static native void authenticationFinished();
	public static native void requestFailed();
	public static native void requestFinished();
	public static native void setIconImage(ImageInfo imageData, String playerID);
	public static native boolean existIconImage(String playerID);
	public static native void setFriendInfo(String playerID, String name, int rank, int score, boolean currentPlayer);
	public static native int friendsCount();
	public static native void clearRankingsFriends();
	public static native void playerHasChanged();
	
	public void onCreate() {
		super.onCreate();

		Map<String, Object> options = new HashMap<String, Object>();
		options.put("SettingCloudStorageCompressionStrategy", "CloudStorageCompressionStrategyDefault");

		OpenFeintSettings settings = new OpenFeintSettings(gameName, gameKey, gameSecret, gameID, options);

		OpenFeint.initialize(this, settings, new OpenFeintDelegate() {
			@Override
			public void userLoggedIn(CurrentUser user) {
				super.userLoggedIn(user);
				// Records the logged-in user's ID and name so later friend-score downloads can
				// pick out this player.
				if (currentPlayerID == null || currentPlayerID != user.userID()) {
					currentPlayerID = user.userID();
					currentPlayerName = user.name;
				}
				try {
					// The native callback is called only once FluffyDiver reports its library
					// loaded, and any exception it throws is logged instead of escaping the
					// listener.
					if(FluffyDiver.libLoaded) {
						authenticationFinished();	
					}
				} 
				catch(Exception e) {
					Log.e(tag, "openfeint userLoggedIn Error");
					e.printStackTrace();
				}
			}
			@Override
			public void userLoggedOut(User user) {
				super.userLoggedOut(user);
			}
			@Override
			public void onDashboardAppear() {
				super.onDashboardAppear();
			}
			@Override
			public void onDashboardDisappear() {
				super.onDashboardDisappear();
			}
		});

		achievements = new HashMap<Integer,String>();
		achievements.put(0,"1537022");
		achievements.put(1,"1537032");
		achievements.put(2,"1537042");
		achievements.put(3,"1537052");
		achievements.put(4,"1537062");
		achievements.put(5,"1537072");
		achievements.put(6,"1537082");
		achievements.put(7,"1537092");
		achievements.put(8,"1537492");
		achievements.put(9,"1537502");
		achievements.put(10,"1537512");
		achievements.put(11,"1537522");
		achievements.put(12,"1537532");
		achievements.put(13,"1537542");
		achievements.put(14,"1537552");
		achievements.put(15,"1537562");
		achievements.put(16,"1537572");
		achievements.put(17,"1537582");	
		achievements.put(18,"1709202");	
		achievements.put(19,"1709222");	
		achievements.put(20,"1709232");	
		achievements.put(21,"1709242");	
		achievements.put(22,"1709252");	
		achievements.put(23,"1709262");	
		achievements.put(24,"1720072");	
	}

	public static void reportScore(int score) {
		Score s = new Score(score);
		Leaderboard l = new Leaderboard(leaderboardID);
		s.submitTo(l, new Score.SubmitToCB() {
			@Override
			public void onSuccess(boolean newHighScore) {
				Log.i(tag, "new high score? " + newHighScore);
			}
		});
		Log.w(tag, "report score - " + score);
	}

	public static void reportAchievement(int achievementID, float ratio) {
		// Indexes 0 to 24 are mapped in onCreate; any other index makes get return null as the
		// achievement ID.
		Achievement a = new Achievement(achievements.get(achievementID));
		a.unlock(new Achievement.UnlockCB(){
		public void onSuccess(boolean newUnlock)
		{
		Log.i(tag, "new unlock? " + newUnlock);
		}});
		Log.i(tag, "report achievement - " + achievementID);
	}

	public static void showDashboard() {
		Dashboard.open();
	}

	public static void showLeaderboards() {
		Dashboard.openLeaderboards();
	}

	public static void showAchievements() {
		Dashboard.openAchievements();
	}

	public static void showFriends() {
		Dashboard.openPath("me/friends");
	}

	public static boolean isUserLoggedIn() {
		Log.i(tag, "isUserLoggedIn? " + OpenFeint.isUserLoggedIn());
		return OpenFeint.isUserLoggedIn();
	}
	
	public static String getCurrentPlayerID() {
		return currentPlayerID;
	}

	/**
	 * Swaps the lowest and third bytes while leaving the top and second bytes in place: 0xFF112233
	 * becomes 0xFF332211. The mask after the right shift discards sign-extended bits.
	 */
	public static int abgr2argb ( int nPixel )
	{
		return	((nPixel >> 16) & 0xFF) |
				    ((nPixel << 16) & 0xFF0000) |
				    (nPixel & 0xFF00FF00);
	}

	public static void getCurrentUser() {
		final User u = OpenFeint.getCurrentUser();
		if(u != null){
			u.load(new User.LoadCB() {
				@Override
				public void onSuccess() {
					if(u.profilePictureUrl!=null) {
						u.downloadProfilePicture(new User.DownloadProfilePictureCB() {
							@Override
							public void onSuccess(Bitmap iconBitmap) {
								int imageWidth = iconBitmap.getWidth();
								int imageHeight = iconBitmap.getHeight();
								int[] buffer = new int[imageWidth * imageHeight];
								// Reads the full bitmap row by row into one int array, with the
								// row stride equal to the width.
								iconBitmap.getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
								for (int i = 0; i < buffer.length; ++i) {
									buffer[i] = abgr2argb(buffer[i]);
								}
								ImageInfo imageInfo = new ImageInfo(imageWidth, imageHeight, buffer);
								// Unlike downloadPicture, this stores the picture at its original
								// size and does not first check whether an icon already exists.
								setIconImage(imageInfo,u.userID());
								Log.i(tag, "exist icon image ? "+existIconImage(u.userID()));
							}
							@Override
							public void onFailure(String reason) {
							}
						});
					}
				}

				@Override
				public void onFailure(String errorMessage) {
				}
			});
		}
	}

	public static void downloadScores() {
		// Create the delegate that will receive the results
		Log.w(tag, "download scores");
		// On success the native friend list is rebuilt and then requestFinished is signalled; on
		// failure only requestFailed is signalled.
		Leaderboard.GetScoresCB cb = new Leaderboard.GetScoresCB() {
			@Override
			public void onSuccess(List<Score> scores)
			{
				scoresDownloaded(scores);
				requestFinished();
			}
			@Override
			public void onFailure(String exceptionMessage)
			{
				super.onFailure(exceptionMessage);
				requestFailed();
			}
			private void scoresDownloaded(List<Score> scores)
			{
				// Deal with the scores
				Log.w(tag, "scores downloaded");
				// Clears the native list before filling it again, so earlier entries never mix
				// with the new download; if scores is null the list just stays empty.
				clearRankingsFriends();
				if(scores != null) {
					Log.w(tag, "exist scores");
					boolean existMyInfo = false;
					for( Score s : scores )
					{
						if(s.user.userID().equals(currentPlayerID)) {
							existMyInfo = true;
						}
						// The last argument flags the row whose user ID matches the logged-in
						// player.
						setFriendInfo(s.user.userID(), s.user.name, s.rank, (int)s.score, (s.user.userID().equals(currentPlayerID)));
					}
					if(!existMyInfo) {
						// When the player has no friend score, a zero-score row for them is added
						// at a rank one past the count friendsCount() returns.
						setFriendInfo(currentPlayerID, currentPlayerName, friendsCount() + 1, 0, true);
					}
					Log.w(tag, "download picture");
					// Pictures are requested only after every row is set, so each icon belongs to
					// a user already in the list.
					for( Score s : scores )
					{
						downloadPicture(s.user);
					}
				}
			}
		};

		Leaderboard l = new Leaderboard(leaderboardID);
		l.getFriendScores(cb);
		
		return;
	}

	public static void downloadPicture(final User u){
		if(u != null) {
			// Skips users whose icon is already in native memory, which avoids reloading pictures
			// on each score download.
			if(!existIconImage(u.userID())) {		
				u.load(new User.LoadCB() {
					@Override
					public void onSuccess() {
						if(u.profilePictureUrl != null) {
							u.downloadProfilePicture(new User.DownloadProfilePictureCB() {

								@Override
								public void onSuccess(Bitmap iconBitmap) {
									// Each icon is scaled to 60 by 60, so the pixel buffer always
									// holds 3600 entries.
									Bitmap scaled = Bitmap.createScaledBitmap(iconBitmap, 60, 60, true);
									int imageWidth = scaled.getWidth();
									int imageHeight = scaled.getHeight();
									int[] buffer = new int[imageWidth * imageHeight];
									scaled.getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
									for (int i = 0; i < buffer.length; ++i) {
										buffer[i] = abgr2argb(buffer[i]);
									}
									ImageInfo imageInfo = new ImageInfo(imageWidth, imageHeight, buffer);
									setIconImage(imageInfo, u.userID());
								}
								@Override
								public void onFailure(String reason) { 
									Log.w(tag, "Couldn't download profile pic " + reason); 
								};	        
							});
						}
					}

					@Override
					public void onFailure(String errorMessage) {
					}
				});
			}
		}		
		return;
	}
}
