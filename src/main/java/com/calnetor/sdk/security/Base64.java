package com.calnetor.sdk.security;

public class Base64 {

	// standard Base64 on one line, as SA2Enc embeds it in a URL parameter
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
