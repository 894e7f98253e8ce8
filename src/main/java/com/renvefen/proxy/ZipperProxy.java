/*
 * Message and reminder persistence over Hibernate sessions from SessionUtil. Reads open a session,
 * query through ZipperDao and close it in finally. Writes use a transactional session: they
 * commit, roll back and rethrow on failure, and always close. saveMessage instead goes through
 * CommonDao without managing a session here.
 */
package com.renvefen.proxy;

import com.e3.orm.e3.AttentionSpark;
import com.renvefen.db.CommonDao;
import com.renvefen.db.SessionUtil;
import com.renvefen.hbm.UserMessage;

import java.util.List;

import org.hibernate.Session;

/**
 * for dao opration
 */
public class ZipperProxy {

	public void saveMessage(UserMessage message) throws Exception {
		new CommonDao().saveObject(message);
	}

	/**
	 * 发给userId还未接收的消息
	 */
	public List<UserMessage> getMessageByFromTo(String userId) throws Exception {
		try {
			Session session = SessionUtil.getSession();
			ZipperDao dao = new ZipperDao(session);
			return dao.getMessageByFromTo(userId);
		} finally {
			SessionUtil.closeSession();
		}
	}

	public void updateMessages(List<UserMessage> messages) throws Exception {
		try {
			Session session = SessionUtil.getTransactSession();
			ZipperDao dao = new ZipperDao(session);
			// All updates share one transaction, so one failure rolls back the whole list.
			for (UserMessage message : messages) {
				dao.updateMessage(message);
			}
			SessionUtil.commitTransaction();
		} catch (Exception e) {
			SessionUtil.rollbackTransaction();
			throw e;
		} finally {
			SessionUtil.closeSession();
		}
	}

	public List<AttentionSpark> getAllAttentionSpark() throws Exception {
		try {
			Session session = SessionUtil.getSession();
			ZipperDao dao = new ZipperDao(session);
			return dao.getAllAttentionSpark();
		} finally {
			SessionUtil.closeSession();
		}
	}

	/**
	 * 把E3的提醒转成系统消息保存，并删除这些提醒，在同一个事务中
	 */
	public void saveAttentionMessages(List<UserMessage> messages, List<AttentionSpark> attentions) throws Exception {
		try {
			Session session = SessionUtil.getTransactSession();
			// Saves and deletes share one commit, so reminders are removed only if every message
			// is stored too.
			for (UserMessage message : messages) {
				session.save(message);
			}
			for (AttentionSpark attention : attentions) {
				session.delete(attention);
			}
			SessionUtil.commitTransaction();
		} catch (Exception e) {
			SessionUtil.rollbackTransaction();
			throw e;
		} finally {
			SessionUtil.closeSession();
		}
	}
}
