/*
 * Records uncaught exceptions as "crash" events in the event queue, then passes them on to the
 * default handler that was in place when this object was constructed. On a crash it prints the
 * full stack trace to a string, takes the first line as the message and tags the network as
 * "wifi", "3g" or empty. It queues a JSON record with a timestamp only when an API key is set and
 * the stored "pref_validation" preference equals "A". Queueing failures are caught and logged
 * before control passes to the earlier handler.
 */
package com.calnetor.sdk.exception;

import android.content.Context;

import com.calnetor.sdk.queue.EventQueue;
import com.calnetor.sdk.util.CustomLogger;
import com.calnetor.sdk.util.DateUtil;
import com.calnetor.sdk.util.JsonConcoctor;
import com.calnetor.sdk.util.PhoneState;
import com.calnetor.sdk.util.Prefs;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class CalnetorExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Holds the handler that was the default at construction time; each crash is forwarded to it
	 * as the last step.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

    private EventQueue eventQueue;// 사용자가 보낸 이벤트들을 저장시키는 큐 입니다.
    private String apiKey;
    private Context context;

    public CalnetorExceptionHandler(String apiKey, Context context) {
        this.apiKey = apiKey;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); // 기본 익센션 핸들러 저장
        eventQueue = EventQueue.getInstance(context);
        this.context = context;
    }
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Parse Throwable case to short 'excpetion message' and full 'excpetion Trace'
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        String exceptionTrace = writer.toString();
        // The message is the first line of the trace. For example, a trace beginning
        // "java.lang.IllegalStateException: boom" gives exactly that text.
        String exceptionMessage = exceptionTrace.substring(0, exceptionTrace.indexOf("\n"));
        printWriter.close();

        // Save crash report
        if(apiKey != null) {
        	String networkType = "";
            // Wifi is checked first, so "wifi" is chosen when both wifi and mobile report
            // connected.
            if (PhoneState.isWifiConnected(context)) networkType = "wifi";
            else if(PhoneState.isMobileNetworkConnected(context))
                networkType = "3g";

            String validation = Prefs.getPreferences(context).getString("pref_validation", "");
            // Only the exact value "A" lets a crash be stored. Any other value, including the
            // empty default, only writes a debug log.
            if(!validation.equals("A")) {
                CustomLogger.logDebug("vaildation fail");
            } else if (exceptionMessage != null && !exceptionMessage.trim().equals("") && exceptionTrace != null && !exceptionTrace.trim().equals("")) {

                JSONObject eventObj = JsonConcoctor.buildCrashJson(DateUtil.currentTimestampString(),
                        exceptionMessage, exceptionTrace, networkType);
                // 이벤트 로그 큐에 쌓
                try {
                    // pushEvent can throw SQLException when the insert fails. It is caught here so
                    // the original handler still runs.
                    eventQueue.pushEvent("crash", eventObj.toString());
                } catch (Exception e) {
                    CustomLogger.logError("uncaughtException : " + e.toString());
                }
            }

        }

        // Call original handler
        defaultHandler.uncaughtException(thread, throwable);
    }
}
