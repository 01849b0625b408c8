package com.obrenor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {


	public static String replaceAllIgnoreCase(String str, String regex, String replacement) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);

		return matcher.replaceAll(replacement);
	}

	public static String replaceLastIgnoreCase(String str, String regex, String replacement) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);

		int pos = -1;
		while (matcher.find()) {
			pos = matcher.start();
		}

		if (pos == -1) {
			return str;
		}

		String head = str.substring(0, pos);
		String body = str.substring(pos);

		matcher = pattern.matcher(body);

		return new StringBuilder(head).append(matcher.replaceFirst(replacement)).toString();
	}

	public static String replaceFirstIgnoreCase(String str, String regex, String replacement) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);

		return matcher.replaceFirst(replacement);
	}

	public static String replaceLast(String str, String regex, String replacement) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);

		int pos = -1;
		while (matcher.find()) {
			pos = matcher.start();
		}

		if (pos == -1) {
			return str;
		}

		String head = str.substring(0, pos);
		String body = str.substring(pos);

		matcher = pattern.matcher(body);

		return new StringBuilder(head).append(matcher.replaceFirst(replacement)).toString();
	}

	public static boolean matchesIgnoreCase(String str, String regex) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);

		return matcher.matches();
	}

	public static boolean matches(String str, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);

		return matcher.matches();
	}

	public static String exceptMatches(String str, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);

		return matcher.replaceAll("");
	}

	public static String exceptMatchesIgnoreCase(String str, String regex) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);

		return matcher.replaceAll("");
	}




}
