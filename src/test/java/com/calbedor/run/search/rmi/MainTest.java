/*
 * Checks that starting Main gives an IProxyServer found by RMI lookup.
 */
package com.calbedor.run.search.rmi;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainTest {
	@Test
	public void mainBindsSearchInTheRegistry() throws Exception {
		assertNotNull(ProxyTestSupport.proxy());
	}
}
