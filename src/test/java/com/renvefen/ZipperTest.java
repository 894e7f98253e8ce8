/*
 * Exercises Zipper over TCP with SparkClient, using the three users SparkClient.start creates
 * once. Each test opens its own connections. Results are read from the replies, or from Zipper's
 * state in this JVM through proxies and ConnectionManager. Effects that land later are polled with
 * await instead of being read at once.
 */
package com.renvefen;

import static com.renvefen.SparkClient.child;
import static com.renvefen.SparkClient.iq;
import static com.renvefen.SparkClient.u1;
import static com.renvefen.SparkClient.u2;
import static com.renvefen.SparkClient.u3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.e3.E3TestServer;
import com.e3.db.E3HibernateUtil;
import com.e3.manager.LogonManager;
import com.e3.model.attention.AttentionSparkDao;
import com.e3.model.sms.SmsProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.HrUserExt;
import com.e3.orm.e3.SmsBase;
import com.renvefen.proxy.ZipperProxy;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Zipper's jobs, each through a plain TCP client, at the Zipper the web server starts.
 */
public class ZipperTest {

	@BeforeClass
	public static void start() throws Exception {
		SparkClient.start();
	}

	/**
	 * Builds a chat pocket with a fixed type, thread and send time; MatchTest splices a userid
	 * element in front of body before sending it through Match.
	 */
	static String message(String from, String to, String toAccount, String body) {
		return "<message><type>0</type><thread>m</thread><fromid>" + from + "</fromid><toid>" + to + "</toid><toaccount>"
				+ toAccount + "</toaccount><body>" + body + "</body><sendtime>2024-01-02 03:04:05</sendtime></message>";
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 seconds), then calls the condition once more
	 * inside assertTrue, so a condition still false fails the test. An exception from the
	 * condition propagates.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/**
	 * Asks Zipper's connection registry in this JVM whether the account has a live connection.
	 */
	static boolean online(String account) {
		return ConnectionManager.getInstance().containsAccount(account);
	}

	@Test
	public void logonChecksAccountAndPasswordWithinTheTrial() throws Exception {
		SparkClient client = new SparkClient(SparkClient.zipperPort());
		client.send(iq("spark:author", "get", "a1", "<password>wrong</password>"));
		// A wrong password is refused while the trial still runs.
		assertEquals("false", client.expect("iq", "spark:author").elementText("author"));
		// The admin account also logs on with the same password.
		client.send(iq("spark:author", "get", "admin", "<password>000000</password>"));
		assertEquals("true", client.expect("iq", "spark:author").elementText("author"));
		client.send(iq("spark:author", "get", "a1", "<password>000000</password>"));
		Element reply = client.expect("iq", "spark:author");
		assertEquals("true", reply.elementText("author"));
		assertEquals(u1, reply.elementText("userid"));
		client.close();

		// the trial is over
		E3TestServer.afterTrial(() -> {
			// A fresh connection inside afterTrial; a valid account and password are now refused
			// with a reason text.
			SparkClient late = new SparkClient(SparkClient.zipperPort());
			late.send(iq("spark:author", "get", "a1", "<password>000000</password>"));
			Element refused = late.expect("iq", "spark:author");
			assertEquals("false", refused.elementText("author"));
			assertEquals("已超过试用期，登录失败。", refused.elementText("reason"));
			late.close();
			return null;
		});
	}

	@Test
	public void chatReachesOnlineUserAndIsKeptForOfflineOne() throws Exception {
		SparkClient a = SparkClient.logon("a1");
		SparkClient b = SparkClient.logon("a2");
		a.send(message(u1, u2, "a2", "你好"));
		// a2 is online, so the message arrives at once on b.
		assertEquals("你好", b.expect("message", null).elementText("body"));
		b.close();
		// Waits until Zipper has dropped a2, so the next message cannot be delivered live and has
		// to be stored.
		await(() -> !online("a2"));
		a.send(message(u1, u2, "a2", "later"));
		// The stored message is looked up by recipient u2 and matched by body.
		await(() -> new ZipperProxy().getMessageByFromTo(u2).stream().anyMatch(m -> "later".equals(m.getBody())));
		a.close();
	}

