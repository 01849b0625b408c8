/*
 * Parses a DER-encoded X.509 CRL one tag and length at a time, without building an object tree. It
 * keeps only the raw issuer name, thisUpdate, nextUpdate, the version and the revoked serial
 * numbers. The constructor runs init once. init tracks nesting with a stack of end offsets,
 * measured against the shared pos byte counter. It stores each serial as a length-prefixed record
 * in revokedCertSNs and puts the record's offset in the open-addressed table indexMap. Every
 * isRevoked overload ends in findSerialNumber, which repeats the hash and probe order used on
 * insert.
 */
package com.obrenor.cert;

import com.obrenor.cert.asn1.DERTags;
import com.obrenor.util.CertUtils;
import com.obrenor.util.DERUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Stack;

public class ObrenorCRL implements DERTags {
	/**
	 * When true, init ends by printing hash-table statistics to standard output.
	 */
	private boolean debug = true;
	private Date thisUpdate = null;
	private Date nextUpdate = null;
	private int version = 0;
	/**
	 * Bytes consumed so far; readLength advances it too, and init compares it with the end offsets
	 * on its stack.
	 */
	private int pos = 0;
	/**
	 * Hash slots holding record offsets into revokedCertSNs, with -1 marking an empty slot; stays
	 * null when the CRL lists no serial.
	 */
	private int[] indexMap = null;
	/**
	 * Records laid out back to back, each a length byte followed by that many serial bytes; unused
	 * tail bytes stay zero.
	 */
	private byte[] revokedCertSNs = null;
	private byte[] issuerDNBytes = null;
	private int count = 0;
	/**
	 * Candidate hash table sizes, each roughly double the previous.
	 */
	private static final int[] prime_list = { 53, 97, 193, 389, 769, 1543, 3079, 6151, 12289,
			24593, 49157, 98317, 196613, 393241, 786433, 1572869, 3145739,
			6291469, 12582917, 25165843, 50331653, 100663319, 201326611,
			402653189, 805306457, 1610612741 };

	public int revokedCount() {
		return count;
	}

	public ObrenorCRL(InputStream in) throws IOException {
		init(in);
	}

	public boolean isRevoked(BigInteger serialNumber) {
		return findSerialNumber(serialNumber);
	}

	/**
	 * The hex string is turned into a BigInteger by DERUtils, then looked up like any other
	 * serial.
	 */
	public boolean isRevoked(String serialNumber) {
		return isRevoked(DERUtils.HexStringToBigInteger(serialNumber));
	}

