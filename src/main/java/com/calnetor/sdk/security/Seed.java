/*
 * Encrypts byte arrays with the SEED block cipher from Bouncy Castle. Every 16-byte block is
 * encrypted on its own under the same key, with no chaining between blocks. encrypt uses the
 * class's defaultKey; encryptWithKey uses the first 16 bytes of the key it is given.
 */
package com.calnetor.sdk.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class Seed {

	public static byte[] encrypt(byte[] message) throws IOException {
		return encryptWithKey(message, defaultKey);
	}

	/**
	 * Zero-fills the last partial block, so the output length is the input length rounded up to a
	 * multiple of 16. For example, 20 bytes become blocks 0-15 and 16-19 plus 12 zeros, giving 32
	 * bytes. An empty message gives an empty array. A key shorter than 16 bytes makes KeyParameter
	 * throw.
	 */
	public static byte[] encryptWithKey(byte[] message, byte[] key) throws IOException{
		SEEDEngine engine = new SEEDEngine();
		byte[] msgPadded = new byte[16];
		byte[] msgEncrypted = new byte[16];
		ByteArrayOutputStream align16Buffer = new ByteArrayOutputStream();

		engine.init(true, new KeyParameter(key, 0, 16));

		for(int index = 0;index < message.length; index += 16){

			// Clearing the buffer on every pass keeps bytes from the previous block out of a short
			// final block.
			for(int pad = 0;pad < 16;pad++){
				msgPadded[pad] = 0;
			}
			System.arraycopy(
					message, index, msgPadded, 0, message.length - index > 16 ? 16 : message.length - index);

			engine.processBlock(msgPadded, 0, msgEncrypted, 0);
			align16Buffer.write(msgEncrypted);
		}

		return align16Buffer.toByteArray();
	}

	private static byte[] defaultKey = {
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0
	};
}
