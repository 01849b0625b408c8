package com.obrenor.util;

/**
 * Base64 编解码
 */
public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
