/*
 * Serves RMI search requests keyed by a license code. It answers from result files under
 * Config.SAVE_PATH when they exist, and otherwise starts one SubThread per configured server and
 * waits for the first hits. Each license code owns a directory with info.xml (totals), numbered
 * page files, per-protocol subdirectories and a finish.ok marker, whose presence the code treats
 * as meaning the results are fully saved. A running search is tracked in
 * HashInfo.HASH_SEARCH_INFO, which the search threads share. Readers register a read lock and wait
 * out any write lock before reading page files.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.search.SearchInfo;
import com.calbedor.webra.beans.Features;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 离线业务代理RMI服务
 * 功能描述：本类做为代理处理RMI客户端的各种查询，
 *  已保存的查询结果直接从文件读取，否则启动检索线程查询并保存结果
 */
public class ProxyServer extends UnicastRemoteObject implements IProxyServer{
	private String strClasspath = getClass().getName();
	/**
	 * The logger name is the class name prefixed with "dyf.", so log configuration has to address
	 * that prefix.
	 */
	private Logger logger = Logger.getLogger("dyf."+strClasspath);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * super() exports this object for RMI on an anonymous port, which is why construction can
	 * throw RemoteException.
	 */
	protected ProxyServer() throws RemoteException {
		super();
	}
	
	/**
	 * 判断目标路径是否位于基础目录之下
	 */
	private static boolean isUnder(File base, File target) throws IOException {
		// Both paths are canonicalised, so ".." segments and symbolic links are resolved before
		// the comparison.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Appending the separator stops a sibling with a longer name from matching: base /data/a
		// would otherwise accept /data/ab. The base directory itself also does not count as under
		// itself.
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return targetPath.startsWith(basePath);
	}
	
