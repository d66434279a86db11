/*
 * Static helpers for AES encryption, MD5 hex digests and Base64 text. Each public method catches
 * every exception, logs it through Logger and returns a fallback instead of throwing. The three
 * cipher paths differ in where the key comes from: a key and IV derived with PBKDF2, a key and IV
 * given by the caller, or a fixed built-in key with the provider's default AES mode. decrypt hands
 * back its input on failure, so its callers cannot tell a failed decryption from a pass-through.
 */
package com.garmeria.common;

import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	
	/**
	 * Derives 384 bits (48 bytes) with PBKDF2-HMAC-SHA1 over 1000 iterations, using initVector as
	 * the salt. The first 32 bytes become the AES-256 key and the next 16 the CBC IV. The same
	 * three inputs always give the same ciphertext. Base64.DEFAULT wraps lines, so the newlines
	 * are stripped to return a single line.
	 */
	public static String encrypt(String plaintext, String passPhrase, String initVector) {
		try {
			byte[] key = new byte[32];
			byte[] iv = new byte[16];
			Key tmp = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(passPhrase.toCharArray(), initVector.getBytes("UTF-8"), 1000, 384));
			System.arraycopy(tmp.getEncoded(), 0, key, 0, 32);
			System.arraycopy(tmp.getEncoded(), 32, iv, 0, 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] b = cipher.doFinal(plaintext.getBytes("UTF-8"));
			return android.util.Base64.encodeToString(b, Base64.DEFAULT).replaceAll("\\n", "");
		} catch (Exception ex) {
			Logger.log(ex);
			return null;
		}
	}
	
	/**
	 * String.getBytes uses the platform default charset. Masking with 0xFF turns a negative byte
	 * such as -1 into 255 ("ff"). The loop pads to two digits, so 0x0A gives "0a" and the result
	 * is always 32 lowercase hex characters.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			StringBuilder hexString = new StringBuilder();
			for (byte b : digest.digest()) {
				String hex = Integer.toHexString(b & 0xFF);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (Exception ex) {
			Logger.log(ex);
			return "";
		}
	}
	
	/**
	 * The bytes of pass must be 16, 24 or 32 long and iv must be 16; otherwise init throws and
	 * null is returned.
	 */
	public static byte[] encryptAES(String plain, String pass, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pass.getBytes(), "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(plain.getBytes("UTF-8"));
		} catch (Exception ex) {
			Logger.log(ex);
			return null;
		}
	}
	
	/**
	 * A wrong key, IV or padding makes doFinal throw, and null is returned.
	 */
	public static byte[] decryptAES(byte[] data, String pass, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pass.getBytes(), "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception ex) {
			Logger.log(ex);
			return null;
		}
	}
	
	/**
	 * Unlike the three-argument encrypt, this keeps the line breaks from Base64.DEFAULT; decrypt
	 * decodes them.
	 */
	public static String encrypt(String data) {
		try {
			Key key = generateKey();
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] encryptedValue = c.doFinal(data.getBytes("utf-8"));
			return Base64.encodeToString(encryptedValue, Base64.DEFAULT);
		} catch (Exception ex) {
			Logger.log(ex);
			return null;
		}
	}
	
	/**
	 * On any failure the input comes back unchanged, so text that was never encrypted passes
	 * through as it is.
	 */
	public static String decrypt(String data) {
		try {
			Key key = generateKey();
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, key);
			byte[] decryptedValue64 = Base64.decode(data, Base64.DEFAULT);
			byte[] decryptedByteValue = c.doFinal(decryptedValue64);
			return new String(decryptedByteValue, "utf-8");
		} catch (Exception ex) {
			Logger.log(ex);
			return data;
		}
	}
	
	/**
	 * Both encrypt(String) and decrypt build their key here, so they stay paired only while this
	 * string is unchanged.
	 */
	private static Key generateKey() {
		String key = "YOUR_AES_KEY_16B";
		return new SecretKeySpec(key.getBytes(), "AES");
	}
}