	@Test
	public void offlineMessagesAreFetchedOnceAndMarkedReceived() throws Exception {
		SparkClient a = SparkClient.logon("a1");
		// The nobody account makes Zipper keep the message for u2 instead of delivering it.
		a.send(message(u1, u2, "nobody", "offline"));
		await(() -> !new ZipperProxy().getMessageByFromTo(u2).isEmpty());
		SparkClient b = SparkClient.logon("a2");
		b.send(iq("spark:message", "get", "a2", "<userid>" + u2 + "</userid>"));
		// Messages come grouped under a user element per sender, here u1 with fromname a1.
		Element user = b.expect("iq", "spark:message").element("users").element("user");
		assertEquals(u1, user.attributeValue("userid"));
		assertEquals("a1", user.element("message").elementText("fromname"));
		b.send(iq("spark:message", "get", "a2", "<userid>" + u2 + "</userid>"));
		// The second fetch finds no users, so the first one marked the messages received.
		assertTrue(b.expect("iq", "spark:message").element("users").elements().isEmpty());
		a.close();
		b.close();
	}

	@Test
	public void presenceChangeIsBroadcastAndOnlineUsersListed() throws Exception {
		SparkClient a = SparkClient.logon("a1");
		SparkClient b = SparkClient.logon("a2");
		a.send("<presence><account>a1</account><status>2</status></presence>");
		Element presence = b.expect("presence", null);
		// a1's status change reaches b as a presence pocket.
		assertEquals("a1", presence.elementText("account"));
		assertEquals("2", presence.elementText("status"));
		b.send(iq("spark:presence", "get", "a2", ""));
		Element presences = b.expect("iq", "spark:presence").element("presences");
		// The online list gives a1's status as an attribute.
		assertEquals("2", child(presences, "presence", "account", "a1").attributeValue("status"));
		a.close();
		// a1 going away is broadcast as status 1.
		presence = b.expect("presence", null);
		assertEquals("1", presence.elementText("status"));
		b.close();
	}

	@Test
	public void replacedLogonLeavesWithoutOfflineNotice() throws Exception {
		// Starts with no connections left, so no presence from earlier tests reaches b.
		await(() -> ConnectionManager.getInstance().getAllConnection().isEmpty());
		SparkClient first = SparkClient.logon("a1");
		SparkClient b = SparkClient.logon("a2");
		// A second logon for a1 replaces the first.
		SparkClient second = SparkClient.logon("a1");
		first.close();
		// Closing the replaced connection sends b nothing within a second.
		assertTrue(b.silent(1000));
		second.close();
		// Closing the current connection is what sends status 1.
		assertEquals("1", b.expect("presence", null).elementText("status"));
		b.close();
	}

	@Test
	public void rosterComesFromHrData() throws Exception {
		SparkClient a = SparkClient.logon("a1");
		a.send(iq("spark:roster", "get", "a1", "<rosterversion>7</rosterversion>"));
		Element roster = a.expect("iq", "spark:roster");
		assertEquals("result", roster.elementText("type"));
		// The version sent is echoed back unchanged.
		assertEquals("7", roster.elementText("rosterversion"));
		Element user = child(roster.element("users"), "user", "fid", u2);
		assertEquals("a2", user.attributeValue("fname"));
		// fname and accounts both come from a2's user record.
		assertEquals("a2", user.attributeValue("accounts"));
		a.close();
	}

	@Test
	public void rosterKeepsAnAmpersandInASigningMessage() throws Exception {
		UserSetProxy proxy = new UserSetProxy();
		HrUserExt ext = proxy.getHrUserExtById(u2);
		ext.setSigningMessages("R&D");
		proxy.saveHrUserExt(ext);
		SparkClient a = SparkClient.logon("a1");
		a.send(iq("spark:roster", "get", "a1", "<rosterversion>7</rosterversion>"));
		// expect parses each reply as XML, where a bare ampersand is rejected, so this value comes
		// back only if the attribute is escaped on the way out.
		assertEquals("R&D", child(a.expect("iq", "spark:roster").element("users"), "user", "fid", u2).attributeValue("signingmessages"));
		a.close();
	}

