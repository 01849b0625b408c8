/*
 * Thin helpers over java.util.regex that replace, test or delete pattern matches, most with a
 * case-insensitive twin. Each call compiles its pattern afresh, and replacement strings follow
 * Matcher rules, so $ and backslash are special in them.
 */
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
		// The loop leaves pos at the start of the last match, e.g. regex a in banana gives 5; -1
		// means no match.
		while (matcher.find()) {
			pos = matcher.start();
		}

		if (pos == -1) {
			return str;
		}

		// 在原串上从最后一次匹配处替换，保留其前文（后顾、边界）
		StringBuffer sb = new StringBuffer();
		// find(pos) resets the matcher and searches from pos, so appendReplacement copies all text
		// before pos unchanged and replaces only that match.
		matcher.find(pos);
		matcher.appendReplacement(sb, replacement);
		return matcher.appendTail(sb).toString();
	}

	public static String replaceFirstIgnoreCase(String str, String regex, String replacement) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);

		return matcher.replaceFirst(replacement);
	}

	/**
	 * Same as replaceLastIgnoreCase, but case-sensitive.
	 */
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

		// 在原串上从最后一次匹配处替换，保留其前文（后顾、边界）
		StringBuffer sb = new StringBuffer();
		matcher.find(pos);
		matcher.appendReplacement(sb, replacement);
		return matcher.appendTail(sb).toString();
	}

	public static boolean matchesIgnoreCase(String str, String regex) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);

		// matches requires the whole string to match, not just a part of it.
		return matcher.matches();
	}

	public static boolean matches(String str, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);

		return matcher.matches();
	}

	/**
	 * Deletes every match, e.g. exceptMatches("a1b22", "\d+") gives ab; LdapUtils cuts its URL
	 * apart this way.
	 */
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
