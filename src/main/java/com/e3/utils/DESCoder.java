/*
 * Encrypts and decrypts byte arrays with DES; each call builds its own Cipher and its own key from
 * the caller's bytes, so calls share no state.
 */
package com.e3.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with the given key bytes (the first 8 are used).
 */
public class DESCoder {

	private static final String ALGORITHM = "DES";

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key));
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, toKey(key));
		return cipher.doFinal(data);
	}

	private static SecretKey toKey(byte[] key) throws Exception {
		// DESKeySpec reads the first 8 bytes of key and throws InvalidKeyException when fewer than
		// 8 are given.
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(key));
	}
}
