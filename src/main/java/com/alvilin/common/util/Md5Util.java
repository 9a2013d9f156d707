/*
 * Computes MD5 digests of strings, files and streams, each rendered by toHex as uppercase hex;
 * every method prints any exception and returns null instead of throwing.
 */
package com.alvilin.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class Md5Util {
	/**
	 * Matches toHex output length: 16 digest bytes times two hex digits each; the field is public
	 * and not final.
	 */
	public static int md5Length = 32;

	/**
	 * 传入原始字符串，返回其md5字符串.
	 */
	public static String md5(String str) {
		String result = null;
		try {
			if (!StringUtil.isBlank(str)) {
				/**
				 * getBytes()未指定字符集,取系统默认字符集.
				 */
				MessageDigest alg = MessageDigest.getInstance("MD5");
				// With the platform default charset, the same non-ASCII text can hash differently
				// on devices whose default differs.
				byte[] b = str.getBytes();
				result = toHex(alg.digest(b));
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 将一个Md5诸转换成十六进制格式的字符串
	 * 
	 * @param byteData
	 * @return
	 */
	private static String toHex(byte[] byteData) {
		StringBuffer hexString = new StringBuffer();
		for (int intData : byteData) {
			// Java bytes are signed, so adding 256 maps -1 to 255, which then yields digits F and
			// F.
			if(intData < 0){
				intData = 256 + intData;
			}
			// Splitting into high and low nibble keeps the leading zero: 10 gives 10/16=0 and
			// 10%16=10, producing 0A.
			hexString.append((Integer.toHexString(intData / 16) + Integer.toHexString(intData % 16)).toUpperCase());
		}
		return hexString.toString();
	}

	public static String md5File(File file) {
		String hashStr = null;
		try {
			// A null file skips hashing and returns null.
			if (file != null) {
				byte[] buffer = new byte[4 * 1024];
				InputStream is = null;
				try {
					is = new FileInputStream(file);
					MessageDigest digester = MessageDigest.getInstance("MD5");
					int len;
					while ((len = is.read(buffer)) > 0) {
						digester.update(buffer, 0, len);
					}
					byte[] digest = digester.digest();
					hashStr = toHex(digest);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					FileUtil.closeQuietly(is);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashStr;
	}
	
	/**
	 * The stream is closed in the finally block in every case, so callers must not reuse it
	 * afterwards.
	 */
	public static String md5Stream(InputStream is){
		String hashStr = null;
		try {
			if (is != null) {
				byte[] buffer = new byte[4 * 1024];
				MessageDigest digester = MessageDigest.getInstance("MD5");
				int len;
				while ((len = is.read(buffer)) > 0) {
					digester.update(buffer, 0, len);
				}
				byte[] digest = digester.digest();
				hashStr = toHex(digest);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.closeQuietly(is);
		}
		return hashStr;
	}
}
