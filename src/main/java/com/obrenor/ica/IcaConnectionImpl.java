/*
 * Client for an ICA service that keeps one TCP socket from construction until close. The URL
 * constructor first parses host, port and query options into fields. Both request methods go
 * through requestDataPacket, which encodes the input map, writes one packet and reads one reply.
 * Each then decodes the reply pairs with the same encoding, into a flat map or into a list of
 * records.
 */
package com.obrenor.ica;

import com.obrenor.serviceframe.DataPacket;
import com.obrenor.serviceframe.NVRepository;
import com.obrenor.serviceframe.NameValuePair;
import com.obrenor.util.RegexUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IcaConnectionImpl implements IcaConnection {

	private String icaHost;
	
	private int icaPort;
	
	private int timeOut;
	
	private int version = 0;
	
	private String characterEncoding;
	
	private static Log log = LogFactory.getLog(IcaConnectionImpl.class);
	
	private Socket sckClient = null;
	
	/**
	 * Connects straight to host and port: version stays 0, no encoding is set and no read timeout
	 * is applied.
	 */
	public IcaConnectionImpl(String icaHost, int icaPort) throws UnknownHostException, IOException {
		log.info("连接ICA服务：Host=[" + icaHost + "], raPort=[" + icaPort + "]");
		sckClient = new Socket(icaHost, icaPort);
	}
	
	/**
	 * @param icaUrl 格式如 ica://host:port/?version=2&characterEncoding=gbk&timeout=120
	 */
	public IcaConnectionImpl(String icaUrl) throws UnknownHostException, IOException {
		
		if(!RegexUtils.matches(icaUrl, "^ica://[^:]*:.*")) {
			throw new IOException("无效的ICA URL：" + icaUrl);
		}
		
		log.info("ICA服务：URL=[" + icaUrl + "]");
		
		parseIcaUrl(icaUrl);
		
		sckClient = new Socket(icaHost, icaPort);
		
		// timeout is in seconds and setSoTimeout takes milliseconds, so timeout=120 becomes
		// 120000; zero or a negative value leaves the socket default.
		if(timeOut > 0) sckClient.setSoTimeout(timeOut * 1000);
	}
	
	private void parseIcaUrl(String icaUrl) {

		icaHost = RegexUtils.exceptMatches(icaUrl, "^ica://|:.*");
		
		String icaPortStr = RegexUtils.exceptMatches(icaUrl, "^ica://.*:|/.*");
		icaPort = Integer.parseInt(icaPortStr);

		String icaPropertieStr = RegexUtils.exceptMatches(icaUrl, "^ica://.*:[^/]*/?\\??");
		Properties p = new Properties();
		if(icaPropertieStr != null) {
			String[] icaPropertieSet = icaPropertieStr.split("&");
			for(int i = 0; i < icaPropertieSet.length; i++) {
				String itemStr = icaPropertieSet[i].trim();
				int equalPos = itemStr.indexOf("=");
				// Items with no = or with an empty name (equalPos 0) are dropped, and a repeated
				// key keeps its last value.
				if(equalPos > 0) {
					p.setProperty(itemStr.substring(0, equalPos), itemStr.substring(equalPos + 1));	
				}
			}
		}
		
		//设置服务框架版本
		String versionStr = p.getProperty("version");
		if(versionStr != null) {
			version = Integer.parseInt(versionStr);
		}
		
		log.debug("IcaApi ServiceFrame版本 = [" + version + "]");
	
		//编码类型
		characterEncoding = p.getProperty("characterEncoding");
		
		//超时时间
		String timeout = p.getProperty("timeout");
		if(timeout != null) {
			timeOut = Integer.parseInt(timeout);
		}
	}
	
	public void close() {
		try {
			sckClient.close();
			log.debug("关闭IcaConnection连接");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-zero reply status is returned at once and out is left untouched; otherwise every pair
	 * is copied into out and 0 is returned. A name that repeats in the reply keeps only its last
	 * value.
	 */
	public long request(Map in, Map out) throws IOException {

		DataPacket receiveDataPacket = requestDataPacket(in);
		
		long status = receiveDataPacket.getStatus();
		if(status != 0) {
			return status;
		}
			
		NVRepository nvRepo = receiveDataPacket.getNVRepository();
		for(int i = 0; i < nvRepo.size(); i++) {
			NameValuePair nvPair = nvRepo.elementAt(i);
			String name = nvPair.getName();
			String value = null;
			if(characterEncoding != null) {
				value = new String(nvPair.getValue(), characterEncoding);
				log.debug("OUT(" + characterEncoding + "): [" + name + "]=[" + value + "]");
			} else {
				value = new String(nvPair.getValue());
				log.debug("OUT: [" + name + "]=[" + value + "]");
			}
			out.put(name, value);
		}
		
		return receiveDataPacket.getStatus();
	}

	/**
	 * NEXT_RESULT_TAG and TOTAL_TAG in in name the fields that open and close a record. If either
	 * is missing, the method returns 2 or 3 without contacting the server. When both are present,
	 * they are sent along with the rest of in.
	 */
	public long request(Map in, Collection out, PipeInteger total, Map sqlOut) throws IOException {
		
		String nextResultTag = (String) in.get("NEXT_RESULT_TAG");
		String totalTag = (String)in.get("TOTAL_TAG");
		
		if(nextResultTag == null) return 2;
		if(totalTag == null) return 3;
		
		DataPacket receiveDataPacket = requestDataPacket(in);
		
		long status = receiveDataPacket.getStatus();
		if(status != 0) {
			return status;
		}

		NVRepository nvRepo = receiveDataPacket.getNVRepository();
		
		Properties result = new Properties();
		for(int i = 0; i < nvRepo.size(); i++) {
			NameValuePair nvPair = nvRepo.elementAt(i);
			String name = nvPair.getName();
			String value;
			if(characterEncoding != null) {
				value = new String(nvPair.getValue(), characterEncoding);
				log.debug("OUT(" + characterEncoding + "): [" + name + "]=[" + value + "]");
			} else {
				value = new String(nvPair.getValue());
				log.debug("OUT: [" + name + "]=[" + value + "]");
			}

			// Each start tag opens a new record, and pairs before the first one go into the
			// initial record. With N as the start tag and T as the total tag, the reply N=a, X=1,
			// T=2, N=b, X=2, T=2 gives two records and a total of 2.
			if(name.equals(nextResultTag)) {
				result = new Properties();
				result.setProperty(nextResultTag, value);
			} else { 
				result.setProperty(name, value);
				// A record reaches out only when its total-tag pair arrives, so a record without
				// one is lost. total ends as the last such value, and a non-numeric value throws
				// NumberFormatException.
				if(name.equals(totalTag)) {
					out.add(result);
					total.setValue(Integer.parseInt(value));
				} else if(name.equals("SQL_RECORDS_COUNT") || name.equals("SQL_RECORDS_INDEX") || name.equals("SQL_SCRIPT_RUNTIME")) {
					sqlOut.put(name, value);
				}
			}
			
		}
		
		return receiveDataPacket.getStatus();
	}

	/**
	 * Every key and value of in must be a String or the casts fail. When an encoding is set, a
	 * null value fails at getBytes.
	 */
	private DataPacket requestDataPacket(Map in) throws IOException {

		Set entrySet = in.entrySet();
		Iterator it = entrySet.iterator();
		DataPacket sendDataPacket = new DataPacket(version);
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			if(characterEncoding != null) {
				byte[] valueBuf = value.getBytes(characterEncoding);
				sendDataPacket.getNVRepository().add(new NameValuePair(name, valueBuf));
				log.debug("IN(" + characterEncoding + "): [" + name + "]=[" + new String(valueBuf, characterEncoding) + "]");
			} else {
				sendDataPacket.getNVRepository().add(new NameValuePair(name, value));
				log.debug("IN: [" + name + "]=[" + value + "]");
			}
		}
		

		// One packet is written and one read back on the same socket, so calls on one connection
		// must not overlap. A read past the timeout throws SocketTimeoutException.
		sendDataPacket.serialize(sckClient.getOutputStream());
		boolean forceV2 = false;
		// Only version 2 sets forceV2 for DataPacket.getInstance; version 0 and any other value
		// pass false.
		if(version == 2) {
			forceV2 = true;
		}
		return DataPacket.getInstance(sckClient.getInputStream(), forceV2);
	}
}
