/*
 * Encodes a status code and a list of name/value pairs as a length-prefixed big-endian packet and
 * parses such packets from a stream. The packet's version is kept in its NVRepository. It selects
 * the header form and how wide each pair's value length is. Versions 1 and 2 use a plain 4-byte
 * length, while version 3 sets that length's top bit and follows it with one version byte.
 * getLength gives the number of bytes serialize writes, and getInstance reads that layout back.
 */
package com.obrenor.serviceframe;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataPacket {

	private int m_status = 0;
	private NVRepository m_anvp;

	/**
	 * @return Returns the version.
	 */
	public int getVersion() {
		return m_anvp.getVersion();
	}
	/**
	 * @param version
	 *            The version to set.
	 */
	public void setVersion(int version) {
		this.m_anvp.setVersion(version);
	}

	static void int2bytes(int n, byte[] ab) {
		ab[3] = (byte) (0xff & n);
		ab[2] = (byte) ((0xff00 & n) >> 8);
		ab[1] = (byte) ((0xff0000 & n) >> 16);
		ab[0] = (byte) (((0xffffffff << 24) & n) >> 24);
	}

	static int byte2int(byte b) {
		// Reads the byte as unsigned, so -1 becomes 255.
		return b >= 0 ? (int) b : (256 + (int) b);
	}

	static int bytes2int(byte[] b) {
		return ((((b[0] & 0xff) << 8 | b[1] & 0xff) << 8 | b[2] & 0xff) << 8 | b[3] & 0xff);
	}

	public DataPacket(int version) {
		m_anvp = new NVRepository(version);
	}
	
	public void setStatus(int s) {
		m_status = s;
	}

	public int getStatus() {
		return m_status;
	}

	public NVRepository getNVRepository() {
		return m_anvp;
	}

	public void setNVRepository(NVRepository p) {
		m_anvp = p;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("Status: ").append(
				Integer.toHexString(m_status).toUpperCase()).append("\n");
		
		int iLimit = m_anvp.size();
		if (iLimit > 0) {
			for (int i = 0; i < iLimit; i++) {
				sb.append(m_anvp.elementAt(i).toString()).append("\n");
			}
		}
		return sb.toString();
	}

	public int serialize(OutputStream os) throws IOException {
		// The four extra bytes cover status and pair count; getSize also pushes this packet's
		// version into each pair.
		int nTotal = 4 + m_anvp.getSize(); // !!!!!! 判断是否大于2^31 !!!!!!
		if(nTotal > Integer.MAX_VALUE) throw new IllegalStateException();
		byte[] ab = new byte[4]; // 4个字节表示接收长度 
		
		int version = this.getVersion(); 
		if(version == 1 || version == 2){
			   int2bytes(nTotal, ab);
			}	else if(this.getVersion() == 3){ //新增版本号，版本号用一个字节标示
				// The length also counts the version byte, and the top header bit tells
				// getInstance that this byte follows.
				nTotal ++;
				int2bytes(nTotal, ab);
				ab[0] |= 0x80; //最高位设置为1，表示后面带有版本号字段
			}	else {	// 其余为不支持的协议版本
				throw new IOException("不支持的协议版本，Version=[" + version + "]。");
			}
		
		os.write(ab);
		
		if(this.getVersion() == 3) os.write(3); // 写入版本号字段
		
		NameValuePair.short2bytes(m_status, ab);
		os.write(ab, 0, 2);
		NameValuePair.short2bytes(m_anvp.size(), ab);
		os.write(ab, 0, 2);
		int iLast = m_anvp.size();
		for (int i = 0; i < iLast; i++) {
			NameValuePair nvp = m_anvp.elementAt(i);
			nvp.setVersion(this.getVersion());
			nvp.serialize(os);
		}
		// Returns the length without the flag bit and without the 4 header bytes themselves.
		return nTotal;
	}

	public static DataPacket getInstance(InputStream is, boolean forceV2)
			throws IOException, EOFException {
		DataPacket dp = new DataPacket(0);
		
		byte[] ab = new byte[8192];
		
		NameValuePair.read(is, ab, 0, 4);
		
		int nTotal = 0;
		// No version byte follows, so forceV2 alone decides between 2-byte and 4-byte value
		// lengths for every pair.
		if((ab[0] & 0x80) == 0){
			if (forceV2) {
				dp.setVersion(2);
			} else {
				dp.setVersion(1);
			}
			nTotal = bytes2int(ab);
		} else {
			byte[] bVersion = new byte[1];
			NameValuePair.read(is, bVersion, 0, 1);
			int version = byte2int(bVersion[0]);
			if(version == 3){
				dp.setVersion(version);
				// Clears the flag so the other 31 bits read as the length.
				ab[0] &= 0x7f;
				nTotal = bytes2int(ab);
			} else {
				throw new IOException("不支持的协议版本，Version=[" + version + "]。");
			}
		} 
		
        if(nTotal > Integer.MAX_VALUE) throw new IOException("接受数据包长度超过2G限制，Length=[" + nTotal + "]。");
        if (ab.length > nTotal) {
            ab = null;
            ab = new byte[nTotal];
        }
       
		NameValuePair.read(is, ab, 0, 2);
		dp.m_status = NameValuePair.bytes2short(ab);
		NameValuePair.read(is, ab, 0, 2);
		// Read as a signed short, so counts of 0x8000 or more come back negative and no pairs are
		// read.
		int nvl = NameValuePair.bytes2short(ab);
		for (int i = 0; i < nvl; i++) {
			NameValuePair nvp = NameValuePair.getInstance(is, dp.getVersion());
			dp.getNVRepository().add(nvp);
		}
		return dp;
	}
	
	public int getLength() throws IOException{
		int nTotal = 4 + m_anvp.getSize(); // !!!!!! 判断是否大于2^31 !!!!!!
		if(nTotal > Integer.MAX_VALUE) throw new IllegalStateException();

		int version = this.getVersion(); 
		if(version != 1 && version != 2){
			if(this.getVersion() == 3){ //新增版本号，版本号用一个字节标示
				nTotal ++;
			} else {	// 其余为不支持的协议版本
				throw new IOException("不支持的协议版本，Version=[" + version + "]。");
			}
		}
		// Adds the 4 header bytes: version 2 with one pair named "ab" holding 3 bytes gives a pair
		// of 11, nTotal 15, result 19.
		return nTotal + 4;
	}
	
	public static String getValue(String name, DataPacket dp) {
		String value = null;
        // Matching ignores case; only the first match counts, and an empty value returns null just
        // like a missing name.
        NVRepository nvInput = dp.getNVRepository().find(name);
        if (nvInput.size() == 0) {
            return null;
        }
        value = new String(nvInput.elementAt(0).getValue());
        if(value.length() <= 0) return null;
        return value;
    }
}
