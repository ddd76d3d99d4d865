package com.calbedor.webra.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 配置文件读取类
 */
public class TRSPropertyConfiger {
	/**
	 * Before Init, every key reads as null.
	 */
	private static Properties properties = new Properties();

	/**
	 * 读入配置文件
	 * @param path 配置文件路径
	 * @throws IOException
	 */
	public static void Init(String path) throws IOException {
		// The new set replaces the old only after a full load, so a failed read keeps the earlier
		// values.
		Properties props = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		properties = props;
	}

	/**
	 * 获取配置项
	 * @param key 配置项名称
	 * @return 配置值，没有时为null
	 */
	public static String getProperty(String key) {
		return properties.getProperty(key);
	}
}
