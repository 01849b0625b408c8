/*
 * Wraps JCA calls for hashing, symmetric key creation and storage, and single-shot encryption and
 * decryption. The string hash overloads turn text into bytes and delegate to the byte overloads,
 * which return the digest as a hex string built by DERUtils. A key from createSymmetricKey can be
 * written to a file with Java serialization and read back by recoverKeyObjectFromFile. It is then
 * passed to encrypt or decrypt, which pick the cipher from the key's own algorithm name.
 */
package com.obrenor.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class CipherUtils {



	public static void main(String[] args) {
		System.out.println(CipherUtils.md5("示例企业级证书"));
	}

	public static String md5(String plainText) {
		try {
			// GBK is fixed here, so non-ASCII text hashes differently than under UTF-8; if GBK is
			// unavailable the trace is printed and null is returned.
			return md5(plainText.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String md5(byte[] original) {
		MessageDigest msgDigest = null;
		try {
			msgDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 provider becomes an unchecked exception, so callers need no checked
			// handling.
			throw new IllegalStateException("System doesn't support MD5 algorithm.");
		}
		msgDigest.update(original);
		return DERUtils.BytesToHexString(msgDigest.digest());
	}

	public static String sha1(String plainText) {
		// Uses the platform default charset, unlike md5(String) which uses GBK, so results for
		// non-ASCII text depend on the JVM settings.
		return sha1(plainText.getBytes());
	}

	public static String sha1(byte[] original) {
		MessageDigest msgDigest = null;
		try {
			msgDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("System doesn't support SHA1 algorithm.");
		}
		msgDigest.update(original);
		return DERUtils.BytesToHexString(msgDigest.digest());
	}

	public static Key createSymmetricKey(String algorithm) throws NoSuchAlgorithmException {
		// A null algorithm falls back to AES; init supplies only randomness, so the key size is
		// the generator's default for that algorithm.
		algorithm = (algorithm == null) ? "AES" : algorithm;

		SecureRandom sr = new SecureRandom();
		KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
		keyGenerator.init(sr);
		return keyGenerator.generateKey();
	}

	public static void serializeKeyObjectToFile(String keyObjectFileName, String algorithm)
			throws NoSuchAlgorithmException, IOException {
		Key key = createSymmetricKey(algorithm);

		// The key is written as a serialized Java object, so it has to be read back with
		// ObjectInputStream, as recoverKeyObjectFromFile does.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(keyObjectFileName));
		out.writeObject(key);
		out.close();
	}

	public static Key recoverKeyObjectFromFile(String keyObjectFileName) throws FileNotFoundException, IOException,
			ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(keyObjectFileName));
		// The cast throws ClassCastException if the file holds a serialized object that is not a
		// Key.
		Key key = (Key) in.readObject();
		in.close();

		return key;
	}

	public static byte[] encrypt(byte[] inputBytes, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		// A bare algorithm name such as AES makes the provider apply its default mode and padding;
		// decrypt resolves the same name, so both sides get the same transformation for the same
		// key.
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());

		cipher.init(Cipher.ENCRYPT_MODE, key);

		return cipher.doFinal(inputBytes);
	}

	public static byte[] decrypt(byte[] encryptedBytes, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {

		Cipher cipher = Cipher.getInstance(key.getAlgorithm());

		cipher.init(Cipher.DECRYPT_MODE, key);

		return cipher.doFinal(encryptedBytes);
	}




}
