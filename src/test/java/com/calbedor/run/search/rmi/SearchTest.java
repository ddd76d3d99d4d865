/*
 * End-to-end tests over RMI of the proxy's search: first-page answers, later pages read from saved
 * files, multi-table and cluster searches, failing searches, and the HashInfo read and write
 * locks. info(code) reads the saved info.xml to inspect progress once finish.ok has appeared.
 */
package com.calbedor.run.search.rmi;

import static com.calbedor.run.search.rmi.ProxyTestSupport.saveDir;
import static com.calbedor.run.search.rmi.ProxyTestSupport.search;
import static com.calbedor.run.search.rmi.ProxyTestSupport.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.search.SearchInfo;
import com.calbedor.webra.beans.Features;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SearchTest {
	private static SearchInfo info(String code) {
		return FileUtil.parseSearchInfo(new File(new File(saveDir, code), "info.xml").getPath(), "UTF-8");
	}

	@Test(timeout = 20000)
	public void newSearchAnswersItsFirstPageThenSavedPages() throws Exception {
		// The first answer may come before saving ends, so only the page size, one hit and a lower
		// bound on the total are fixed.
		TRSProxy first = search("news", "s1", "t8888", "8888", 1, false);
		assertEquals(2, first.getListData().size());
		Features hit = first.getListData().get(0);
		assertEquals("2026-12-03 08:00:00", hit.getCapturetime());
		assertTrue(hit.getHitfield(), hit.getHitfield().contains("天气"));
		assertEquals("a005", hit.getMd5());
		assertEquals("127.0.0.1:8888", hit.getServerip() + ":" + hit.getServerport());
		assertTrue(first.getTotalRecordCount() >= 2);

		waitFinished("s1");
		// Five hits at page size 2 make three pages, so 3.xml exists only once the last page is
		// saved.
		assertTrue(new File(new File(saveDir, "s1"), "3.xml").exists());
		// Page 2 is answered after the search has finished, so the totals are final: 5 records, 3
		// pages, starting with a003.
		TRSProxy second = search("news", "s1", "t8888", "8888", 2, false);
		assertEquals(5, second.getTotalRecordCount());
		assertEquals(3, second.getTotalPage());
		assertTrue(second.isFinished());
		assertEquals("a003", second.getListData().get(0).getMd5());
	}

	@Test(timeout = 20000)
	public void aSearchFinishedBeforeItsFirstAnswerAnswersThatPage() throws Exception {
		// Thirty new codes make it likely that some searches finish before their first answer is
		// built; each must still return a full first page.
		for (int i = 0; i < 30; i++) {
			TRSProxy first = search("news", "f" + i, "t8888", "8888", 1, false);
			assertEquals(2, first.getListData().size());
			assertTrue(first.getTotalRecordCount() >= 2);
		}
	}

	@Test(timeout = 20000)
	public void laterViewBatchesAreQueriedAfterOneWithoutHits() throws Exception {
		// Called first so that dataDir is set; the empty files make e1, e2 and e3 exist as tables
		// with no records.
		ProxyTestSupport.proxy();
		for (String table : new String[] { "e1", "e2", "e3" })
			new File(new File(ProxyTestSupport.dataDir, "127.0.0.1_8888"), table + ".txt").createNewFile();
		search("news;e1;e2;e3", "s2", "t8888", "8888", 1, false);
		waitFinished("s2");
		// All 5 news hits must be saved despite the empty tables listed with news.
		assertEquals(5, info("s2").getTotalRecords());
	}

	@Test(timeout = 20000)
	public void clusterSearchRunsOnEachBackEndAndSharesThePages() throws Exception {
		search("news", "s3", "t8890", "8890", 1, false);
		// Type t8890 resolves to two back ends, each registered with the user and password of the
		// query's server.
		assertEquals(2, HashInfo.HASH_SERVERS.get("t8890").size());
		for (TRSServerInfoRmi backEnd : HashInfo.HASH_SERVERS.get("t8890"))
			assertEquals("reader/secret", backEnd.getName() + "/" + backEnd.getPasswd());
		waitFinished("s3");
		// A value of 2 means both back ends finished.
		assertEquals(2, info("s3").getFinishedNum());
		Set<String> ports = new HashSet<String>();
		// Two pages at size 2 hold the 4 saved hits, and both back-end ports must appear among
		// them.
		for (int page = 1; page <= 2; page++) {
			for (Features features : search("news", "s3", "t8890", "8890", page, false).getListData())
				ports.add(features.getServerport());
		}
		assertEquals(4, info("s3").getTotalRecords());
		assertEquals(2, ports.size());
	}

	@Test(timeout = 20000)
	public void mistakesEndTheSearch() throws Exception {
		try {
			ProxyTestSupport.proxy().search(null);
			fail();
		} catch (Exception e) {
			// The message text is compared literally, so changing it breaks this test.
			assertEquals("传人的参数为null", e.getMessage());
		}
		// The search on t8877 is expected to fail; it must still answer an empty page, then save
		// finished=true and zero records.
		assertEquals(0, search("news", "s4", "t8877", "8877", 1, false).getListData().size());
		waitFinished("s4");
		assertTrue(info("s4").isFinished());
		assertEquals(0, info("s4").getTotalRecords());
	}

	@Test(timeout = 30000)
	public void aReaderKeepsTheReadLockWhenAnotherReaderOfTheSameSearchEnds() throws Exception {
		ProxyTestSupport.proxy();
		SearchInfo searchInfo = new SearchInfo();
		searchInfo.setPageSize(2);
		searchInfo.setType("t8888");
		// Registers search r1 by hand, with its save directory, without running a real search.
		HashInfo.HASH_SEARCH_INFO.put("r1", searchInfo);
		new File(saveDir, "r1").mkdirs();
		// 写锁被占用时读取最多等待约10秒，第二个读取晚2秒开始，也晚2秒结束
		assertEquals(1, HashInfo.getWriteLocker("r1"));
		Thread first = reader(), second = reader();
		first.start();
		// Polling for the first reader's HASH_READ entry makes the 2-second head start count from
		// when that reader holds its read entry.
		while (!HashInfo.HASH_READ.containsKey("r1"))
			Thread.sleep(10);
		Thread.sleep(2000);
		second.start();
		first.join();
		// The first reader has ended, but the entry must remain because the second reader is still
		// running.
		assertTrue(HashInfo.HASH_READ.containsKey("r1"));
		second.join();
		assertFalse(HashInfo.HASH_READ.containsKey("r1"));
		// HashInfo state is static and shared by every test in the JVM, so the lock and the search
		// entry are removed.
		HashInfo.releaseWriteLocker("r1");
		HashInfo.HASH_SEARCH_INFO.remove("r1");
	}

	private static Thread reader() {
		return new Thread(() -> {
			try {
				search("news", "r1", "t8888", "8888", 1, false);
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions; a failure ends only that thread, and
				// join does not pass it on to the test.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void writeLockerAnswersThePageToWrite() {
		SearchInfo searchInfo = new SearchInfo();
		searchInfo.setPageSize(2);
		searchInfo.setTotalRecords(5);
		HashInfo.HASH_SEARCH_INFO.put("w1", searchInfo);
		// An unknown code gives 0.
		assertEquals(0, HashInfo.getWriteLocker("w0"));
		HashInfo.HASH_READ.put("w1", 1);
		// An active read entry makes the request fail with -1.
		assertEquals(-1, HashInfo.getWriteLocker("w1"));
		HashInfo.HASH_READ.remove("w1");
		// With no readers, 5 records at page size 2 give page 3 to write.
		assertEquals(3, HashInfo.getWriteLocker("w1"));
		// A second request while the lock is held also gives -1.
		assertEquals(-1, HashInfo.getWriteLocker("w1"));
		HashInfo.releaseWriteLocker("w1");
		HashInfo.HASH_SEARCH_INFO.remove("w1");
	}
}
