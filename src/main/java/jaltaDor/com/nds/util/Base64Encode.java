package jaltaDor.com.nds.util;

/**
 * Standard Base64 (with padding) of bytes, on one line.
 */
public class Base64Encode {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

}
