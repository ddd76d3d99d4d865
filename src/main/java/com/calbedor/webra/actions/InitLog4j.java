package com.calbedor.webra.actions;

import org.apache.log4j.PropertyConfigurator;

/**
 * 日志初始化类
 */
public class InitLog4j {
	/**
	 * 按配置文件初始化log4j
	 * @param path 配置文件路径
	 */
	public static void Init(String path) {
		// A bad path is reported by log4j, not thrown.
		PropertyConfigurator.configure(path);
	}
}
