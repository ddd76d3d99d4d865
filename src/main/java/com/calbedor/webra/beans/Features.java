/*
 * One search hit as a serializable bean: FileUtil writes its non-empty properties into page files
 * and reads them back by property name, so each property name here is also an element name in
 * saved pages.
 */
package com.calbedor.webra.beans;

import java.io.Serializable;

/**
 * 一条检索结果
 */
public class Features implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dbname;//数据库名
	/**
	 * Poll pages group records by this value; PollTest expects HTTP, FTP and MAIL.
	 */
	private String prototype;//协议
	private String simid;//记录标识
	/**
	 * Tests identify records by this value, e.g. a005 first on page 1.
	 */
	private String md5;//摘要标识
	private String capturetime;//捕获时间
	private String receivedate;//接收时间
	private String senddate;//发送时间
	private String doccontent;//正文
	private String hitfield;//命中摘要
	/**
	 * Being primitive, it is written to every page file, 0 included.
	 */
	private int relevlace;//相关度
	/**
	 * Tests join serverip and serverport to tell which back end of a cluster supplied the hit.
	 */
	private String serverip;//服务器地址
	private String serverport;//服务器端口

	public String getDbname() {
		return dbname;
	}
	public void setDbname(String dbname) {
		this.dbname = dbname;
	}
	public String getPrototype() {
		return prototype;
	}
	public void setPrototype(String prototype) {
		this.prototype = prototype;
	}
	public String getSimid() {
		return simid;
	}
	public void setSimid(String simid) {
		this.simid = simid;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public String getCapturetime() {
		return capturetime;
	}
	public void setCapturetime(String capturetime) {
		this.capturetime = capturetime;
	}
	public String getReceivedate() {
		return receivedate;
	}
	public void setReceivedate(String receivedate) {
		this.receivedate = receivedate;
	}
	public String getSenddate() {
		return senddate;
	}
	public void setSenddate(String senddate) {
		this.senddate = senddate;
	}
	public String getDoccontent() {
		return doccontent;
	}
	public void setDoccontent(String doccontent) {
		this.doccontent = doccontent;
	}
	public String getHitfield() {
		return hitfield;
	}
	public void setHitfield(String hitfield) {
		this.hitfield = hitfield;
	}
	public int getRelevlace() {
		return relevlace;
	}
	public void setRelevlace(int relevlace) {
		this.relevlace = relevlace;
	}
	public String getServerip() {
		return serverip;
	}
	public void setServerip(String serverip) {
		this.serverip = serverip;
	}
	public String getServerport() {
		return serverport;
	}
	public void setServerport(String serverport) {
		this.serverport = serverport;
	}
}
