/*
 * Serializable connection details for one search server, carried inside a query over RMI and kept
 * per type in HashInfo.HASH_SERVERS; getConn opens a new TRSConnection on every call and does not
 * close it itself.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.client.TRSConnection;

import java.io.Serializable;

/**
 * 检索服务器连接信息
 */
public class TRSServerInfoRmi implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host;
	private String port;
	private String name;
	private String passwd;

	public TRSServerInfoRmi(String host, String port, String name, String passwd) {
		this.host = host;
		this.port = port;
		this.name = name;
		this.passwd = passwd;
	}

	/**
	 * 打开到该服务器的连接
	 * @return 连接
	 * @throws Exception
	 */
	public TRSConnection getConn() throws Exception {
		TRSConnection conn = new TRSConnection();
		conn.connect(host, port, name, passwd);
		return conn;
	}

	public String getHost() {
		return host;
	}
	public String getPort() {
		return port;
	}
	public String getName() {
		return name;
	}
	public String getPasswd() {
		return passwd;
	}

	@Override
	public String toString() {
		// Shows name@host:port and leaves the password out.
		return name + "@" + host + ":" + port;
	}
}
