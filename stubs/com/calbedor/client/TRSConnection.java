/*
 * 替身（stand-in）：全文检索服务器及其客户端库无法获得，本类是其连接类的小型替身，只有本项目调用的成员。
 * 每个服务器 host:port 是数据目录（系统属性 search.stub.data，默认 stubs/data）下的文件夹 <host>_<port>，
 * 每个表是其中的文本文件 <表名>.txt，集群前端的 backinfo 文件每行列出一个后台服务器 host:port。
 */
package com.calbedor.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TRSConnection {
	private File dir;
	private Hashtable<String, String> config = new Hashtable<String, String>();
	private Hashtable<String, String> pending = new Hashtable<String, String>();

	/**
	 * 连接服务器：服务器文件夹不存在时失败
	 */
	public void connect(String host, String port, String user, String passwd) throws IOException {
		File f = new File(System.getProperty("search.stub.data", "stubs/data"), host + "_" + port);
		if (!f.isDirectory())
			throw new FileNotFoundException("无法连接检索服务器" + host + ":" + port);
		dir = f;
	}

	public void close() {
		dir = null;
	}

	/**
	 * 集群的后台服务器：backinfo 文件中的服务器作为一组，没有该文件时没有分组
	 */
	public TRSBackGroupInfo[] getBackInfos(String group, int option) throws IOException {
		File f = new File(dir, "backinfo");
		if (!f.isFile())
			return new TRSBackGroupInfo[0];
		List<TRSBackServerInfo> servers = new ArrayList<TRSBackServerInfo>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			String entry = line.trim();
			int pos = entry.lastIndexOf(':');
			if (pos > 0)
				servers.add(new TRSBackServerInfo(entry.substring(0, pos), entry.substring(pos + 1)));
		}
		return new TRSBackGroupInfo[] { new TRSBackGroupInfo(servers.toArray(new TRSBackServerInfo[0])) };
	}

	public void initConfig() {
		pending = new Hashtable<String, String>(config);
	}

	public void setIntConfig(String name, int value) {
		pending.put(name, String.valueOf(value));
	}

	public void setConfig() {
		config = new Hashtable<String, String>(pending);
	}

	public void setAutoExtend(String a, String b, String c, int option) {
		config.put("AUTOEXTEND", String.valueOf(option));
	}

	public void SetExtendOption(String name, String value) {
		config.put(name, value);
	}

	/**
	 * 在逗号分隔的各表中查找符合条件的记录
	 * @param views 表名，逗号分隔
	 * @param where field=value 以 and 连接，字段包含该值即为命中；空条件命中全部
	 * @param sort LIFO 时最后一条记录在前
	 */
	public TRSResultSet executeSelect(String views, String where, String sort, String hitFields,
			String fields, int option, int hitType, boolean extend) throws IOException {
		List<String[]> terms = new ArrayList<String[]>();
		for (String term : where == null ? new String[0] : where.split("(?i)\\s+and\\s+")) {
			int pos = term.indexOf('=');
			if (pos > 0)
				terms.add(new String[] { term.substring(0, pos).trim(), term.substring(pos + 1).trim() });
		}
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		for (String view : views.split(",")) {
			File table = new File(dir, view.trim() + ".txt");
			if (!table.isFile())
				throw new FileNotFoundException("表不存在:" + view);
			Map<String, String> record = null;
			for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().equals("<REC>")) {
					record = new Hashtable<String, String>();
					record.put("dbname", view.trim());
					records.add(record);
				} else if (record != null && line.startsWith("<") && line.indexOf(">=") > 0) {
					int pos = line.indexOf(">=");
					record.put(line.substring(1, pos), line.substring(pos + 2));
				}
			}
		}
		List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
		for (Map<String, String> record : records) {
			boolean match = true;
			for (String[] term : terms) {
				String value = record.get(term[0]);
				match = match && value != null && value.contains(term[1]);
			}
			if (match)
				hits.add(record);
		}
		if ("LIFO".equalsIgnoreCase(sort))
			Collections.reverse(hits);
		return new TRSResultSet(hits, terms);
	}
}
