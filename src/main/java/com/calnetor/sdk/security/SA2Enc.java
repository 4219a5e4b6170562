/*
 * Turns a string into text in four steps: gzip-compress its bytes, encrypt them with Seed under a
 * 16-byte key, Base64-encode the result, then insert the key into it after the 17th character.
 * encode fixes the charset to UTF-8. The private helper pads keys shorter than 16 bytes with the
 * first characters of paddingKey. A null argument returns an empty string, and exceptions are
 * printed rather than thrown.
 */
package com.calnetor.sdk.security;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class SA2Enc {

	private static String paddingKey = "PLACEHOLDER0";

	public static String encode(String in, String key) {
		return encodeWithCharset(in, key, "UTF-8");
	}


    private static String encodeWithCharset(String in, String key, String charset) {
   	String result = "";
   	if ((in == null) || key == null || charset == null) {
   	    return "";
   	}

	// pad short keys up to 16 bytes
	if(key.getBytes().length < 16){
		// A 10-byte key gets the first 6 characters of paddingKey appended, reaching 16 bytes.
		// Longer keys are kept as they are; Seed reads only their first 16 bytes. getBytes() here
		// uses the platform default charset.
		key = key+paddingKey.substring(0, 16 - key.getBytes().length);
	}

   	try {
   	    ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
   	    GZIPOutputStream gzipOutput = new GZIPOutputStream(byteArrayOutput);

   	    BufferedOutputStream writer = new BufferedOutputStream(gzipOutput);
		writer.write(in.getBytes(charset));
   	    // Closing the writer flushes it and closes the gzip stream, which writes the gzip trailer.
   	    // The buffer has to be read after this point or the compressed data would be incomplete.
   	    writer.close();

   	    byteArrayOutput.close();

   	    byte[] encryptedSource = key == null ? Seed.encrypt(byteArrayOutput.toByteArray())
    			: Seed.encryptWithKey(byteArrayOutput.toByteArray(), key.getBytes());
    	result = Base64.encode(encryptedSource);
    	// the key is embedded after the first 17 characters of the encoded output
    	result = result.substring(0,17)+key+result.substring(17);
   	} catch (Exception e) {
   	    e.printStackTrace();
   	}
   	return result;
	}
}
