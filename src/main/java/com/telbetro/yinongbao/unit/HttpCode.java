package com.telbetro.yinongbao.unit;

/**
 * 接口请求返回的状态码
 * 
 */
public class HttpCode {
	public static String SERVICE_SUCCESS = "200";// 调用成功 状态码
	public static String SERVICE_NULL = "500";// 参数为空  状态码
	public static String SERVICE_OUT = "510";// Token 过期 状态码

}
