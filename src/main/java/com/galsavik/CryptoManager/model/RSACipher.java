/*
 * Wraps RSA with PKCS#1 v1.5 padding: encrypt takes a public key and decrypt the matching private
 * key, each building a fresh Cipher per call, so an instance keeps no state between calls.
 */
package com.galsavik.CryptoManager.model;

import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * Encrypts small data, such as an AES key, with an RSA key pair.
 */
public class RSACipher {
	/**
	 * PKCS#1 v1.5 padding caps the input at the key size in bytes minus 11, so a 2048-bit key
	 * takes at most 245 bytes, ample for a 32-byte AES key.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public byte[] encrypt(byte[] data, RSAPublicKey key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public byte[] decrypt(byte[] data, RSAPrivateKey key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
