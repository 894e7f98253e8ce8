/*
 * Mutable static paths, null until assigned during startup.
 */
package com.renvefen.pubsub;

/**
 * Match的数据目录和映射文件目录，启动时设置
 */
public class Constants {
	public static String DATAHOME;
	public static String HBMHOME;
}
