/*
 * Reads device, package and network facts from Android system services and package metadata for
 * the SDK's payloads and preferences. Each method queries the system on every call and keeps no
 * state. Most lookup failures become a fallback return value such as an empty string, "unknown",
 * false or null. getIpAddress is the exception and lets its SocketException reach the caller.
 */
package com.calnetor.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

public class PhoneState {
	
	/**
	 * @return os version
	 */
	public static String getOsVersion() {
		String osVersion = "";
		try {
			osVersion = Build.VERSION.RELEASE;
		} catch (Exception ex) {

		}
		return osVersion;
	}

	public static String getAppKey(Context c) {
		String appKey = "";
		PackageManager pm = c.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// Reads the CALNETOR_APP_KEY manifest meta-data entry. The initial value stays only
			// when the package lookup throws.
			appKey = (String) bundle.get("CALNETOR_APP_KEY");
		} catch (PackageManager.NameNotFoundException e) {

		}
		return appKey;
	}

	// Returns the first non-loopback address of any interface, or null if there is none.
	public static String getIpAddress() throws SocketException {
		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface intf = en.nextElement();
			// Interfaces and addresses are visited in enumeration order, so the first non-loopback
			// match wins, whether it is IPv4 or IPv6.
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLoopbackAddress()) {
					return inetAddress.getHostAddress();
				}
			}
		}
		return null;
	}

	/**
	 * isConnectedOrConnecting counts a link that is still being set up as connected, so this
	 * returns true before traffic can actually flow.
	 */
	public static boolean isMobileNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// devices without this network type return no info
		if (activeNetInfo == null) {
			return false;
		}
		return activeNetInfo.isConnectedOrConnecting();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// devices without this network type return no info
		if (activeNetInfo == null) {
			return false;
		}
		return activeNetInfo.isConnectedOrConnecting();
	}
	
	/**
	 * The "unknown" fallback applies only when the package lookup throws. A package without a
	 * declared versionName can still make this return null.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "unknown";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return versionName;
	}
	
	public static String getDeviceUuid(Context context){
		try{
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	
			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null ID into the text "null", so the hashCode calls
			// below still work on that value.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
	
			androidId = Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
	
			// The most significant half is ANDROID_ID's hash. The least significant half puts the
			// device-ID hash in the upper 32 bits and ORs in the SIM-serial hash; for example,
			// hashes 1 and 2 give 0x0000000100000002.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			return deviceUuid.toString();
		}catch (Exception e) {
			return null;
		}
	}
	
}
