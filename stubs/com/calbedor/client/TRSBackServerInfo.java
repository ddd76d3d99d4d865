/*
 * 替身（stand-in）：全文检索服务器客户端库的后台服务器信息的小型替身，只有本项目读取的字段。
 */
package com.calbedor.client;

public class TRSBackServerInfo {
	public String AccessAddress;
	public String AccessPort;

	TRSBackServerInfo(String address, String port) {
		AccessAddress = address;
		AccessPort = port;
	}
}
