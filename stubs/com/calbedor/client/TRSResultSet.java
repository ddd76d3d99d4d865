/*
 * 替身（stand-in）：全文检索服务器客户端库的结果集的小型替身，只有本项目调用的成员，
 * 由 TRSConnection 替身的 executeSelect 给出。
 */
package com.calbedor.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TRSResultSet {
	private List<Map<String, String>> records;
	private List<String[]> terms;
	private Map<String, String> current;

	TRSResultSet(List<Map<String, String>> records, List<String[]> terms) {
		this.records = records;
		this.terms = terms;
	}

	public void setReadOptions(int option, String fields, String separator) {
	}

	public void setBufferSize(int size, int step) {
	}

	public long getRecordCount() {
		return records.size();
	}

	public boolean moveTo(int from, long index) {
		current = index >= 0 && index < records.size() ? records.get((int) index) : null;
		return current != null;
	}

	public String getString(String field) {
		return current.get(field);
	}

	/**
	 * 字段值，命中的检索值以 <font color=颜色>…</font> 标出
	 */
	public String getString(String field, String color) {
		String value = current.get(field);
		for (String[] term : terms) {
			if (value != null && term[0].equals(field) && term[1].length() > 0)
				value = value.replace(term[1], "<font color=" + color + ">" + term[1] + "</font>");
		}
		return value;
	}

	/**
	 * 该字段中的命中点，每处命中一个；没有命中时为 null
	 */
	public TRSHitPoint[] getHitPoints(String field) {
		List<TRSHitPoint> points = new ArrayList<TRSHitPoint>();
		String value = current.get(field);
		for (String[] term : terms) {
			for (int pos = value == null || !term[0].equals(field) || term[1].length() == 0 ? -1
					: value.indexOf(term[1]); pos >= 0; pos = value.indexOf(term[1], pos + 1))
				points.add(new TRSHitPoint(pos, term[1].length()));
		}
		return points.isEmpty() ? null : points.toArray(new TRSHitPoint[0]);
	}

	/**
	 * 当前记录的命中数
	 */
	public int getRelevance() {
		Set<String> fields = new HashSet<String>();
		for (String[] term : terms)
			fields.add(term[0]);
		int count = 0;
		for (String field : fields) {
			TRSHitPoint[] points = getHitPoints(field);
			count += points == null ? 0 : points.length;
		}
		return count;
	}

	public void close() {
		records = new ArrayList<Map<String, String>>();
		current = null;
	}
}
