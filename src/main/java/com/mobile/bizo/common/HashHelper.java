/*
 * Computes lowercase hex digests: MD5 of a file read in 64 KiB chunks, and MD5 or SHA-256 of a
 * string's bytes. Each method returns null if the digest algorithm is unavailable. Each result is
 * zero-padded to the full digest width.
 */
package com.mobile.bizo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {
	public static String calculateMD5(File updateFile) throws IOException {
		MessageDigest digest;
		
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		
		// Opened before the try, so a failure to open propagates and there is nothing to close.
		InputStream is = new FileInputStream(updateFile);
		byte[] buffer = new byte[64 * 1024];
		int read = 0;
		
		try {
			// read returns -1 at end of file, which ends the loop.
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			
			byte[] md5sum = digest.digest();
			// Signum 1 keeps a digest whose first byte has its high bit set from becoming
			// negative.
			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);
			
			// toString drops leading zeros, so a digest starting with byte 0x0a yields 31 chars;
			// padding restores 32.
			output = String.format("%32s", output).replace(' ', '0');
			
			return output;
		} finally {
			try {
				// A failure to close is swallowed so it can't replace the hash or an earlier
				// exception.
				is.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static String calculateMD5(String data) {
		MessageDigest digest;
		
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		
	    // getBytes uses the platform default charset.
	    digest.update(data.getBytes());
	    
	    byte[] messageDigest = digest.digest();
	    BigInteger number = new BigInteger(1, messageDigest);
	    // 16 bytes << 1 gives "%032x".
	    String md5 = String.format("%0" + (messageDigest.length << 1) + "x", number);
		
		return md5;
	}
	
	public static String calculateSHA256(String data) {
		MessageDigest digest;
		
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		
	    digest.update(data.getBytes());
	    
	    byte[] messageDigest = digest.digest();
	    BigInteger number = new BigInteger(1, messageDigest);
	    // 32 bytes << 1 gives "%064x", 64 hex chars.
	    String sha = String.format("%0" + (messageDigest.length << 1) + "x", number);
		
		return sha;
	}
}
