/*
 * Opens ICA connections. Given several URLs, it tries them in random order, drops each one that
 * fails and returns the first that opens. Given a single URL, it connects with no fallback.
 */
package com.obrenor.ica;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ICA服务管理器
 * 
 */
public class IcaManager {
	
	private static Log log = LogFactory.getLog(IcaManager.class);

	public static synchronized IcaConnection getConnection(String urls[]) throws IcaUnavailable {
		
		IcaConnection icaConnection = null;
		
		Vector v = new Vector(urls.length);
		for (int i = 0; i < urls.length; i++) {
			v.add(urls[i]);
		}
		int range = v.size();
		
		Random randrom = new Random();
		
		while (v.size() > 0) {

			// range always equals v.size(), and the absolute value of a remainder is below range,
			// so with 3 URLs the index is 0, 1 or 2.
			int randIndex = Math.abs(randrom.nextInt() % range);
			String icaUrl = (String) v.elementAt(randIndex);
			try {
				icaConnection = new IcaConnectionImpl(icaUrl);
				log.debug("连接[" + icaUrl + "]成功");
				return icaConnection;
			} catch (Exception e) {
				log.warn("无效ICA连接：IcaUrl=[" + icaUrl + "]，Exception=[" + e.getMessage() + "]");
				v.remove(randIndex);
				range = v.size();
			}
		}

		throw new IcaUnavailable("没有有效的ICA服务");
	}

	public static synchronized IcaConnection getConnection(String icaUrl) throws UnknownHostException, IOException {
		return new IcaConnectionImpl(icaUrl);
	}
}
