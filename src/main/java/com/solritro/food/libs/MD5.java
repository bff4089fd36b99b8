package com.solritro.food.libs;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string, as 32 lower-case hex characters.
 */
public class MD5 {

	/**
	 * The string is digested as UTF-8 bytes; null digests as the text "null".
	 */
	public static String md5(String pStr) {
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(("" + pStr).getBytes("UTF-8"));
			for (byte b : digest) {
				// & 0xff makes a negative byte print as two hex digits, e.g. -1 as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If MD5 or UTF-8 were unavailable the result would be empty. Java always provides both.
		return sb.toString();
	}
}
