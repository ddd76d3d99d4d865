/*
 * Reads the proxy's save directory, file charset and per-search record limit from
 * TRSPropertyConfiger once, when the class is first loaded, and keeps the field initial values
 * whenever a key is missing or unusable; it also checks query codes and computes search progress.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.webra.util.TRSPropertyConfiger;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 代理服务配置
 */
public class Config {
	public static String SAVE_PATH = "save";	//检索结果保存目录，每个查询标识一个子目录
	public static String CHARSET = "UTF-8";		//保存文件的编码
	public static int RESULT_SIZE = 1000;		//一次检索最多保存的记录数
	static
	{
		try
		{
			// A missing key makes getProperty return null, so trim() throws and the catch restores
			// the default; TRSPropertyConfiger.Init must therefore run before anything touches
			// Config.
			SAVE_PATH = TRSPropertyConfiger.getProperty("SAVE_PATH").trim();
		}
		catch(Exception e)
		{
			SAVE_PATH = "save";
		}
		try
		{
			CHARSET = TRSPropertyConfiger.getProperty("CHARSET").trim();
		}
		catch(Exception e)
		{
			CHARSET = "UTF-8";
		}
		try
		{
			// A non-numeric value such as "abc" throws NumberFormatException and falls back to
			// 1000.
			RESULT_SIZE = Integer.parseInt(TRSPropertyConfiger.getProperty("RESULT_SIZE").trim());
		}
		catch(Exception e)
		{
			RESULT_SIZE = 1000;
		}
	}

	/**
	 * 查询标识能否用于保存结果
	 * @param licenseCode 查询标识
	 * @return 不为空时可以
	 */
	public static boolean checkTrsLicenseCode(String licenseCode) {
		return StringUtils.isNotBlank(licenseCode);
	}

	/**
	 * 某类型服务器中已检索完毕的百分比
	 * @param type 服务器类型
	 * @param finishedNum 已检索完毕的服务器数
	 * @return 百分比，100表示全部完毕
	 */
	public static int getSelectPercent(String type, int finishedNum) {
		// Progress is finished servers over the servers registered for the type, capped at 100;
		// e.g. 1 of 3 gives 100/3 = 33 by integer division, and an unknown or empty type counts as
		// complete.
		List<TRSServerInfoRmi> list = HashInfo.HASH_SERVERS.get(type);
		if (list == null || list.size() == 0)
			return 100;
		return Math.min(100, finishedNum * 100 / list.size());
	}
}
