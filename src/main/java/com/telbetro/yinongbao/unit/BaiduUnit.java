package com.telbetro.yinongbao.unit;

/**
 * 类说明  百度推送 变量存储
 */
public class BaiduUnit {

    public static String BAIDU_APPID = ""; // Baidu
    public static String BAIDU_REQUESTID = ""; // Baidu
    public static String BAIDU_USERID = ""; // Baidu
    public static String BAIDU_CHANNELID = ""; // Baidu
}
