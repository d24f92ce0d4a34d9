package com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.util;

/**
 * Base64 encoding of receipt data.
 */
public class Base64 {

	/**
	 * Encodes the bytes as a single line of Base64, with no line breaks (receipt fields are joined
	 * by spaces).
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
