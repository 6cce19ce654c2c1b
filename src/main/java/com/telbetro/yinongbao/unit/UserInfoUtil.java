/*
 * String constants naming the keys for the user id and the token.
 */
package com.telbetro.yinongbao.unit;

public class UserInfoUtil {
    public static final String uid = "memberId";
    public static final String token = "token";
}
