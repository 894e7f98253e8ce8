/*
 * The tests share one Match process, one spark connection and one Link, so they run in name order.
 * a_ checks refusal while the Link is closed and then opens it. h_ stops and restarts Match. z_
 * runs last because it cuts the Link for good. Setup creates the users before Match starts and
 * points Match's zipperport setting at the Link's port.
 */
package com.renvefen;

import static com.renvefen.SparkClient.child;
import static com.renvefen.SparkClient.iq;
import static com.renvefen.SparkClient.u1;
import static com.renvefen.SparkClient.u2;
import static com.renvefen.SparkClient.u3;
import static com.renvefen.ZipperTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.e3.model.userset.UserSetProxy;
import com.renvefen.proxy.ZipperGroupProxy;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Match's jobs: Match runs from a copy of match/ with its start script; the test plays the local
 * spark on 11223 and reaches Zipper through a link it can cut.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
	/**
	 * Logon body reused by the tests; host and webport travel with the password in each author
	 * request.
	 */
	private static final String LOGON = "<password>000000</password><host>127.0.0.1</host><webport>8080</webport>";
	/**
	 * Replaced by each startMatch call; stop destroys whichever process is current.
	 */
	private static Process match;
	private static Link zipperLink;
	/**
	 * Reassigned by startMatch, so after a restart the tests talk over a fresh connection.
	 */
	private static SparkClient spark;
	/**
	 * Temporary copy of match/, holding the rewritten seed SQL, the log and Match's database file.
	 */
	private static Path dir;

	/** Forwards connections to Zipper while open; reset() cuts them as a crash would. */
	static class Link {
		/**
		 * Found by binding port 0 and releasing it, so the port is known for the SQL rewrite even
		 * though nothing listens until open.
		 */
		private final int port;
		/**
		 * Both ends of each forwarded connection, kept so reset can close them.
		 */
		private final List<Socket> sockets = new ArrayList<Socket>();
		/**
		 * Null until open, which stop checks before calling reset.
		 */
		private ServerSocket server;

		Link() throws Exception {
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
		}

		void open() throws Exception {
			server = new ServerSocket(port);
			// Each accepted connection gets its own outbound socket to Zipper and one pump per
			// direction; the loop ends when reset closes server and accept throws.
			new Thread(() -> {
				try {
					while (true) {
						Socket in = server.accept();
						Socket out = new Socket(InetAddress.getLoopbackAddress(), SparkClient.zipperPort());
						sockets.add(in);
						sockets.add(out);
						pump(in, out);
						pump(out, in);
					}
				} catch (Exception e) {
					// closed
				}
			}).start();
		}

		/**
		 * Closing a socket's stream closes the socket. So when either direction reaches end of
		 * stream or fails, both sockets that pump used are closed.
		 */
		private void pump(Socket from, Socket to) {
			new Thread(() -> {
				try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} catch (Exception e) {
					// cut
				}
			}).start();
		}

		/**
		 * The listener is closed first so no new connection arrives while the open ones are cut.
		 */
		void reset() throws Exception {
			server.close();
			for (Socket socket : sockets) {
				if (!socket.isClosed()) {
					// Linger on with a zero timeout makes close reset the connection instead of
					// ending it normally, which is how a crash looks to Match.
					socket.setSoLinger(true, 0);
					socket.close();
				}
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		SparkClient.start();
		zipperLink = new Link();
		dir = Files.createTempDirectory("match");
		try (Stream<Path> files = Files.walk(new File("match").toPath())) {
			// Files.walk yields each directory before its contents, so a directory path is copied
			// as an empty directory ahead of its files. The walk's root resolves to dir itself,
			// which already exists and is skipped.
			for (Path path : (Iterable<Path>) files::iterator) {
				Path copy = dir.resolve(new File("match").toPath().relativize(path).toString());
				if (!Files.isDirectory(copy)) {
					Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Path sql = dir.resolve("data/db/match.sql");
		// If that exact text is absent, the file is written back unchanged.
		Files.write(sql, new String(Files.readAllBytes(sql), StandardCharsets.UTF_8)
				.replace("'zipperport', '2029'", "'zipperport', '" + zipperLink.port + "'").getBytes(StandardCharsets.UTF_8));
		startMatch();
	}

	/** Starts Match with its script and connects the local spark. */
	private static void startMatch() throws Exception {
		ProcessBuilder builder = new ProcessBuilder("sh", dir.resolve("runmatch.sh").toString());
		// The script reads MATCH_CP and JAVA, so Match runs on this JVM's class path and java
		// binary.
		builder.environment().put("MATCH_CP", System.getProperty("java.class.path"));
		builder.environment().put("JAVA", System.getProperty("java.home") + "/bin/java");
		// Output is appended, so the log keeps every run, including the restart in h_.
		match = builder.redirectErrorStream(true).redirectOutput(Redirect.appendTo(dir.resolve("match.log").toFile())).start();
		spark = null;
		// Retries every 100 ms until Match accepts on 11223; after 301 failed attempts, about 30
		// seconds, the last error is thrown.
		for (int i = 0; spark == null; i++) {
			try {
				spark = new SparkClient(11223);
			} catch (Exception e) {
				if (i > 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		match.destroy();
		if (zipperLink.server != null) {
			zipperLink.reset();
		}
	}

	@Test
	public void a_logonIsRefusedWhileZipperIsDownThenRelayed() throws Exception {
		// The Link is not open yet, so Match cannot reach Zipper and refuses the logon.
		spark.send(iq("spark:author", "get", "a1", LOGON));
		assertEquals("false", spark.expect("iq", null).elementText("author"));
		// With the Link open, the same request is relayed and answered with u1's id.
		zipperLink.open();
		spark.send(iq("spark:author", "get", "a1", LOGON));
		Element reply = spark.expect("iq", "spark:author");
		assertEquals("true", reply.elementText("author"));
		assertEquals(u1, reply.elementText("userid"));
	}

	@Test
	public void b_rosterIsAskedWithTheLocalVersion() throws Exception {
		spark.send(iq("spark:roster", "get", "a1", "<rosterversion>x</rosterversion>"));
		Element roster = spark.expect("iq", "spark:roster");
		// The client sends version x and the reply carries 0 along with the roster users.
		assertEquals("0", roster.elementText("rosterversion"));
		assertNotNull(child(roster.element("users"), "user", "fid", u2));
	}

	@Test
	public void c_buddyGroupsAreSyncedIntoTheLocalCache() throws Exception {
		spark.send(iq("spark:groupoperation", "set", "a1", "<userid>" + u1 + "</userid><name>家人</name><index>1</index><handlertype>1</handlertype>"));
		String id = spark.expect("iq", "spark:groupoperation").elementText("id");
		spark.send(iq("spark:groupuseroperation", "set", "a1", "<userid>" + u1 + "</userid><groupid>" + id
				+ "</groupid><groupuserid>" + u2 + "</groupuserid><handlertype>1</handlertype>"));
		spark.expect("iq", "spark:groupuseroperation");
		spark.send(iq("spark:group", "get", "a1", "<userid>" + u1 + "</userid><groupversion/>"));
		assertNotNull(child(spark.expect("iq", "spark:group").element("groups"), "group", "fid", id));
		// Deletes the group through Zipper's proxy; the next query through Match still finds it
		// with a2 as a member, served from Match's own copy.
		new ZipperGroupProxy().deleteGroupBase(id);
		spark.send(iq("spark:group", "get", "a1", "<userid>" + u1 + "</userid><groupversion/>"));
		Element group = child(spark.expect("iq", "spark:group").element("groups"), "group", "fid", id);
		assertEquals("a2", group.element("user").attributeValue("fname"));
	}

	@Test
	public void d_chatInBothDirectionsIsKeptLocally() throws Exception {
		SparkClient b = SparkClient.logon("a2");
		// b logs on at Zipper directly; the message from spark carries a userid element ahead of
		// body.
		spark.send(message(u1, u2, "a2", "去吃饭").replace("<body>", "<userid>" + u1 + "</userid><body>"));
		assertEquals("去吃饭", b.expect("message", null).elementText("body"));
		b.send(message(u2, u1, "a1", "好"));
		assertEquals("好", spark.expect("message", null).elementText("body"));
		spark.send(iq("spark:queryoldmessage", "get", "a1", "<toid>" + u2 + "</toid><userid>" + u1 + "</userid><page>1</page>"));
		Element history = spark.expect("iq", "spark:queryoldmessage");
		assertEquals(u1, child(history.element("messages"), "message", "body", "去吃饭").elementText("fromid"));
		assertEquals(u2, child(history.element("messages"), "message", "body", "好").elementText("fromid"));
		b.close();
	}

	@Test
	public void e_historyIsPagedByTwenty() throws Exception {
		// 21 messages: 20 fill page 1 and one is left for page 2.
		for (int i = 0; i < 21; i++) {
			spark.send(message(u1, u3, "a3", "m" + i).replace("<body>", "<userid>" + u1 + "</userid><body>"));
		}
		// Without a page element the last page comes back, here page 2 with its single message.
		spark.send(iq("spark:queryoldmessage", "get", "a1", "<toid>" + u3 + "</toid><userid>" + u1 + "</userid>"));
		Element last = spark.expect("iq", "spark:queryoldmessage");
		assertEquals("2", last.elementText("pagecount"));
		assertEquals(1, last.element("messages").elements().size());
		spark.send(iq("spark:queryoldmessage", "get", "a1", "<toid>" + u3 + "</toid><userid>" + u1 + "</userid><page>1</page>"));
		assertEquals(20, spark.expect("iq", "spark:queryoldmessage").element("messages").elements().size());
	}

	@Test
	public void f_offlineMessagesAreStoredLocallyAndPassedOn() throws Exception {
		SparkClient b = SparkClient.logon("a2");
		// Addressed to account nobody, so Zipper stores it instead of delivering it; await polls
		// Zipper's store until it appears.
		b.send(message(u2, u1, "nobody", "留言"));
		ZipperTest.await(() -> !new com.renvefen.proxy.ZipperProxy().getMessageByFromTo(u1).isEmpty());
		spark.send(iq("spark:message", "get", "a1", "<userid>" + u1 + "</userid>"));
		assertNotNull(child(spark.expect("iq", "spark:message").element("users").element("user"), "message", "talk", "留言"));
		spark.send(iq("spark:queryoldmessage", "get", "a1", "<toid>" + u2 + "</toid><userid>" + u1 + "</userid><page>1</page>"));
		assertNotNull(child(spark.expect("iq", "spark:queryoldmessage").element("messages"), "message", "body", "留言"));
		b.close();
	}

	@Test
	public void g_presenceIsRelayedBothWays() throws Exception {
		SparkClient b = SparkClient.logon("a2");
		spark.send("<presence><account>a1</account><status>3</status></presence>");
		assertEquals("3", b.expect("presence", null).elementText("status"));
		b.send("<presence><account>a2</account><status>2</status></presence>");
		Element presence;
		// Skips presence pockets from anyone else, or with another status, until a2's status 2
		// arrives.
		do {
			presence = spark.expect("presence", null);
		} while (!"a2".equals(presence.elementText("account")) || !"2".equals(presence.elementText("status")));
		b.close();
	}

	@Test
	public void h_userInfoChangeIsMirroredAndRelayed() throws Exception {
		spark.send(iq("spark:userinfomodify", "set", "a1", "<user fid=\"" + u1 + "\" qq=\"777\" msn=\"\" officephone=\"\""
				+ " email=\"\" sex=\"\" signingmessages=\"在忙\"/>"));
		assertEquals("true", spark.expect("iq", "spark:userinfomodify").elementText("result"));
		// Zipper's record shows the change was relayed.
		assertEquals("777", new UserSetProxy().getHrUserExtById(u1).getQQ());
		// Match's own copy, read once Match has let go of its embedded database
		match.destroy();
		match.waitFor();
		try (Connection db = DriverManager.getConnection("jdbc:firebirdsql:127.0.0.1:" + dir.resolve("data/db/match.fdb")
				+ "?encoding=UTF8", "SYSDBA", "masterkey");
				PreparedStatement query = db.prepareStatement("select qq, signingmessages from HR_USER where fid = ?")) {
			query.setString(1, u1);
			ResultSet row = query.executeQuery();
			assertTrue(row.next());
			assertEquals("777", row.getString(1));
			assertEquals("在忙", row.getString(2));
		}
		// The restarted Match gets a new spark connection, which logs on again so later tests have
		// a logged-on session.
		startMatch();
		spark.send(iq("spark:author", "get", "a1", LOGON));
		spark.expect("iq", "spark:author");
	}

	@Test
	public void i_mouseLocationIsAnsweredLocally() throws Exception {
		// Skipped, not failed, when no display is set.
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		spark.send(iq("spark:mouselocation", "get", "a1", ""));
		assertNotNull(spark.expect("iq", "spark:mouselocation").elementText("x"));
	}

	@Test
	public void j_selfNoteGoesToSparkbox() throws Exception {
		// A second connection to Match's port; the reply to its menu request is awaited on the
		// first connection, spark.
		SparkClient box = new SparkClient(11223);
		box.send(iq("spark:menu", "get", "a1", ""));
		spark.expect("iq", "spark:menu");
		// The self note sent on spark must arrive on box.
		spark.send("<selfnote><thread>n1</thread><body>记得开会</body></selfnote>");
		assertEquals("记得开会", box.expect("selfnote", null).elementText("body"));
		box.close();
	}

	@Test
	public void z_sparkIsToldToCloseWhenZipperGoesAway() throws Exception {
		// Cutting the Link resets Match's connection to Zipper; Match answers by telling spark to
		// close.
		zipperLink.reset();
		assertEquals("spark:close", spark.expect("message", "spark:close").attributeValue("xmln"));
	}
}
