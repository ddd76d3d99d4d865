/*
 * Serializable bean sent to and returned from the RMI proxy. Callers fill in the search parameters
 * and the requested page, and ProxyServer fills in totals, progress, the current page of Features
 * and, for protocol statistics, listClassData. Some fields also serve as keys: licenseCode names
 * the result directory and the HASH_SEARCH_INFO entry, and trsNo selects the server list and the
 * search type.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.webra.beans.ClassFeatures;
import com.calbedor.webra.beans.Features;

import java.io.Serializable;
import java.util.List;

/**
 * 代理服务参数与结果类
 */
public class TRSProxy  implements Serializable{

	private static final long serialVersionUID = 1L;	
	
	//search 参数
	private boolean big5 = false;
	private boolean synmean = false;
	/**
	 * A blank sort is replaced with "LIFO" when a new search starts.
	 */
	private String sort = "";
	private String table = "";
	/**
	 * Comma-separated field list; SaveFeaturesByPollSaver appends four more fields when writing
	 * result files.
	 */
	private String fields = "";
	/**
	 * Stored as the search condition and handed back as preCondition when results are read from a
	 * saved or running search.
	 */
	private String where = "";
	/**
	 * Names the directory under Config.SAVE_PATH and keys the in-memory search state. When results
	 * are found, ProxyServer overwrites it with the value held in SearchInfo.
	 */
	private String licenseCode = "";
	/**
	 * Key into HashInfo.HASH_SERVERS and the search type passed to Config.getSelectPercent.
	 */
	private String trsNo = "";
	//search 结果
	private boolean isFinished = false;
	/**
	 * Page numbers start at 1 to match the saved page files; page 1 also permits a new search when
	 * info.xml cannot be parsed.
	 */
	private int currentPage = 0;
	/**
	 * Ceiling of totalRecordCount divided by the page size, so 31 records at 15 per page give 3.
	 */
	private int totalPage = 0;
	private int totalRecordCount = 0;
	private String preCondition = "";
	/**
	 * Filled by Config.getSelectPercent from the search type and the finished count.
	 */
	private int selectPercent ;
	/**
	 * Holds only the records of currentPage, read from that page's file.
	 */
	private List<Features> listData;
	/**
	 * Filled by getPollResult4OutLine from poll.xml.
	 */
	private List<ClassFeatures> listClassData;
	
	/**
	 * A value of 0 or below, or anything above Config.RESULT_SIZE, is replaced with RESULT_SIZE
	 * before the search threads start.
	 */
	private int clusterPrune = 0;
	/**
	 * Copied into SearchInfo as the page size that splits results into files and divides the
	 * totals. A value of 0 there makes the total-page division throw.
	 */
	private int pageSize = 15;

	private boolean pollByProtocol4OutLine=false;
	
	private String[] keyArea = null;

	
	/**
	 * 设置是否按照协议统计离线结果
	 * 功能描述：是否按照协议统计离线结果
	 * @param isPoll 是/否
	 */
	public void setPollByProtocol4OutLine(boolean isPoll) {
		this.pollByProtocol4OutLine = isPoll;
	}

	/**
	 * 是否按照协议统计离线结果
	 * @return 是/否
	 */
	public boolean isPollByProtocol4OutLine() {
		return pollByProtocol4OutLine;
	}

	/**
	 * @return
	 */
	public String[] getKeyArea() {
		return keyArea;
	}

	/**
	 * @param keyArea
	 */
	public void setKeyArea(String[] keyArea) {
		this.keyArea = keyArea;
	}

	/**
	* 关键词<br>
	*/
	protected String keyWord = null;
	
	/**
	 * 获取关键词<br>
	 * @return 关键词
	 */
	public String getKeyWord() {
		return keyWord;
	}
	/**
	 * 设置关键词<br>
	 * @param keyWord 关键词
	 */
	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}
	
	/**
	 * Default server passed with trsNo to HashInfo.setServers when a new search starts, unless the
	 * caller sets another.
	 */
	private TRSServerInfoRmi server = new TRSServerInfoRmi("127.0.0.1","8888","system","manager");

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}


	public int getClusterPrune() {
		return clusterPrune;
	}

	public void setClusterPrune(int clusterPrune) {
		this.clusterPrune = clusterPrune;
	}
	public int getSelectPercent() {
		return selectPercent;
	}

	public void setSelectPercent(int selectPercent) {
		this.selectPercent = selectPercent;
	}

	public int getCurrentPage() {
		return currentPage;
	}
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public String getTable() {
		return table;
	}
	public void setTable(String table) {
		this.table = table;
	}
	public String getFields() {
		return fields;
	}
	public void setFields(String fields) {
		this.fields = fields;
	}
	public String getWhere() {
		return where;
	}
	public void setWhere(String where) {
		this.where = where;
	}

	public boolean isSynmean() {
		return synmean;
	}
	public void setSynmean(boolean synmean) {
		this.synmean = synmean;
	}
	public boolean isBig5() {
		return big5;
	}
	public void setBig5(boolean big5) {
		this.big5 = big5;
	}
	public String getLicenseCode() {
		return licenseCode;
	}
	public void setLicenseCode(String licenseCode) {
		this.licenseCode = licenseCode;
	}
	public String getTrsNo() {
		return trsNo;
	}
	public void setTrsNo(String trsNo) {
		this.trsNo = trsNo;
	}
	public boolean isFinished() {
		return isFinished;
	}
	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}
	public int getTotalPage() {
		return totalPage;
	}
	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
	public int getTotalRecordCount() {
		return totalRecordCount;
	}
	public void setTotalRecordCount(int totalRecordCount) {
		this.totalRecordCount = totalRecordCount;
	}
	public String getPreCondition() {
		return preCondition;
	}
	public void setPreCondition(String preCondition) {
		this.preCondition = preCondition;
	}
	public List<Features> getListData() {
		return listData;
	}
	public void setListData(List<Features> listData) {
		this.listData = listData;
	}
	public TRSServerInfoRmi getServer() {
		return server;
	}
	public void setServer(TRSServerInfoRmi server) {
		this.server = server;
	}

	public List<ClassFeatures> getListClassData() {
		return listClassData;
	}

	public void setListClassData(List<ClassFeatures> listClassData) {
		this.listClassData = listClassData;
	}
	
}
