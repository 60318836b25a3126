package tools.share.common;

import android.util.Base64;

public class BASE64Decoder {
	/**
	 * Decodes standard base64; line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decodeS(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