	public boolean isRevoked(java.security.cert.X509Certificate cert) {
		return isRevoked(cert.getSerialNumber());
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public Date getThisUpdate() {
		return thisUpdate;
	}

	public String getIssuerDNString() {
		if (issuerDNBytes == null)
			return null;
		return CertUtils.getX509NameString(issuerDNBytes);
	}

	/**
	 * Both dates must have been found in the CRL, since Date.before and Date.after throw on null.
	 */
	public boolean isOnValidPeriod() {
		Date now = new Date();
		return !now.before(thisUpdate) && !now.after(nextUpdate);
	}

	private void init(InputStream in) throws IOException {
		int bound = 0;
		int tag = 0;
		int length = 0;
		byte[] bytes = null;
		int next = 0;
		int revokedCertsSeqLength = 0;
		int revokedCertSeqLength = 0;
		int index = 0;
		int dateTimes = 0;
		int sequenceOrder = 0;
		Stack stack = new Stack();
		int hashIndex = 0;
		int probe = 0;
		int conflict = 0;
		boolean isFirstSerialNumber = true;
		this.pos = 0;
		// next starts at 0, so the first pass reads the outer tag; the loop ends by break once the
		// outermost end offset is popped.
		while (this.pos <= next) {
			tag = in.read();
			this.pos++;
			// The outer CertificateList must open with a constructed SEQUENCE tag.
			if ((this.pos == 1) && (tag != (SEQUENCE | CONSTRUCTED))) {
				throw new IOException("CRL format error, should be DER binary");
			}
			length = readLength(in);
			// At the outermost level the whole body is read into memory, so later reads come from
			// a byte array. Inside, each length must fit in the bytes left before the enclosing
			// end.
			if (stack.isEmpty()) {
				if (length > 0) {
					in = new ByteArrayInputStream(readContent(in, length));
				}
			} else if ((length < 0) || (length > next - this.pos)) {
				throw new IOException("CRL format error, length exceeds enclosing structure");
			}
			if (tag == (SEQUENCE | CONSTRUCTED)) {
				// Sequences are numbered in the order met: 1 CertificateList, 2 TBSCertList, 3
				// signature algorithm, 4 issuer Name, 5 revokedCertificates, 6 the first revoked
				// entry; any later ones are only nested.
				sequenceOrder++;
				if (sequenceOrder == 4) {
					// The issuer Name content is copied raw and skipped, so its inner SETs and
					// SEQUENCEs are neither walked nor counted.
					this.issuerDNBytes = new byte[length];
					in.read(this.issuerDNBytes, 0, length);
					this.pos += length;
				} else if (sequenceOrder == 5) {
					revokedCertsSeqLength = length;
					next = this.pos + length;
					stack.push(new Integer(next));
				} else if (sequenceOrder == 6) {
					revokedCertSeqLength = length;
					next = this.pos + length;
					stack.push(new Integer(next));
				} else {
					next = this.pos + length;
					stack.push(new Integer(next));
				}
			} else if (tag == (SET | CONSTRUCTED)) {
				next = this.pos + length;
				stack.push(new Integer(next));
			} else if (tag == INTEGER) {
				bytes = new byte[length];
				in.read(bytes, 0, length);
				this.pos += length;
				// A one-byte INTEGER while the TBSCertList is the latest sequence is the version;
				// every other INTEGER is taken as a revoked serial.
				if ((length == 1) && (sequenceOrder == 2))
					this.version = bytes[0];
				else {
					// A serial must fit in a record's single length byte, which also keeps that
					// byte positive as a signed value.
					if ((length == 0) || (length > 127)) {
						throw new IOException("CRL format error, invalid serial number length");
					}
					// On the first serial, the record buffer is sized from the first entry.
					// Example: a 3300-byte list whose first entry is 33 bytes with a 16-byte
					// serial gives 3300/33 = 100 entries and 18 * 100 = 1800 bytes. A leading zero
					// byte uses entry length minus one and length + 1 instead.
					if ((this.revokedCertSNs == null) && (isFirstSerialNumber)) {
						// The first entry must hold at least this INTEGER's tag, length and
						// content, and must fit inside the list.
						if ((revokedCertSeqLength < length + 2)
								|| (revokedCertsSeqLength < revokedCertSeqLength)) {
							throw new IOException("CRL format error, invalid revoked certificate entry");
						}
						int nearlyRevokedCount = 0;
						if (bytes[0] == 0) {
							nearlyRevokedCount = revokedCertsSeqLength
									/ (revokedCertSeqLength - 1);
							this.revokedCertSNs = new byte[(length + 1)
									* nearlyRevokedCount];
						} else {
							nearlyRevokedCount = revokedCertsSeqLength
									/ revokedCertSeqLength;
							this.revokedCertSNs = new byte[(length + 2)
									* nearlyRevokedCount];
						}
						// 以最短的条目（SEQUENCE、1字节INTEGER、UTCTime共20字节）估算，使散列表能容纳全部序列号
						bound = DERUtils.lower_bound(prime_list,
								(revokedCertsSeqLength / 20) << 1);
						// Every slot starts at -1, because 0 is a valid record offset.
						this.indexMap = new int[bound];
						for (probe = 0; probe < this.indexMap.length; probe++) {
							this.indexMap[probe] = -1;
						}
						isFirstSerialNumber = false;
					}
					// Grows by a fifth, or to exactly the size needed if that is more. Example:
					// 1800 bytes with a 16-byte serial due at offset 1790 becomes max(2160, 1807)
					// = 2160.
					int oldCapacity = this.revokedCertSNs.length;
					if (oldCapacity < index + length + 1) {
						byte[] oldData = this.revokedCertSNs;
						int newCapacity = Math.max(oldCapacity * 6 / 5, index
								+ length + 1);
						this.revokedCertSNs = new byte[newCapacity];
						System.arraycopy(oldData, 0, this.revokedCertSNs, 0,
								oldCapacity);
					}
					this.revokedCertSNs[index] = (byte) length;
					System.arraycopy(bytes, 0, this.revokedCertSNs, index + 1,
							length);

					// The home slot is the serial's value modulo the table size; BigInteger.mod is
					// never negative, so negative serials land in range too.
					hashIndex = new BigInteger(bytes).mod(
							DERUtils.HexStringToBigInteger(Integer
									.toHexString(bound))).intValue();
					if (this.indexMap[hashIndex] != -1) {
						// open addressing: probe until a free slot (the table is at most half full)
						for (probe = 1; probe < bound; probe++) {
							conflict++;
							// Each step adds the probe count, so the offset from the home slot
							// grows 1, 3, 6, 10 and so on. With bound 389 and home slot 387, the
							// probes visit 388, then 1. One subtraction is enough because both the
							// index and the probe stay below bound.
							hashIndex += ((probe << 0) % bound);
							if (hashIndex >= bound) {
								hashIndex -= bound;
							}
							if (this.indexMap[hashIndex] == -1) {
								this.indexMap[hashIndex] = index;
								break;
							}
							// When an identical serial is already indexed, the search stops
							// without taking a slot, but its bytes are still appended and counted
							// below.
							if (isSerialNumberExist(bytes,
									this.indexMap[hashIndex])) {
								break;
							}
						}
					} else {
						this.indexMap[hashIndex] = index;
					}
					index += length + 1;
					this.count += 1;
				}
			} else {
				bytes = new byte[length];
				in.read(bytes, 0, length);
				this.pos += length;

				// Only the first two time values are kept, as thisUpdate and then nextUpdate;
				// later ones are read and dropped.
				if ((tag == UTC_TIME) || (tag == GENERALIZED_TIME)) {
					if (dateTimes == 0) {
						this.thisUpdate = DERUtils.StringToDate(
								new String(bytes), tag);
						dateTimes++;
					} else if (dateTimes == 1) {
						this.nextUpdate = DERUtils.StringToDate(
								new String(bytes), tag);
						dateTimes++;
					}
				}
			}

			// When the current structure ends, every end offset that also ends here is popped. An
			// empty stack means the whole CRL is done; otherwise the first still-open end is
			// pushed back and becomes next.
			if ((this.pos == next) && (stack.size() > 0)) {
				boolean exit = false;
				do {
					if (stack.size() == 0) {
						exit = true;
						break;
					}
					next = ((Integer) stack.pop()).intValue();
				} while (this.pos == next);

				if (exit) {
					break;
				}
				stack.push(new Integer(next));
			}
		}

		if (!(this.debug))
			return;
		int arrCount = 0;
		int iaLength = 0;
		if (this.indexMap != null) {
			for (probe = 0; probe < this.indexMap.length; probe++) {
				if (this.indexMap[probe] != -1) {
					arrCount++;
				}
			}
			iaLength = this.indexMap.length;
		}

		System.out.println("Array:数组大小=" + iaLength + ", 吊销证书=" + this.count
				+ ", 占用位置=" + arrCount + ", 少了=" + (this.count - arrCount)
				+ ", 冲突次数=" + conflict);

		if (this.revokedCertSNs == null)
			return;
		System.out.println("序列号存储空间=" + this.revokedCertSNs.length);

		int myposition = 0;
		int mylength = 0;
		// Walks the records by their length bytes until a zero length, which marks unwritten
		// buffer, or the buffer end.
		for (mylength = this.revokedCertSNs[myposition]; (myposition < this.revokedCertSNs.length)
				&& (mylength != 0); mylength = this.revokedCertSNs[myposition]) {
			byte[] mysn = new byte[mylength];
			System.arraycopy(this.revokedCertSNs, myposition + 1, mysn, 0,
					mylength);
			myposition += mylength + 1;
			if (myposition >= this.revokedCertSNs.length)
				break;
		}
	}

	/**
	 * Compares a serial with the record at index: lengths first, then bytes from last to first.
	 * For length 2 it checks index 1, then index 0, then returns true.
	 */
	private boolean isSerialNumberExist(byte[] sn, int index) {
		int mylength = this.revokedCertSNs[index];
		if (mylength != sn.length)
			return false;
		byte[] mysn = new byte[mylength];
		System.arraycopy(this.revokedCertSNs, index + 1, mysn, 0, mylength);
		do {
			if (mylength-- == 0)
				return true;
		} while (sn[mylength] == mysn[mylength]);
		return false;
	}

	/**
	 * Loops because read may return fewer bytes than asked for; end of stream before length bytes
	 * throws.
	 */
	private static byte[] readContent(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new IOException("EOF found reading content");
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Reads a DER length and adds each byte consumed to pos. A short-form byte is the length
	 * itself, 0x80 returns -1 for indefinite length, and 0x82 0x01 0x2C gives 300. More than four
	 * length bytes, or a value past Integer.MAX_VALUE, throws.
	 */
	private int readLength(InputStream in) throws IOException {
		int length = in.read();
		pos += 1;

		if (length < 0) {
			throw new IOException("EOF found when length expected");
		}
		if (length == 128)
			return -1;

		if (length > 127) {
			int size = length & 0x7F;

			if (size > 4) {
				throw new IOException("DER length more than 4 bytes");
			}

			length = 0;
			for (int i = 0; i < size; ++i) {
				int next = in.read();
				pos += 1;

				if (next < 0) {
					throw new IOException("EOF found reading length");
				}

				length = (length << 8) + next;
			}

			if (length < 0) {
				throw new IOException("corrupted steam - negative length found");
			}
			return length;
		}
		return length;
	}

	/**
	 * toByteArray gives the minimal two's-complement bytes that a DER INTEGER holds, so stored and
	 * queried serials compare byte for byte. Probing follows init's order, and reaching an empty
	 * slot means the serial is absent.
	 */
	private boolean findSerialNumber(BigInteger serialNumber) {
		if (this.indexMap == null)
			return false;
		int bound = this.indexMap.length;
		byte[] bytes = serialNumber.toByteArray();

		bound = this.indexMap.length;
		int hashIndex = serialNumber.mod(
				DERUtils.HexStringToBigInteger(Integer.toHexString(bound)))
				.intValue();
		boolean find = false;
		int probe = 0;

		if (this.indexMap[hashIndex] == -1) {
			find = false;
		} else {
			if (!(isSerialNumberExist(bytes, this.indexMap[hashIndex]))) {
				for (probe = 1; probe < bound; probe++) {
					hashIndex += ((probe << 0) % bound);
					if (hashIndex >= bound) {
						hashIndex -= bound;
					}
					if (this.indexMap[hashIndex] == -1) {
						find = false;
						break;
					}
					if (isSerialNumberExist(bytes, this.indexMap[hashIndex])) {
						find = true;
						break;
					}
				}
			} else {
				find = true;
			}
		}

		return find;
	}

	/**
	 * The encoded version is zero-based: a v2 CRL stores 1, so this returns 2, and a CRL with no
	 * version field leaves 0 and returns 1.
	 */
	public int getVersion() {
		return this.version + 1;
	}
}
