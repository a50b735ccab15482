/*
 * Encrypts and decrypts text and files with triple DES in CBC mode with PKCS5 padding under one
 * fixed key and IV, carrying the ciphertext as Base64 text. encode and decode work on strings, the
 * file methods read whole files through getFileByte, and the folder methods walk a directory tree
 * and rewrite each matching file in place. Every method builds a fresh key and Cipher, so calls
 * share only the Base64 codec.
 */
package com.lorrazo.cclebook.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class Des3Utils {
	/**
	 * Its bytes form the CBC IV, which for DESede must be exactly eight bytes and must be the same
	 * for encrypting and decrypting.
	 */
	private static final String iv = "23456789";
	private static final String encoding = "utf-8";
	/**
	 * Read with getBytes in the platform charset; DESedeKeySpec uses the first 24 bytes and throws
	 * InvalidKeyException if there are fewer.
	 */
	private static final String secretKey = "SECRET_KEY_PLACEHOLDER_000000";
	/**
	 * The plain text is encoded as UTF-8 before encryption, and the Base64 output is returned as a
	 * UTF-8 string.
	 */
	public static String encode(String plainText) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes());
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Key deskey = keyfactory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
		cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
		byte[] encryptData = cipher.doFinal(plainText.getBytes(encoding));
		encryptData = SingleBase64.instance.encode(encryptData);
		return new String(encryptData,encoding);
	}

	/**
	 * Reverses encode: Base64 text to bytes, decrypt, then read as UTF-8; input that was not made
	 * with the same key and IV makes doFinal throw.
	 */
	public static String decode(String encryptText) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes());
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Key deskey = keyfactory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, deskey, ips);
		byte[] b = SingleBase64.instance.decode(encryptText.getBytes());
		byte[] decryptData = cipher.doFinal(b);
		return new String(decryptData, encoding);
	}
	/**
	 * Same as encode, but it encrypts the file's raw bytes, so no charset is applied to the input.
	 */
	public static String encodeFile(File file) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes());
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Key deskey = keyfactory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
		cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
		byte[] encryptData = cipher.doFinal(getFileByte(file));
		encryptData = SingleBase64.instance.encode(encryptData);
		return new String(encryptData,encoding);
	}

	/**
	 * Expects the file to hold Base64 text as written by encodeFile or encodeFolder, and returns
	 * the decrypted bytes read as UTF-8.
	 */
	public static String decodeFile(File file) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes());
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Key deskey = keyfactory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, deskey, ips);
		byte[] b = SingleBase64.instance.decode(getFileByte(file));
		byte[] decryptData = cipher.doFinal(b);
		return new String(decryptData, encoding);
	}
	/**
	 * Allocates an array of the file's length, passes it to a single read call, then closes the
	 * stream.
	 */
	public static byte[] getFileByte(File file) throws IOException {
		FileInputStream inputFile = new FileInputStream(file);
		byte[] bytes = new byte[(int) file.length()];
		inputFile.read(bytes);
		inputFile.close();
		return bytes;
	}
	/**
	 * Recurses into subfolders and rewrites in place each file whose lower-cased name contains
	 * htm, such as .html or .xhtml. Running it twice encrypts twice, so decodeFolder would then
	 * have to run twice as well.
	 */
	public static void encodeFolder(File fileFolder) throws Exception {
		for(File f: fileFolder.listFiles()) {
			if(f.isDirectory()) {
				encodeFolder(f);
			} else {
				if(f.getName().toLowerCase().indexOf("htm") > -1) {
					byte[] buffer = Des3Utils.encodeFile(f).getBytes(encoding);
					FileOutputStream out = new FileOutputStream(f.getAbsolutePath());
					out.write(buffer);
					out.close();
				}
			}
		}
	}
	/**
	 * Inverse of encodeFolder with the same name filter; if decryption throws, the walk stops and
	 * files already rewritten stay decoded.
	 */
	public static void decodeFolder(File fileFolder) throws Exception {
		for(File f: fileFolder.listFiles()) {
			if(f.isDirectory()) {
				decodeFolder(f);
			} else {
				if(f.getName().toLowerCase().indexOf("htm") > -1) {
					byte[] buffer = Des3Utils.decodeFile(f).getBytes(encoding);
					FileOutputStream out = new FileOutputStream(f.getAbsolutePath());
					out.write(buffer);
					out.close();
				}
			}
		}
	}
	
	/**
	 * Like decodeFile, but returns the decrypted bytes as a stream with no charset conversion.
	 */
	public static InputStream decodeFileToStream(File file) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes());
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Key deskey = keyfactory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, deskey, ips);
		byte[] b = SingleBase64.instance.decode(getFileByte(file));
		byte[] decryptData = cipher.doFinal(b);
		return new ByteArrayInputStream(decryptData);
	}
	
	/**
	 * Holder class, so the one shared Base64 codec is created when it is first used.
	 */
	private static class SingleBase64 {
		private static final Base64 instance = new Base64();
	}
	/**
	 * Decrypts one fixed local folder in place.
	 */
	public static void main(String[] args) throws Exception {
		
		File file = new File("C:\\Users\\Administrator\\Desktop\\cclebook\\b898bccc-fd5c-4fbb-9724-e6850523c7e4");
		decodeFolder(file);
		
	}
}
