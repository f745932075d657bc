/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as lowercase hex.
 */
package com.raldator.sdk.app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiCrypter {

	public static String encrypt(String input, String pwd, String iv) {

		byte[] encrypted = null;

		if (input == null || input.length() == 0) {
			return null;
		}

		try {
			// Key and IV are raw bytes in the platform charset; AES needs 16, 24 or 32 key bytes
			// and a 16-byte IV. Otherwise init throws, encrypted stays null and null is returned.
			IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
			SecretKeySpec skeySpec = new SecretKeySpec(pwd.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			encrypted = cipher.doFinal(input.getBytes("UTF-8"));
		} catch (Exception e) {
			e.getMessage();
		}
		return bytesToHex(encrypted);
	}

	public static String decrypt(String ciphertext, String pwd, String iv) {
		if (ciphertext == null || ciphertext.length() == 0) {
			return null;
		}
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
			SecretKeySpec skeySpec = new SecretKeySpec(pwd.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			byte[] decrypted = cipher.doFinal(hexToBytes(ciphertext));
			// Decodes with the platform default charset, while encrypt encodes the input as UTF-8.
			return new String(decrypted);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static String bytesToHex(byte[] b) {
		if (b == null) {
			return null;
		}
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;
			// Each byte becomes two lowercase digits: 0x0A gives 0a and 0xFF gives ff.
			ret = v < 16 ? ret + "0" + Integer.toHexString(v) : ret + Integer.toHexString(v);
		}
		return ret;
	}

	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() < 2) {
			return null;
		} else {
			// Reads consecutive pairs, so a trailing odd character is ignored; abc gives the
			// single byte 0xAB.
			int length = hex.length() / 2;
			byte[] ret = new byte[length];
			for (int i = 0; i < length; i++) {
				ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16);
			}
			return ret;
		}
	}
}
