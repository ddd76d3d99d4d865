/*
 * Writes and reads the proxy's result files: each saved page, info.xml and poll.xml is an XML
 * <root> with one <record> per bean and one child element per non-empty property. Writing goes
 * through getStringFromBean, which reads each named property with BeanUtils; reading goes through
 * readBeans, which builds a new instance per record and sets each child element back as a property
 * of that name. Renaming a bean property therefore changes the element name, and fields in older
 * files are lost. saveSearchInfo creates finish.ok only after info.xml and poll.xml are written,
 * so the marker means both exist.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.search.SearchInfo;
import com.calbedor.webra.beans.ClassFeatures;
import com.calbedor.webra.beans.Features;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 检索结果文件读写
 * 功能描述：分页文件、查询信息文件 info.xml 与协议统计文件 poll.xml 的格式均为
 *  <root> 下每条记录一个 <record>，记录的每个字段一个子元素
 */
public class FileUtil {
	/**
	 * The "dyf." prefix puts this logger under the dyf category, which the test configuration sets
	 * to ERROR on the console.
	 */
	private static Logger logger = Logger.getLogger("dyf." + FileUtil.class.getName());
	/**
	 * Ends the declaration, the root tags and each record; readBeans skips the resulting text
	 * nodes, so line endings from any system read back the same.
	 */
	private static final String LINE = System.getProperty("line.separator");

	/**
	 * 创建目录
	 * @param path 目录
	 */
	public static void createDir(String path) {
		// mkdirs returns false without throwing when the directory exists or cannot be made; a
		// failure only shows when FileOutputStream opens the file.
		new File(path).mkdirs();
	}

	/**
	 * 将一条结果转化为XML记录
	 * @param features 结果
	 * @param fields 保存的字段，只写有值的字段
	 * @return XML字符串
	 */
	public static StringBuffer getStringFromFeatures(Features features, String[] fields) {
		return getStringFromBean(features, fields);
	}

	/**
	 * A property BeanUtils cannot read throws and is skipped, and null or empty values are left
	 * out, so a bean with nothing set yields an empty buffer and no <record>. Primitive values are
	 * never empty, so a count of 0 or finished=false is still written. & is escaped first so the
	 * entities added for < and > are not escaped again; e.g. "a<b" becomes "a&lt;b".
	 */
	private static StringBuffer getStringFromBean(Object bean, String[] fields) {
		StringBuffer sb = new StringBuffer();
		for (String field : fields) {
			String name = field.trim();
			String value = null;
			try {
				value = BeanUtils.getProperty(bean, name);
			} catch (Exception e) {//没有该字段
			}
			if (StringUtils.isNotEmpty(value))
				sb.append("<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">");
		}
		if (sb.length() > 0)
			sb.insert(0, "<record>").append("</record>" + LINE);
		return sb;
	}

	/**
	 * 保存一页结果
	 * @param path 文件路径
	 * @param charset 编码
	 * @param list 结果
	 * @param fields 保存的字段
	 * @throws IOException
	 */
	public static void saveXML(String path, String charset, List<Features> list, String[] fields) throws IOException {
		saveBeans(new File(path), charset, list, fields);
	}

	/**
	 * An existing file is overwritten; an empty list still gives a valid file holding only
	 * <root></root>.
	 */
	private static void saveBeans(File file, String charset, List<?> list, String[] fields) throws IOException {
		createDir(file.getParent());
		// The writer uses the same charset the XML declaration names, and readBeans decodes with
		// the charset passed to it rather than the declaration.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
		try {
			bw.append("<?xml version=\"1.0\" encoding=\"" + charset + "\"?>" + LINE);
			bw.append("<root>" + LINE);
			for (Object bean : list)
				bw.append(getStringFromBean(bean, fields));
			bw.append("</root>" + LINE);
		} finally {
			bw.close();
		}
	}

	/**
	 * 读取一页结果
	 * @param path 文件路径
	 * @param charset 编码
	 * @return 结果，文件不存在时为空
	 * @throws Exception
	 */
	public static List<Features> readXML(String path, String charset) throws Exception {
		return readBeans(path, charset, Features.class);
	}

	/**
	 * A path that is not a file gives an empty list instead of an error. Each child element
	 * becomes setProperty(name, text), and BeanUtils converts text such as "5" for int properties;
	 * T needs a public no-argument constructor for newInstance.
	 */
	private static <T> List<T> readBeans(String path, String charset, Class<T> type) throws Exception {
		List<T> list = new ArrayList<T>();
		if (!new File(path).isFile())
			return list;
		Reader reader = new InputStreamReader(new FileInputStream(path), charset);
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
			for (Node record = root.getFirstChild(); record != null; record = record.getNextSibling()) {
				if (record.getNodeType() != Node.ELEMENT_NODE)
					continue;
				T bean = type.newInstance();
				for (Node field = record.getFirstChild(); field != null; field = field.getNextSibling()) {
					if (field.getNodeType() == Node.ELEMENT_NODE)
						BeanUtils.setProperty(bean, field.getNodeName(), field.getTextContent());
				}
				list.add(bean);
			}
		} finally {
			reader.close();
		}
		return list;
	}

