package tools.share.common;

import android.util.Base64;

public class BASE64Encoder {
	/**
	 * Standard base64 with padding, on one line.
	 */
	public static String encodeS(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
