package com.calnetor.sdk.security;

/**
 * Declares a class holding one private static 16-byte array and no methods.
 */
public class BabpiDbEnc {
	private static byte[] encryptKey_DB = {
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0
	};
}
