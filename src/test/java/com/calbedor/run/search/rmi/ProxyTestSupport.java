/*
 * proxy() starts the proxy lazily in a new temporary directory and caches the RMI handle, so every
 * test class in the JVM shares one server, save directory and data copy; search builds a query and
 * sends it over RMI, and waitFinished polls for finish.ok.
 */
package com.calbedor.run.search.rmi;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.util.stream.Stream;

/**
 * 测试用：以测试自己的配置经 Main.main 启动代理一次，检索服务器替身的数据是 stubs/data 的副本
 */
public class ProxyTestSupport {
	/**
	 * Written into the configuration and used again in the lookup URL, so both must match.
	 */
	static final String PORT = "19999";
	static File dataDir;
	static File saveDir;
	/**
	 * Set only inside the synchronized proxy(), so concurrent first calls start Main once.
	 */
	private static IProxyServer server;

	static synchronized IProxyServer proxy() throws Exception {
		if (server == null) {
			Path dir = Files.createTempDirectory("proxy");
			Path source = Paths.get("stubs", "data");
			dataDir = dir.resolve("data").toFile();
			// Files.walk yields the source root first and each directory before its contents, so
			// directories are created (empty) before the files copied into them.
			try (Stream<Path> paths = Files.walk(source)) {
				for (Path path : (Iterable<Path>) paths::iterator)
					Files.copy(path, dataDir.toPath().resolve(source.relativize(path).toString()));
			}
			// TRSConnection.connect reads this property on every call to find the <host>_<port>
			// server folders, so it must be set before any search.
			System.setProperty("search.stub.data", dataDir.getPath());
			saveDir = dir.resolve("save").toFile();
			Path conf = dir.resolve("proxy.properties");
			// The log4j lines set the dyf category, FileUtil's logger prefix, to ERROR on the
			// console.
			Files.write(conf, ("PROXY_NIC=lo\nPROXY_PORT=" + PORT + "\nSAVE_PATH=" + saveDir + "\nCHARSET=UTF-8\n"
				+ "log4j.logger.dyf=ERROR, console\nlog4j.appender.console=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.console.layout=org.apache.log4j.SimpleLayout\n").getBytes(StandardCharsets.UTF_8));
			Main.main(new String[] { conf.toString() });
			server = (IProxyServer) Naming.lookup("rmi://127.0.0.1:" + PORT + "/search");
		}
		return server;
	}

	/**
	 * 经RMI检索：表 table 中正文含"天气"的记录，页长2
	 */
	static TRSProxy search(String table, String code, String trsNo, String port, int page, boolean poll) throws Exception {
		TRSProxy query = new TRSProxy();
		query.setTable(table);
		query.setWhere("doccontent=天气");
		query.setFields("dbname,prototype,capturetime,doccontent");
		query.setKeyWord("天气");
		query.setPageSize(2);
		query.setLicenseCode(code);
		query.setTrsNo(trsNo);
		// SearchTest checks that cluster back ends registered for a type carry these same
		// credentials.
		query.setServer(new TRSServerInfoRmi("127.0.0.1", port, "reader", "secret"));
		query.setCurrentPage(page);
		query.setPollByProtocol4OutLine(poll);
		return proxy().search(query);
	}

	static void waitFinished(String code) throws Exception {
		File ok = new File(new File(saveDir, code), "finish.ok");
		// Waits at most 200 × 50 ms, about 10 seconds, then fails if the marker is still missing.
		for (int i = 0; i < 200 && !ok.exists(); i++)
			Thread.sleep(50);
		assertTrue(code + " 未检索完毕", ok.exists());
	}
}
