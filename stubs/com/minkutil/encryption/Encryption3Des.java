// Stand-in for the maker's com.minkutil.encryption library, which can't be had: real 3DES
// (javax.crypto DESede) with a key of this stand-in's own, shared with the server stand-in.
package com.minkutil.encryption;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption3Des {
	private static final SecretKeySpec KEY =
			new SecretKeySpec("stand-in page key 24 by.".getBytes(StandardCharsets.US_ASCII), "DESede");

	public static byte[] encrypt(byte[] data) {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	/** Returns null when the bytes are not a page encrypted with this key. */
	public static byte[] decrypt(byte[] data) {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
