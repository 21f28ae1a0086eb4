/*
 * Turns short strings into Base64 AES-CBC ciphertext and back with one fixed key and IV, so equal
 * inputs give equal outputs. encrypt pads the text with spaces to whole 16-byte blocks because the
 * cipher adds no padding; decrypt leaves that padding for the caller to trim. Both share one
 * static Cipher, re-initialised for each call, and return an empty string when the cipher fails.
 */
package com.talvevia.kia.ao2014.object;

import com.lannetia.android.lib.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.restlet.engine.util.Base64;

public class EncryptionUtil {

	private static final String TAG = EncryptionUtil.class.getSimpleName();

	private static final String IV = "YOUR_AES_IV_16BY";
	private static final String KEY = "YOUR_AES_KEY_16B";

	/**
	 * Created in the static block; getCiher retries creation if that failed.
	 */
	private static Cipher cipher;
	private static IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());
	private static SecretKeySpec keyspec = new SecretKeySpec(KEY.getBytes(), "AES");

	static {
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.getLocalizedMessage());
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	public static String encrypt(String clearText) {
		Log.i(TAG, "encrypt(" + clearText + ")");

		String encrypted = "";
		// Example: 42 is padded to 16 bytes, giving one block whose Base64 form is 24 characters.
		byte[] bytes = encryptDecrypt(padString(clearText).getBytes(), Cipher.ENCRYPT_MODE);
		if (bytes != null) {
			encrypted = Base64.encode(bytes, false);
		}
		Log.i(TAG, "encrypted: " + encrypted);
		return encrypted;
	}

	public static String decrypt(String encryptedText) {
		Log.i(TAG, "decrypt(" + encryptedText + ")");

		String clearText = "";

		// Input whose decoded length is not a multiple of 16 makes doFinal throw
		// IllegalBlockSizeException, caught below, so the result is an empty string.
		byte[] bytes = encryptDecrypt(Base64.decode(encryptedText), Cipher.DECRYPT_MODE);

		if (bytes != null) {
			clearText = new String(bytes);
		}
		Log.i(TAG, "clear text: " + clearText);
		return clearText;
	}

	private static byte[] encryptDecrypt(byte[] bytes, int opMode) {

		byte[] result = null;
		
		Cipher cipher = getCiher();
		
		if (cipher != null) {
			try {
				// Initialised before every call because the Cipher is shared and switches between
				// encrypt and decrypt modes.
				cipher.init(opMode, keyspec, ivspec);
				result = cipher.doFinal(bytes);
			} catch (InvalidKeyException e) {
				Log.e(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				Log.e(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				Log.e(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (BadPaddingException e) {
				Log.e(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			}
		}

		return result;
	}

	// Pads with spaces to a multiple of the AES block size, as the cipher uses no padding
	private static String padString(String source) {
		char paddingChar = ' ';
		int size = 16;
		int x = source.getBytes().length % size;
		// Counts the bytes the text encodes to. A length that is already a multiple of 16 still
		// gets 16 spaces, so 3 bytes become 16 and 16 become 32.
		int padLength = size - x;

		for (int i = 0; i < padLength; i++) {
			source += paddingChar;
		}

		return source;
	}
	
	/**
	 * Returns null only when AES/CBC/NoPadding is unavailable, in which case encryptDecrypt
	 * returns null.
	 */
	private static Cipher getCiher() {
		
		if (cipher == null) {
			try {
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, e.getLocalizedMessage());
			} catch (NoSuchPaddingException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
		return cipher;
	}
}
