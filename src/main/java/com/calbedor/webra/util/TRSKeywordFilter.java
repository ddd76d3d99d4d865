package com.calbedor.webra.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正文过滤类
 */
public class TRSKeywordFilter {
	/**
	 * The lazy group stops at the first </body>, and a body that is never closed runs to the end
	 * of the text.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * 取HTML正文的body部分，没有body时返回全文
	 * @param text HTML正文
	 * @return body部分
	 */
	public static String getBody(String text) {
		if (text == null)
			return "";
		Matcher m = BODY.matcher(text);
		return m.find() ? m.group(1) : text;
	}

	/**
	 * 去掉HTML标签
	 * @param text HTML正文
	 * @return 不含标签的正文
	 */
	public static String filterHtmlMark(String text) {
		if (text == null)
			return "";
		// Only tags are removed: entities stay encoded, and a '<' with no later '>' is kept.
		return text.replaceAll("<[^>]*>", "");
	}
}
