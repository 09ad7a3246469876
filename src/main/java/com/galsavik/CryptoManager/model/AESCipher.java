package com.galsavik.CryptoManager.model;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts a payload with a fresh random AES key. The IV travels in front of
 * the ciphertext, so the key alone is enough to decrypt.
 */
public class AESCipher {
	private static final int AES_KEYSIZE = 256;
	private static final int IV_SIZE = 16;
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private Key aesKey;

	public AESCipher() throws NoSuchAlgorithmException {
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(AES_KEYSIZE);
		aesKey = keyGen.generateKey();
	}

	public Key getAESKey() {
		return aesKey;
	}

	public void setAESKey(Key key) {
		aesKey = key;
	}

	/**
	 * @return IV || AES ciphertext of the whole file
	 */
	public byte[] encrypt(String fileName) throws IOException, GeneralSecurityException {
		byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(Files.readAllBytes(Paths.get(fileName)));

		byte[] result = new byte[IV_SIZE + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_SIZE);
		System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
		return result;
	}

	/**
	 * @param data - IV || AES ciphertext, as made by encrypt
	 * @param out - receives the plaintext
	 */
	public void decrypt(byte[] data, OutputStream out) throws IOException, GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(data, 0, IV_SIZE));
		out.write(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE));
		out.flush();
	}
}
