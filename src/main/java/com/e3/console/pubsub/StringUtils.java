/*
 * Converts Chinese characters to toneless pinyin with the pinyin4j library, one character at a
 * time.
 */
package com.e3.console.pubsub;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 汉字转全拼：每个汉字取第一个读音，去掉声调；非汉字略去。如"张三"得到"zhangsan"
	 */
	public static String getChineseToPinYin(String str) {
		StringBuilder pinyin = new StringBuilder();
		if (str == null) {
			return "";
		}
		for (char c : str.toCharArray()) {
			// Null for characters without a reading, such as digits or Latin letters, so those are
			// dropped.
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyins != null && pinyins.length > 0) {
				pinyin.append(pinyins[0].replaceAll("\\d", ""));
			}
		}
		return pinyin.toString();
	}
}
