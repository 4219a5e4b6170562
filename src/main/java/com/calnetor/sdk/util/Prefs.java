/*
 * Opens a private SharedPreferences file named after the app's CALNETOR_APP_KEY manifest value,
 * read through PhoneState.
 */
package com.calnetor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

  public static SharedPreferences getPreferences(Context context) {
	  String appKey = PhoneState.getAppKey(context);
    return context.getSharedPreferences(appKey, Context.MODE_PRIVATE);
  }

}
