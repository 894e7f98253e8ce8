/*
 * Starts a local HTTP server on a free port with three handlers: a version check that records its
 * query, a download lookup that answers the package's address, and the package itself.
 * UpdateConfigure is pointed at this server, and the test then checks the version found, the query
 * sent, the numeric version comparison, and that DownloadProcessor writes the 20000-byte package
 * byte for byte. After the server stops, the version check answers "failed".
 */
package com.e3.update.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e3.update.UpdateConfigure;
import com.e3.update.pubsub.Compare;
import com.e3.update.service.ServerUpdate;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DownloadProcessorTest {

	private static void answer(HttpExchange exchange, byte[] body) throws java.io.IOException {
		// The body length is sent in the headers, so the response has a fixed length; close ends
		// the exchange.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	public void newerVersionIsFoundAndItsPackageDownloaded() throws Exception {
		// The first and last bytes are marked so that a truncated or shifted copy fails the array
		// comparison.
		final byte[] pkg = new byte[20000];
		pkg[0] = 'P';
		pkg[19999] = 'K';
		final StringBuilder queries = new StringBuilder();
		// Port 0 lets the system choose a free port, read back for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/update/version", exchange -> {
			queries.append(exchange.getRequestURI().getQuery());
			answer(exchange, "1.10\n".getBytes());
		});
		server.createContext("/update/download", exchange -> answer(exchange, (base + "/files/e3-1.10.zip").getBytes()));
		server.createContext("/files/e3-1.10.zip", exchange -> answer(exchange, pkg));
		server.start();
		UpdateConfigure.updateUrl = base + "/update/";
		UpdateConfigure.version = "1.9";
		UpdateConfigure.copyright = "E3";
		// The target sits in a subfolder that does not exist yet.
		File target = new File(Files.createTempDirectory("update").toFile(), "updateFile/update.zip");
		try {
			String newVersion = ServerUpdate.getNewVersion(UpdateConfigure.version, UpdateConfigure.copyright);
			assertEquals("1.10", newVersion);
			assertEquals("version=1.9&copyright=E3", queries.toString());
			// 1.10 ranks above 1.9 only when the parts compare as numbers (10 > 9); compared as
			// text, "1.10" would sort before "1.9".
			assertTrue(Compare.greaterThan(newVersion, UpdateConfigure.version));
			DownloadProcessor.initParam();
			DownloadProcessor.download(DownloadProcessor.getDownURL(), target.getPath());
		} finally {
			server.stop(0);
		}
		assertTrue(DownloadProcessor.isDownloadEnd());
		assertEquals(pkg.length, DownloadProcessor.getFileSize());
		assertArrayEquals(pkg, FileUtils.readFileToByteArray(target));
		// With the server stopped, the version check answers "failed", and Compare does not rank
		// that above "1".
		assertEquals("failed", ServerUpdate.getNewVersion("1.9", "E3"));
		assertFalse(Compare.greaterThan("failed", "1"));
	}
}
