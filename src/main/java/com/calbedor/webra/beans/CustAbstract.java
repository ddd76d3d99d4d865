/*
 * Cuts an excerpt of about 200 characters from text highlighted with red font marks, starting 40
 * characters before the first mark, or at the start when no mark exists or hitPoints is 0.
 */
package com.calbedor.webra.beans;

/**
 * 摘要截取类
 * 功能描述：从标红的正文中截取首个命中附近的一段作为摘要
 */
public class CustAbstract {
	private static final String MARK_BEGIN = "<font color=red>";
	private static final String MARK_END = "</font>";
	private static final int BEFORE = 40;//首个命中之前保留的字符数
	private static final int LENGTH = 200;//摘要长度

	private int hitPoints = -1;//命中数，-1表示未知

	public void setHitPoints(int hitPoints) {
		this.hitPoints = hitPoints;
	}

	/**
	 * 截取摘要：从首个标红命中之前不远处开始，没有命中时从头开始；不在标签或标红中间截断
	 * @param text 标红的正文
	 * @return 摘要
	 */
	public String getCutAbstract(String text) {
		if (text == null)
			return "";
		int first = hitPoints == 0 ? -1 : text.indexOf(MARK_BEGIN);
		int begin = Math.max(0, first - BEFORE);
		// If the start falls inside a tag, where the last '<' before it lies after the last '>',
		// it moves back to that '<'.
		if (begin > 0 && text.lastIndexOf('<', begin - 1) > text.lastIndexOf('>', begin - 1))
			begin = text.lastIndexOf('<', begin - 1);
		int end = Math.min(text.length(), begin + LENGTH);
		// If the end cuts a tag, it moves past the next '>', or to the end of the text when the
		// tag never closes.
		if (text.lastIndexOf('<', end - 1) > text.lastIndexOf('>', end - 1))
			end = text.indexOf('>', end) < 0 ? text.length() : text.indexOf('>', end) + 1;
		// If a highlight is still open at the end, the end moves past its </font>, so the excerpt
		// can exceed 200 characters.
		if (text.lastIndexOf(MARK_BEGIN, end - 1) > text.lastIndexOf(MARK_END, end - 1) && text.indexOf(MARK_END, end) >= 0)
			end = text.indexOf(MARK_END, end) + MARK_END.length();
		return text.substring(begin, end);
	}
}
