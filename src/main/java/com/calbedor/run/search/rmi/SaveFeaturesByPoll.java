/*
 * Writes a stream of Features records for one protocol into numbered XML page files under
 * path/<protocol>/, with pageSize records per file. saveOneData opens the next page file when none
 * is open, appends each record and closes the file once the page is full. close() must be called
 * at the end so that a partly filled last page gets its closing root tag.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.webra.beans.Features;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class SaveFeaturesByPoll implements Serializable{

	private static final long serialVersionUID = 2644854061908150001L;
	private static Logger logger = Logger.getLogger("dyf."+ SaveFeaturesByPoll.class.getName());
	private String path;//保存文件夹路径
	
	private String prototype;

	private int pageSize = 1;// 页长
	
	/**
	 * The count of records saved so far drives page numbering and grows only after a successful
	 * write.
	 */
	private int count = 0;// 保存数据的记录条数，递增
	
	private BufferedWriter bw = null;// 文件句柄
	
	private String charset = "UTF-8";//保存格式
	
	private String[] fields;
	/**
	 * 获取页号
	 * @return
	 */
	private int getPageNo() {
		// A new page is opened only when bw is null. After a full page that happens at multiples
		// of pageSize: with pageSize 15, count 0 gives 1.xml and count 15 gives 2.xml.
		if (count % pageSize == 0) {
			return count / pageSize + 1;
		} else
			return count / pageSize;
	}
	
	/**
	 * 构造方法<br>
	 * @param path  保存文件夹路径
	 * @param prototype 协议
	 * @param pageSize
	 * @param charSet
	 * @param fields 保存的字段
	 */
	public SaveFeaturesByPoll(String path,String prototype, int pageSize,String charSet,String[] fields) {
		this.pageSize = pageSize;
		this.path = path;
		this.prototype = prototype;
		this.charset = charSet;
		this.fields = fields;
	}

	/**
	 * 保存Features对象到文件<br>
	 * 功能描述：具体功能为保存Features
	 * @param features
	 * @return 是否已保存
	 */
	public boolean saveOneData(Features features) {
		if (features == null)
			return false;
		try {			
			//若文件关闭，则重新建立
			//按协议分目录、按页号分文件保存
			if (bw == null) {		
				File fileXML = new File(path,prototype.trim()+"/"+getPageNo()+".xml");					    
				// Parent directories are created first because FileOutputStream does not create
				// missing directories.
				if(!fileXML.exists())
					FileUtil.createDir(fileXML.getParent());
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileXML),charset));
				
				bw.append("<?xml version=\"1.0\" encoding=\"" +charset+ "\"?>"+System.getProperty("line.separator"));//写入头标签
				bw.append("<root>" +System.getProperty("line.separator"));//写入头标签					
			}
			// 将features转化为xml字符串
			StringBuffer sb = FileUtil.getStringFromFeatures(features,fields);
			if (sb.length() > 0)// 如果该Features的字段数不为0则写入文件
				bw.append(sb);							
			// count+1 is the total after this record, so the file closes right after the
			// pageSize-th record of the page, e.g. record 15 of 15.
			if((count+1)%pageSize==0)//关闭BufferedWriter
				close();
		} catch (Exception ioe) {
			// Failures are reported as false and count stays unchanged, so the caller does not
			// count the record.
			logger.error("保存"+prototype+"结果出错:"+ioe.toString());
			return false;
		}
		count++;
		return true;
	}
	
	/**
	 * 关闭资源
	 */
	public void close(){
		// Write errors on the closing tag are ignored so that closeBW still flushes and releases
		// the file.
		try{
			if(bw!=null)
				bw.append("</root>"+System.getProperty("line.separator"));//写入尾标签
		}catch(Exception ex){
			
		}
		closeBW();
	}
	
	/**
	 * 关闭所有的句柄
	 */
	private void closeBW(){				
		if (bw != null) {
			try {
				bw.flush();
				bw.close();
			} catch (Exception ex) {
			}
		}
		// Clearing bw makes the next saveOneData open a new page file.
		bw = null;
	}
	
	public static void main(String[] args){
	}

}
