/*
 * Keeps emoji out of text input. An InputFilter rejects typed or pasted text that matches an emoji
 * pattern, and filterEmoji keeps only characters inside a set of allowed code ranges.
 */
package com.telbetro.yinongbao.helper;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditEmojiHelper {

    public static InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                java.util.regex.Pattern.UNICODE_CASE | java.util.regex.Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence input = source.subSequence(start, end);
            Matcher emojiMatcher = emoji.matcher(input);
            // Returning null accepts the input unchanged. A single matching char is rejected with
            // an empty string. Longer input has its matches removed, and the rest is passed
            // through filterEmoji.
            if (emojiMatcher.find()) {
                if (input.length()>1){
                    return filterEmoji(emojiMatcher.replaceAll(""));
                }

                return "";
            }
            return null;
        }
    };


    /**
     * 过滤emoji 或者 其他非文字类型的字符
     *
     * @param source
     * @return
     */
    public static String filterEmoji(String source) {
        // Returns "" when nothing is kept and the original string when every character is kept.
        // Otherwise it returns the kept characters in their original order.
        int len = source.length();
        StringBuilder buf = null;

        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);

            if (isEmojiCharacter(codePoint)) {
                if (buf == null) {
                    buf = new StringBuilder(source.length());
                }
                buf.append(codePoint);
            }
        }


        if (buf == null) {
            return "";
        } else {
            if (buf.length() == len) {
                return source;
            } else {
                return buf.toString();
            }
        }
    }

    /**
     * 判断是否是可保留的普通字符（非Emoji）
     *
     * @param codePoint 比较的单个字符
     * @return
     */
    private static boolean isEmojiCharacter(char codePoint) {
        // True means keep: NUL, tab, newline, carriage return and the listed non-surrogate ranges.
        // Surrogate halves 0xD800 to 0xDFFF return false, as do 0xFFFE and 0xFFFF, so characters
        // encoded as surrogate pairs are dropped.
        return (codePoint) == 0x0 ||
                (codePoint) == 0x9 ||
                (codePoint) == 0xA ||
                (codePoint) == 0xD ||
                ((codePoint) >= 0x20 && (codePoint) <= 0xD7FF) ||
                ((codePoint) >= 0xE000 && (codePoint) <= 0xFFFD) ||
                ((codePoint) >= 0x10000 && (codePoint) <= 0x10FFFF);
    }

}
