/*
 * 替身（stand-in）：全文检索服务器客户端库的集群分组信息的小型替身，只有本项目调用的成员。
 */
package com.calbedor.client;

public class TRSBackGroupInfo {
	private TRSBackServerInfo[] servers;

	TRSBackGroupInfo(TRSBackServerInfo[] servers) {
		this.servers = servers;
	}

	public TRSBackServerInfo[] getServerInfos() {
		return servers;
	}
}
