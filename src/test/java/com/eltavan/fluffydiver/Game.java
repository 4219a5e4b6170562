package com.eltavan.fluffydiver;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.calnetor.sdk.Calnetor;
import com.calnetor.sdk.db.CalnetorDb;
import com.calnetor.sdk.queue.EventQueue;
import com.calnetor.sdk.util.Prefs;
import com.eltavan.libraryInterface.hdSoundPlayer;
import com.eltavan.openfeint.OpenfeintManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the game as Robolectric does, behind the app-key gate, and reads what it queued. */
public class Game {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Drops the singletons that outlive a test in the sandbox, as a new process starts without them. */
	public static void newProcess() throws Exception {
		Object lastDb = field(CalnetorDb.class, "instance").get(null);
		if (lastDb != null) {
			((SQLiteDatabase) field(CalnetorDb.class, "database").get(lastDb)).close();
		}
		clear(Calnetor.class, "instance", "sessionStartCount", "sessionEndCount", "rowCount");
		clear(EventQueue.class, "instance");
		clear(CalnetorDb.class, "instance");
		clear(hdSoundPlayer.class, "m_instance");
		clear(OpenfeintManager.class, "currentPlayerID", "currentPlayerName");
	}

	private static void clear(Class<?> owner, String... names) throws Exception {
		for (String name : names) {
			Field field = field(owner, name);
			field.set(null, field.getType() == int.class ? (Object) 0 : null);
		}
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Stores today's answer of the app-key check. */
	public static void storeValidation(String answer) {
		Prefs.getPreferences(app()).edit().putString("pref_validation", answer)
				.putLong("pref_check_date", System.currentTimeMillis()).commit();
	}

	/** Launches FluffyDiver (create, start, resume) behind the gate, on a device with an ANDROID_ID. */
	public static ActivityController<FluffyDiver> start() {
		storeValidation("A");
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		return Robolectric.buildActivity(FluffyDiver.class).setup();
	}

	/** The rows Calnetor queued, oldest first, as {"k": kind, "v": fields}. */
	public static List<JSONObject> rows() throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("calnetor.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = db.rawQuery("SELECT v FROM events ORDER BY _id", null)) {
			while (cursor.moveToNext()) {
				rows.add(new JSONObject(cursor.getString(0)));
			}
		} finally {
			db.close();
		}
		return rows;
	}

	public static List<String> kinds() throws Exception {
		List<String> kinds = new ArrayList<String>();
		for (JSONObject row : rows()) {
			kinds.add(row.getString("k"));
		}
		return kinds;
	}

	public interface Calls {
		void run() throws Exception;
	}

	/** Makes the calls and returns the lines that the engine stand-in printed meanwhile. */
	public static String engineLines(Calls calls) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		System.setErr(new PrintStream(lines, true));
		try {
			calls.run();
		} finally {
			System.setErr(err);
		}
		return lines.toString();
	}

	public static JSONObject fields(JSONObject row) throws Exception {
		return row.getJSONObject("v");
	}
}
