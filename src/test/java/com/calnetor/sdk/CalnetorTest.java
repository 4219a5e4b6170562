/*
 * Checks the Calnetor analytics calls by launching FluffyDiver under Robolectric through Game and
 * then reading back the rows queued in the events table as kinds and fields. Each test starts from
 * a fresh process state, so singletons and the open database from an earlier test do not carry
 * over. Tests that need a network peer start a TrackerStub or a local HttpServer. After each test
 * the tracker is stopped and the JVM-wide proxy properties are cleared.
 */
package com.calnetor.sdk;

import static com.eltavan.fluffydiver.Game.fields;
import static com.eltavan.fluffydiver.Game.kinds;
import static com.eltavan.fluffydiver.Game.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.calnetor.sdk.queue.EventQueue;
import com.calnetor.sdk.util.JsonConcoctor;
import com.calnetor.sdk.util.Prefs;
import com.calnetor.tracker.TrackerStub;
import com.eltavan.fluffydiver.FluffyDiver;
import com.eltavan.fluffydiver.Game;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CalnetorTest {

	/**
	 * Set only by tests that talk to a tracker; stopTracker shuts it down after each test.
	 */
	private TrackerStub tracker;

	@Before
	public void newProcess() throws Exception {
		Game.newProcess();
	}

	@After
	public void stopTracker() {
		if (tracker != null) {
			tracker.stop();
		}
		// The proxy properties are process-wide, so a proxy set during one test would otherwise
		// route the next test's requests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void assertStartFlags(JSONObject row, String newUser, String uniqueUser, String retainedUser) throws Exception {
		JSONObject start = fields(row);
		// Comparing the three flags as one list makes a failure show all of them at once.
		assertEquals(asList(newUser, uniqueUser, retainedUser), asList(start.getString("new_user"),
				start.getString("unique_user"), start.getString("retained_user")));
	}

	/** Polls the queued kinds until they are as wanted, for at most ten seconds. */
	private static void awaitKinds(List<String> wanted) throws Exception {
		for (int i = 0; i < 100 && !kinds().equals(wanted); i++) {
			Thread.sleep(100);
		}
		// Reached either once the kinds match or after the last poll, and then it reports the
		// mismatch.
		assertEquals(wanted, kinds());
	}

	@Test
	public void startsFlagTheFirstSecondAndLaterRuns() throws Exception {
		ActivityController<FluffyDiver> game = Game.start();
		// pause().stop() ends the first run with an end row, and restart() runs onStart again for
		// a second start; the next stop().restart() adds the third run.
		game.pause().stop().restart();
		game.stop().restart();

		List<JSONObject> rows = rows();
		assertEquals(asList("start", "end", "start", "end", "start"), kinds());
		// Only the first run is new and unique, only the second is retained, and the third carries
		// no flag, so the rows read y/y/n, n/n/y, n/n/n.
		assertStartFlags(rows.get(0), "y", "y", "n");
		assertStartFlags(rows.get(2), "n", "n", "y");
		assertStartFlags(rows.get(4), "n", "n", "n");
	}

	@Test
	public void aStartClosesTheSessionTheLastRunLeftOpen() throws Exception {
		Calnetor.getInstance(Game.start().get()).pushEvent("dive");
		// Nothing ends the first session, so the next start must close it before opening its own.
		Game.newProcess(); // the last run ended without endSession
		Game.start();

		List<JSONObject> rows = rows();
		assertEquals(asList("start", "event", "end", "start"), kinds());
		// The closing end row reuses the open session's id, and its end_time is the last queued
		// event's time.
		assertEquals(fields(rows.get(0)).getString("session_id"), fields(rows.get(2)).getString("session_id"));
		assertEquals(fields(rows.get(1)).getString("evt_time"), fields(rows.get(2)).getString("end_time"));
	}

	@Test
	public void aSessionLeftOpenAcrossAClockChangeKeepsItsUtcDuration() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The zone is changed for the whole JVM, so the finally block restores it for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		try {
			EventQueue queue = EventQueue.getInstance(Game.app());
			// The two stamps lie on either side of the zone's clock change. Read as UTC they are
			// 7200 seconds apart, and read as London time they would be one hour less.
			queue.pushEvent("start", JsonConcoctor.buildStartJson("s1", "20260329003000", "n", "y", "y", "1.0").toString());
			queue.pushEvent("event", JsonConcoctor.buildEventJson("dive", "20260329023000", "-1", null).toString());
			Prefs.getPreferences(Game.app()).edit().putLong("pref_last_start_time", 0).commit();
			Game.start();

			assertEquals(asList("start", "event", "end", "start"), kinds());
			assertEquals("7200", fields(rows().get(2)).getString("dur_seconds"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void eventsNameThePreviousEventAndBlankNamesAreSkipped() throws Exception {
		Calnetor calnetor = Calnetor.getInstance(Game.start().get());
		calnetor.pushEvent("dive");
		calnetor.pushEvent(" ");
		calnetor.pushEvent("surface");

		List<JSONObject> rows = rows();
		// The blank name adds no row and does not become the previous event, so the second event
		// still names dive.
		assertEquals(asList("start", "event", "event"), kinds());
		// The first event of a session names no previous event and carries -1.
		assertEquals("-1", fields(rows.get(1)).getString("p_evt_id"));
		assertEquals("dive", fields(rows.get(2)).getString("p_evt_id"));
	}

	@Test
	public void debugTextIsQueuedAndBlankTextSkipped() throws Exception {
		Calnetor calnetor = Calnetor.getInstance(Game.start().get());
		calnetor.pushDebug("low memory");
		// Empty text adds no row, and the text that is kept lands in error_desc.
		calnetor.pushDebug("");

		assertEquals(asList("start", "debug"), kinds());
		assertEquals("low memory", fields(rows().get(1)).getString("error_desc"));
	}

	@Test
	public void the49thRowEndsTheSessionAndStartsItAgain() throws Exception {
		Calnetor calnetor = Calnetor.getInstance(Game.start().get());
		for (int i = 0; i < 48; i++) {
			calnetor.pushEvent("dive" + i);
		}

		List<String> kinds = kinds();
		// One start row plus 47 events makes 48 rows. The 48th push then writes an end, a new
		// start and the event, which gives 51 rows.
		assertEquals(51, kinds.size());
		assertEquals(asList("event", "end", "start", "event"), kinds.subList(47, 51));
		List<JSONObject> rows = rows();
		// The restarted session keeps the session id of the first start.
		assertEquals(fields(rows.get(0)).getString("session_id"), fields(rows.get(49)).getString("session_id"));
	}

	@Test
	public void endSessionEndsOnceEveryStartHasItsEnd() throws Exception {
		ActivityController<FluffyDiver> game = Game.start();
		Calnetor calnetor = Calnetor.getInstance(game.get());
		calnetor.startSession();
		// Two starts were counted, so the activity's single endSession here writes no end row.
		game.pause().stop();
		assertEquals(asList("start"), kinds());

		calnetor.endSession();
		assertEquals(asList("start", "end"), kinds());
		assertTrue(Long.parseLong(fields(rows().get(1)).getString("dur_seconds")) >= 0);
	}

	@Test
	public void anUncaughtExceptionQueuesACrashThenReachesThePreviousHandler() throws Exception {
		List<Throwable> seen = new ArrayList<Throwable>();
		// This handler is installed before the launch, so Calnetor's handler wraps it and must
		// forward the same throwable exactly once.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(e));
		Game.start();

		RuntimeException crash = new RuntimeException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		assertEquals(1, seen.size());
		assertSame(crash, seen.get(0));
		assertEquals(asList("start", "crash"), kinds());
		// error_name holds the throwable's toString form, its class name followed by the message.
		assertEquals("java.lang.RuntimeException: boom", fields(rows().get(1)).getString("error_name"));
	}

	@Test
	public void immediateSendDeliversTheRowsUpToTheLastEnd() throws Exception {
		tracker = new TrackerStub();
		ActivityController<FluffyDiver> game = Game.start();
		Calnetor calnetor = Calnetor.getInstance(game.get());
		calnetor.setUserId("diver-7");
		calnetor.setC2DMToken("token-9");
		calnetor.pushEvent("dive");
		game.pause().stop();
		// This event comes after the last end row, so it falls outside the batch that is sent.
		calnetor.pushEvent("late");

		calnetor.immediateSend();

		// Sending runs off the test thread, so the queue is polled. Only the late event should
		// remain once start, dive and end are delivered.
		awaitKinds(asList("event"));
		assertEquals(1, tracker.payloads.size());
		JSONObject payload = new JSONObject(tracker.payloads.get(0));
		assertEquals(asList(Calnetor.deviceId, "YOUR_APP_KEY", "diver-7", "token-9"), asList(payload.getString("device_id"),
				payload.getString("app_key"), payload.getString("user_id"), payload.getString("push_token")));
		JSONArray sent = payload.getJSONArray("evt_list");
		// One payload carries three rows, with the end row last.
		assertEquals(3, sent.length());
		assertEquals("end", sent.getJSONObject(2).getString("k"));
	}

	@Test
	public void rowsStayWhenTheTrackerRefusesOrNoServerAnswers() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request gets a 503, and the counter shows how many requests arrived.
		refusing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			asked.incrementAndGet();
		});
		refusing.start();
		TrackerStub.useAsProxy(refusing.getAddress());
		ActivityController<FluffyDiver> game = Game.start();
		game.pause().stop();
		Calnetor calnetor = Calnetor.getInstance(game.get());

		calnetor.immediateSend();
		for (int i = 0; i < 100 && asked.get() == 0; i++) {
			Thread.sleep(100);
		}
		refusing.stop(0);
		// The server is gone by now, so this send must fail without removing rows; the half-second
		// sleep gives it time to try.
		calnetor.immediateSend(); // now no server answers
		Thread.sleep(500);

		assertEquals(1, asked.get());
		assertEquals(asList("start", "end"), kinds());
	}

	@Test
	public void settingsKeepOnlyValidValues() throws Exception {
		Calnetor calnetor = Calnetor.getInstance(Game.start().get());
		SharedPreferences prefs = Prefs.getPreferences(Game.app());
		calnetor.setSendPeriod(0);
		calnetor.setSendPeriod(-3);
		// Zero and negative periods are not stored, so the read falls back to its default of -1.
		assertEquals(-1, prefs.getInt("pref_default_send_period", -1));
		calnetor.setSendPeriod(5);
		assertEquals(5, prefs.getInt("pref_default_send_period", -1));

		calnetor.setEnableDebugMode(Calnetor.DEBUG_MODE_LOG);
		// An unknown mode name is ignored and the earlier log mode stays.
		calnetor.setEnableDebugMode("verbose");
		assertEquals("log", calnetor.getEnableDebugMode());
		calnetor.setEnableDebugMode(Calnetor.DEBUG_MODE_NONE);
	}

	@Test
	public void theAppKeyGateRefusesEveryCallUntilTheAnswerIsA() throws Exception {
		// A D answer stored today shuts the gate without any network check, so this pushEvent
		// queues nothing.
		Game.storeValidation("D");
		Calnetor calnetor = Calnetor.getInstance(Game.app());
		calnetor.pushEvent("dive");
		assertEquals(asList(), kinds());

		SharedPreferences prefs = Prefs.getPreferences(Game.app());
		// With the stored answer cleared, startSession has to ask the tracker again; it stores D
		// once more and still queues no row.
		prefs.edit().clear().commit();
		tracker = new TrackerStub();
		calnetor.startSession();
		assertEquals("D", prefs.getString("pref_validation", null));
		assertEquals(asList(), kinds());
	}
}
