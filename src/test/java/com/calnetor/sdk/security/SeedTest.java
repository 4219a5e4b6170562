/*
 * Checks Seed.encryptWithKey on one 16-byte block against a published test vector. BigInteger with
 * signum 1 reads the cipher bytes as unsigned, and %032X keeps any leading zeros.
 */
package com.calnetor.sdk.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;

public class SeedTest {

	@Test
	public void encryptsTheRfc4269Vector() throws Exception {
		byte[] plain = new byte[16];
		for (int i = 0; i < 16; i++) {
			plain[i] = (byte) i;
		}
		byte[] cipher = Seed.encryptWithKey(plain, new byte[16]);
		assertEquals("5EBAC6E0054E166819AFF1CC6D346CDB", String.format("%032X", new BigInteger(1, cipher)));
	}
}
