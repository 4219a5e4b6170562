/*
 * Converts between epoch milliseconds and 14-digit yyyyMMddHHmmss timestamp strings, always in
 * UTC. Each method builds its own SimpleDateFormat, so no formatter state is shared between calls.
 */
package com.calnetor.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
	/**
	 * Parses a yyyyMMddHHmmss UTC timestamp into epoch milliseconds.
	 * @param timestamp 14-character timestamp
	 * @return the milliseconds, or 0 if the timestamp is missing, malformed or unparseable
	 */
	public static long parseTimestampToMillis(String timestamp) {
		long result = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Trimming is used only for the blank check; the untrimmed string goes on to the length
		// test and the parse.
		if (timestamp != null && timestamp.trim().equals("") == false) {
			// A string of any other length returns 0 without logging anything.
			if (timestamp.length() == 14) {
				try {
					result = sdf.parse(timestamp).getTime();
				} catch (ParseException e) {
					CustomLogger.logError("changeDateToMilliSecond : " + e.toString());
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public static String currentTimestampString() {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format((new Date()).getTime());
	}
	
	/**
	 * Drops the sub-second part, so the round trip is exact only to the second: millis 0 gives
	 * 19700101000000, and 1500 gives 19700101000001.
	 */
	public static String formatMillis(long millis) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(new Date(millis));
	}

}
