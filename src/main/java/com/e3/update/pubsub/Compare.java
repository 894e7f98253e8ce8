/*
 * Compares two dotted version numbers numerically.
 */
package com.e3.update.pubsub;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 版本号比较
 */
public class Compare {

	/**
	 * 按"."分段逐段比较数字，如 1.10 大于 1.9；缺少的段或不是数字的段按0计。
	 * newVersion 大于 oldVersion 时返回true
	 */
	public static boolean greaterThan(String newVersion, String oldVersion) {
		String[] news = newVersion == null ? new String[0] : newVersion.trim().split("\\.");
		String[] olds = oldVersion == null ? new String[0] : oldVersion.trim().split("\\.");
		// For example, "1.10" against "1.9": the first segments are 1 and 1, then 10 > 9, so the
		// result is true. "1.0" against "1" compares 0 with a padded 0 and gives false.
		for (int i = 0; i < Math.max(news.length, olds.length); i++) {
			int n = i < news.length ? NumberUtils.toInt(news[i].trim()) : 0;
			int o = i < olds.length ? NumberUtils.toInt(olds[i].trim()) : 0;
			if (n != o) {
				return n > o;
			}
		}
		return false;
	}
}
