/*
 * Computes MD5 digests as 32-character lowercase hex strings from a String or raw bytes. It
 * returns null if the digest cannot be produced.
 */
package com.telbetro.yinongbao.helper;

import java.security.MessageDigest;

public class MD5Util {
    /**
     * Lookup table from a 4-bit value to its lowercase hex character.
     */
    static char hexDigits[] = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String getMD5(String password) {
        String mdResult = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            md.update(password.getBytes());
            byte[] bytes = md.digest();
            int i = 0;
            char str[] = new char[32];
            // The 16 digest bytes fill the 32 chars, two per byte.
            for (int j = 0; j < 16; j++) {
                byte temp = bytes[j];
                // High nibble first. For example, byte 0xAB (-85) widens to 0xFFFFFFAB; >>>4 then
                // &15 gives 10 ('a'), and &15 alone gives 11 ('b').
                str[i++] = hexDigits[temp >>> 4 & 15];
                str[i++] = hexDigits[temp & 15];
            }
            mdResult = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mdResult;
    }

    /**
     * Same hex encoding for raw bytes, with no charset conversion.
     */
    public static String getMD5(byte[] passowrd) {
        String mdResult = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(passowrd);
            byte[] bytes = md.digest();
            int i = 0;
            char str[] = new char[32];
            for (int j = 0; j < 16; j++) {
                byte temp = bytes[j];
                str[i++] = hexDigits[temp >>> 4 & 15];
                str[i++] = hexDigits[temp & 15];
            }
            mdResult = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mdResult;
    }


}
