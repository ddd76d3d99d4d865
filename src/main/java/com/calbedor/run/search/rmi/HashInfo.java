/*
 * Holds process-wide static state for the search proxy: per-licenseCode reader counts and write
 * locks, cached SearchInfo results, and per-type lists of back-end servers. A writer calls
 * getWriteLocker, which refuses with -1 while any reader or writer holds the code, and must call
 * releaseWriteLocker when done; readers pair addReadLocker with releaseReadLocker. setServers
 * discovers the servers behind a configured one, records them under a type, then starts a thread
 * that pushes the clamped MAXSEARCHTIME setting to every recorded server.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.client.TRSBackGroupInfo;
import com.calbedor.client.TRSBackServerInfo;
import com.calbedor.client.TRSConnection;
import com.calbedor.search.SearchInfo;
import com.calbedor.webra.util.TRSPropertyConfiger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

public class HashInfo 
{
	private static String strClasspath = HashInfo.class.getName();
	// 在HASH_WRITE中，存在内容，则该写锁不可以用
	// 先判断SearchInfo.set（写锁）， 然后查看是否getSearchInfo（读锁）
	private static Logger logger = Logger.getLogger("dyf."+ strClasspath);
	/**
	 * Maps licenseCode to the page number handed out by getWriteLocker; the presence of a key is
	 * the lock itself.
	 */
	private static Hashtable<String, Integer> HASH_WRITE = new Hashtable<String, Integer>();		//修改锁
	/**
	 * Maps licenseCode to the number of active readers; a key exists only while that count is at
	 * least one.
	 */
	public static Hashtable<String, Integer> HASH_READ = new Hashtable<String, Integer>();		//检索锁
	
	public static Hashtable<String, SearchInfo> HASH_SEARCH_INFO = new Hashtable<String, SearchInfo>();	//检索结果

	private static int SERVER_MAX_SEARCH_TIME = 30;    		//设置检索最大时间
	/**
	 * A missing or non-numeric setting gives 30, and the result is clamped to 10..200, so 5
	 * becomes 10 and 500 becomes 200.
	 */
	static
	{
		try
		{
			SERVER_MAX_SEARCH_TIME = Integer.parseInt(TRSPropertyConfiger.getProperty("SERVER_MAX_SEARCH_TIME").trim());
		}
		catch(Exception e)
		{ 
			SERVER_MAX_SEARCH_TIME = 30;
		}
		if(SERVER_MAX_SEARCH_TIME < 10)
			SERVER_MAX_SEARCH_TIME = 10;
		else if(SERVER_MAX_SEARCH_TIME > 200)
			SERVER_MAX_SEARCH_TIME = 200;
	}
	
	/**
	 * Returns 0 when no SearchInfo is cached for the code, -1 while a reader or writer holds it,
	 * otherwise takes the write lock and returns the page after the full pages already cached;
	 * being synchronized with the reader methods makes the checks and the put one step.
	 */
	public synchronized static int getWriteLocker(String licenseCode)
	{
		SearchInfo searchInfo = HASH_SEARCH_INFO.get(licenseCode);
		
		if(searchInfo == null)
			return 0;
		
		if (HASH_READ.containsKey(licenseCode)) {
			return -1;
		}
		
		if(HASH_WRITE.containsKey(licenseCode))
			return -1;
		
		int pageSize = searchInfo.getPageSize();
		int dataCount = searchInfo.getTotalRecords();
		// Example: 45 records with page size 20 give 45/20 = 2, so page 3; 40 records also give 2
		// + 1 = 3.
		int curPageNo = (dataCount / pageSize) +1;
		HASH_WRITE.put(licenseCode, curPageNo);
		
		return curPageNo;
	}

	// 读锁按正在读取的数目计，最后一个读取结束时才去掉
	public synchronized static void addReadLocker(String licenseCode)
	{
		Integer readers = HASH_READ.get(licenseCode);
		HASH_READ.put(licenseCode, readers == null ? 1 : readers + 1);
	}

	public synchronized static void releaseReadLocker(String licenseCode)
	{
		// Count 2 becomes 1; count 1 removes the key so getWriteLocker sees no reader; a release
		// with no prior add leaves the table unchanged.
		Integer readers = HASH_READ.remove(licenseCode);
		if(readers != null && readers > 1)
			HASH_READ.put(licenseCode, readers - 1);
	}

	/**
	 * Not synchronized on the class, so it relies on the Hashtable's own per-call locking; a null
	 * code returns false.
	 */
	public static boolean haveWriteLocker(String licenseCode) {
		if (licenseCode != null) {
			return HASH_WRITE.containsKey(licenseCode);
		}
		return false;
	}
	
	public static void releaseWriteLocker(String licenseCode)
	{
		if(licenseCode != null)
			HASH_WRITE.remove(licenseCode);
	}

	public static Hashtable<String,List<TRSServerInfoRmi>> HASH_SERVERS = new Hashtable<String, List<TRSServerInfoRmi>>(); 
	public static Hashtable<String,String> HASH_CLUSTER = new Hashtable<String, String>(); // 每个type当前配置的服务器  
	
	public static void setServers(String type, TRSServerInfoRmi server) 
	{
		//如果type下面定义的server已经是这个就不处理
		try
		{
			// A missing entry for type throws here and is swallowed, so setup proceeds; a matching
			// entry means this server is already set up, and neither discovery nor the
			// configuration thread runs.
			if(HASH_CLUSTER.get(type).equals(server.toString()))
				return;
		}
		catch(Exception e)
		{
		}
		
		try
		{
			// A null server returns before the configuration thread starts.
			if(server == null)
				return;
			boolean isCluster = true;
			TRSConnection conn = null ;
			List<TRSServerInfoRmi> list = new ArrayList<TRSServerInfoRmi>();
			try
			{
				conn = server.getConn();
				// Asks for all back-end groups; each back server's AccessAddress and AccessPort
				// become one entry carrying the given name and password.
				TRSBackGroupInfo[] groups = conn.getBackInfos("*", 0);
				System.out.println(groups.length+"====");
				if(groups != null && groups.length != 0)
				{
					for(int i=0; i < groups.length; i++)
					{
						TRSBackServerInfo[] servers = groups[i].getServerInfos();
						if(servers != null && servers.length > 0)
						{
							for(int j=0; j < servers.length; j++)
							{
								TRSServerInfoRmi server1 = new TRSServerInfoRmi(servers[j].AccessAddress, servers[j].AccessPort, server.getName(), server.getPasswd());
								list.add(server1);
							}
						}
					}
				}
				else
				{
					throw new Exception("");
				}
			}
			catch(Exception e)
			{
				// Any query failure, including a null or empty group list, lands here; partial
				// entries are discarded so only the standalone entry is recorded.
				list = new ArrayList<TRSServerInfoRmi>();
				isCluster = false;
			}
			finally
			{
				try
				{
					if(conn != null)
						conn.close();
				}
				catch(Exception e)
				{	
				}
			}
			// In both branches HASH_CLUSTER keeps the given server, not the discovered ones, which
			// is what the check at the top compares against on the next call.
			if(!isCluster)
			{
				TRSServerInfoRmi server1 = new TRSServerInfoRmi(server.getHost(), server.getPort(), server.getName(), server.getPasswd());
				list.add(server1);
				HASH_SERVERS.put(type, list);
				HASH_CLUSTER.put(type, server1.toString());
				logger.debug("HashInfo.HASH_SERVERS("+type+")="+list);
			}
			else
			{
				HASH_SERVERS.put(type, list);
				TRSServerInfoRmi server1 = new TRSServerInfoRmi(server.getHost(), server.getPort(), server.getName(), server.getPasswd());
				HASH_CLUSTER.put(type, server1.toString());
				logger.debug("HashInfo.HASH_SERVERS("+type+")="+list);
			}
		}
		catch(Exception e)
		{
			logger.error("初始化出错:"+e.toString());
		}
		try
		{
			// Starts on every call past the early returns, even after a logged failure, and walks
			// every type rather than just this one, opening one connection per server; each
			// failure is logged and the loop continues.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Enumeration<String> prefixs = HashInfo.HASH_SERVERS.keys();
					while(prefixs.hasMoreElements())
					{
						String prefix = prefixs.nextElement();
						List<TRSServerInfoRmi> list = HASH_SERVERS.get(prefix);
						if(list != null && list.size() > 0)
						{
							for(int i=0; i< list.size(); i++)
							{
								TRSConnection conn = null;
								try
								{
									conn = list.get(i).getConn();
									conn.initConfig();
									conn.setIntConfig("MAXSEARCHTIME", SERVER_MAX_SEARCH_TIME);
									conn.setConfig();
								}
								catch(Exception e)
								{
									logger.error(list.get(i) + "MAXSEARCHTIME:" + e.toString());
								}
								finally
								{
									try
									{
										if(conn != null)
											conn.close();
									}
									catch(Exception e)
									{
									}
								}
							}
						}
					}
				}
			}).start();
		}
		catch(Exception e)
		{
			
		}
	}
}
