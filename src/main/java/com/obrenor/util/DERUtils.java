/*
 * Hex conversions, a binary search over an ascending int array, and parsing of DER UTCTime and
 * GeneralizedTime strings; each method is static and independent.
 */
package com.obrenor.util;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.DERUTCTime;

public class DERUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * 字节数组转为小写十六进制字符串
	 */
	public static String BytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0x0F undoes sign extension: byte 0xAB (-85) shifted right gives -6,
			// masked to 0xA, so the output is "ab".
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static BigInteger HexStringToBigInteger(String hex) {
		return new BigInteger(hex, 16);
	}

	/**
	 * 在有序数组中查找第一个不小于value的元素
	 * 
	 * @return 该元素；都小于value时返回最后一个元素
	 */
	public static int lower_bound(int[] sorted, int value) {
		// sorted must be non-empty and ascending. For [1,3,5] with 4, mid 1 holds 3 < 4, so low
		// becomes 2 and the result is 5; with 9 the result is also 5.
		int low = 0;
		int high = sorted.length - 1;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (sorted[mid] < value) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return sorted[low];
	}

	/**
	 * 解析DER时间串
	 * 
	 * @param time
	 *            UTCTime（yyMMddHHmmssZ）或GeneralizedTime（yyyyMMddHHmmssZ）
	 * @param tag
	 *            DER标签：23（UTCTime）或24（GeneralizedTime）
	 * @return GMT时间
	 */
	public static Date StringToDate(String time, int tag) throws IOException {
		try {
			if (tag == DERTags.UTC_TIME) {
				return new DERUTCTime(time).getAdjustedDate();
			} else if (tag == DERTags.GENERALIZED_TIME) {
				return new DERGeneralizedTime(time).getDate();
			}
		} catch (ParseException e) {
			throw new IOException("invalid time: " + time);
		}
		// Reached for any tag other than UTCTime or GeneralizedTime.
		throw new IOException("not a time tag: " + tag);
	}
}
