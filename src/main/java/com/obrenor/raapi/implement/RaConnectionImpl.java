package com.obrenor.raapi.implement;

import com.obrenor.raapi.RaConnection;
import com.obrenor.raapi.info.PipeInteger;
import com.obrenor.serviceframe.DataPacket;
import com.obrenor.serviceframe.NVRepository;
import com.obrenor.serviceframe.NameValuePair;
import com.obrenor.util.RegexUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RaConnectionImpl implements RaConnection {
	private static Log log = LogFactory.getLog(RaConnectionImpl.class);
	private Socket sckClient = null;

	/**
	 * Defaults to 3 unless the URL sets version; it builds each outgoing packet and is set on each
	 * reply, and a value of 2 forces the version-2 reader.
	 */
	private int version = 3;
	private String characterEncoding = null;

	private String icaHost;
	private int icaPort;
	private int timeOut;

	public RaConnectionImpl() throws UnknownHostException, IOException {
		log.info("使用默认服务配置：raHost=[127.0.0.1], raPort=[5501]");
		sckClient = new Socket("127.0.0.1", 5501);
	}

	public RaConnectionImpl(String icaUrl) throws UnknownHostException,
			IOException {

		if (!RegexUtils.matches(icaUrl, "^ica://[^:]*:.*")) {
			throw new IOException("无效的ICA URL：" + icaUrl);
		}

		log.info("ICA服务：URL=[" + icaUrl + "]");

		parseIcaUrl(icaUrl);

		sckClient = new Socket(icaHost, icaPort);
		// timeOut is in seconds; zero or less leaves no read timeout set on the socket.
		if (timeOut > 0) {
			sckClient.setSoTimeout(timeOut * 1000);
		}
	}

	public RaConnectionImpl(String raHost, int raPort, int timeOut)
			throws UnknownHostException, IOException {
		sckClient = new Socket(raHost, raPort);
		// Seconds become milliseconds, so 30 gives 30000; per Socket.setSoTimeout, 0 means wait
		// forever.
		sckClient.setSoTimeout(timeOut * 1000);
	}

	private void parseIcaUrl(String icaUrl) {

		// ica://ica-host:2222, 主机名
		icaHost = RegexUtils.exceptMatches(icaUrl, "^ica://|:.*");

		// ica://ica-host:2222, 端口
		String icaPortStr = RegexUtils.exceptMatches(icaUrl, "^ica://.*:|/.*");
		icaPort = Integer.parseInt(icaPortStr);

		// ica://ica-host:2222/version=3&key1=properties1,
		// 与RaApi服务器相关的属性定义
		String icaPropertieStr = RegexUtils.exceptMatches(icaUrl,
				"^ica://.*:[^/]*/?\\??");
		Properties p = new Properties();

		if (icaPropertieStr != null) {
			String[] icaPropertieSet = icaPropertieStr.split("&");

			for (int i = 0; i < icaPropertieSet.length; i++) {
				String itemStr = icaPropertieSet[i].trim();
				int equalPos = itemStr.indexOf("=");

				// Only the first '=' splits an item, and items with no '=' or an empty name are
				// skipped: "version=2&bad&=x&k=a=b" yields version=2 and k=a=b.
				if (equalPos > 0) {
					p.setProperty(itemStr.substring(0, equalPos), itemStr
							.substring(equalPos + 1));
				}
			}
		}

		// RaApi服务器使用的ServiceFrame版本
		String versionStr = p.getProperty("version");
		if (versionStr != null) {
			version = Integer.parseInt(versionStr);
		}
		log.debug("RaApi ServiceFrame版本 = [" + version + "]");

		// ica://ica-host:2222/version=3&characterEncoding=GBK, characterEncoding属性指定RaApi服务器使用的字符集
		characterEncoding = p.getProperty("characterEncoding");
	}

	public void close() {
		try {
			sckClient.close();
			log.debug("关闭RaConnection连接");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the reply status. A non-zero status returns at once and leaves out untouched, while
	 * 0 decodes every reply pair into out, where a repeated name keeps its last value.
	 */
	public long request(Properties in, Properties out) throws IOException {
		DataPacket receiveDataPacket = requestDataPacket(in);
		receiveDataPacket.setVersion(version);

		long status = receiveDataPacket.getStatus();
		if (status != 0) {
			return status;
		}

		NVRepository nvRepo = receiveDataPacket.getNVRepository();

		for (int i = 0; i < nvRepo.size(); i++) {
			NameValuePair nvPair = nvRepo.elementAt(i);
			String name = nvPair.getName();
			String value = null;

			if (characterEncoding != null) {
				value = new String(nvPair.getValue(), characterEncoding);
				log.debug("OUT(" + characterEncoding + "): [" + name + "]=["
						+ value + "]");
			} else {
				value = new String(nvPair.getValue());
				log.debug("OUT: [" + name + "]=[" + value + "]");
			}

			out.setProperty(nvPair.getName(), value);
		}

		return receiveDataPacket.getStatus();
	}

	/**
	 * Splits the reply into records. A pair named by in's NEXT_RESULT_TAG starts a new record and
	 * later pairs join it. The pair named by TOTAL_TAG adds the record to out and sets total. With
	 * tags ROW and CNT, the reply ROW=1, NAME=a, CNT=2, ROW=2, NAME=b, CNT=2 gives two records and
	 * total 2.
	 */
	public long request(Properties in, Collection out, PipeInteger total,
			Properties sqlOut) throws IOException {

		String nextResultTag = in.getProperty("NEXT_RESULT_TAG");
		String totalTag = in.getProperty("TOTAL_TAG");

		// Missing tags return 2 or 3 before anything is sent; otherwise both tag properties go to
		// the server along with the rest of in.
		if (nextResultTag == null) {
			return 2;
		}

		if (totalTag == null) {
			return 3;
		}

		DataPacket receiveDataPacket = requestDataPacket(in);
		receiveDataPacket.setVersion(version);

		long status = receiveDataPacket.getStatus();
		if (status != 0) {
			return status;
		}

		NVRepository nvRepo = receiveDataPacket.getNVRepository();
		Properties result = new Properties();

		for (int i = 0; i < nvRepo.size(); i++) {
			NameValuePair nvPair = nvRepo.elementAt(i);
			String name = nvPair.getName();
			String value;

			if (characterEncoding != null) {
				value = new String(nvPair.getValue(), characterEncoding);
				log.debug("OUT(" + characterEncoding + "): " + name + "="
						+ value);
			} else {
				value = new String(nvPair.getValue());
				log.debug("OUT: " + name + "=" + value);
			}

			if (name.equals(nextResultTag)) {
				result = new Properties();

				result.setProperty(nextResultTag, value);

			} else {
				result.setProperty(name, value);

				if (name.equals(totalTag)) {
					out.add(result);

					total.setValue(Integer.parseInt(value));

				} else if (name.equals("SQL_RECORDS_COUNT")
						|| name.equals("SQL_RECORDS_INDEX")
						|| name.equals("SQL_SCRIPT_RUNTIME")) {

					// These SQL values also stay in the current record, since they were added to
					// it just above.
					sqlOut.setProperty(name, value);
				}
			}
		}

		return receiveDataPacket.getStatus();

	}

	/**
	 * One pair per property of in is written to the socket before the reply is read, and reading
	 * blocks up to the read timeout if one was set.
	 */
	private DataPacket requestDataPacket(Properties in) throws IOException {
		Enumeration names = in.propertyNames();

		// net put
		DataPacket sendDataPacket = new DataPacket(version);

		for (int i = 0; i < in.size(); i++) {
			String name = (String) names.nextElement();
			String value = in.getProperty(name);

			if (characterEncoding != null) {
				byte[] valueBuf = value.getBytes(characterEncoding);

				sendDataPacket.getNVRepository().add(
						new NameValuePair(name, valueBuf));

				log.debug("IN(" + characterEncoding + "): [" + name + "]=["
						+ new String(valueBuf, characterEncoding) + "]");

			} else {
				sendDataPacket.getNVRepository().add(
						new NameValuePair(name, value));

				log.debug("IN: [" + name + "]=[" + value + "]");
			}
		}

		sendDataPacket.serialize(sckClient.getOutputStream());

		boolean forceV2 = false;
		// Only version 2 forces the version-2 reply reader.
		if (version == 2) {
			forceV2 = true;
		}

		// net get
		return DataPacket.getInstance(sckClient
				.getInputStream(), forceV2);
	}
}
