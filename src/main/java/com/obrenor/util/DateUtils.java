/*
 * Parses and formats dates in one local-time pattern, passing null through as null.
 */
package com.obrenor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	private static final String LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 按“yyyy-MM-dd HH:mm:ss”解析日期
	 * 
	 * @return 日期，为null或无法解析时返回null
	 */
	public static Date parseDateLongFormat(String date) {
		if (date == null) {
			return null;
		}
		try {
			// A new SimpleDateFormat is made per call because instances are not thread-safe;
			// unparseable text gives null rather than an exception.
			return new SimpleDateFormat(LONG_FORMAT).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 按“yyyy-MM-dd HH:mm:ss”格式化日期
	 */
	public static String getLongDateString(Date date) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(LONG_FORMAT).format(date);
	}
}
