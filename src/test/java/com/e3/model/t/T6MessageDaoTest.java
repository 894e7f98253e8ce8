package com.e3.model.t;

import static org.junit.Assert.assertEquals;

import com.e3.config.ServerConfig;
import com.e3.db.DbHibernateUtils;
import com.e3.orm.t6.UAMessage;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class T6MessageDaoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void unreadMessagesOfTheReceiverComeFromT6NewestFirst() throws Exception {
		// the T6 database stand-in, opened through the jTDS URL of t6.hibernate.config.xml
		System.setProperty("t6db", folder.getRoot().getAbsolutePath() + "/t6");
		ServerConfig.WEBINF_PATH = "src/main/webapp/WEB-INF";
		DbHibernateUtils.getInstance().init();
		try {
			List<UAMessage> messages = new T6MessageDao().getMessages("demo");
			assertEquals(3, messages.size());
			assertEquals("即时消息", messages.get(0).getcMsgSrc());
			assertEquals("下午三点开会", messages.get(0).getcMsgTitle());
			assertEquals("待办事项", messages.get(1).getcMsgSrc());
			assertEquals("预警消息", messages.get(2).getcMsgSrc());
		} finally {
			DbHibernateUtils.getInstance().getDbHibernateUtil("t6").closeSession();
		}
	}
}