	@Test
	public void ownInfoIsModified() throws Exception {
		SparkClient a = SparkClient.logon("a1");
		a.send(iq("spark:userinfomodify", "set", "a1", "<user fid=\"" + u1 + "\" qq=\"12345\" msn=\"m\" officephone=\"1\""
				+ " email=\"e@x\" sex=\"1\" signingmessages=\"busy\"/>"));
		assertEquals("true", a.expect("iq", "spark:userinfomodify").elementText("result"));
		HrUserExt ext = new UserSetProxy().getHrUserExtById(u1);
		assertEquals("12345", ext.getQQ());
		assertEquals("busy", ext.getSigningMessages());
		a.close();
		// a second user cannot change the first one's info
		SparkClient b = SparkClient.logon("a2");
		// a2 asks to change u1's record; the request is refused and the stored qq keeps the value
		// set above.
		b.send(iq("spark:userinfomodify", "set", "a2", "<user fid=\"" + u1 + "\" qq=\"999\" msn=\"m\" officephone=\"1\""
				+ " email=\"e@x\" sex=\"1\" signingmessages=\"busy\"/>"));
		assertEquals("false", b.expect("iq", "spark:userinfomodify").elementText("result"));
		assertEquals("12345", new UserSetProxy().getHrUserExtById(u1).getQQ());
		b.close();
	}

	@Test
	public void passwordChangeChecksOldPassword() throws Exception {
		SparkClient c = SparkClient.logon("a3");
		c.send(iq("spark:passwordmodify", "set", "a3", "<userid>" + u3 + "</userid><oldpassword>bad</oldpassword><newpassword>x</newpassword>"));
		// A wrong old password gives error, not false.
		assertEquals("error", c.expect("iq", "spark:passwordmodify").elementText("result"));
		c.send(iq("spark:passwordmodify", "set", "a3", "<userid>" + u3 + "</userid><oldpassword>000000</oldpassword><newpassword>pw2</newpassword>"));
		assertEquals("true", c.expect("iq", "spark:passwordmodify").elementText("result"));
		// Changes back to 000000 so later logons of a3 keep working.
		c.send(iq("spark:passwordmodify", "set", "a3", "<userid>" + u3 + "</userid><oldpassword>pw2</oldpassword><newpassword>000000</newpassword>"));
		assertEquals("true", c.expect("iq", "spark:passwordmodify").elementText("result"));
		c.close();
	}

