package com.calbedor.webra.util;

import org.apache.commons.lang.StringUtils;

/**
 * 检索辅助类
 */
public class TRSSearchHelper {
	/**
	 * 每条记录都读取的字段
	 */
	public static final String COMMON_FIELDS = "dbname,prototype,simid,capturetime,receivedate,senddate,doccontent";

	private static final int BEFORE = 40;//命中之前保留的字符数
	private static final int LENGTH = 200;//命中摘要长度

	/**
	 * 取某数据库要读取的字段：配置文件 FIELDS.<数据库名> 中列出的字段，没有配置时为公共字段
	 * @param dbname 数据库名
	 * @param commonFields 公共字段
	 * @return 字段
	 */
	public static String[] getProtocolFileds(String dbname, String[] commonFields) {
		// FIELDS.news=simid,md5 gives {"simid", "md5"}, and the items are not trimmed here. A null
		// dbname or a blank value falls back to commonFields.
		String fields = dbname == null ? null : TRSPropertyConfiger.getProperty("FIELDS." + dbname.trim());
		return StringUtils.isBlank(fields) ? commonFields : fields.split(",");
	}

	/**
	 * 将正文中的关键词标红
	 * @param text 正文
	 * @param keyWord 关键词，以空格或逗号分隔
	 * @return 标红的正文
	 */
	public static String markWord(String text, String keyWord) {
		if (text == null)
			return text;
		for (String word : words(keyWord)) {
			if (word.length() > 0)
				text = text.replace(word, "<font color=red>" + word + "</font>");
		}
		return text;
	}

	/**
	 * 取首个命中附近的纯文本
	 * @param content 正文
	 * @param keyWord 关键词
	 * @return 命中附近的纯文本，正文为null时为""
	 */
	public static String getHitField(String content, String keyWord) {
		String text = TRSKeywordFilter.filterHtmlMark(TRSKeywordFilter.getBody(content));
		// The earliest hit of any word wins. A hit at 100 gives characters 60 to 260, and with no
		// hit the result is the first 200 characters. Null content gives "".
		int hit = -1;
		for (String word : words(keyWord)) {
			int pos = word.length() > 0 ? text.indexOf(word) : -1;
			if (pos >= 0 && (hit < 0 || pos < hit))
				hit = pos;
		}
		int begin = Math.max(0, hit - BEFORE);
		return text.substring(begin, Math.min(text.length(), begin + LENGTH));
	}

	/**
	 * 关键词以空格或逗号分隔
	 */
	private static String[] words(String keyWord) {
		// "天气, 雨" gives {"天气", "雨"}. An empty or blank keyWord gives one empty word, which callers
		// skip.
		return keyWord == null ? new String[0] : keyWord.trim().split("[\\s,]+");
	}
}
