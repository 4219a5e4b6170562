/*
 * Sends simple HTTP requests through HttpURLConnection with two static helpers: one returns only
 * the status code, the other returns the response body when the status is 200. Both reject a null
 * or empty URL up front, set a 30-second connect timeout and turn off caching. Both log failures
 * through CustomLogger and turn any exception into a fixed result instead of throwing. They share
 * no state, so they can be called in any order.
 */
package com.calnetor.sdk.connection;

import com.calnetor.sdk.util.CustomLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {
	
	/**
	 * Returns the HTTP status code, or -1 for a null or empty URL, a null connection, or any
	 * exception such as a malformed URL or a timeout.
	 */
	public static int fetchResponseCode(String httpURL) {
		int responseCode = -1;
		if(httpURL == null || httpURL.length() <= 0)
			return responseCode;
		
		try {
			URL url = new URL(httpURL);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			if(conn != null) {
				conn.setConnectTimeout(30000);
				conn.setUseCaches(false);
				
				// getResponseCode() connects and sends the request itself, so no explicit
				// connect() call is needed first.
				responseCode = conn.getResponseCode();
				
				CustomLogger.logInfo("conn.getResponseMessage() " + conn.getResponseMessage());
				CustomLogger.logInfo("conn.getResponseCode() " + responseCode);

				conn.disconnect();
			}
		} catch(Exception e) {
			CustomLogger.logError("HttpConnection : " + e.toString());
			responseCode = -1;
		}
		
		return responseCode;
	}
	
	/**
	 * Returns the body with every line ending in '\n'; for example, a body "a\r\nb" comes back as
	 * "a\nb\n". Returns an empty string for an empty URL or a non-200 status. If an exception
	 * happens mid-read, the lines already appended are returned.
	 */
	public static String fetchContent(String httpURL) {
		StringBuilder htmlContentBuilder = new StringBuilder();
		if(httpURL == null || httpURL.length() <= 0)
			return htmlContentBuilder.toString();
		
		try {
			URL url = new URL(httpURL);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			if(conn != null) {
				conn.setConnectTimeout(30000);
				conn.setUseCaches(false);
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// InputStreamReader without a charset argument decodes with the platform
					// default charset.
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					for (;;) {
						String line = br.readLine();
						if (line == null)
							break;
						htmlContentBuilder.append(line + '\n');
					}
					br.close();
				} 
				conn.disconnect();
			}
		} catch(Exception e) {
			CustomLogger.logError("HttpConnection : " + e.toString());
		}
		
		return htmlContentBuilder.toString();
	}
}
