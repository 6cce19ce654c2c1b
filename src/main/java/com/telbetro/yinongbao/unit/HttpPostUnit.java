/*
 * Immutable name and value pair; both are fixed in the constructor, and neither is checked for
 * null.
 */
package com.telbetro.yinongbao.unit;

/**
 * 表单提交的一个参数（名称、值）
 */
public class HttpPostUnit {
	private String name;
	private String value;

	public HttpPostUnit(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
