/*
 * Mutable int holder whose value starts at 0 and changes only through setValue.
 */
package com.obrenor.raapi.info;

/**
 * 可变的整数，用于从请求中带回记录总数
 */
public class PipeInteger {
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
