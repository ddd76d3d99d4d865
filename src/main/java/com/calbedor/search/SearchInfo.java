/*
 * Progress of one search, saved as info.xml by FileUtil.saveSearchInfo and read back by
 * parseSearchInfo through its bean properties; tests also place instances in
 * HashInfo.HASH_SEARCH_INFO keyed by query code.
 */
package com.calbedor.search;

/**
 * 一次检索的进度信息
 */
public class SearchInfo {
	private String condition;//检索条件
	private boolean finished;//是否检索完毕
	/**
	 * Config.getSelectPercent compares this with the servers registered for type.
	 */
	private int finishedNum;//已检索完毕的服务器数
	private String licenseCode;//查询标识
	private int pageSize;//页长
	/**
	 * Tests expect 5 records at page size 2 to make three pages, with 3.xml as the last page file.
	 */
	private int totalRecords;//已保存的记录数
	private String type;//服务器类型

	public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public boolean isFinished() {
		return finished;
	}
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	public int getFinishedNum() {
		return finishedNum;
	}
	public void setFinishedNum(int finishedNum) {
		this.finishedNum = finishedNum;
	}
	public String getLicenseCode() {
		return licenseCode;
	}
	public void setLicenseCode(String licenseCode) {
		this.licenseCode = licenseCode;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public int getTotalRecords() {
		return totalRecords;
	}
	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
