/*
 * Builds the JSON messages the SDK sends. Start, end, event, debug and crash records each put
 * their fields in an object and pass it to buildWrapperJson, which nests it as {"k": type, "v":
 * fields}. buildFullJson bundles a list of such records under evt_list, together with device, app
 * and network details read from Calnetor's static fields and PhoneState. parseMiddleJson reverses
 * the wrapping for a serialized record. When building throws a JSONException, it is logged and the
 * partly filled object is passed on instead of the exception.
 */
package com.calnetor.sdk.util;

import android.content.Context;
import android.os.Build;

import com.calnetor.sdk.Calnetor;

import java.net.SocketException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConcoctor {
	/**
	 * Builds the full payload with device and app information around the given event list.
	 * @return the payload, or null if the context or list is missing or empty
	 */
	public static JSONObject buildFullJson(Context c, ArrayList array) {
		JSONObject jobj = null;
		// A null context, a null list or an empty list skips all building, and null is returned.
		if (c != null && array != null && array.size() > 0) {
			try {
				jobj = new JSONObject();
				jobj.put("device_id", Calnetor.deviceId);
				jobj.put("app_key", PhoneState.getAppKey(c));
				jobj.put("user_id", Calnetor.userId);
				// A SocketException here jumps to the catch, so the returned object has no
				// ip_address or any later key. A null address drops the key, because org.json
				// removes a key that is put with null.
				jobj.put("ip_address", PhoneState.getIpAddress());
				jobj.put("network_state", Calnetor.networkType);
				jobj.put("calnetor_state", Calnetor.yesFlag);
				jobj.put("push_token", Calnetor.c2dmToken);
				jobj.put("sdk_version", "1.0.2");
				jobj.put("platform", PhoneState.getOsVersion());
				jobj.put("device", Build.MODEL);
				// The raw list is wrapped element by element, so the wrapped records from the
				// builders below become the array entries.
				jobj.put("evt_list", new JSONArray(array));
				
				CustomLogger.logDebug("makeFullJson : " + jobj.toString());

			} catch (JSONException e) {
				CustomLogger.logError(e.toString());
				e.printStackTrace();
			} catch (SocketException e) {
				CustomLogger.logError(e.toString());
				e.printStackTrace();
			}
		}

		return jobj;
	}

	public static JSONObject parseMiddleJson(String v) {
		if (v != null) {
			try {
				JSONObject trimJson = new JSONObject(v);
				// Reads the nested v value as text and parses it again, so the result is the inner
				// field object. A record without v, or non-JSON input, logs the error and returns
				// null.
				return new JSONObject(trimJson.getString("v"));
			} catch (JSONException e) {
				CustomLogger.logError("parsingMiddleJson : " + e.toString());
				e.printStackTrace();
			}
		}
		return null;
	}

	public static JSONObject buildDebugJson(String timeStr, String string) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put("error_time", timeStr);
			jobj.put("error_desc", string);

		} catch (JSONException e) {
			CustomLogger.logError(e.toString());
			e.printStackTrace();
		}
		return buildWrapperJson("debug", jobj);
	}

	public static JSONObject buildEndJson(String sessionId, String endTime, long duration) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put("session_id", sessionId);
			jobj.put("end_time", endTime);
			// The duration is sent as a decimal string, for example 90 becomes "90", not as a JSON
			// number.
			jobj.put("dur_seconds", Long.toString(duration));

		} catch (JSONException e) {
			CustomLogger.logError(e.toString());
			e.printStackTrace();
		}

		return buildWrapperJson("end", jobj);
	}

	public static JSONObject buildEventJson(String evtId, String evtTime, String pEvtId, String parEvtTime) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put("evt_id", evtId);
			jobj.put("evt_time", evtTime);
			jobj.put("p_evt_id", pEvtId);
			jobj.put("p_evt_time", parEvtTime);
		} catch (JSONException e) {
			CustomLogger.logError(e.toString());
			e.printStackTrace();
		}

		return buildWrapperJson("event", jobj);
	}

	public static JSONObject buildStartJson(String sessionId, String startTime, String retainedUser, String newUser,
			String uniqueUser, String version) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put("session_id", sessionId);
			jobj.put("start_time", startTime);
			jobj.put("retained_user", retainedUser);
			jobj.put("new_user", newUser);
			jobj.put("unique_user", uniqueUser);
			jobj.put("app_version", version);
			// Calnetor.rootFlag is sent under the "jail_break" key.
			jobj.put("jail_break", Calnetor.rootFlag);

			CustomLogger.logDebug(jobj.toString());

		} catch (JSONException e) {
			CustomLogger.logError(e.toString());
			e.printStackTrace();
		}
		return buildWrapperJson("start", jobj);
	}

	/**
	 * Every record type shares this shape, for example {"k":"end","v":{"session_id":…}}, and the k
	 * value names which builder produced it.
	 */
	private static JSONObject buildWrapperJson(String key, JSONObject value) {
		JSONObject wrapper = null;
		try {
			wrapper = new JSONObject();
			wrapper.put("k", key);
			wrapper.put("v", value);

		} catch (JSONException e) {
			CustomLogger.logError(e.toString());
			e.printStackTrace();
		}

		return wrapper;
	}
	
	public static JSONObject buildCrashJson(String timeStr, String errName, String errDesc, String netState) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put("error_name", errName);
			jobj.put("error_desc", errDesc);
			jobj.put("error_time", timeStr);
			jobj.put("net_state", netState);

		} catch (JSONException e) {
			CustomLogger.logError(e.toString());
			e.printStackTrace();
		}
		return buildWrapperJson("crash", jobj);
	}
}
