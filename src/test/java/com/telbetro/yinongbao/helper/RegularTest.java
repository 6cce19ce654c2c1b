/*
 * Table checks of Regular.stringIsUrl and Regular.isMobileNO against accepted and rejected inputs,
 * including null, empty and padded strings.
 */
package com.telbetro.yinongbao.helper;

import static org.junit.Assert.*;

import org.junit.Test;

public class RegularTest {

	@Test
	public void urlAndMobileRules() {
		// Expects http, https and ftp URLs to pass, including one with surrounding spaces.
		for (String s : new String[]{"http://127.0.0.1:8360/Index/about", "https://a.cn/x?id=1&b=2", " ftp://a.cn/f "})
			assertTrue(s, Regular.stringIsUrl(s));
		// 扫码结果：客户端号（20位）、带 &from=pc 的客户端号、邀请码都不是网址
		for (String s : new String[]{null, "", "www.a.cn", "http://", "http://a b.cn", "mailto:a@b.cn",
				"ABCDEFGHIJ0123456789", "ABCDEFGHIJ0123456789&from=pc", "13800000001"})
			assertFalse(s, Regular.stringIsUrl(s));

		// Eleven-digit numbers starting with 1 pass, and surrounding spaces are tolerated.
		for (String s : new String[]{"13800000001", "19912345678", " 15000000000 "})
			assertTrue(s, Regular.isMobileNO(s));
		// Rejects a second digit of 2, ten or twelve digits, a letter, a country prefix and inner
		// spaces.
		for (String s : new String[]{null, "", "12800000001", "1380000000", "138000000012", "1380000000a",
				"+8613800000001", "138 0000 0001"})
			assertFalse(s, Regular.isMobileNO(s));
	}
}