	/**
	 * 检索结束时保存查询信息 info.xml、协议统计 poll.xml 与结束标志 finish.ok
	 * @param searchInfo 查询信息
	 * @param hashPoll 各协议的结果数，可以为null
	 * @param charset 编码
	 */
	public static void saveSearchInfo(SearchInfo searchInfo, Hashtable<String, Integer> hashPoll, String charset) {
		// Each hashPoll entry becomes one ClassFeatures; Hashtable iteration order is unspecified,
		// so poll.xml records have no fixed order.
		File dirName = new File(Config.SAVE_PATH, searchInfo.getLicenseCode());
		List<ClassFeatures> listPoll = new ArrayList<ClassFeatures>();
		if (hashPoll != null) {
			for (Map.Entry<String, Integer> entry : hashPoll.entrySet()) {
				ClassFeatures classFeatures = new ClassFeatures();
				classFeatures.setName(entry.getKey());
				classFeatures.setCount(entry.getValue());
				listPoll.add(classFeatures);
			}
		}
		try {
			List<SearchInfo> listInfo = new ArrayList<SearchInfo>();
			listInfo.add(searchInfo);
			// These names are SearchInfo's properties; if one is added there, it must be listed
			// here too or it is not saved.
			saveBeans(new File(dirName, "info.xml"), charset, listInfo, "condition,finished,finishedNum,licenseCode,pageSize,totalRecords,type".split(","));
			saveBeans(new File(dirName, "poll.xml"), charset, listPoll, "name,count".split(","));
			// createNewFile keeps an existing finish.ok; tests wait for this file to know a search
			// has ended.
			new File(dirName, "finish.ok").createNewFile();
		} catch (IOException e) {
			logger.error("保存查询信息出错:" + e.toString());
		}
	}

	/**
	 * 读取查询信息
	 * @param path info.xml路径
	 * @param charset 编码
	 * @return 查询信息，读取失败时为null
	 */
	public static SearchInfo parseSearchInfo(String path, String charset) {
		// A missing file, an empty file and any read or parse failure all give null; only the
		// first record is used.
		try {
			List<SearchInfo> list = readBeans(path, charset, SearchInfo.class);
			return list.size() > 0 ? list.get(0) : null;
		} catch (Exception e) {
			logger.error("解析查询信息出错:" + e.toString());
			return null;
		}
	}

	/**
	 * 读取各协议的结果数
	 * @param path poll.xml路径
	 * @param charset 编码
	 * @return 各协议的结果数
	 * @throws Exception
	 */
	public static List<ClassFeatures> parsePollInfo(String path, String charset) throws Exception {
		// Unlike parseSearchInfo, read and parse errors reach the caller, and a missing poll.xml
		// gives an empty list.
		return readBeans(path, charset, ClassFeatures.class);
	}
}
