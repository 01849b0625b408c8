/*
 * Holds one name and a byte value and encodes them in order. First comes a 2-byte name length and
 * the name's bytes in the platform default charset. Next is a value length of 2 bytes for version
 * 1 or 4 bytes for versions 2 and 3, then the value itself. getSize predicts what serialize writes
 * and getInstance reads that layout back; all three throw IOException for any other version. The
 * static read helpers loop until all requested bytes arrive, since one InputStream.read may return
 * fewer.
 */
package com.obrenor.serviceframe;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NameValuePair {
	
	private int version = 0;
	private String m_strName;
	private byte[] m_value;

	/**
	 * @return Returns the version.
	 */
	public int getVersion() {
		return version;
	}
	/**
	 * @param version
	 *            The version to set.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	static void short2bytes(int n, byte[] ab) {
		// Keeps only the low 16 bits, big-endian: 258 gives {1, 2}.
		ab[1] = (byte) (0xff & n);
		ab[0] = (byte) ((0xff00 & n) >> 8);
	}

	static void int2bytes(int n, byte[] ab) {
		ab[3] = (byte) (0xff & n);
		ab[2] = (byte) ((0xff00 & n) >> 8);
		ab[1] = (byte) ((0xff0000 & n) >> 16);
		ab[0] = (byte) (((0xffffffff << 24) & n) >> 24);
	}

	static short bytes2short(byte[] b) {
		// The result is signed; getInstance masks it with 0xffff to get 0 to 65535.
		return (short) ((b[0] & 0xff) << 8 | b[1] & 0xff);
	}

	static int bytes2int(byte[] b) {
		return ((((b[0] & 0xff) << 8 | b[1] & 0xff) << 8 | b[2] & 0xff) << 8 | b[3] & 0xff);
	}

	public NameValuePair(String strName, byte[] value) {
		m_strName = strName;
		m_value = value;
	}

	public NameValuePair(String strName, String value) {
		this(strName, value.getBytes());
	}

	public NameValuePair(NameValuePair nvp) {
		// The value array is shared, not copied.
		this(nvp.m_strName, nvp.m_value);
	}

	public String getName() {
		return m_strName;
	}

	public void setName(String strName) {
		if (strName == null)
			throw new IllegalArgumentException();
		m_strName = strName;
	}

	public byte[] getValue() {
		return m_value;
	}

	public void setValue(byte[] value) {
		if (value == null)
			throw new IllegalArgumentException();
		m_value = value;
	}

	public void setValue(String strValue) {
		if (strValue == null)
			throw new IllegalArgumentException();
		setValue(strValue.getBytes());
	}

	public String toString() {
		//判断大字段，目前定义为超过5M才认为是大字段
		if(m_value.length > 5242880) return m_strName + "\t" + "大字段";
		else return m_strName + "\t" + new String(m_value);
	}

	int getSize() throws IOException {
		int n = 0;
		// Example: name "ab" with a 3-byte value gives 2+2+2+3 = 9 for version 1 and 2+2+4+3 = 11
		// for versions 2 and 3.
		if (version == 1) {
			n = 2 + (m_strName.getBytes()).length + 2 + m_value.length;
		} else if (version == 2 || version == 3) {
			n = 2 + (m_strName.getBytes()).length + 4 + m_value.length;
		} else {
			throw new IOException("不支持的协议版本，Version=[" + version + "]。");
		}
		
        if(n > Integer.MAX_VALUE) throw new IllegalStateException();
		return n;
	}

	int serialize(OutputStream os) throws IOException {
		byte[] ab = new byte[2];
		byte[] ab4 = new byte[4];
		byte[] ab2 = m_strName.getBytes();
		short2bytes(ab2.length, ab);
		os.write(ab);
		os.write(ab2);

		if (version == 1) {
			short2bytes(m_value.length, ab);
			os.write(ab);
			os.write(m_value);
			return 2 + ab2.length + 2 + m_value.length;
		} else if (version == 2 || version == 3) {
			int2bytes(m_value.length, ab4);
			os.write(ab4);
			os.write(m_value);
			return 2 + ab2.length + 4 + m_value.length;
		} else {
			throw new IOException("不支持的协议版本，Version=[" + version + "]。");
		}
	}

	static void read(InputStream is, byte[] out, int off, int nLen) throws IOException, EOFException {
		int nRtn = -1;
		
		if (nLen <= 0) 
			return;

		do 
		{
			// A short read is normal: the loop advances off and shrinks nLen until all bytes are
			// in, and end of stream before that raises EOFException.
			nRtn = is.read(out, off, nLen);
			if (nRtn == -1)
				throw new EOFException();
			off += nRtn;
			nLen -= nRtn;
		} while (nLen > 0);
	}

	private static byte[] readValue(InputStream is, int nLen) throws IOException, EOFException {
		// A 4-byte length with its top bit set arrives negative and is rejected here.
		if (nLen < 0)
			throw new IOException("数据长度无效，Length=[" + nLen + "]。");
		byte[] buf = new byte[8192];
		if (nLen <= buf.length) {
			byte[] out = new byte[nLen];
			read(is, out, 0, nLen);
			return out;
		}
		// Larger values are read in 8 KB chunks into a growing stream, so memory follows the bytes
		// actually received rather than the declared length.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
		int remaining = nLen;
		while (remaining > 0) {
			int nRead = is.read(buf, 0, Math.min(buf.length, remaining));
			if (nRead == -1)
				throw new EOFException();
			bos.write(buf, 0, nRead);
			remaining -= nRead;
		}
		return bos.toByteArray();
	}

	static NameValuePair getInstance(InputStream is, int version)
			throws IOException, EOFException {
		byte[] ab = new byte[2]; // 2个字节表示最大 64K

		read(is, ab, 0, 2);

		// Masked so the name length reads as unsigned.
		int n = bytes2short(ab) & 0xffff;
		byte[] ab2 = new byte[n];
		
		read(is, ab2, 0, n);

		if (version == 1) {
			read(is, ab, 0, 2);
			n = bytes2short(ab) & 0xffff;
		} else if (version == 2 || version == 3) {
			byte[] ab4 = new byte[4]; // 4个字节表示接收长度
			read(is, ab4, 0, 4);
			// Signed 32-bit; readValue refuses negative values.
			n = bytes2int(ab4);
		} else {
			throw new IOException("不支持的协议版本，Version=[" + version + "]。");
		}

		byte[] ab3 = readValue(is, n);

		NameValuePair nvp = new NameValuePair(new String(ab2), ab3);
        // Records the version the pair was read with, so later getSize and serialize use the same
        // length width.
        nvp.setVersion(version);
		
		return nvp;
	}
}
