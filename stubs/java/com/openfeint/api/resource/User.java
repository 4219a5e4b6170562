/* Stand-in for an OpenFeint player (the service is gone): loading succeeds and the picture is a plain solid colour. */
package com.openfeint.api.resource;

import android.graphics.Bitmap;

public class User {

	public String name;
	public String profilePictureUrl;
	private final String id;

	public User(String id, String name) {
		this.id = id;
		this.name = name;
		this.profilePictureUrl = "picture/" + id;
	}

	public String userID() {
		return id;
	}

	public void load(LoadCB cb) {
		cb.onSuccess();
	}

	/** A 64x64 placeholder in a colour of the player's own. */
	public void downloadProfilePicture(DownloadProfilePictureCB cb) {
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF000000 | (id.hashCode() * 0x9E3779B1 & 0xFFFFFF));
		cb.onSuccess(picture);
	}

	public abstract static class LoadCB {
		public abstract void onSuccess();

		public void onFailure(String errorMessage) {
		}
	}

	public abstract static class DownloadProfilePictureCB {
		public abstract void onSuccess(Bitmap iconBitmap);

		public void onFailure(String reason) {
		}
	}
}
