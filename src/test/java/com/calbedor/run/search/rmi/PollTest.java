/*
 * Runs one per-protocol search for code p1 before the tests and waits for its finish.ok, then
 * checks the poll answers: counts per protocol, paging within one protocol, and null answers for
 * unknown codes or path-like names.
 */
package com.calbedor.run.search.rmi;

import static com.calbedor.run.search.rmi.ProxyTestSupport.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calbedor.webra.beans.ClassFeatures;
import com.calbedor.webra.beans.Features;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class PollTest {
	@BeforeClass
	public static void searchByProtocol() throws Exception {
		// Searches table news on type t8888, port 8888, page 1, with per-protocol polling on.
		ProxyTestSupport.search("news", "p1", "t8888", "8888", 1, true);
		ProxyTestSupport.waitFinished("p1");
	}

	@Test
	public void pollResultCountsEachProtocol() throws Exception {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (ClassFeatures classFeatures : proxy().getPollResult4OutLine("p1").getListClassData())
			counts.put(classFeatures.getName(), classFeatures.getCount());
		// Copying into a TreeMap sorts the keys, so the string comparison does not depend on
		// HashMap order.
		assertEquals("{FTP=1, HTTP=3, MAIL=1}", new TreeMap<String, Integer>(counts).toString());
	}

	@Test
	public void aRecordThatCannotBeSavedIsNotCounted() throws Exception {
		// Called first so that saveDir is set before it is used.
		ProxyTestSupport.proxy();
		File dir = new File(ProxyTestSupport.saveDir, "p2");
		dir.mkdirs();
		// A plain file named HTTP takes that name in p2's save directory before the search starts;
		// with the HTTP records unsaved, the poll answer must list two protocols instead of three.
		new File(dir, "HTTP").createNewFile();
		ProxyTestSupport.search("news", "p2", "t8888", "8888", 1, true);
		ProxyTestSupport.waitFinished("p2");
		assertEquals(2, proxy().getPollResult4OutLine("p2").getListClassData().size());
	}

	@Test
	public void pollPagesHoldOneProtocol() throws Exception {
		// Three HTTP hits at page size 2 give two on page 1 and one, md5 a001, on page 2.
		assertEquals(2, proxy().getOutLine4PollByProtocol("p1", "HTTP", 1, 2).getListData().size());
		Features last = proxy().getOutLine4PollByProtocol("p1", "HTTP", 2, 2).getListData().get(0);
		assertEquals("HTTP", last.getPrototype());
		assertEquals("a001", last.getMd5());
	}

	@Test
	public void pollCallsAnswerNullOutsideAFinishedSearch() throws Exception {
		assertNull(proxy().getPollResult4OutLine("none"));
		assertNull(proxy().getOutLine4PollByProtocol("none", "HTTP", 1, 2));
		// Names containing ../ must not reach files outside the save directory; both calls must
		// answer null.
		assertNull(proxy().getPollResult4OutLine("../x"));
		assertNull(proxy().getOutLine4PollByProtocol("p1", "../x", 1, 2));
	}
}
