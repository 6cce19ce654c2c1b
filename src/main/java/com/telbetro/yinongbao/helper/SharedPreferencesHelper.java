package com.telbetro.yinongbao.helper;

/**
 * Gt3Application 中声明的本地存储帮助类（数据读写见 SPreferences）
 */
public class SharedPreferencesHelper {
}