	/**
	 * 代理服务，查询在线访问方式
	 * 功能描述：具体参照本类说明
	 * @param trsProxy 传人的查询参数
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	@Override
	public TRSProxy search(TRSProxy trsProxy)throws RemoteException, Exception{
		// A null request is rejected before any field is read.
		if(trsProxy==null)
			throw new Exception("传人的参数为null");
		String licenseCode = trsProxy.getLicenseCode();
		int currentPageNo = trsProxy.getCurrentPage();
		SearchInfo searchInfo = null;
		boolean needSearch = false;
		// When Config.checkTrsLicenseCode rejects the code, no saved or running result is
		// consulted and a new search is started.
		if(Config.checkTrsLicenseCode(licenseCode)){//查询标识校验通过
			//查看是否有已经存在的查询保存数据
			File f = new File(Config.SAVE_PATH);
			File dirName = new File(f,licenseCode);		
			// Three cases follow. If finish.ok exists, results come from info.xml and the page
			// files. If HASH_SEARCH_INFO has an entry, a search is still running. Anything else
			// starts a new search.
			if(dirName!=null && isUnder(f, dirName) && dirName.isDirectory()){
				File fOk = new File(dirName,"finish.ok");
				if(fOk!=null&&fOk.exists()){//该文件存在表示已经保存了结果，直接返回查询	
					// 解析查询信息文件
					File fileInfo = new File(dirName,"info.xml");
					searchInfo = FileUtil.parseSearchInfo(fileInfo.getAbsolutePath(),Config.CHARSET);
					if(searchInfo!=null){
						trsProxy.setTotalRecordCount(searchInfo.getTotalRecords());
						// Total pages is the ceiling of totalRecords / pageSize. For 31 records at
						// page size 15, 31/15 = 2 plus 1 for the remainder gives 3. A page size of
						// 0 throws ArithmeticException here.
						trsProxy.setTotalPage(searchInfo.getTotalRecords() % searchInfo.getPageSize() ==0 ? searchInfo.getTotalRecords()/searchInfo.getPageSize() : (searchInfo.getTotalRecords()/searchInfo.getPageSize())+1);
						trsProxy.setLicenseCode(searchInfo.getLicenseCode());
						trsProxy.setPreCondition(searchInfo.getCondition());
						trsProxy.setSelectPercent(Config.getSelectPercent(searchInfo.getType(), searchInfo.getFinishedNum()));
						trsProxy.setFinished(searchInfo.isFinished());
					}else{//出错
						// 第一页解析失败时重新查询
						if(currentPageNo==1){
							needSearch = true;
						}else{
							throw new Exception("查询出错，解析["+licenseCode+"]查询信息文件出错");
						}
					}
					if(!needSearch){
						// Page files are named by page number, so page 3 is read from
						// <licenseCode>/3.xml. currentPage must therefore be 1 or more to match
						// files written by SaveFeaturesByPoll, whose numbering starts at 1.
						File pageFile = new File(dirName,currentPageNo+".xml");
						// 读取XML中的分页数据
						List<Features> listData = FileUtil.readXML(pageFile.getAbsolutePath(),Config.CHARSET);
						trsProxy.setListData(listData);
						return trsProxy;
					}
				}else if(HashInfo.HASH_SEARCH_INFO.containsKey(licenseCode)){//查询正在进行中
					try{
						// The read lock is registered before waiting, and the finally block
						// releases it on every exit, including the returns and throws inside the
						// try.
						HashInfo.addReadLocker(licenseCode);//读取数据故设置
						int sum =0;
						// Waits in 10 ms steps while a writer holds the lock, then gives up after
						// 1001 sleeps (about 10 seconds) and reads anyway.
						while(HashInfo.haveWriteLocker(licenseCode)){
							Thread.sleep(10);
							sum++;
							if(sum>1000){
								break;
							}
						}
						// The entry is read again after the wait because it may have been removed
						// meanwhile. A null entry is treated as a finished search whose totals
						// must come from info.xml.
						searchInfo = HashInfo.HASH_SEARCH_INFO.get(licenseCode);
						if(searchInfo!=null){//查询还未结束
							trsProxy.setTotalRecordCount(searchInfo.getTotalRecords());
							trsProxy.setTotalPage(searchInfo.getTotalRecords() % searchInfo.getPageSize() ==0 ? searchInfo.getTotalRecords()/searchInfo.getPageSize() : (searchInfo.getTotalRecords()/searchInfo.getPageSize())+1);
							trsProxy.setLicenseCode(searchInfo.getLicenseCode());
							trsProxy.setPreCondition(searchInfo.getCondition());
							trsProxy.setSelectPercent(Config.getSelectPercent(searchInfo.getType(), searchInfo.getFinishedNum()));
							trsProxy.setFinished(searchInfo.isFinished());
							
							File pageFile = new File(dirName,currentPageNo+".xml");
							// 读取XML中的分页数据
							List<Features> listData = FileUtil.readXML(pageFile.getAbsolutePath(),Config.CHARSET);
							trsProxy.setListData(listData);
							return trsProxy;
						}else{
							// 解析查询信息文件
							File fileInfo = new File(dirName,"info.xml");
							searchInfo = FileUtil.parseSearchInfo(fileInfo.getAbsolutePath(),Config.CHARSET);
							if(searchInfo!=null){
								trsProxy.setTotalRecordCount(searchInfo.getTotalRecords());
								trsProxy.setTotalPage(searchInfo.getTotalRecords() % searchInfo.getPageSize() ==0 ? searchInfo.getTotalRecords()/searchInfo.getPageSize() : (searchInfo.getTotalRecords()/searchInfo.getPageSize())+1);
								trsProxy.setLicenseCode(searchInfo.getLicenseCode());
								trsProxy.setPreCondition(searchInfo.getCondition());
								trsProxy.setSelectPercent(Config.getSelectPercent(searchInfo.getType(), searchInfo.getFinishedNum()));
								trsProxy.setFinished(searchInfo.isFinished());
								
								File pageFile = new File(dirName,currentPageNo+".xml");
								// 读取XML中的分页数据
								List<Features> listData = FileUtil.readXML(pageFile.getAbsolutePath(),Config.CHARSET);
								trsProxy.setListData(listData);
								return trsProxy;
							}else{//出错
								if(currentPageNo==1){
									// 第一页解析失败时重新查询
									needSearch = true;
								}else{
									throw new Exception("查询出错，解析["+licenseCode+"]查询信息文件出错");
								}
							}
						}
					}finally{
						HashInfo.releaseReadLocker(licenseCode);
					}
				}else{
					//fOk文件不存在，且查询还未开始，开始查询
					needSearch = true;
				}
			}else{
				//查询目录不存在，开始查询
				needSearch = true;
			}
		}else{	
			needSearch = true;
		}
		// needSearch is set in four cases: a rejected license code, a missing directory, no
		// finish.ok with no running search, or an unparsable info.xml on page 1. The new search
		// fills trsProxy's totals as a side effect and returns the page list.
		if(needSearch){
			trsProxy.setListData(this.getOutLineResultQuickly(trsProxy));
		}
		return trsProxy;
	}
	
	/**
	 * 快速查询
	 * 功能描述：启动各检索线程，等到出现结果后返回当前页数据
	 * @param trsProxy
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private List<Features> getOutLineResultQuickly(TRSProxy trsProxy) throws Exception{
		ArrayList<Features> arrList = new ArrayList<Features>();
		try{
			HashInfo.setServers(trsProxy.getTrsNo(),trsProxy.getServer());
			
			logger.debug("table is :"+trsProxy.getTable());
			logger.debug("where condition :"+trsProxy.getWhere());
			logger.debug("sort is :"+trsProxy.getSort());
			logger.debug("field list: "+trsProxy.getFields());
			
			// A blank sort falls back to "LIFO" before the proxy is handed to the search threads.
			if(StringUtils.isBlank(trsProxy.getSort()))
				trsProxy.setSort("LIFO");
			//聚类淘汰
			int intMaxCount = trsProxy.getClusterPrune();
			if(intMaxCount> Config.RESULT_SIZE)
				intMaxCount = Config.RESULT_SIZE;
			if(intMaxCount<=0)
				intMaxCount = Config.RESULT_SIZE;
			
			// 初始化查询信息
			SearchInfo searchInfo = new SearchInfo();
			searchInfo.setCondition(trsProxy.getWhere());
			searchInfo.setFinished(false);
			searchInfo.setFinishedNum(0);
			searchInfo.setLicenseCode(trsProxy.getLicenseCode());
			searchInfo.setPageSize(trsProxy.getPageSize());
			searchInfo.setTotalRecords(0);
			searchInfo.setType(trsProxy.getTrsNo());
			// Registering the entry with zero totals before any thread starts marks the search as
			// running. Concurrent search() calls for this license code then take the in-progress
			// branch instead of starting another search.
			HashInfo.HASH_SEARCH_INFO.put(trsProxy.getLicenseCode(), searchInfo);
			
			
			List<TRSServerInfoRmi> listServers = HashInfo.HASH_SERVERS.get(trsProxy.getTrsNo());
			if(listServers!=null&&listServers.size()>0){
				
				// One saver is shared by all threads; its synchronized savePollData lets results
				// from different servers go into the same per-protocol files.
				SaveFeaturesByPollSaver saver = new SaveFeaturesByPollSaver(trsProxy);//按协议保存结果
				
				for(int i=0;i<listServers.size();i++){
					logger.info(trsProxy.getLicenseCode()+"=start="+i+"="+listServers.get(i).getHost()+":"+listServers.get(i).getPort());
					SubThread subThread = new SubThread(trsProxy,intMaxCount,listServers.get(i),i,saver);
					subThread.start();
				}
				
				// Loops until the shared entry shows a positive totalRecords or has been removed
				// from the map.
				while(true){
					searchInfo = HashInfo.HASH_SEARCH_INFO.get(trsProxy.getLicenseCode());
					if(searchInfo==null){
						break;
					}
					if(searchInfo.getTotalRecords()>0){//表示已经检索到结果
						break;
					}
				}
				// A removed entry with no finish.ok means the search ended without saved results.
				// An empty list is returned and trsProxy's totals stay as passed in.
				if(searchInfo==null && !new File(new File(Config.SAVE_PATH,trsProxy.getLicenseCode()),"finish.ok").exists()){//检索已结束但未保存结果
					return arrList;
				}
				try{
					HashInfo.addReadLocker(trsProxy.getLicenseCode());//读取数据故设置
					int sum =0;
					while(HashInfo.haveWriteLocker(trsProxy.getLicenseCode())){
						Thread.sleep(10);
						sum++;
						if(sum>1000){
							break;
						}
					}
					//取当前页
					File f = new File(Config.SAVE_PATH);
					File dirName = new File(f,trsProxy.getLicenseCode());
					// This route is also reached when checkTrsLicenseCode rejected the code, so
					// the directory is checked against SAVE_PATH before any page file is read.
					if(!isUnder(f, dirName)){
						throw new Exception("查询出错，查询标识["+trsProxy.getLicenseCode()+"]无效");
					}
					// Read again after the lock wait: with the entry gone, totals come from
					// info.xml; otherwise they come from memory.
					searchInfo = HashInfo.HASH_SEARCH_INFO.get(trsProxy.getLicenseCode());
					if(searchInfo==null){
						// 解析查询信息文件
						File fileInfo = new File(dirName,"info.xml");
						searchInfo = FileUtil.parseSearchInfo(fileInfo.getAbsolutePath(),Config.CHARSET);
						if(searchInfo!=null){
							trsProxy.setTotalRecordCount(searchInfo.getTotalRecords());
							trsProxy.setTotalPage(searchInfo.getTotalRecords() % searchInfo.getPageSize() ==0 ? searchInfo.getTotalRecords()/searchInfo.getPageSize() : (searchInfo.getTotalRecords()/searchInfo.getPageSize())+1);
							trsProxy.setLicenseCode(searchInfo.getLicenseCode());
							trsProxy.setSelectPercent(Config.getSelectPercent(searchInfo.getType(), searchInfo.getFinishedNum()));
							trsProxy.setFinished(searchInfo.isFinished());
							
							File pageFile = new File(dirName,trsProxy.getCurrentPage()+".xml");
							// 读取XML中的分页数据
							List<Features> listData = FileUtil.readXML(pageFile.getAbsolutePath(),Config.CHARSET);
							return listData;
						}else{//出错
							throw new Exception("查询出错，解析["+trsProxy.getLicenseCode()+"]查询信息文件出错");
						}
					}else{
						trsProxy.setTotalRecordCount(searchInfo.getTotalRecords());
						trsProxy.setTotalPage(searchInfo.getTotalRecords() % searchInfo.getPageSize() ==0 ? searchInfo.getTotalRecords()/searchInfo.getPageSize() : (searchInfo.getTotalRecords()/searchInfo.getPageSize())+1);
						trsProxy.setLicenseCode(searchInfo.getLicenseCode());
						trsProxy.setSelectPercent(Config.getSelectPercent(searchInfo.getType(), searchInfo.getFinishedNum()));
						trsProxy.setFinished(searchInfo.isFinished());
						
						File pageFile = new File(dirName,trsProxy.getCurrentPage()+".xml");
						// 读取XML中的分页数据
						List<Features> listData = FileUtil.readXML(pageFile.getAbsolutePath(),Config.CHARSET);
						return listData;
					}
				}finally{
					HashInfo.releaseReadLocker(trsProxy.getLicenseCode());
				}
				
			}else{
				throw new Exception("TRSSERVER配置有问题");
			}
		}catch(Exception ex){
			// Every failure, including a trsNo with no configured servers, is logged and rethrown
			// to the RMI caller.
			logger.error(ex);
			throw ex;
		}
	}

	/**
	 * 按协议方式分页查询离线结果数据
	 * @param licenseCode       查询唯一标识
	 * @param protocolType      协议标识
	 * @param currentPageNo     当前页号
	 * @param pageSize          页长
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public TRSProxy getOutLine4PollByProtocol(String licenseCode,
			String protocolType,int currentPageNo,int pageSize) throws RemoteException, Exception {
		//查看是否有已经存在的查询保存数据
		File f = new File(Config.SAVE_PATH);
		File dirName = new File(f,licenseCode);		
		if(dirName!=null && isUnder(f, dirName) && dirName.isDirectory()){
			File fOk = new File(dirName,"finish.ok");
			if(fOk!=null&&fOk.exists()){//该文件存在表示已经保存了结果，直接返回查询	
				// Protocol results sit one level deeper, so protocol HTTP page 2 is
				// <licenseCode>/HTTP/2.xml, the layout SaveFeaturesByPoll writes.
				// SaveFeaturesByPollSaver upper-cases protocol names, while only trim() is applied
				// here.
				File fileInfo = new File(dirName,protocolType.trim()+"/"+currentPageNo+".xml");
				// Keeps protocolType from resolving to a file outside the license directory.
				if(!isUnder(dirName, fileInfo))
					return null;
				TRSProxy trsProxy = new TRSProxy();
				// 读取XML中的分页数据
				List<Features> listData = FileUtil.readXML(fileInfo.getAbsolutePath(),Config.CHARSET);
				trsProxy.setListData(listData);
				return trsProxy;
			}
		}
		// null, not an exception, is returned for an unknown or rejected code, a missing directory
		// or an unfinished search.
		return null;
	}

	/**
	 * 查询离线结果统计信息
	 * @param licenseCode       查询唯一标识
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public TRSProxy getPollResult4OutLine(String licenseCode) throws RemoteException, Exception {			
		//查看是否有已经存在的查询保存数据
		File f = new File(Config.SAVE_PATH);
		File dirName = new File(f,licenseCode);		
		if(dirName!=null && isUnder(f, dirName) && dirName.isDirectory()){
			File fOk = new File(dirName,"finish.ok");
			if(fOk!=null&&fOk.exists()){//该文件存在表示已经保存了结果，直接返回查询	
				// Per-protocol statistics are parsed from poll.xml only once finish.ok exists;
				// otherwise the method returns null as the method above does.
				File fileInfo = new File(dirName,"poll.xml");
				TRSProxy trsProxy = new TRSProxy();
				trsProxy.setListClassData(FileUtil.parsePollInfo(fileInfo.getAbsolutePath(),Config.CHARSET));
				return trsProxy;
			}
		}
		return null;
	}

}
