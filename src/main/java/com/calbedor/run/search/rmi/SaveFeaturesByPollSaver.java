/*
 * Receives results from several search threads, one at a time through a synchronized method, and
 * routes each to a per-protocol SaveFeaturesByPoll. It also counts the records saved for each
 * protocol. Writers are created on first use of a protocol and kept in hashSave. closeSaver closes
 * them all and has to come after the last savePollData, since it sets hashSave to null.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.search.SearchInfo;
import com.calbedor.webra.beans.Features;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 接收一条结果并加以保存<br>
 * 类说明：按协议分类分页保存查询结果，并统计各协议的结果数
 */
public class SaveFeaturesByPollSaver {
	private TRSProxy proxy;
	public SaveFeaturesByPollSaver(TRSProxy proxy){
		this.proxy = proxy;
	}
	
	/*管理对象保存结果*/
	private Hashtable<String,SaveFeaturesByPoll> hashSave = new Hashtable<String,SaveFeaturesByPoll>();
	/*管理对象总统计各个结果分类数据*/
	private Hashtable<String,Integer> hashPoll = null;

	/**
	 * 保存一条数据<br>
	 * 功能描述：某条结果落于分类下，根据该分类保存该结果，并对各个分类做统计
	 * @param features
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	public synchronized void savePollData(Features features) {
		if (features == null)
			return;
		// Protocols are trimmed and upper-cased, so "http " and "HTTP" share one writer, one count
		// and one directory.
		String protocol = features.getPrototype().trim().toUpperCase();
		int count = 0;
		if(hashPoll==null)
			hashPoll = new Hashtable<String,Integer>();
		if (hashPoll.containsKey(protocol)) {
			count = hashPoll.get(protocol);
		}
		
		SaveFeaturesByPoll saver = null;
		if(this.hashSave.containsKey(protocol))
			saver = hashSave.get(protocol);
		if(saver==null){			
			File f = new File(Config.SAVE_PATH);
			File dirName = new File(f,proxy.getLicenseCode());
			// The page size comes from the running search's in-memory SearchInfo, or from info.xml
			// once that entry is gone.
			SearchInfo searchInfo = HashInfo.HASH_SEARCH_INFO.get(proxy.getLicenseCode());
			if(searchInfo==null){
				// 解析已有查询信息文件
				File fileInfo = new File(dirName,"info.xml");
				searchInfo = FileUtil.parseSearchInfo(fileInfo.getAbsolutePath(),Config.CHARSET);
			}
			// Four extra fields are appended to the caller's comma-separated list, so "title,url"
			// becomes six fields ending in serverport.
			saver = new SaveFeaturesByPoll(dirName.getAbsolutePath(),protocol,searchInfo.getPageSize(),Config.CHARSET,(proxy.getFields()+",hitfield,md5,serverip,serverport").split(","));
		}		
		// The count grows only when the writer reports success.
		if(saver.saveOneData(features))
			hashPoll.put(protocol, count + 1);//保存统计数据
		hashSave.put(protocol, saver);
	}

	/**
	 * 关闭所有结果句柄<br>
	 */
	@SuppressWarnings("unchecked")
	public void closeSaver(){
		if(hashSave!=null&&hashSave.size()>0){
			SaveFeaturesByPoll saver = null;
			Enumeration<SaveFeaturesByPoll> savers = hashSave.elements();
			while(savers.hasMoreElements()){
				saver = savers.nextElement();
				if(saver!=null)
					saver.close();
				saver = null;
			}			
		}
		this.hashSave = null;
	}

	public Hashtable<String, SaveFeaturesByPoll> getHashSave() {
		return hashSave;
	}

	public Hashtable<String, Integer> getHashPoll() {
		return hashPoll;
	}	
}
