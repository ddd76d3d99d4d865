/*
 * Starts the RMI search proxy: loads logging and properties from the configuration path in
 * args[0], picks an IPv4 address on the configured network interface and a port, creates a
 * registry there and binds a ProxyServer under the name search. Any failure prints the stack trace
 * and exits with status 1.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.webra.actions.InitLog4j;
import com.calbedor.webra.util.TRSPropertyConfiger;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class Main
{
	public static String strServerUrl = "127.0.0.1";
	public static int nServerPort = 9999;
	private static Logger logger = null;

	public static void main(String[] args)
	{
		try
		{
			// Without args[0] the thrown exception reaches the outer catch and the process exits.
			if(args != null && args.length > 0)
			{
				InitLog4j.Init(args[0]);
				TRSPropertyConfiger.Init(args[0]);
			}
			else
			{
				throw new Exception("传入的参数有误");
			}
			
			// Created only after log4j has been initialised from the configuration.
			logger = Logger.getLogger("dyf."+ Main.class.getName());

	        	String nic = "eth0";
	        	try
	        	{
	        		// A missing property makes trim throw, which falls back to eth0.
	        		nic = TRSPropertyConfiger.getProperty("PROXY_NIC").trim();
	        		if(nic == null || nic.length() == 0)
	        			nic = "eth0";
	        	}
	        	catch(Exception e)
	        	{
	        		nic = "eth0"; 
	        	}
	        	
	        	//默认使用eth0,否则报错
	        	try
	        	{
	        		NetworkInterface ni = NetworkInterface.getByName(nic);
	        		Enumeration<InetAddress> eAddress = ni.getInetAddresses();
	        		while(eAddress.hasMoreElements())
	        		{
	        			InetAddress ip = eAddress.nextElement();
	        			// Addresses containing a colon are skipped as well, so only dotted IPv4
	        			// forms remain.
	        			if(ip instanceof Inet6Address || ip.getHostAddress().indexOf(":") != -1)
	        				continue;
	        			if(!ip.getHostAddress().equalsIgnoreCase("127.0.0.1"))
	        			{
	        				strServerUrl = ip.getHostAddress();
	        				break;
	        			}
	        		}
	        	}
	        	catch(SocketException e)
	        	{
	        		throw new Exception("获取IP地址出错:"+e.toString());
	        	}
	        
			try
	        {
				// Missing or non-numeric PROXY_PORT gives 9999, as does a negative value; 0 is
				// kept.
				nServerPort = Integer.parseInt(TRSPropertyConfiger.getProperty("PROXY_PORT").trim());
	        }
	        catch(Exception e)
	        {
	        	nServerPort = 9999;
	        }
			if(nServerPort < 0)
				nServerPort = 9999;
			// Set before the remote object is created so the stubs clients receive carry the
			// chosen address.
			System.setProperty("java.rmi.server.hostname", strServerUrl);
			LocateRegistry.createRegistry(nServerPort);
			IProxyServer server = new ProxyServer();
			// rebind, unlike bind, replaces an existing search entry instead of failing.
			Naming.rebind("rmi://" + strServerUrl + ":" + nServerPort + "/search", server);
			System.out.println(System.getProperty("line.separator") + "Search proxy started!(rmi://" + strServerUrl + ":" + nServerPort + ")");
			logger.info("Search proxy started!(rmi://" + strServerUrl + ":" + nServerPort + ")");
		}
		catch(Exception e)
		{
			System.out.println("启动检索代理失败：");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	private static String getIP()
	{
		return "127.0.0.1";
	}
}
