/*
 * Normalises spoken Chinese text. tranferNumber replaces each run of Chinese numerals with its
 * Arabic value through toNumber, and getAllFirstLetter reduces each Chinese character to the first
 * letter of its first pinyin reading using pinyin4j.
 */
package com.drarania.smartgatewayusb.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 语音文本工具：中文数字转阿拉伯数字，汉字取拼音首字母
 */
public class TextUtils {
    private static final String DIGITS = "零一二三四五六七八九";
    private static final Pattern NUMBER = Pattern.compile("[零〇一二两三四五六七八九十百千]+");

    /**
     * 每一串中文数字换成阿拉伯数字："二十五度" -> "25度"，"一百零五" -> "105"，"二分之一" -> "2分之1"
     */
    public static String tranferNumber(String text) {
        Matcher m = NUMBER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // appendReplacement treats $ and \ in the replacement specially; toNumber returns only
            // digits here, so nothing needs quoting.
            m.appendReplacement(sb, toNumber(m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String toNumber(String chinese) {
        chinese = chinese.replace('〇', '零').replace('两', '二');
        if (!chinese.matches(".*[十百千].*")) {
            // 没有单位时逐位转换，如"一二三" -> "123"
            StringBuilder digits = new StringBuilder();
            for (char c : chinese.toCharArray()) {
                digits.append(DIGITS.indexOf(c));
            }
            return digits.toString();
        }
        // Each unit adds the pending digit times the unit. "二十五" gives 2×10 = 20 and leaves
        // current at 5, for 25; "一百零五" gives 100, then 零 sets current to 0 and 五 to 5, for 105.
        int total = 0;
        int current = 0;
        for (char c : chinese.toCharArray()) {
            int digit = DIGITS.indexOf(c);
            if (digit >= 0) {
                current = digit;
            } else {
                int unit = c == '十' ? 10 : c == '百' ? 100 : 1000;
                // "十八"中的"十"前面没有数字，按一十算
                total += (current == 0 ? 1 : current) * unit;
                current = 0;
            }
        }
        return String.valueOf(total + current);
    }

    /**
     * 每个汉字取拼音首字母，其他字符不变："客厅灯" -> "ktd"
     */
    public static String getAllFirstLetter(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // A null or empty result keeps the character as it is; for a character with several
            // readings, only the first reading is used.
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin != null && pinyin.length > 0) {
                sb.append(pinyin[0].charAt(0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
