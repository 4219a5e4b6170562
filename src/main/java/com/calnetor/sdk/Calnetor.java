/*
 * Records app usage as typed rows ("start", "event", "debug", "end") in a persistent queue and
 * uploads them on a timer. getInstance must run first, since it creates the single instance and
 * the static queue and preferences that every other method reads. startSession refreshes a
 * validation value at most once per calendar day, and recording, sending and ending act only while
 * the stored value is "A". Every recorded row passes through tempEndSession, which splits long
 * sessions. A main-thread Handler re-posts SendTask, which starts an UploadTask thread that sends
 * queued rows up to a session end and removes them on HTTP 200.
 */
package com.calnetor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.calnetor.sdk.connection.HttpConnection;
import com.calnetor.sdk.exception.CalnetorExceptionHandler;
import com.calnetor.sdk.queue.EventQueue;
import com.calnetor.sdk.security.SA2Enc;
import com.calnetor.sdk.util.CustomLogger;
import com.calnetor.sdk.util.DateUtil;
import com.calnetor.sdk.util.JsonConcoctor;
import com.calnetor.sdk.util.PhoneState;
import com.calnetor.sdk.util.Prefs;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Calnetor {

	/**
	 * Set once by getInstance and never cleared, so later context arguments are ignored.
	 */
	private static Calnetor instance;

    /**
     * Static so that the static checkNormalEnd and the UploadTask thread can reach the queue.
     */
    static EventQueue eventQueue;
    
    Context context;

    /**
     * Bound to the main looper, so SendTask, and the scheduleSend it calls, run on the main
     * thread.
     */
    private Handler handler;
    /**
     * Assigned only in getInstance; methods that read prefs need getInstance to have run.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

	public static String c2dmToken = "";
	public static String userId = "";
	public static String debugMode = "none";
	/**
	 * Loaded from "pref_device_id", else from PhoneState.getDeviceUuid; used to build session ids.
	 */
	public static String deviceId = "";
	public static String networkType = "";
	
	public static String yesFlag = "y";
	/**
	 * Switched to "y" by checkRoot when launching su succeeds; nothing here sets it back.
	 */
	public static String rootFlag = "n";
    public static final String DEBUG_MODE_NONE = "none";
    public static final String DEBUG_MODE_LOG = "log";
    public static final String DEBUG_MODE_LOG_SERVER = "log_server";
    
    /**
     * Start and end calls may nest: with two startSession calls, the session closes only on the
     * second endSession, when the counts match.
     */
    private static int sessionStartCount = 0;
    private static int sessionEndCount = 0;
    /**
     * Rows recorded since the last split; tempEndSession resets it at 49.
     */
    private static int rowCount = 0;
	
    private boolean diskFullSkip = false;
	private String sessionId = null;
	/**
	 * Send period in minutes, since it is multiplied by sendIntervalMillis (60,000 ms); 0 means no
	 * timer is armed.
	 */
	private int sendPeriod = 0;
	private String firstStart = "n";
	private String firstRun = "n";
    private String retainedRun = "n";
    
	/**
	 * Time the send timer was last armed; endSession uses it to save how far the wait had run.
	 */
	private long lastTickTime = 0;
    private long sendIntervalMillis = 1000 * 60;
    
    private long sessionStartTime = 0;
    /**
     * Previous event name and time, passed into each new event row; startSession sets them to "-1"
     * and the start time.
     */
    private String lastEvent = null;
    private String lastEventTime = null;
	
	private Runnable sendTask = new SendTask(this);
    
    private void cancelScheduledSend() {
    	if (handler != null) {
    		handler.removeCallbacks(sendTask);
    	}
    }
    
    /**
     * If endSession saved elapsed seconds, only the remaining wait is used. With sendPeriod 5 and
     * 120 s saved, delay = 300,000 - 120,000 = 180,000 ms; with 400 s saved the delay is negative
     * and an upload runs at once.
     */
    final void scheduleSend() {
		
    	if (sendPeriod != 0) {
        	long elapsedSeconds = prefs.getLong("pref_waiting_recursive_function_time", 0);
        	lastTickTime = System.currentTimeMillis();
        	if (elapsedSeconds != 0)	{
        		long delayMillis = sendPeriod * sendIntervalMillis - elapsedSeconds * 1000;
        		CustomLogger.logDebug("delayMillis : " + delayMillis);
        		// Clearing the saved value first means the scheduleSend reached again through
        		// immediateSend takes the full-period branch instead of looping.
        		prefsEditor.putLong("pref_waiting_recursive_function_time", 0);
        		prefsEditor.commit();
        		if (delayMillis > 0)
        			handler.postDelayed(sendTask, delayMillis);
        		else
        			immediateSend();
        	}
        	else {
        		handler.postDelayed(sendTask, sendPeriod * sendIntervalMillis);
        	}
		}
    }
    
    /**
     * Uploads on a fresh thread each time, so the network call never runs on the handler's main
     * thread.
     */
    final void sendToServer() {
    	CustomLogger.logDebug("Server Call Method");
    	
    	new Thread(new UploadTask(this)).start();
    	
    }

    private Calnetor(Context context){
        this.context = context;

        this.handler = new Handler(context.getMainLooper());

        // Replaces the process-wide default handler for uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new CalnetorExceptionHandler("calnetor", context));
    }

	// Closes a session that was left open when the last queued row is not an "end" row
	private static void checkNormalEnd()	{
		CustomLogger.logDebug("checkNormalEnd");

		if (null != eventQueue)	{
			String[] itemArr = eventQueue.getLastEvent();

			if (null != itemArr && itemArr.length > 0) {
				String type = itemArr[0];
				String body = itemArr[1];

				// The end row's time comes from the last row. A trailing start row gives a
				// duration of 0. Any other row takes its time key by type and takes its start time
				// and session id from the latest start row.
				if (null != type && !type.equals("end"))	{
					String lastTimeStr = null;
					long lastTimeMillis = 0;
					long startTimeMillis = 0;
					String sessionId = null;

					try {
						if (type.equals("start")) {
							CustomLogger.logDebug("last row is start");

							JSONObject jsonObj = JsonConcoctor.parseMiddleJson(body);

							lastTimeStr = jsonObj.getString("start_time");
							startTimeMillis = DateUtil.parseTimestampToMillis(lastTimeStr);
							lastTimeMillis = startTimeMillis;
							sessionId = jsonObj.getString("session_id");
						}
						else {
							CustomLogger.logDebug("last row is " + type);

							JSONObject jsonObj = JsonConcoctor.parseMiddleJson(body);

							if (type.equals("event"))	{
								lastTimeStr = jsonObj.getString("evt_time");
							}
							else if (type.equals("bizo"))	{
								lastTimeStr = jsonObj.getString("bizo_time");
							}
							else if (type.equals("crash") || type.equals("debug"))	{
								lastTimeStr = jsonObj.getString("error_time");
							}

							lastTimeMillis = DateUtil.parseTimestampToMillis(lastTimeStr);

							itemArr = eventQueue.getLastStartEvent();
							if (null != itemArr)	{
								body = itemArr[1];

								jsonObj = JsonConcoctor.parseMiddleJson(body);

								startTimeMillis = DateUtil.parseTimestampToMillis(jsonObj.getString("start_time"));
								sessionId = jsonObj.getString("session_id");
							}
							else	{
								// With no start row to pair with, the queue can't form a valid
								// session, so every queued row is dropped.
								CustomLogger.logError("DB data is crash. delete all");
								eventQueue.clearAllEvents();
							}
						}
					}
					catch (JSONException e)	{
						CustomLogger.logError("checkNormalEnd : " + e.toString());
						e.printStackTrace();
					}
					
					// An end row is added only when every value parsed; a JSON error leaves some
					// unset, and nothing is pushed.
					if (null != lastTimeStr && lastTimeMillis != 0 && startTimeMillis != 0 && null != sessionId) {
						// Duration in seconds: start 10:00:00 and last row 10:05:30 give 330.
						JSONObject endJson = JsonConcoctor.buildEndJson(sessionId, lastTimeStr, (lastTimeMillis - startTimeMillis) / 1000);
						eventQueue.pushEvent("end", endJson.toString());
					}
				}
			}
		}
	}

	// Every 49 rows the current session is ended and started again
	private void tempEndSession()	{
		rowCount++;
		CustomLogger.logDebug("ALL_ROW_COUNT : " + rowCount);
		// On the 49th counted row, an end row and a new start row are pushed with the same
		// sessionId. The new start row reuses the original sessionStartTime and is flagged
		// retainedRun "y", so the queue never holds an overly long open session.
		if (rowCount == 49)	{
			CustomLogger.logDebug("tempEndSession");

			long endTimeMillis = System.currentTimeMillis();
			String endTimeStr = DateUtil.formatMillis(endTimeMillis);
			long sessionTime = 0;
			if (0 != sessionStartTime)	{
				sessionTime = (endTimeMillis - sessionStartTime) / 1000;
			}
			
			JSONObject endJson = JsonConcoctor.buildEndJson(sessionId, endTimeStr, sessionTime);
			
			eventQueue.pushEvent("end", endJson.toString());

			CustomLogger.logDebug("tempStartSession");

			String startTimeStr = DateUtil.formatMillis(sessionStartTime);
			String firstRun = "n";
			String retainedRun = "y";
			String firstStart = "n";

			JSONObject startJson = JsonConcoctor.buildStartJson(sessionId, startTimeStr, retainedRun, firstRun, firstStart, PhoneState.getAppVersionName(context));

			eventQueue.pushEvent("start", startJson.toString());

			rowCount = 0;
		}
	}

	private static void checkRoot()	{
		try {
			// If the su binary can be launched the process is destroyed at once and the device is
			// marked rooted; any exception keeps the previous flag.
			Runtime.getRuntime().exec("su").destroy();
			rootFlag = "y";
		} catch (Exception e)	{
		}

		CustomLogger.logInfo("isRoot : " + rootFlag);
	}
	
    public static Calnetor getInstance(Context context){
        if(instance != null) {
        	return instance;
        }else{
            instance = new Calnetor(context);

            eventQueue = EventQueue.getInstance(context);

			prefs = Prefs.getPreferences(context);
			prefsEditor = prefs.edit();

			// The generated UUID is not written back to preferences here.
			deviceId = prefs.getString("pref_device_id", null);

			if (null == deviceId)	{
				deviceId = PhoneState.getDeviceUuid(context);
			}

			return instance;
        }
    }
    
    public void endSession() {
    	
    	String validation = prefs.getString("pref_validation", "");
    	
    	if (!validation.equals("A"))	{
    		CustomLogger.logDebug("vaildation fail");
    	}
    	else	{
    		sessionEndCount++;

    		// Only the call that balances the last start closes the session; earlier calls only
    		// raise the end count.
    		if (sessionStartCount == sessionEndCount)	{
    			CustomLogger.logDebug("endSession");

    			long endTimeMillis = System.currentTimeMillis();
    			String endTimeStr = DateUtil.formatMillis(endTimeMillis);
    			long sessionTime = 0;
    			if (0 != sessionStartTime)	{
    				sessionTime = (endTimeMillis - sessionStartTime) / 1000;
    			}

    			JSONObject endJson = JsonConcoctor.buildEndJson(sessionId, endTimeStr, sessionTime);

    			eventQueue.pushEvent("end", endJson.toString());

    			cancelScheduledSend();
    			
    			lastEvent = null;
    			lastEventTime = null;
    			
    			// Saves the seconds since the timer was armed. With a 1-minute period ended 20 s
    			// in, the next scheduleSend waits 40 s.
    			if (lastTickTime != 0)	{
    				long elapsedSeconds = (System.currentTimeMillis() - lastTickTime) / 1000;
    				CustomLogger.logDebug("elapsedSeconds : " + elapsedSeconds);
    				prefsEditor.putLong("pref_waiting_recursive_function_time", elapsedSeconds);
    				prefsEditor.commit();
    			}

    			// Resetting sendPeriod to 0 makes the next startSession reload the stored period
    			// and re-arm the timer.
    			sessionStartCount = 0;
    			sessionEndCount = 0;
    			rowCount = 0;
    			sessionId = null;
    			networkType = null;
    			sendPeriod = 0;
    		}
    	}
    }
    
    public String getC2DMToken() {
    	return c2dmToken;
    }
    
    public boolean getEnableCalnetorMessage() {
    	
    	boolean enable = true;
    	
		// Defaults to true when getInstance has not yet loaded preferences.
		if (null != prefs)	{
			enable = prefs.getBoolean("pref_enable_calnetor_message", true);
		}
    	
    	return enable;
    }
    
    public String getEnableDebugMode() {
    	return debugMode;
    }
    
    public boolean getEnableDiskFullSkip() {
    	return this.diskFullSkip;
    }
    
    public String getSDKVersion() {
    	return "1.0.2";
    }
    
    public String getUserId() {
    	return userId;
    }
    
    public void immediateSend() {
    	
    	String validation = prefs.getString("pref_validation", "");
    	
    	if (!validation.equals("A"))	{
    		CustomLogger.logDebug("vaildation fail");
    	}
    	else	{
    		CustomLogger.logDebug("immediateSend");

    		// Cancels the pending tick, uploads now, then re-arms, so the next automatic send is a
    		// full period later.
    		cancelScheduledSend();

    		sendToServer();

    		scheduleSend();
    	}
    }
    
    public void pushDebug(String debugInfo) {
    	String validation = prefs.getString("pref_validation", "");
    	
    	if (!validation.equals("A"))	{
    		CustomLogger.logDebug("vaildation fail");
    	}
    	else	{
        	// The row is counted before the blank check, so blank debugInfo still advances the
        	// split counter.
        	tempEndSession();
    		
    		CustomLogger.logDebug("pushDebug");

    		if (null != debugInfo && !debugInfo.trim().equals(""))	{
    			String nowDate = DateUtil.currentTimestampString();

    			JSONObject debugJson = JsonConcoctor.buildDebugJson(nowDate, debugInfo);

    			eventQueue.pushEvent("debug", debugJson.toString());
    		}
    	}
    }
    
    public void pushEvent(String eventName)	{
    	String validation = prefs.getString("pref_validation", "");
    	
    	if (!validation.equals("A"))	{
    		CustomLogger.logDebug("vaildation fail");
    	}
    	else	{
        	tempEndSession();
    		
    		CustomLogger.logDebug("pushEvent");

        	if (null != eventName && !eventName.trim().equals(""))	{
        		String nowDate = DateUtil.currentTimestampString();
        		
        		// Each event row carries the previous event and its time, so the server can chain
        		// them; the first one after a start points to "-1".
        		JSONObject eventJson = JsonConcoctor.buildEventJson(eventName, nowDate, lastEvent, lastEventTime);
        		lastEvent = eventName;
        		lastEventTime = nowDate;
        		eventQueue.pushEvent("event", eventJson.toString());
        	}
    	}
    }
    
    public void setC2DMToken(String c2dmToken) {
    	Calnetor.c2dmToken = c2dmToken;
    }
    
    public void setEnableCalnetorMessage(boolean enable) {
    	if (null != prefs)	{
    		prefsEditor.putBoolean("pref_enable_calnetor_message", enable);
    		prefsEditor.commit();
    	}
    }
    
    public void setEnableDebugMode(String debugMode) {
		// Values other than the three constants are ignored; debugMode must not be null because
		// equals is called on it.
		if(debugMode.equals(DEBUG_MODE_NONE) || debugMode.equals(DEBUG_MODE_LOG) || debugMode.equals(DEBUG_MODE_LOG_SERVER)){
			Calnetor.debugMode = debugMode;
    	}
    }
    
    public void setEnableDiskFullSkip(boolean diskFullSkip) {
    	this.diskFullSkip = diskFullSkip;
    }
    
    public void setSendPeriod(int period) {
    	
    	// Non-positive periods are rejected with no change.
    	if (period <= 0)	{
    		CustomLogger.logError("please, insert positive number");
    		return;
    	}
    	
    	// A period equal to the stored default returns early, even if the running sendPeriod
    	// differs.
    	if (period == prefs.getInt("pref_default_send_period", 0)) {
    		return;
    	}
    	
    	if (sendPeriod > 0)	{
    		cancelScheduledSend();
		}
    	
    	sendPeriod = period;
    	
    	scheduleSend();
    	
    	CustomLogger.logInfo("send period start in [setSendPeriod] " + sendPeriod);

    	// Stored so the next startSession that finds sendPeriod 0 uses it.
    	prefsEditor.putInt("pref_default_send_period", period);
    	prefsEditor.commit();
    }
    
    public void setUserId(String userId) {
    	Calnetor.userId = userId;
    }
    
    public void startSession() {

        Date checkDate = new Date(prefs.getLong("pref_check_date", 0));
        Date todayDate = new Date();

        // Runs at most once per calendar day, by comparing day, month and year with the stored
        // check date.
        if (checkDate.getDate() != todayDate.getDate() || checkDate.getMonth() != todayDate.getMonth() || checkDate.getYear() != todayDate.getYear())	{

            String validation = prefs.getString("pref_validation", "");

            // A stored "D" is never refetched and leaves the check date unchanged, so the check
            // repeats each start without a fetch. Otherwise the fetch runs on the calling thread,
            // and an empty reply counts as "A".
            if (!validation.equals("D")) {

                String appKey = PhoneState.getAppKey(context);
                validation = HttpConnection.fetchContent("http://v2.tracker.example/check/" + appKey).trim();
                if (TextUtils.isEmpty(validation)) {
                    validation = "A";
                }

                prefsEditor.putLong("pref_check_date", todayDate.getTime());
                prefsEditor.putString("pref_validation", validation);
                prefsEditor.commit();
            }

            CustomLogger.logDebug("get value : " + prefs.getString("pref_validation", null));
        }

    	String validation = prefs.getString("pref_validation", "");
    	
    	if (!validation.equals("A"))	{
    		CustomLogger.logDebug("vaildation fail");
    	}
    	else if (null == instance) {
    		CustomLogger.logError("startSession instance is null");
    	}
    	else	{
        	tempEndSession();
        	// Only the outermost of nested startSession calls creates a session; sessionStartCount
        	// rises on every call so endSession can balance them.
        	if (null == sessionId && sessionStartCount == 0)	{
        		CustomLogger.logDebug("startSession");
        		
	    		long startTimeMillis = System.currentTimeMillis();
	        	String startTimeStr = DateUtil.formatMillis(startTimeMillis);
	        	
	        	sessionStartTime = startTimeMillis;

	            CustomLogger.logDebug("checkSDKStatus");

	            String versionName = PhoneState.getAppVersionName(context);

	    		if (null != deviceId) {
	    			// Session id is the device id without hyphens followed by the current epoch
	    			// milliseconds.
	    			sessionId = deviceId.replace("-", "") + System.currentTimeMillis();
	    		}

	    		long lastRunTime = prefs.getLong("pref_last_start_time", -1);
	    		long durationTimeMillis = prefs.getLong("pref_start_duration_time", 0);
	    		boolean isRetainedRun = prefs.getBoolean("pref_is_retained_run", false);

	    		// -1 means no start was ever stored, so this is both the first run and the first
	    		// start.
	    		if (lastRunTime == -1) {
	    			prefsEditor.putLong("pref_last_start_time", startTimeMillis);
	    			prefsEditor.commit();
	    			this.firstRun = "y";
	    			this.firstStart = "y";
	    			this.retainedRun = "n";
	    		} else {
	    			// Adds the gap since the last start to the carried time of the current 24-hour
	    			// window. With 0 carried and a start 30 h ago, the diff is 108,000,000 ms;
	    			// that exceeds a day, so it is a first start and 21,600,000 ms (6 h) is
	    			// carried.
	    			long diffTimeMillis = startTimeMillis - lastRunTime + durationTimeMillis;
	    			if (diffTimeMillis > 24 * 60 * 60 * 1000) {	//first start
	    				CustomLogger.logDebug("first start");
	    				this.firstStart = "y";
	    				this.retainedRun = "n";
	    				durationTimeMillis = diffTimeMillis % (24 * 60 * 60 * 1000);
	    				prefsEditor.putLong("pref_start_duration_time", durationTimeMillis);
	    				prefsEditor.putBoolean("pref_is_retained_run", false);
	    			} else {
	    				// Within the window, the first repeat start is flagged retained once;
	    				// later starts in that window get "n" for both flags.
	    				if (!isRetainedRun) {	//second start
	    					CustomLogger.logDebug("second start");
	    					this.retainedRun = "y";
	    					this.firstStart = "n";
	    					prefsEditor.putBoolean("pref_is_retained_run", true);
	    				} else {	//over third start
	    					CustomLogger.logDebug("over third start");
	    					this.firstStart = "n";
	    					this.retainedRun = "n";
	    				}
	    				prefsEditor.putLong("pref_start_duration_time", diffTimeMillis);
	    			}
	    			this.firstRun = "n";
	    			prefsEditor.putLong("pref_last_start_time", startTimeMillis);
	    			prefsEditor.commit();

	    			// Closes any session left open by a previous run before this start row is
	    			// queued.
	    			checkNormalEnd();
	    		}

	    		checkRoot();

	    		JSONObject startJson = JsonConcoctor.buildStartJson(sessionId, startTimeStr, retainedRun, firstRun, firstStart, versionName);

	    		eventQueue.pushEvent("start", startJson.toString());
	    		
	    		lastEvent = "-1";
	    		lastEventTime = startTimeStr;
	    		
	    		if (sendPeriod == 0) {
	    			// With no stored period, a 1-minute default is used.
	    			sendPeriod = prefs.getInt("pref_default_send_period", 1);

	    	        CustomLogger.logInfo("send period start in [startSession] " + sendPeriod);

	    			scheduleSend();
	    		}
        	}
        	sessionStartCount++;
    	}
    }

	/**
	 * Runs on the main thread: starts an upload, then re-arms the timer, forming the repeating
	 * send loop.
	 */
	private static class SendTask implements Runnable {

		private Calnetor owner;

		SendTask(Calnetor owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			owner.sendToServer();
			owner.scheduleSend();
		}
	}

	/**
	 * Runs on its own thread and uploads only the rows up to a session end. On any response other
	 * than HTTP 200 the rows stay queued for the next attempt.
	 */
	private static class UploadTask implements Runnable {

		private Calnetor owner;

		UploadTask(Calnetor owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			ArrayList queueEventList = Calnetor.eventQueue.getListUntilEndSession();

			if (null != queueEventList) {
				if (PhoneState.isWifiConnected(owner.context))	{
					Calnetor.networkType = "wifi";
				}
				else if (PhoneState.isMobileNetworkConnected(owner.context))	{
					Calnetor.networkType = "3g";
				}
				else {
					Calnetor.networkType = "";
				}

				// Uploads only when Wi-Fi or mobile data is connected; otherwise networkType is
				// left empty and nothing is sent.
				if (Calnetor.networkType != null && !Calnetor.networkType.trim().equals("")) {
					JSONObject resultJson = JsonConcoctor.buildFullJson(owner.context, queueEventList);
					if (null != resultJson) {
						String url = "http://in.tracker.example/mobile.tracker?d=";

						// The JSON is encoded with SA2Enc, using the current epoch milliseconds as
						// a string for its second argument, then URL-encoded into the d query
						// parameter.
						url += URLEncoder.encode(SA2Enc.encode(resultJson.toString(), System.currentTimeMillis() + ""));

						int resultCode = HttpConnection.fetchResponseCode(url);

						if (HttpURLConnection.HTTP_OK == resultCode) {
							Calnetor.eventQueue.removeListUntilEndSession();
						}
					}
				}
			}
		}
	}
}
