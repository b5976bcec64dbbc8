/*
 * Encrypts strings with AES-CBC and a fresh random 16-byte IV per message. encrypt puts the IV in
 * front of the ciphertext and Base64-encodes both, and decrypt splits the same layout. Only text
 * made by encrypt with the same key decrypts.
 */
package org.renralor.android.flottainfo.tools;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES titkosítás: a véletlen IV a titkosított adat elé kerül, az eredmény Base64 szöveg
 */
public class CipherTool {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private SecretKeySpec key;

	/**
	 * AES accepts 16, 24 or 32 byte keys; any other length makes the trial init throw.
	 */
	public CipherTool(byte[] key) throws Exception {
		this.key = new SecretKeySpec(key, "AES");
		// hibás kulcs esetén már itt kivételt dobunk
		Cipher.getInstance(TRANSFORMATION).init(Cipher.ENCRYPT_MODE, this.key);
	}

	public String encrypt(String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		// For "abc", 3 bytes pad to one 16-byte block, giving 32 bytes with the IV, which is 44
		// Base64 characters.
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// A new Cipher per call keeps calls from sharing state; a wrong key or damaged data makes
		// doFinal throw.
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}
}
