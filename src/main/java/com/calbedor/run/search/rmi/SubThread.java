/*
 * Searches one server over a comma- or semicolon-separated list of views, in growing batches taken
 * from the end of the list, and merges the hits into shared paged result files. Each batch opens
 * its own connection and runs the select, then takes the per-license write lock from HashInfo; the
 * positive number the lock call returns names the page file that is read, filled up to the page
 * size and written back. Progress lives in the SearchInfo held in HashInfo.HASH_SEARCH_INFO, which
 * all threads for the same license update under that lock: total records, the count of finished
 * passes and the finished flag. The thread that sees the search finished closes the saver, writes
 * the search summary and removes the entry, and the finally block releases any held lock and
 * closes the result set and connection.
 */
package com.calbedor.run.search.rmi;

import com.calbedor.client.TRSConnection;
import com.calbedor.client.TRSHitPoint;
import com.calbedor.client.TRSResultSet;
import com.calbedor.search.SearchInfo;
import com.calbedor.webra.beans.CustAbstract;
import com.calbedor.webra.beans.Features;
import com.calbedor.webra.util.TRSKeywordFilter;
import com.calbedor.webra.util.TRSSearchHelper;

import java.io.File;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SubThread extends Thread
{
	private String strClasspath = this.getClass().getName();
	private Logger logger = Logger.getLogger("dyf." + strClasspath);
	private TRSServerInfoRmi server;
	/**
	 * Thread number, used only in log lines.
	 */
	private int index = -1;
	private TRSProxy trsProxy;
	/**
	 * Cap on records gathered for the whole search; it is also sent to the server as ESTIMATESTOPS
	 * and compared with SearchInfo's total to decide when the search is done.
	 */
	private int intMaxCount = Config.RESULT_SIZE;
	/**
	 * Shared per-search sink: it receives each hit when poll-by-protocol output is on, and it is
	 * closed and read for its poll data by whichever thread marks the search finished.
	 */
	private SaveFeaturesByPollSaver saver;

	public SubThread(TRSProxy trsProxy, int intMaxCount, TRSServerInfoRmi server,
		int index, SaveFeaturesByPollSaver saver)
	{
		this.trsProxy = trsProxy;
		this.server = server;
		this.index = index;

		// A zero or negative argument keeps the Config.RESULT_SIZE default.
		if (intMaxCount > 0)
		{
			this.intMaxCount = intMaxCount;
		}
		this.saver = saver;
	}

	public void run()
	{
		TRSConnection trsConnection = null;
		TRSResultSet trsrs = null;
		Features features = null;
		String content = "", hitField = "";
		List<Features> arrList = null;

		boolean haveLock = false;
		SearchInfo searchInfo = null;
		int lockNumber = -1;

		String viewname = "";
		String viewnames = trsProxy.getTable();
		// Splits on either separator, so "a,b;c" yields three views; an empty table string yields
		// one empty name, which ends the run at the blank check below.
		String[] viewnameArray = viewnames.split(",|;");
		// Views per batch; it is doubled after each batch is built, so batches hold 3, 6, 12, ...
		// views.
		int viewBatch = 3;
		long beginTime = System.currentTimeMillis();
		// Walks the views from last to first; only the batch loop inside decrements the index, and
		// the outer loop ends once the index drops below zero. With ten views the batches take
		// indexes 9-7, then 6-1, then 0, after which the index is -1.
		viewLoop:
		for (int viewnameIndex = viewnameArray.length - 1; viewnameIndex >= 0;)
		{
			try
			{
				// Restarted per batch so the end log in finally times only this batch.
				beginTime = System.currentTimeMillis();
				StringBuffer stringBuffer = new StringBuffer();
				for (int num = 0; viewnameIndex >= 0 && num < viewBatch; num++, viewnameIndex--)
				{
					if (stringBuffer.length() > 0)
					{
						stringBuffer.append(",");
					}
					stringBuffer.append(viewnameArray[viewnameIndex]);
				}
				viewBatch = viewBatch * 2;
				viewname = stringBuffer.toString();
				// Only reachable with blank view names, because the loop condition ensures at
				// least one name is appended.
				if (viewname == null || viewname.trim().length() <= 0)
				{
					return;
				}
				// A fresh connection per batch; the finally block closes it before the next batch
				// opens another.
				trsConnection = server.getConn();
				if (trsConnection == null)
				{
					throw new Exception("获取TRS数据库连接失败!");
				}

				if (trsProxy.isBig5())
				{
					trsConnection.setAutoExtend(null, null, null, 16384);
				}

				if (trsProxy.isSynmean())
				{
					trsConnection.setAutoExtend(null, null, null, 1);
				}

				trsConnection.SetExtendOption("ESTIMATEUNIT", "20000");
				trsConnection.SetExtendOption("ESTIMATESTOPS", intMaxCount + "");

				// All views of the batch go to the server in a single select as one comma-joined
				// name.
				trsrs = trsConnection.executeSelect(viewname, trsProxy.getWhere(), trsProxy
					.getSort(), "", trsProxy.getFields(), 1, 115, false);
				trsrs.setReadOptions(115, trsProxy.getFields(), null);
				trsrs.setBufferSize(200, 200);
				int rsCount = (int) trsrs.getRecordCount();
				long endTime1 = System.currentTimeMillis();
				logger.info(trsProxy.getLicenseCode() + "(" + viewname + ")=search("
					+ (endTime1 - beginTime) + ")=" + index + "==" + server.getHost() + ":"
					+ server.getPort() + "=" + "==" + rsCount);
				// Page files live under SAVE_PATH/<license code>/<page number>.xml.
				File baseFile = new File(Config.SAVE_PATH);
				File searchFile = new File(baseFile, trsProxy.getLicenseCode());

				// No hits: this worker still has to take the lock and record its pass so the
				// shared search can reach its finished state, then goes on with the next batch.
				if (rsCount <= 0)
				{
					while (true)
					{
						// The code treats the lock result three ways: 0 means stop trying, a
						// positive value means the lock is held and names the current page, and a
						// negative value means retry after 10 ms.
						lockNumber = HashInfo.getWriteLocker(trsProxy.getLicenseCode());
						if (lockNumber == 0)
						{
							break;
						}
						if (lockNumber > 0)
						{
							haveLock = true;
							searchInfo = HashInfo.HASH_SEARCH_INFO.get(trsProxy.getLicenseCode());
							if (searchInfo == null)
							{
								break;
							}
							// Only the pass over the final batch counts as a finished pass;
							// earlier empty batches change nothing but the finished check.
							if (viewnameIndex < 0)
							{
								searchInfo.setFinishedNum(searchInfo.getFinishedNum() + 1);
							}

							// The search is over when the total hits the cap exactly, or when
							// Config reports 100 percent for getTrsNo and the finished-pass count.
							if (searchInfo.getTotalRecords() == intMaxCount
								|| Config.getSelectPercent(trsProxy.getTrsNo(), searchInfo
									.getFinishedNum()) == 100)
							{
								searchInfo.setFinished(true);
							}

							HashInfo.HASH_SEARCH_INFO.put(trsProxy.getLicenseCode(), searchInfo);
							if (searchInfo.isFinished())
							{

								// The saver is closed before its poll data is read for the
								// summary, and the entry is then removed so no other thread
								// updates a search already saved.
								saver.closeSaver();

								FileUtil.saveSearchInfo(searchInfo, saver.getHashPoll(),
									Config.CHARSET);
								HashInfo.HASH_SEARCH_INFO.remove(trsProxy.getLicenseCode());

								if (haveLock)
								{
									HashInfo.releaseWriteLocker(trsProxy.getLicenseCode());
									haveLock = false;
								}

							}
							// Leaves the lock loop in every case; finally releases any lock still
							// held, and the next batch is searched.
							break;
						}
						else
						{
							Thread.sleep(10);
						}
					}
				}
				else
				{

					while (true)
					{
						lockNumber = HashInfo.getWriteLocker(trsProxy.getLicenseCode());
						if (lockNumber == 0)
						{
							break;
						}
						if (lockNumber > 0)
						{
							haveLock = true;
							searchInfo = HashInfo.HASH_SEARCH_INFO.get(trsProxy.getLicenseCode());
							if (searchInfo == null)
							{
								break;
							}

							// The page number from the lock picks which page file is loaded and
							// later rewritten.
							arrList = FileUtil.readXML(new File(searchFile, lockNumber + ".xml")
								.getAbsolutePath(), Config.CHARSET);
							logger.info(trsProxy.getLicenseCode() + "(" + viewname + ")=readPage1="
								+ index + "==" + server.getHost() + ":" + server.getPort() + "="
								+ "=" + arrList.size());
							int pageSize = searchInfo.getPageSize();
							while (true)
							{

								// A page with room is filled straight from this result set; a full
								// page sends the thread to wait for another page number.
								if (arrList.size() < pageSize)
								{
									// Example: page size 50 with 20 stored, 100 hits, and 190 of a
									// 200 cap already counted gives min(30, 100, 10) = 10 records
									// to add.
									int readCount = pageSize - arrList.size();
									if (readCount > rsCount)
									{
										readCount = rsCount;
									}
									if (readCount > intMaxCount - searchInfo.getTotalRecords())
									{
										readCount = intMaxCount - searchInfo.getTotalRecords();
									}
									int readIndex = 0;
									CustAbstract custAbstract = new CustAbstract();
									TRSHitPoint[] trsHitPoints = null;
									String[] arrFields = trsProxy.getFields().split(",");
									String[] keyArea = trsProxy.getKeyArea();
									System.out.println("-------------keyArea------------" + keyArea);
									// Each record goes onto the current page; once readCount
									// records are added, the page is saved, the lock is handed
									// over, and the loop goes on with the next record on whichever
									// page is granted next.
									for (int i = 0; i < rsCount; i++)
									{
										if (trsrs.moveTo(0, i))
										{
											features = new Features();
											hitField = "";
											// The field list is chosen per record from its dbname
											// and the common fields, replacing the split of
											// getFields above, while the page file is still
											// written with getFields' columns.
											arrFields = TRSSearchHelper.getProtocolFileds(trsrs
												.getString("dbname"),
												TRSSearchHelper.COMMON_FIELDS.split(","));
											for (int j = 0; j < arrFields.length; j++)
											{
												if (StringUtils.isBlank(arrFields[j]))
												{
													continue;
												}
												else if (arrFields[j].equals("doccontent")
													&& trsProxy.keyWord != null
													&& !trsProxy.keyWord.equals(""))
												{
													// 设置标红的正文
													content = trsrs.getString(arrFields[j], "red");
													if (StringUtils.isNotBlank(content))
													{
														// Without hit points, the abstract is built from the
														// body with HTML stripped and keywords marked; with
														// them, the cut abstract is taken from the
														// highlighted text and then stripped.
														if ((trsHitPoints = trsrs
															.getHitPoints("doccontent")) == null)
														{
															hitField = TRSKeywordFilter
																.filterHtmlMark(
																	TRSKeywordFilter.getBody(content));
															hitField = TRSSearchHelper.markWord(
																hitField, trsProxy.keyWord);
															hitField = custAbstract
																.getCutAbstract(hitField);
														}
														else
														{
															custAbstract
																.setHitPoints(trsHitPoints.length);
															hitField = TRSKeywordFilter
																.filterHtmlMark(custAbstract
																	.getCutAbstract(content));
														}
														BeanUtils.setProperty(features, "hitfield",
															hitField);
													}
												}
												else if (arrFields[j].equals("capturetime")
													|| arrFields[j].equals("receivedate")
													|| arrFields[j].equals("senddate"))
												{
													// Every dot in the value becomes a dash before it is
													// stored.
													if (trsrs.getString(arrFields[j]) != null)
													{
														BeanUtils
															.setProperty(features, arrFields[j], trsrs
																.getString(arrFields[j]).replaceAll(
																	"\\.", "-"));
													}
												}
												else
												{
													BeanUtils.setProperty(features, arrFields[j],
														trsrs.getString(arrFields[j]));
													if (arrFields[j].equals("doccontent"))
													{
														content = trsrs.getString(arrFields[j],
															"red");
														hitField = TRSSearchHelper.getHitField(
															content, trsProxy.keyWord);
														// Without a keyword, the hit field keeps only its
														// first 200 characters.
														if (hitField.length() > 200)
														{
															hitField = hitField.substring(0, 200);
														}
													}
													BeanUtils.setProperty(features, "hitfield",
														hitField);
												}
											}

											features.setMd5(features.getSimid());
											features.setRelevlace(trsrs.getRelevance());
											features.setServerip(server.getHost());
											features.setServerport(server.getPort());
											arrList.add(features);
											// Each hit goes to the saver only when the proxy asks
											// for poll-by-protocol output.
											if (trsProxy.isPollByProtocol4OutLine())
											{
											saver.savePollData(features);
											}
											features = null;
											// readIndex counts records added to the current page
											// since it was loaded; reaching readCount closes that
											// page.
											if (++readIndex >= readCount)
											{
												// The page is written with the configured fields
												// plus the extra columns filled in here.
												FileUtil.saveXML(
													new File(searchFile, lockNumber + ".xml")
														.getAbsolutePath(), Config.CHARSET, arrList,
													(trsProxy.getFields() + ",hitfield,md5,serverip,serverport")
														.split(","));
												searchInfo.setTotalRecords(searchInfo
													.getTotalRecords()
													+ readCount);
												// A finished pass is counted when the last record of
												// the last batch is stored, or when the cap is
												// reached before the records run out.
												if (i == rsCount - 1)
												{
													if (viewnameIndex < 0)
													{
														searchInfo.setFinishedNum(searchInfo
															.getFinishedNum() + 1);
													}
												}
												else if (searchInfo.getTotalRecords() == intMaxCount)
												{
													searchInfo.setFinishedNum(searchInfo
														.getFinishedNum() + 1);
												}

												if (searchInfo.getTotalRecords() == intMaxCount
													|| Config.getSelectPercent(trsProxy.getTrsNo(),
														searchInfo.getFinishedNum()) == 100)
												{
													searchInfo.setFinished(true);
												}

												HashInfo.HASH_SEARCH_INFO.put(trsProxy
													.getLicenseCode(), searchInfo);
												logger.info(trsProxy.getLicenseCode() + "("
													+ viewname + ")=write=" + index + "=="
													+ server.getHost() + ":" + server.getPort()
													+ "=" + searchInfo.getTotalRecords());
												// Whoever sees the finished state writes the summary
												// and removes the entry, then leaves the whole run.
												if (searchInfo.isFinished())
												{
													saver.closeSaver();
													FileUtil.saveSearchInfo(searchInfo, saver
														.getHashPoll(), Config.CHARSET);
													HashInfo.HASH_SEARCH_INFO.remove(trsProxy
														.getLicenseCode());
													if (haveLock)
													{
														HashInfo.releaseWriteLocker(trsProxy
															.getLicenseCode());
														haveLock = false;
													}
													return;
												}
												else
												{
													// Otherwise the lock is given up so other threads
													// can write, then taken again to learn which page to
													// continue on.
													if (haveLock)
													{
														HashInfo.releaseWriteLocker(trsProxy
															.getLicenseCode());
														haveLock = false;
													}
													while (true)
													{
														lockNumber = HashInfo
															.getWriteLocker(trsProxy
																.getLicenseCode());
														// A zero from the lock ends this thread without
														// searching any more batches.
														if (lockNumber == 0)
														{
															return;
														}
														if (lockNumber > 0)
														{
															haveLock = true;
															searchInfo = HashInfo.HASH_SEARCH_INFO
																.get(trsProxy.getLicenseCode());
															if (searchInfo == null)
															{
																return;
															}

															arrList = FileUtil
																.readXML(
																	new File(searchFile,
																		lockNumber + ".xml")
																		.getAbsolutePath(),
																	Config.CHARSET);
															logger.info(trsProxy.getLicenseCode()
																+ "(" + viewname + ")=readPage3="
																+ index + "==" + server.getHost()
																+ ":" + server.getPort() + "=" + "="
																+ arrList.size());
															while (true)
															{
																// The same fill rule as before, except that the
																// records still unread in this result set, rsCount -
																// i - 1, replace rsCount; with 100 hits and i = 39,
																// at most 60 remain.
																if (arrList.size() < pageSize)
																{
																	readCount = pageSize
																		- arrList.size();
																	if (readCount > rsCount - i - 1)
																	{
																		readCount = rsCount - i - 1;
																	}
																	if (readCount > intMaxCount
																		- searchInfo
																			.getTotalRecords())
																	{
																		readCount = intMaxCount
																			- searchInfo
																				.getTotalRecords();
																	}
																	// readIndex restarts for the newly granted page.
																	readIndex = 0;
																	break;
																}
																else
																{
																	// page is full: wait for the next page
																	if (haveLock)
																	{
																		HashInfo.releaseWriteLocker(trsProxy
																			.getLicenseCode());
																		haveLock = false;
																	}
																	while (true)
																	{
																		lockNumber = HashInfo
																			.getWriteLocker(trsProxy
																				.getLicenseCode());
																		if (lockNumber == 0)
																		{
																			return;
																		}
																		if (lockNumber > 0)
																		{
																			haveLock = true;
																			arrList = FileUtil.readXML(
																				new File(searchFile,
																					lockNumber + ".xml")
																					.getAbsolutePath(),
																				Config.CHARSET);
																			searchInfo = HashInfo.HASH_SEARCH_INFO
																				.get(trsProxy.getLicenseCode());
																			// Page size is refreshed from SearchInfo on each new
																			// lock.
																			pageSize = searchInfo.getPageSize();
																			break;
																		}
																		else
																		{
																			Thread.sleep(10);
																		}
																	}
																}
															}
															break;
														}
														else
														{
															Thread.sleep(10);
														}
													}
													// Returns to the record loop, which writes the next
													// record into the page just taken.
													continue;
												}
											}
										}
									}
									// Reached when the records run out; this leaves the page loop,
									// and the break below leaves the lock loop, so finally
									// releases the lock and the next batch runs.
									break;
								}
								else
								{
									// page is full: wait for the next page
									if (haveLock)
									{
										// The lock is released before asking again, so another
										// thread can take it meanwhile.
										HashInfo.releaseWriteLocker(trsProxy.getLicenseCode());
										haveLock = false;
									}
									while (true)
									{
										lockNumber = HashInfo.getWriteLocker(trsProxy.getLicenseCode());
										if (lockNumber == 0)
										{
											// A zero here drops this batch's hits and moves on to
											// the next batch, whereas the later waits end the run.
											continue viewLoop;
										}
										if (lockNumber > 0)
										{
											haveLock = true;
											arrList = FileUtil.readXML(new File(searchFile, lockNumber
												+ ".xml").getAbsolutePath(), Config.CHARSET);
											logger.info(trsProxy.getLicenseCode() + "(" + viewname
												+ ")=readPage2=" + index + "==" + server.getHost()
												+ ":" + server.getPort() + "=" + "=" + arrList.size());
											searchInfo = HashInfo.HASH_SEARCH_INFO.get(trsProxy
												.getLicenseCode());
											pageSize = searchInfo.getPageSize();
											break;
										}
										else
										{
											Thread.sleep(10);
										}
									}
								}
							}
							break;
						}
						else
						{
							Thread.sleep(10);
						}
					}
				}

			}
			catch (Exception e)
			{
				// Any failure, including a missing connection, still records this thread's pass so
				// the search can reach its finished state.
				logger.error(server + "(" + viewname + ");index=" + index + ":查询数据出错:"
					+ e.toString());
				if (haveLock)
				{
					HashInfo.releaseWriteLocker(trsProxy.getLicenseCode());
					haveLock = false;
				}
				// The lock may be held when the failure occurs, so it is released first and then
				// taken fresh.
				while (true)
				{
					lockNumber = HashInfo.getWriteLocker(trsProxy.getLicenseCode());
					if (lockNumber == 0)
					{
						return;
					}
					if (lockNumber > 0)
					{
						haveLock = true;
						searchInfo = HashInfo.HASH_SEARCH_INFO.get(trsProxy.getLicenseCode());
						if (searchInfo == null)
						{
							break;
						}
						// Same pass accounting as the no-hit path above.
						if (viewnameIndex < 0)
						{
							searchInfo.setFinishedNum(searchInfo.getFinishedNum() + 1);
						}

						if (searchInfo.getTotalRecords() == intMaxCount
							|| Config.getSelectPercent(trsProxy.getTrsNo(), searchInfo
								.getFinishedNum()) == 100)
						{
							searchInfo.setFinished(true);
						}

						HashInfo.HASH_SEARCH_INFO.put(trsProxy.getLicenseCode(), searchInfo);
						if (searchInfo.isFinished())
						{

							saver.closeSaver();
							FileUtil.saveSearchInfo(searchInfo, saver.getHashPoll(),
								Config.CHARSET);
							HashInfo.HASH_SEARCH_INFO.remove(trsProxy.getLicenseCode());

							if (haveLock)
							{
								HashInfo.releaseWriteLocker(trsProxy.getLicenseCode());
								haveLock = false;
							}

						}
						break;
					}
					else
					{
						// Sleep needs its own catch here, since an exception thrown inside this
						// catch block would escape run.
						try
						{
							Thread.sleep(10);
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			finally
			{
				// The log shows whether any write lock remains for the license after this batch.
				long endTime1 = System.currentTimeMillis();
				logger.info(trsProxy.getLicenseCode() + "(" + viewname + ")=end("
					+ (endTime1 - beginTime) + ")=" + index + "==" + server.getHost() + ":"
					+ server.getPort() + "==" + HashInfo.haveWriteLocker(trsProxy.getLicenseCode()));

				// Releases a lock kept by any path, including the returns inside the try.
				if (haveLock)
				{
					HashInfo.releaseWriteLocker(trsProxy.getLicenseCode());
					haveLock = false;
				}
				try
				{
					// Fields are nulled after closing so that a later batch failing before it
					// reassigns them does not close them twice; close errors are ignored.
					if (trsrs != null)
					{
						trsrs.close();
						trsrs = null;
					}
					if (trsConnection != null)
					{
						trsConnection.close();
						trsConnection = null;
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

}
