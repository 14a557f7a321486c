package ch.nzz.ebalance.helpers.billing;

/**
 * Base64 text of bytes in one line (no line breaks).
 */
public class Base64 {

	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}
