/*
 * Embeds the IM server in E3. initForEmbed reads the port into a static field, sets up the
 * database and the iq routing, and must run before the static open. open binds the acceptor on
 * that port and starts one daemon thread. That thread polls E3's pending attentions, turns each
 * into a system message, delivers it to the first matching connection that can take it, and saves
 * all messages together with the attentions.
 */
package com.renvefen;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.AttentionSpark;
import com.e3.orm.e3.HrUser;
import com.renvefen.acceptor.Acceptor;
import com.renvefen.db.DbSessionFactory;
import com.renvefen.hbm.UserMessage;
import com.renvefen.module.IqRouter;
import com.renvefen.nio.Connection;
import com.renvefen.nio.zipper.ZipperConnectionHandler;
import com.renvefen.pocket.Message;
import com.renvefen.proxy.ZipperProxy;
import com.renvefen.pubsub.Constants;
import com.renvefen.utils.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 嵌入E3的IM服务器：在serverextra.xml的zipperport端口上接受spark（经Match）的连接，
 * 数据在E3的数据库中，并把E3的提醒（AttentionSpark）推送给用户
 */
public class Zipper {
	private static final Log log = LogFactory.getLog(Zipper.class);

	/** 提醒的检查间隔，秒 */
	private static final int ATTENTION_PERIOD = 5;

	public static E3Server e3Server;
	private static int port;
	private static ScheduledExecutorService attentionPusher;

	private final String homePath;

	public Zipper(String homePath) {
		this.homePath = homePath;
	}

	/**
	 * 读端口，连接E3的数据库（映射文件与E3共用WEB-INF/hbm/e3），建立iq路由
	 */
	public void initForEmbed() throws Exception {
		// The zipperport setting must hold an integer; a missing or non-numeric value makes
		// parseInt throw NumberFormatException.
		port = Integer.parseInt(ServerConfig.getProperty("zipperport"));

		Constants.HBMHOME = ServerConfig.WEBINF_PATH + File.separator + "hbm" + File.separator + "e3";
		// The database file is homePath/db/E3.FDB.
		DbSessionFactory.init(homePath + File.separator + "db" + File.separator + "E3.FDB");
		IqRouter.getInstance().init();
	}

	public static void open() throws Exception {
		Acceptor acceptor = new Acceptor();
		acceptor.setPort(port);
		acceptor.setHandler(new ZipperConnectionHandler());
		acceptor.open();
		log.info("zipper begin service,port : " + port);

		// The thread is a daemon, so it does not keep the JVM running.
		attentionPusher = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "zipper-attention");
			thread.setDaemon(true);
			return thread;
		});
		// The first run comes 5 seconds after open, and each later run starts 5 seconds after the
		// previous one ends, so runs never overlap.
		attentionPusher.scheduleWithFixedDelay(() -> {
			try {
				pushAttention();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}, ATTENTION_PERIOD, ATTENTION_PERIOD, TimeUnit.SECONDS);
	}

	public ConnectionManager getConnectionManager() {
		return ConnectionManager.getInstance();
	}

	/**
	 * 每条提醒成为一条系统消息（ftype 1）：用户在线时立即发送并记为已接收，
	 * 否则作为离线消息保存；处理过的提醒删除
	 */
	private static void pushAttention() throws Exception {
		ZipperProxy proxy = new ZipperProxy();
		List<AttentionSpark> attentions = proxy.getAllAttentionSpark();
		// With no attentions pending, the run saves nothing.
		if (attentions.isEmpty()) {
			return;
		}
		// Created on each run because SimpleDateFormat keeps state; only this run uses it.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<UserMessage> messages = new ArrayList<UserMessage>();
		for (AttentionSpark attention : attentions) {
			HrUser toUser = HrCache.getInstance().getUser(attention.getUserid());
			UserMessage userMessage = new UserMessage();
			userMessage.setFid(UUID.randomUUID().toString());
			userMessage.setFtype(1);
			userMessage.setFromId("system");
			userMessage.setFromName(attention.getSender());
			userMessage.setToId(attention.getUserid());
			userMessage.setUserId(attention.getUserid());
			// An unknown user id gives an empty recipient name rather than a failure.
			userMessage.setToName(toUser == null ? "" : toUser.getFname());
			userMessage.setBody(attention.getTitle());
			// An attention without a send date is stamped with the current time.
			userMessage.setSendDate(attention.getSenddate() == null ? new Date() : attention.getSenddate());
			userMessage.setIsRecieved(false);

			Connection conn = getConnectionByUserId(attention.getUserid());
			// A message is delivered only when the user has a connection that reports it can take
			// messages. Otherwise it keeps isRecieved false and is stored as an offline message.
			if (conn != null && conn.canDeliverer()) {
				Message message = new Message();
				Element element = message.getElement();
				element.addElement("type").setText("1");
				element.addElement("toid").setText(userMessage.getToId());
				element.addElement("fromid").setText(userMessage.getFromId());
				element.addElement("fromname").setText(String.valueOf(userMessage.getFromName()));
				element.addElement("toname").setText(userMessage.getToName());
				element.addElement("body").setText(String.valueOf(userMessage.getBody()));
				element.addElement("url").setText(attention.getUrl() == null ? "" : attention.getUrl());
				element.addElement("sendtime").setText(format.format(userMessage.getSendDate()));
				conn.deliverer(message);
				userMessage.setIsRecieved(true);
				userMessage.setRecieveDate(new Date());
			}
			messages.add(userMessage);
		}
		// All messages are saved, delivered or not, together with the attentions they came from.
		proxy.saveAttentionMessages(messages, attentions);
	}

	private static Connection getConnectionByUserId(String userId) {
		// The loop runs over a copy of the connection list, and the first connection whose session
		// belongs to the user is returned.
		for (Connection conn : new ArrayList<Connection>(ConnectionManager.getInstance().getAllConnection())) {
			// A connection without a local session is skipped, and a null userId matches nothing.
			if (conn.getLocalSession() != null && userId != null && userId.equals(conn.getLocalSession().getUserId())) {
				return conn;
			}
		}
		return null;
	}
}
