/*
 * Runs onlineRegister against a local HTTP server on a free port. A 200 reply's body is returned
 * as is and the posted form is checked, while a 503 makes it return null.
 */
package com.e3.console.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.e3.console.ConsoleConfigure;
import com.e3.console.ConsoleHome;
import com.e3.console.pubsub.Register;

import java.net.InetSocketAddress;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class E3ServerRegisterTest {

	@Test
	public void onlineRegistrationIsRefused() throws Exception {
		ConsoleHome.create();
		// ConsoleHome.create leaves the shipped registration URL, which is checked here before it
		// is pointed at the local server.
		assertEquals("http://127.0.0.1:18080/regist", ConsoleConfigure.regUrl);
		final StringBuilder posted = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/regist", exchange -> {
			posted.append(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
			// Length 7 matches the seven bytes of "invalid".
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("invalid".getBytes());
			exchange.close();
		});
		server.createContext("/down", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Register register = new Register();
		register.setCdKey("E3A01B02C03D04E05");
		register.setMachineCode(ConsoleConfigure.machineNo);
		for (String field : new String[] { "CompanyName", "MsgAddress", "Industry", "Nature", "Scope",
				"LinkPerson", "Phone", "Fax", "Email" }) {
			// Sets the nine text fields reflectively, each to a distinct value, so the encoded
			// companyName can be matched exactly.
			Register.class.getMethod("set" + field, String.class).invoke(register, "测试 " + field);
		}
		try {
			ConsoleConfigure.regUrl = base + "/regist";
			assertEquals("invalid", new E3ServerRegister().onlineRegister(register));
			// Fields are joined with && and companyName is URL-encoded twice. For example, the
			// space becomes + and then %2B.
			assertTrue(posted.toString(), posted.toString().startsWith("cdKey=E3A01B02C03D04E05&&machineCode="
					+ ConsoleConfigure.machineNo + "&&companyName="
					+ URLEncoder.encode(URLEncoder.encode("测试 CompanyName", "utf-8"), "utf-8") + "&&"));
			ConsoleConfigure.regUrl = base + "/down";
			assertNull(new E3ServerRegister().onlineRegister(register));
		} finally {
			// Stopped in finally so a failed assertion doesn't leave the server running.
			server.stop(0);
		}
	}
}
