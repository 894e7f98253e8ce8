/*
 * Checks that the console starts and stops the web server by running the configured scripts, twice
 * in a row, from a home whose path contains a space. Each script appends one word to bin/runs, so
 * the file records the order of calls. A ServerSocket must receive the stop line, and after it
 * answers, the web status has to fall to 0. The mail, soy and SMS services are switched off, so
 * only the web server is driven.
 */
package com.e3.console.manager;

import static org.junit.Assert.assertEquals;

import com.e3.console.ConsoleConfigure;
import com.e3.console.ConsoleHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ServerStarterTest {

	@Test
	public void webServerStopsAndStartsAgainFromAHomeWithASpace() throws Exception {
		File home = ConsoleHome.use(new File(Files.createTempDirectory("console").toFile(), "e3 home"));
		File runs = new File(home, "bin/runs");
		// $(dirname "$0") resolves the script's own directory, and the quotes keep the space in
		// "e3 home" from splitting the path.
		ConsoleConfigure.startWebUrl = script(home, "runtomcat.cmd", "echo started >> \"$(dirname \"$0\")/runs\"");
		ConsoleConfigure.stopWebUrl = script(home, "stoptomcat.cmd", "echo stopped >> \"$(dirname \"$0\")/runs\"");
		ConsoleConfigure.mailStart = false;
		ConsoleConfigure.soyStart = false;
		ConsoleConfigure.smsStrat = false;
		// the web server's stop port, as the started server listens on it
		try (ServerSocket web = new ServerSocket(11225, 50, InetAddress.getByName("127.0.0.1"))) {
			web.setSoTimeout(10000);
			for (int i = 1; i <= 2; i++) {
				ServerManager.getInstance().start();
				// Waits for 1 line after the first start and 3 after the second (2 * i - 1), and
				// for 2 and 4 after each stop.
				waitForLines(runs, 2 * i - 1);
				ServerManager.getInstance().stop();
				try (Socket signal = web.accept()) {
					assertEquals("stop", new BufferedReader(new InputStreamReader(signal.getInputStream(), "UTF-8"))
							.readLine());
					signal.getOutputStream().write("stop e3 success\n".getBytes("UTF-8"));
					// Polls up to 50 × 100 ms for the status to reach 0 once the success reply has
					// been sent.
					for (int t = 0; t < 50 && ConsoleConfigure.webServerStatus != 0; t++) {
						Thread.sleep(100);
					}
				}
				assertEquals(0, ConsoleConfigure.webServerStatus);
				waitForLines(runs, 2 * i);
			}
		}
		assertEquals("started\nstopped\nstarted\nstopped\n", FileUtils.readFileToString(runs, "UTF-8"));
	}

	private static void waitForLines(File file, int lines) throws Exception {
		// Gives up quietly after 5 seconds; the final check on the whole file then shows any line
		// that never came.
		for (int t = 0; t < 50 && !(file.exists() && FileUtils.readLines(file, "UTF-8").size() == lines); t++) {
			Thread.sleep(100);
		}
	}

	private static String script(File home, String name, String line) throws Exception {
		File file = new File(home, "bin/" + name);
		ConsoleHome.write(file, "#!/bin/sh\n" + line + "\n");
		// The execute bit lets the shebang script be run directly by path.
		file.setExecutable(true);
		return file.getPath();
	}
}
