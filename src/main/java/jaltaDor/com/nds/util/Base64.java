package jaltaDor.com.nds.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of a text, for header and query values (file names, ids). The text is taken as UTF-8
 * and the result is one line without wrapping.
 */
public class Base64 {

	public static String encode(String str) {
		try {
			return Base64Encode.encode(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
