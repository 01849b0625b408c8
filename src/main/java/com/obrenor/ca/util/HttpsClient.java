/*
 * Sends a login text and a digest as a form-encoded HTTPS POST to the gateway host named inside
 * the text, then maps the reply to an empty string, a reason, or null.
 */
package com.obrenor.ca.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * 经HTTPS向网关确认网关登录，信任网关证书按JVM默认的信任设置
 */
public class HttpsClient {

	/**
	 * 把登录原文和网关摘要交给网关确认
	 * 
	 * @param port
	 *            网关端口
	 * @param toSign
	 *            登录原文，其中的GIP=为网关地址
	 * @param signature
	 *            网关摘要
	 * @return 网关确认时为""，网关拒绝时为网关给出的原因，无法连接网关时为null
	 */
	public static String GetGIP(int port, String toSign, String signature) {
		// The last comma-separated item that starts with GIP= after trimming wins; for example
		// "U=a, GIP=gw" gives host gw.
		String gip = null;
		String[] items = toSign.split(",");
		for (int i = 0; i < items.length; i++) {
			if (items[i].trim().startsWith("GIP=")) {
				gip = items[i].trim().substring(4);
			}
		}
		HttpsURLConnection conn = null;
		try {
			conn = (HttpsURLConnection) new URL("https", gip, port, "/").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			OutputStream out = conn.getOutputStream();
			out.write(("toSign=" + URLEncoder.encode(toSign, "UTF-8") + "&signature="
					+ URLEncoder.encode(signature, "UTF-8")).getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Replies with code 400 or above are read from getErrorStream, which can return null,
			// hence the null check below.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reason = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0;) {
					reason.write(buf, 0, n);
				}
				in.close();
			}
			// Only a 200 with an empty body confirms the login; any other code with an empty body
			// yields "HTTP " plus the code, for example "HTTP 403".
			if (code == HttpsURLConnection.HTTP_OK && reason.size() == 0) {
				return "";
			}
			return reason.size() > 0 ? reason.toString("UTF-8") : "HTTP " + code;
		} catch (IOException e) {
			// Connection and read failures, including the 10-second timeouts, return null, which
			// keeps them distinct from a refusal.
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
