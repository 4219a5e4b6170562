package com.calnetor.sdk;

import com.calnetor.sdk.connection.HttpConnection;
import com.calnetor.sdk.security.SA2Enc;
import com.calnetor.sdk.util.JsonConcoctor;
import com.calnetor.sdk.util.PhoneState;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

class Calnetor$2 implements Runnable {

	private Calnetor owner;

	Calnetor$2(Calnetor owner) {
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

			if (Calnetor.networkType != null && !Calnetor.networkType.trim().equals("")) {
				JSONObject resultJson = JsonConcoctor.buildFullJson(owner.context, queueEventList);
				if (null != resultJson) {
					String url = "http://in.tracker.example/mobile.tracker?d=";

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
