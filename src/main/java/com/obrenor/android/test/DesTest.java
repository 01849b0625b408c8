/*
 * Runs Triple-DES over certificate files through FileUtils: main decrypts an encrypted PFX with a
 * fixed key and writes the plaintext to a second file, and a matching method encrypts raw
 * certificate bytes into that encrypted file. Both build the key and cipher the same way, DESede
 * in ECB mode with PKCS5 padding, so for one key each reverses the other.
 */
package com.obrenor.android.test;

import com.obrenor.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 测试证书文件的 3DES 加解密
 */
public class DesTest {

	public static void main(String[] args) {
		 DesTest test=new DesTest();
		  try {
			test.decryptCertFile("d:/test1003_E.pfx","ABCD12345678901234567890");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 private InputStream decryptCertFile(String certpath, String key) throws Exception
 {
  // The key bytes come from the platform default charset; the sample key's 24 ASCII characters
  // give a 24-byte three-part DESede key.
  SecretKey desKey = new SecretKeySpec(key.getBytes(), "DESede");
  Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
  cipher.init(Cipher.DECRYPT_MODE, desKey);
  
  byte[] certData = FileUtils.readBytesFromFile(certpath);
  // doFinal throws BadPaddingException when the file was not encrypted with this key, so nothing
  // is written in that case.
  FileUtils.saveBytesToFile(cipher.doFinal(certData), "D:/test1003_D.pfx");
  System.out.print("解密成功！");
  return new ByteArrayInputStream(cipher.doFinal(certData));
 }
 
 private String cryptCertFile(byte[] certBuf, String key)
		    throws Exception
		  {
		    SecretKey desKey = new SecretKeySpec(key.getBytes(), "DESede");
		    Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		    cipher.init(Cipher.ENCRYPT_MODE, desKey);
		    FileUtils.saveBytesToFile(cipher.doFinal(certBuf), "D:/test1003_E.pfx");
		    System.out.print("加密成功！");
		    return new String(cipher.doFinal(certBuf));
		  }
}
