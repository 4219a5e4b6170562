package com.calnetor.sdk.security;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The SEED block cipher (RFC 4269), handed on to Bouncy Castle's SEEDEngine. The round keys are
 * derived by the engine, so roundKey carries the 16 key bytes from keySchedule to encryptBlock.
 */
public class seedx {

	public static void keySchedule(int[] roundKey, byte[] key) {
		for (int i = 0; i < 4; i++) {
			roundKey[i] = ((key[i * 4] & 0xFF) << 24) | ((key[i * 4 + 1] & 0xFF) << 16)
					| ((key[i * 4 + 2] & 0xFF) << 8) | (key[i * 4 + 3] & 0xFF);
		}
	}

	public static void encryptBlock(byte[] in, int[] roundKey, byte[] out) {
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) (roundKey[i / 4] >>> (24 - (i % 4) * 8));
		}
		SEEDEngine engine = new SEEDEngine();
		engine.init(true, new KeyParameter(key));
		engine.processBlock(in, 0, out, 0);
	}
}
