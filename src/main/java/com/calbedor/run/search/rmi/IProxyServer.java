/*
 * Remote interface the proxy publishes over RMI: search takes a TRSProxy request, and the other
 * methods fetch results by licenseCode, one with protocol type and paging.
 */
package com.calbedor.run.search.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IProxyServer extends Remote {
	public TRSProxy search(TRSProxy proxy) throws RemoteException, Exception;
	
	public TRSProxy getPollResult4OutLine(String licenseCode) throws RemoteException, Exception;
	
	public TRSProxy getOutLine4PollByProtocol(String licenseCode,String protocolType,int currentPageNo,int pageSize) throws RemoteException, Exception;
}
