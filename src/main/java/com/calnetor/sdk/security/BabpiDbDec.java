package com.calnetor.sdk.security;

/**
 * Declares a class holding one private static 16-byte array and no methods.
 */
public class BabpiDbDec {
	private static byte[] decryptKey_DB = {
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0
	};
}
