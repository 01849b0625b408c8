/*
 * Translates error codes into messages from a bundled XML resource. Each param element's name and
 * value attributes are loaded into a static Properties map shared by all instances. Codes are
 * converted to upper-case hex, with negative codes masked to their low 16 bits.
 */
package com.obrenor.raapi.dictionary;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 错误码字典
 * 
 * 
 */
public class ICADictionary {
	private static Properties errorDictionary = new Properties();
	/**
	 * The flag is volatile so that the unsynchronized checks in getMessage see the map only after
	 * it is fully loaded.
	 */
	private static volatile boolean init = false;

	private static synchronized void initDictionary() {
		// Re-checked under the lock so that concurrent first callers load the resource only once.
		if (init) {
			return;
		}
		InputStream in = ICADictionary.class
				.getResourceAsStream("/com/obrenor/raapi/dictionary/ICADictionary.xml");

		Document doc = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// 不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(in);

		} catch (Exception e) {
			e.printStackTrace();
		}

		NodeList nl = doc.getElementsByTagName("param");
		for (int i = 0; i < nl.getLength(); i++) {
			Element element = (Element) nl.item(i);
			String key = element.getAttribute("name");
			String value = element.getAttribute("value");
			errorDictionary.setProperty(key, value);
		}

		init = true;
	}

	public String getHexCode(long errorCode) {
		// Negative codes keep their low 16 bits: -1 becomes 0xFFFF, giving "FFFF". 255 stays
		// positive and gives "FF".
		return Long.toHexString(errorCode < 0 ? 0xFFFF & errorCode : errorCode)
				.toUpperCase();
	}

	public long getLongCode(String hexCode) {
		long errorCode = Long.valueOf(hexCode, 16);

		// Always yields zero or a negative number. "FFFF" is 65535, and -65535 & 0xFFFF is 1,
		// which returns -1. "FF" returns -65281.
		return -(-errorCode & 0xFFFF);
	}

	public String getMessage(long errorCode) {

		if (!init) {
			initDictionary();
		}

		return getMessage(Long.toHexString(
				errorCode < 0 ? 0xFFFF & errorCode : errorCode).toUpperCase());
	}

	public String getMessage(String hexError) {
		if (!init) {
			initDictionary();
		}
		// The key is upper-cased so it matches the hex form that getMessage(long) builds.
		String message = errorDictionary.getProperty(hexError.toUpperCase());

		return message == null ? "未指定错误" : message;
	}

}