	@Test
	public void headImageNameIsReturned() throws Exception {
		File image = new File(E3TestServer.home, "uploads/u2.png");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), new byte[] { 9, 1, 2 });
		UserSetProxy proxy = new UserSetProxy();
		HrUserExt ext = proxy.getHrUserExtById(u2);
		// The URL points at the file written above; the reply carries only the name after the last
		// slash.
		ext.setImageUrl("download.do?path=uploads/u2.png");
		proxy.saveHrUserExt(ext);
		SparkClient a = SparkClient.logon("a1");
		a.send(iq("spark:headimage", "get", "a1", "<userid>" + u2 + "</userid>"));
		assertEquals("u2.png", a.expect("iq", "spark:headimage").elementText("headimagename"));
		a.close();
	}

	@Test
	public void webLogonKeyIsIssued() throws Exception {
		SparkClient a = SparkClient.logon("a1");
		a.send(iq("spark:logonpath", "get", "a1", ""));
		String key = a.expect("iq", "spark:logonpath").elementText("logonpath");
		// The key comes URL-encoded and is decoded before LogonManager looks it up.
		assertTrue(LogonManager.getInstance().hasLogonPath(URLDecoder.decode(key, "UTF-8")));
		a.close();
	}

	@Test
	public void smsNoteIsQueued() throws Exception {
		SparkClient a = SparkClient.logon("a1");
		// The note to u2 is queued as an SMS to the mobile number SparkClient.start gave a2.
		a.send(iq("spark:note", "set", "a1", "<sendid>" + u1 + "</sendid><userid>" + u2 + "</userid><note>call me</note>"));
		await(() -> {
			for (SmsBase sms : new SmsProxy().getAllSms()) {
				if ("call me".equals(sms.getContent()) && "13800000000".equals(sms.getPhoneNumbers())) {
					return true;
				}
			}
			return false;
		});
		a.close();
	}

	@Test
	public void buddyGroupsAreKeptOnTheServer() throws Exception {
		SparkClient a = SparkClient.logon("a1");
		// handlertype 1 creates the group, and the reply gives its id.
		a.send(iq("spark:groupoperation", "set", "a1", "<userid>" + u1 + "</userid><name>同事</name><index>1</index><handlertype>1</handlertype>"));
		Element created = a.expect("iq", "spark:groupoperation");
		assertEquals("true", created.elementText("operationresult"));
		String id = created.elementText("id");
		a.send(iq("spark:groupuseroperation", "set", "a1", "<userid>" + u1 + "</userid><groupid>" + id
				+ "</groupid><groupuserid>" + u2 + "</groupuserid><handlertype>1</handlertype>"));
		assertEquals("true", a.expect("iq", "spark:groupuseroperation").elementText("operationresult"));
		// handlertype 3 renames the group and moves it to index 2.
		a.send(iq("spark:groupoperation", "set", "a1", "<userid>" + u1 + "</userid><id>" + id + "</id><name>朋友</name><index>2</index><handlertype>3</handlertype>"));
		a.expect("iq", "spark:groupoperation");
		a.send(iq("spark:group", "get", "a1", "<userid>" + u1 + "</userid><groupversion>0</groupversion>"));
		Element groups = a.expect("iq", "spark:group");
		// Asked with version 0, the reply carries version 1 and the renamed group with a2 in it.
		assertEquals("1", groups.elementText("groupversion"));
		Element group = child(groups.element("groups"), "group", "fid", id);
		assertEquals("朋友", group.attributeValue("fname"));
		assertEquals("a2", group.element("user").attributeValue("fname"));
		// handlertype 2 deletes the group, after which Zipper's store holds no groups for u1.
		a.send(iq("spark:groupoperation", "set", "a1", "<userid>" + u1 + "</userid><id>" + id + "</id><handlertype>2</handlertype>"));
		a.expect("iq", "spark:groupoperation");
		a.send(iq("spark:group", "get", "a1", "<userid>" + u1 + "</userid><groupversion>1</groupversion>"));
		assertNotNull(a.expect("iq", "spark:group").element("groups"));
		assertTrue(new com.renvefen.proxy.ZipperGroupProxy().getGroups(u1).isEmpty());
		a.close();
	}

	@Test
	public void e3AttentionIsPushedToLoggedOnUser() throws Exception {
		SparkClient a = SparkClient.logon("a1");
		AttentionBase attention = new AttentionBase();
		attention.setSenderid(u2);
		attention.setUserid(u1);
		attention.setTitle("问卷：午餐");
		attention.setSenddate(new Date());
		attention.setUrl("poll.do");
		try {
			// Saved in a transaction that is committed before the push is awaited; the session is
			// closed in finally even if sending fails.
			new AttentionSparkDao(E3HibernateUtil.getTransactSession()).sendSparkAttention(attention);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
		// Pushed to the logged-on recipient as a type 1 message naming the sender a2.
		Element pushed = a.expect("message", null);
		assertEquals("1", pushed.elementText("type"));
		assertEquals("问卷：午餐", pushed.elementText("body"));
		assertEquals("a2", pushed.elementText("fromname"));
		// The queued attention is removed once delivered.
		await(() -> new ZipperProxy().getAllAttentionSpark().isEmpty());
		a.close();
	}
}
