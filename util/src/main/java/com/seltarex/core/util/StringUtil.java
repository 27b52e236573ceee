package com.seltarex.core.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class StringUtil {
	
	/**
	 * @method StringUtil : md5Hash
	 * @param String
	 * @return String
	 * @description
	 * - method to hash the text to md5
	 */
	public static String md5Hash(String stringToConvert) throws NoSuchAlgorithmException {
	  MessageDigest m = MessageDigest.getInstance("MD5");
	  m.reset();
	  // Encoding as UTF-8 makes the same text hash the same whatever the platform default charset.
	  m.update(stringToConvert.getBytes(Charset.forName("UTF8")));
	  byte[] digest = m.digest();
	  // The 16-byte digest becomes 32 lowercase hex characters.
	  String result = new String(Hex.encodeHex(digest));
	  return result;
	}
	
	/**
	 * @method StringUtil : rightPadding
	 * @param String, int
	 * @return String
	 * @description
	 * - method to format text, for example: rightPadding("foo", 6) == "foo   "
	 */
	public static String rightPadding(String str, int num) {
	    // num must be positive or the format string is invalid and throws. Longer strings are
	    // returned without truncation.
	    return String.format("%1$-" + num + "s", str);
	}
	
}
