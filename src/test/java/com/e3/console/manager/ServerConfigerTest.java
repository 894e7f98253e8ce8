/*
 * Checks how saveConf treats the web port. It rewrites Tomcat's HTTP connector and the saved
 * config, but leaves both alone when server.xml no longer lists the recorded port.
 */
package com.e3.console.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e3.console.ConsoleConfigure;
import com.e3.console.ConsoleHome;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ServerConfigerTest {

	@Test
	public void webPortRewritesTomcatConnectorAndConfig() throws Exception {
		File home = ConsoleHome.create();
		ServerConfiger.getInstance().saveConf("8090", ConsoleConfigure.socketPort, ConsoleConfigure.modemPort,
				"127.0.0.1");
		String xml = FileUtils.readFileToString(new File(home, "tomcat/conf/server.xml"), "UTF-8");
		assertTrue(xml, xml.contains("port=\"8090\" protocol=\"HTTP/1.1\""));
		// The AJP connector on 8009 must keep its port.
		assertTrue(xml, xml.contains("port=\"8009\""));
		// Cleared before init, so 8090 must be read back from disk.
		ConsoleConfigure.webPort = null;
		ConsoleConfigure.getInstance().init();
		assertEquals("8090", ConsoleConfigure.webPort);
	}

	@Test
	public void webPortStaysWhenTomcatListensOnAnother() throws Exception {
		File home = ConsoleHome.create();
		File serverXml = new File(home, "tomcat/conf/server.xml");
		// The HTTP connector now uses 8081 while the console still records 8080, so saveConf is
		// expected to change neither the file nor webPort.
		String xml = FileUtils.readFileToString(serverXml, "UTF-8").replace("port=\"8080\"", "port=\"8081\"");
		ConsoleHome.write(serverXml, xml);
		ServerConfiger.getInstance().saveConf("8090", ConsoleConfigure.socketPort, ConsoleConfigure.modemPort,
				"127.0.0.1");
		assertEquals("8080", ConsoleConfigure.webPort);
		assertEquals(xml, FileUtils.readFileToString(serverXml, "UTF-8"));
	}
}
