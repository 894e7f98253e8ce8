/*
 * Wraps the mail data layer for inbox rows, outbox rows and mail-account records, and gives each
 * call its own Hibernate session through E3HibernateUtil. Read methods open a plain session, build
 * a MailDao on it and close the session in finally. Write methods open a transactional session,
 * commit on success, roll back and rethrow on any exception, then close. The starred, tagged and
 * deleted folder views merge inbox and outbox rows into dynamic beans with ten shared properties.
 * The forward and backward methods load a whole list, find the row whose fid matches and return
 * its neighbour.
 */
package com.e3.model.mail;

import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.MailConfig;
import com.e3.orm.e3.MailInbox;
import com.e3.orm.e3.MailOutbox;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3mail.model.mail.CheckMail;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class MailProxy {

	/**
	 * Passes the filters and the startRow/icount window straight to MailDao.getSectionMailInbox;
	 * the catch only rethrows, so the finally block still closes the session when the query fails.
	 */
	public List<MailInbox> getSectionMailInBoxListByUserId(String userId,String mailaccount,Boolean isread,String mailtitle,String startDate, String endDate,Boolean isStar,Boolean isdel,
			                  	String sortName, String sortType,Integer startRow, Integer icount) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try{
			MailDao dao = new MailDao(session);
			return dao.getSectionMailInbox(userId,mailaccount,isread,mailtitle, startDate, endDate,isStar,isdel, sortName, sortType, startRow, icount);
		}catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Finds the mail after filterId in an unpaged list sorted newest first, so the result is the
	 * next older mail. Example: with fids [a, b, c], filterId b returns c. filterId c, an unknown
	 * fid, or a mailtype other than the two folder names returns null; StringUtils.equals makes a
	 * null mailtype fall through to null.
	 */
	public Object getBackwardMail(String userId,String mailaccount,String mailtype,Boolean isstar, 
			Boolean isDel,String mailtag,String filterId) throws Exception {
		if (StringUtils.equals(mailtype, "mailoutbox")){
			// Outbox rows are ordered by senddate descending, and the title, date and paging
			// arguments are null, so the whole folder is scanned.
			List<?> mailList = getMailOutBoxListByUserId(userId, mailaccount, null, null, null,isstar, isDel, "senddate", "desc", null, null);
			for (int i = 0 ; i < mailList.size(); i++){
				MailOutbox outMail = (MailOutbox)mailList.get(i);
				if (outMail.getFid().equals(filterId)){
					// A match on the last row has no successor, so null is returned instead of
					// reading past the end.
					if (i >= mailList.size() -1) {
						return null;
					} else {
						return mailList.get(i+1);
					}
				}
			}
		} else if (StringUtils.equals(mailtype, "mailinbox")){
			// Inbox rows are ordered by receivedate descending, with the read, title, date and
			// paging arguments left null.
			List mailList = getMailInBoxListByUserId(userId, mailaccount, null, null, null, null, isstar, isDel, "receivedate", "desc", null, null);
			for (int i = 0 ; i < mailList.size(); i++){
				MailInbox inMail = (MailInbox)mailList.get(i);
				if (inMail.getFid().equals(filterId)){
					if (i >= mailList.size() - 1) {
						return null;
					} else {
						return mailList.get(i+1);
					}
				}
			}
		}
		return null;
	}
	 
	/**
	 * Neighbour lookup in the trash view. getMailTrashList lists inbox rows before outbox rows, so
	 * the merged list is re-sorted by mailTime with Sort.reversedSort before the scan.
	 * getForwardTrashMail sorts the same way, so the two methods step in opposite directions
	 * through one order.
	 */
	public Object getBackwardTrashMail(String userId,String mailAccount,String mailtype,Boolean isstar, 
			Boolean isDel,String mailtag,String filterId) throws Exception {
		List mailList = getMailTrashList(userId, mailAccount, null, null, null);
		mailList = Sort.reversedSort(mailList, "mailTime");
		for (int i = 0 ; i < mailList.size(); i++){
			DynaBean inMail = (DynaBean)mailList.get(i);
			// Entries are the DynaBean entities built by getMailTrashList, so the fid is read by
			// property name rather than through a getter.
			if (inMail.get("fid").equals(filterId)){
				if (i >= mailList.size() - 1) {
					return null;
				} else {
					return mailList.get(i+1);
				}
			}
		}
		return null;
	}
	 
	/**
	 * Returns the entry before filterId in the same reversedSort order that getBackwardTrashMail
	 * uses. A match at index 0 does not return, so the loop runs on and the method ends with null.
	 */
	public Object getForwardTrashMail(String userId,String mailAccount,String mailtype,Boolean isstar, 
			Boolean isDel, String mailtag,String filterId) throws Exception {
		List mailList = getMailTrashList(userId, mailAccount, null, null, null);
		mailList = Sort.reversedSort(mailList, "mailTime");
		for (int i = 0 ; i < mailList.size(); i++){
			DynaBean inMail = (DynaBean)mailList.get(i);
			if (inMail.get("fid").equals(filterId)){
				if (i > 0) {
					return mailList.get(i-1);
				}
			}
		}
		return null;
	}
	
	/**
	 * Same neighbour scan as the trash variant, but over getMailTagStarList. isStar and isTag are
	 * unboxed into that method's boolean parameters, so a null in either throws
	 * NullPointerException. The merged list is re-sorted by mailTime before the scan.
	 */
	public Object getBackwardTagStarMail(String userId,String mailAccount,String mailtype,Boolean isstar,Boolean isDel,
			String mailtag,String filterId,Boolean isStar,Boolean isTag) throws Exception {
		List mailList = getMailTagStarList(userId, mailAccount, null, null, null, isStar, isTag);
		mailList = Sort.reversedSort(mailList, "mailTime");
		for (int i = 0 ; i < mailList.size(); i++){
			DynaBean inMail = (DynaBean)mailList.get(i);
			if (inMail.get("fid").equals(filterId)){
				if (i >= mailList.size() -1) {
					return null;
				} else {
					return mailList.get(i+1);
				}
			}
		}
		return null;
	}
	 
	/**
	 * Mirror of getBackwardTagStarMail: returns the entry before filterId, or null when the match
	 * is first or absent.
	 */
	public Object getForwardTagStarMail(String userId,String mailAccount,String mailtype,Boolean isstar, 
			Boolean isDel,String mailtag,String filterId,Boolean isStar,Boolean isTag) throws Exception {
		List mailList = getMailTagStarList(userId, mailAccount, null, null, null, isStar, isTag);
		mailList = Sort.reversedSort(mailList, "mailTime");
		for (int i = 0 ; i < mailList.size(); i++){
			DynaBean inMail = (DynaBean)mailList.get(i);
			if (inMail.get("fid").equals(filterId)){
				if (i > 0) {
					return mailList.get(i-1);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the mail before filterId, which in the outbox's senddate-descending order is the
	 * next newer one. A match at index 0 or an unmatched fid gives null.
	 */
	public Object getForwardMail(String userId,String mailaccount,String mailtype,Boolean isstar, 
			Boolean isDel,String mailtag,String filterId) throws Exception {
		if (StringUtils.equals(mailtype, "mailoutbox")){
			List<MailOutbox> mailList = getMailOutBoxListByUserId(userId, mailaccount, null, null, null,isstar, isDel,"senddate", "desc", null, null);
			for (int i = 0 ; i < mailList.size(); i++){
				MailOutbox outMail = mailList.get(i);
				if (outMail.getFid().equals(filterId)){
					if (i > 0) {
						return mailList.get(i-1);
					}
				}
			}
		} else if (StringUtils.equals(mailtype, "mailinbox")){
			List mailList = getMailInBoxListByUserId(userId, mailaccount, null, null, null, null, isstar, isDel, "receivedate", "desc", null, null);
			// Unlike the outbox branch and getBackwardMail, the inbox list is passed through
			// Sort.reversedSort on receivedate before the scan, so the neighbour is taken from
			// that re-sorted order.
			mailList = Sort.reversedSort(mailList, "receivedate");
			for (int i = 0 ; i < mailList.size(); i++){
				MailInbox inMail = (MailInbox)mailList.get(i);
				if (inMail.getFid().equals(filterId)){
					if (i > 0) {
						return mailList.get(i-1);
					}
				}
			}
		}
		return null;
	}

	/**
	 * 增加邮件帐号
	 * @param mailconfig
	 * @throws Exception
	 */
	public void saveMailConfig(MailConfig mailconfig) throws Exception {
		// saveOrUpdateObject inserts a new account or updates an existing one, which is why
		// updateMailConfig simply delegates here. The rollback runs before the rethrow so nothing
		// from a failed write is committed.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			MailDao dao = new MailDao(session);
			dao.saveOrUpdateObject(mailconfig);
			E3HibernateUtil.commitTransaction();
		}catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 更新邮件帐号
	 * @param mailconfig
	 * @throws Exception
	 */
	public void updateMailConfig(MailConfig mailconfig) throws Exception {
		// Shares the transaction, rollback and session handling of saveMailConfig.
		saveMailConfig(mailconfig);	
	}

	/**
	 * 得到邮件帐号数量
	 * @param Userid
	 * @return
	 * @throws Exception
	 */
	public int getMailConfigCountByUserId(String Userid,Boolean smtpflag) throws Exception {
		// smtpflag is passed unchanged to MailDao as part of the count query. The result is
		// assigned inside try and returned only after finally has closed the session.
		int i = 0;
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			i = dao.getMailConfigCountByUserId(Userid,smtpflag);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return i;
	}
	
	/**
	 * 得到邮件帐号列表
	 * @param Userid
	 * @return
	 * @throws Exception
	 */
	public List<MailConfig> getMailConfigListByUserId(String Userid,Boolean smtpflag) throws Exception {
		// Returns the DAO's account list for the user with smtpflag passed through; the session is
		// closed in finally before the caller receives the list.
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			return dao.getMailConfigListByUserId(Userid,smtpflag);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 检查邮件帐号
	 * @param mc
	 * @return 0: 收信验证失败, 1: 仅收信验证通过, 2: 收信与 SMTP 均验证通过
	 */
	public int checkMailConfig(MailConfig mc){
		// receivetype 1 selects a POP3 check, and any other value selects an IMAP check, both
		// against receiveserver and receiveport. Example: receivetype 2, IMAP login succeeds, SMTP
		// login fails, so the method returns 1.
		CheckMail cm = new CheckMail();
		int iret = 0;
		if(mc.getReceivetype() == 1){
			//POP3 验证
			if(cm.checkPOP3(mc.getAccount(), mc.getPasswd(), mc.getReceiveserver(), mc.getReceiveport())){
				iret = 1;
			}
		}else{
			//IMAP 验证
			if(cm.checkIMAP4(mc.getAccount(), mc.getPasswd(), mc.getReceiveserver(), mc.getReceiveport())){
				iret = 1;
			}
		}
		// SMTP is tried only after receiving succeeded, so a failed receive check returns 0
		// without contacting smtpserver.
		if(iret == 1){
			//SMTP 验证
			if(cm.checkSMTP(mc.getAccount(), mc.getPasswd(), mc.getSmtpserver(), mc.getSmtpport())){
				iret = 2;
			}
		}		
		return iret;
	}
	
	/**
	 * Reads the account order number for the user from MailDao inside its own read session and
	 * returns it after the session is closed.
	 */
	public int getOrderNumbyUserId(String Userid) throws Exception {
		Session session = E3HibernateUtil.getSession();
		int iordernum = 0;
		try {
			MailDao dao = new MailDao(session);
			iordernum = dao.getMailConfigOrderNumbyUserId(Userid);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return iordernum;
	}
	
	/**
	 * Uses E3CommonDao instead of a MailDao on an E3HibernateUtil session, so this lookup does no
	 * session handling of its own. Returns null when no row has this fid.
	 */
	public MailConfig getMailConfigByfId(String fid) {
		CommonDao commonDao = new E3CommonDao();
		Object obj = commonDao.getObjectById(MailConfig.class, fid);
		if (obj == null) {
			return null;
		} else {
			return (MailConfig) obj;
		}
	}
	
	/**
	 * Bret becomes true only after deleteObject returns, and every exception is rethrown, so the
	 * method never returns false.
	 */
	public Boolean delMailConfigByFid(String fid) throws Exception {
		Boolean Bret = false;
		try {
			CommonDao dao = new E3CommonDao();
			dao.deleteObject(MailConfig.class, fid);
			Bret = true;
		} catch (Exception e) {
			throw e;
		}
		return Bret;
	}
	
	/**
	 * Inserts or updates the outbox row in one transaction, rolling back and rethrowing on
	 * failure.
	 */
	public void saveOutMail(MailOutbox mailOutbox) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			MailDao dao = new MailDao(session);
			dao.saveOrUpdateObject(mailOutbox);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 *删除发件邮件
	 * @throws Exception
	 */
	public void delOutMail(MailOutbox mailOutbox) throws Exception {
		// The row is persisted with saveObject rather than removed, and its tags are then deleted
		// by fid. Both steps share one transaction, so a failure in either rolls back both.
		Session session = E3HibernateUtil.getTransactSession();
		try {
			MailDao dao = new MailDao(session);
			
			dao.saveObject(mailOutbox);
			dao.delMailTag(mailOutbox.getFid());
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	
	/**
	 * 删除邮件标签
	 * @throws Exception
	 */
	public void delMailTag (String mailid) throws Exception {
		// Removes the tags of the mail with this id in a transaction of its own, without touching
		// the mail row.
		Session session = E3HibernateUtil.getTransactSession();
		try {
			MailDao dao = new MailDao(session);
			dao.delMailTag(mailid);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	
	/**
	 * Outbox query for one user. Every filter, sort key and the startRow/icount window go to
	 * MailDao.getMailOutbox unchanged, and the navigation and folder methods here pass null paging
	 * to get every matching row.
	 */
	public List<MailOutbox> getMailOutBoxListByUserId(String userId, String mailaccount, String mailtitle,
			String startDate, String endDate,Boolean isStar,Boolean isDel, String sortName, String sortType,
			Integer startRow, Integer icount) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			return dao.getMailOutbox(userId,mailaccount,mailtitle,startDate,endDate, isStar, isDel, sortName, sortType, startRow, icount);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Takes the same arguments as getMailOutBoxListByUserId but calls MailDao.getMailOutboxInTag,
	 * which the tag views use for outbox rows.
	 */
	public List<MailOutbox> getMailOutBoxListByUserIdInTag(String userId, String mailaccount, String mailtitle,
			String startDate, String endDate,Boolean isStar,Boolean isDel, String sortName, String sortType,
			Integer startRow, Integer icount) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			return dao.getMailOutboxInTag(userId,mailaccount,mailtitle,startDate,endDate, isStar, isDel, sortName, sortType, startRow, icount);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Counts outbox rows with the list query's filters but without sorting or paging.
	 * getMailStarCount and getMailTrashCount add this to the inbox count.
	 */
	public int getMailOutboxCount(String userId, String mailaccount, String mailtitle,String startDate,
			String endDate,Boolean isStar,Boolean isDel) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			return dao.getMailOutboxCount(userId,mailaccount,mailtitle,startDate,endDate,isStar,isDel);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Draft count filtered only by account, title and date range; no star or deleted flag is
	 * passed.
	 */
	public int getMailOutboxDraftCount(String userId, String mailaccount, String mailtitle,String startDate,
			String endDate) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			return dao.getMailOutboxDraftCount(userId,mailaccount,mailtitle,startDate,endDate);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * The draft list takes a startRow, but no row count is passed from here.
	 */
	public List<MailOutbox> getMailOutboxDraft(String userId, String mailaccount, String mailtitle,String startDate,
			String endDate,String sortName, String sortType, Integer startRow) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			return dao.getMailOutboxDraft(userId,mailaccount,mailtitle,startDate,endDate, sortName, sortType, startRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Primary-key lookup through E3CommonDao; returns null when nothing matches.
	 */
	public MailOutbox getMailOutboxByfId(String fid) {
		CommonDao commonDao = new E3CommonDao();
		Object obj = commonDao.getObjectById(MailOutbox.class, fid);
		if (obj == null) {
			return null;
		}else {
			return (MailOutbox) obj;
		}
	}
	
	/**
	 * Inserts or updates an inbox row in a single transaction, with rollback on failure.
	 */
	public void saveInMail(MailInbox mailInbox) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			MailDao dao = new MailDao(session);
			dao.saveOrUpdateObject(mailInbox);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	
	/**
	 * 删除收件邮件
	 * @param mailInbox
	 * @throws Exception
	 */
	public void delInMail(MailInbox mailInbox) throws Exception {
		// Persists the row with saveObject and deletes its tags in the same transaction, so
		// neither change is committed unless both succeed.
		Session session = E3HibernateUtil.getTransactSession();
		try {
			MailDao dao = new MailDao(session);
			dao.saveObject(mailInbox);
			//删除对应的标签
			dao.delMailTag(mailInbox.getFid());
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Primary-key lookup through E3CommonDao; returns null when no inbox row has this fid.
	 */
	public MailInbox getMailInboxByfId(String fid) {
		CommonDao commonDao = new E3CommonDao();
		Object obj = commonDao.getObjectById(MailInbox.class, fid);
		if (obj == null) {
			return null;
		} else {
			return (MailInbox) obj;
		}
	}
	
	/**
	 * All filters, sort keys and the startRow/icount window go to MailDao.getMailInbox unchanged;
	 * the folder views pass null for sort and paging.
	 */
	public List<MailInbox> getMailInBoxListByUserId(String userId, String mailaccount,Boolean isread, String mailtitle,
			String startDate, String endDate,Boolean isStar,Boolean isdel,String sortName, String sortType,
			Integer startRow, Integer icount) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			return dao.getMailInbox(userId,mailaccount,isread,mailtitle, startDate, endDate,isStar,isdel, sortName, sortType, startRow, icount);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Tag variant of the inbox query. Unlike getMailInBoxListByUserId, it has no isread argument.
	 */
	public List<MailInbox> getMailInBoxListByUserIdInTag(String userId, String mailaccount, String mailtitle,
			String startDate, String endDate,Boolean isStar,Boolean isdel,String sortName, String sortType,
			Integer startRow, Integer icount) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			return dao.getMailInboxInTag(userId,mailaccount,mailtitle, startDate, endDate,isStar,isdel, sortName, sortType, startRow, icount);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * isRead comes last in this count's parameters, while the list query takes it third, so
	 * positional calls must follow this order.
	 */
	public int getMailInboxCount(String userId, String mailaccount,String mailtitle, String startDate,
			String endDate,Boolean isStar,Boolean isDel, Boolean isRead) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			MailDao dao = new MailDao(session);
			return dao.getMailInboxCount(userId, mailaccount, mailtitle, startDate, endDate, isStar, isDel, isRead);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	
	//个人邮件夹管理
	
	
	/****************** 星标邮件***************************/
	public int getMailStarCount(String userId,String mailAccount,String mailTitle,String startDate, String endDate) throws Exception {
		// Adds starred, non-deleted rows from both folders (isStar true, isDel false), with isRead
		// null for the inbox count. Each count opens and closes its own session.
		try {
			int iInBoxCount = getMailInboxCount(userId, mailAccount, mailTitle, startDate, endDate, true, false, null);
			int iOutBoxCount = getMailOutboxCount(userId, mailAccount, mailTitle, startDate, endDate, true, false);
			return iInBoxCount + iOutBoxCount;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds the starred view from inbox rows first, then outbox rows, each copied into a bean of
	 * one shared shape. No sorting is applied, so the result keeps that folder order.
	 */
	public List getMailStarList(String userId,String mailAccount,String mailTitle,String startDate, String endDate) throws Exception {
		List MailStarList = new ArrayList();
		String[] propertyNames = new String[] {"fid", "mailAccount","mailTime", "mailType","fromMail", "toMail", "mailTitle", "attachFlag", "isRead", "isStar"};
		// 属性类型: 1 字符串, 4 日期, 5 布尔
		int[] propertyTypes = new int[] { 1, 1, 4, 1, 1, 
				                                 1, 1, 5, 5, 5};
		// propertyNames and propertyTypes are paired by index, so adding a property means adding
		// its type at the same position. Here mailTime is the only date and the last three
		// properties are booleans.
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);
		try {
			List<MailInbox> inBoxList = getMailInBoxListByUserId(userId,mailAccount, null, mailTitle, startDate, endDate,
																								true,false,null, null,
																								null, null);
			
			if ((inBoxList != null) && (inBoxList.size() > 0)) {
				for (int i=0; i < inBoxList.size();i++) {
					MailInbox mailinbox = inBoxList.get(i);
					Bean starMail = beanWrapper.getBean("starMail");
					starMail.setString("fid", mailinbox.getFid());
					starMail.setString("mailAccount", mailinbox.getMailaccount());
					// mailTime holds receivedate for inbox rows and senddate for outbox rows,
					// giving one time field across both folders, which the navigation methods sort
					// on.
					starMail.setDate("mailTime", mailinbox.getReceivedate());
					starMail.setString("fromMail", mailinbox.getFrommail());
					starMail.setString("toMail", mailinbox.getTomail());
					starMail.setString("mailTitle", mailinbox.getMailtitle());
					starMail.setBoolean("attachFlag", mailinbox.getAttachflag());
					starMail.setBoolean("isRead", mailinbox.getIsread());
					starMail.setBoolean("isStar", mailinbox.getIsstar());
					// mailType records the source folder, so callers can tell which table a fid
					// belongs to.
					starMail.setString("mailType", "mailinbox");
					MailStarList.add(starMail.getEntity());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		
		try {
			List<MailOutbox> outBoxList = getMailOutBoxListByUserId(userId,mailAccount, mailTitle, startDate, endDate,
																								true,false,null, null, null, null);
			
			if ((outBoxList != null) && (outBoxList.size() > 0)) {
				for (int i=0; i < outBoxList.size();i++) {
					MailOutbox mailoutbox = outBoxList.get(i);
					Bean starMail = beanWrapper.getBean("starMail");
					starMail.setString("fid", mailoutbox.getFid());
					starMail.setString("mailAccount", mailoutbox.getMailaccount());
					starMail.setDate("mailTime", mailoutbox.getSenddate());
					starMail.setString("fromMail", mailoutbox.getFrommail());
					starMail.setString("toMail", mailoutbox.getTomail());
					starMail.setString("mailTitle", mailoutbox.getMailtitle());
					starMail.setBoolean("attachFlag", mailoutbox.getAttachflag());
					// Outbox rows are always shown as read.
					starMail.setBoolean("isRead", true);
					starMail.setBoolean("isStar", mailoutbox.getIsstar());
					starMail.setString("mailType", "mailoutbox");
					MailStarList.add(starMail.getEntity());
				}
			}
			return MailStarList;
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/****************** 标签邮件***************************/
	public int getMailTagCount(String userId,String mailAccount,String mailTitle,String startDate, String endDate) throws Exception {
		// Counting uses the filtered tag list. The session is closed in finally whether the count
		// succeeds or throws.
		try {
			int icount = 0;
			// The count is the size of the fully built tag list, so every call loads and maps
			// every tagged row.
			icount = getMailTagList(userId, mailAccount, mailTitle, startDate, endDate).size();
			return icount;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	
	
	/**
	 * Builds the tag view from outbox rows first, then inbox rows, both limited to isDel false
	 * with no star filter. The session opened here is closed at the end of the method, not in a
	 * finally block.
	 */
	public List getMailTagList(String userId,String mailAccount,String mailTitle,String startDate, String endDate) throws Exception {
		E3HibernateUtil.getSession();
		
		List MailTagList = new ArrayList();
		String[] propertyNames = new String[] {"fid", "mailAccount","mailTime", "mailType","fromMail", "toMail", 
				"mailTitle", "attachFlag", "isRead", "isStar"};
		// 属性类型: 1 字符串, 4 日期, 5 布尔
		int[] propertyTypes = new int[] { 1, 1, 4, 1, 
				1,1, 1, 5, 
				5, 5};
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);
		
		List<MailOutbox> ouboxList = null;
		//从外发邮件中搜索标签
		ouboxList = getMailOutBoxListByUserIdInTag(userId,mailAccount,mailTitle,startDate,endDate,null,false,null,null,null,null);  
		for (int i = 0 ; i < ouboxList.size(); i++){
			MailOutbox mailoutbox = ouboxList.get(i);
			// The catch is empty, so a row whose mapping throws is dropped and the rest of the
			// list is still built.
			try {
				Bean tagMail = beanWrapper.getBean("tagMail");
				tagMail.setString("fid", mailoutbox.getFid());
				tagMail.setString("mailAccount", mailoutbox.getMailaccount());
				tagMail.setDate("mailTime", mailoutbox.getSenddate());
				tagMail.setString("fromMail", mailoutbox.getFrommail());
				tagMail.setString("toMail", mailoutbox.getTomail());
				tagMail.setString("mailTitle", mailoutbox.getMailtitle());
				tagMail.setBoolean("attachFlag", mailoutbox.getAttachflag());
				tagMail.setBoolean("isRead", true);
				tagMail.setBoolean("isStar", mailoutbox.getIsstar());
				tagMail.setString("mailType", "mailoutbox");
				MailTagList.add(tagMail.getEntity());
			} catch (Exception e) {
				
			}
		}
		//从收件邮件中搜索标签
		List<MailInbox> inboxList = null;

		// Inbox tag query with the same filters as the outbox query above.
		inboxList = getMailInBoxListByUserIdInTag(userId, mailAccount, mailTitle, startDate, endDate, null, false, null, null, null, null);
		for (int i = 0 ; i < inboxList.size(); i++){
			MailInbox mailinbox = inboxList.get(i);
			try {
				Bean tagMail = beanWrapper.getBean("tagMail");
				tagMail.setString("fid", mailinbox.getFid());
				tagMail.setString("mailAccount", mailinbox.getMailaccount());
				tagMail.setDate("mailTime", mailinbox.getReceivedate());
				tagMail.setString("fromMail", mailinbox.getFrommail());
				tagMail.setString("toMail", mailinbox.getTomail());
				tagMail.setString("mailTitle", mailinbox.getMailtitle());
				tagMail.setBoolean("attachFlag", mailinbox.getAttachflag());
				tagMail.setBoolean("isRead", mailinbox.getIsread());
				tagMail.setBoolean("isStar", mailinbox.getIsstar());
				tagMail.setString("mailType", "mailinbox");
				MailTagList.add(tagMail.getEntity());
			} catch (Exception e) {
				
			}
		}
		E3HibernateUtil.closeSession();
		return MailTagList;
	}
	
	/****************** 个人垃圾箱***************************/
	
	public int getMailTrashCount(String userId,String mailAccount,String mailTitle,String startDate, String endDate) throws Exception {
		try {
			// Trash is the rows with isDel true in either folder, counted with no star filter.
			int iInBoxCount = getMailInboxCount(userId, mailAccount, mailTitle, startDate, endDate, null, true, null);
			int iOutBoxCount = getMailOutboxCount(userId, mailAccount, mailTitle, startDate, endDate, null, true);
			return iInBoxCount + iOutBoxCount;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds the trash view with isDel true, inbox rows first and then outbox rows.
	 * getBackwardTrashMail and getForwardTrashMail re-sort it by mailTime before walking it.
	 */
	public List getMailTrashList(String userId,String mailAccount,String mailTitle,String startDate, String endDate) throws Exception {
		List MailStarList = new ArrayList();
		String[] propertyNames = new String[] {"fid", "mailAccount","mailTime", "mailType","fromMail", "toMail", 
				"mailTitle", "attachFlag", "isRead", "isStar"};
		// 属性类型: 1 字符串, 4 日期, 5 布尔
		int[] propertyTypes = new int[] { 1, 1, 4, 1, 
				1,1, 1, 5, 
				5, 5};
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);
		try {
			List inBoxList = getMailInBoxListByUserId(userId,mailAccount, null, mailTitle, startDate, 
					endDate,null,true,null,null, null, null);
			if ((inBoxList != null) && (inBoxList.size() > 0)) {
				for (int i=0; i < inBoxList.size();i++) {
					MailInbox mailinbox = (MailInbox)inBoxList.get(i);
					Bean starMail = beanWrapper.getBean("trashMail");
					starMail.setString("fid", mailinbox.getFid());
					starMail.setString("mailAccount", mailinbox.getMailaccount());
					starMail.setDate("mailTime", mailinbox.getReceivedate());
					starMail.setString("fromMail", mailinbox.getFrommail());
					starMail.setString("toMail", mailinbox.getTomail());
					starMail.setString("mailTitle", mailinbox.getMailtitle());
					starMail.setBoolean("attachFlag", mailinbox.getAttachflag());
					starMail.setBoolean("isRead", mailinbox.getIsread());
					starMail.setBoolean("isStar", mailinbox.getIsstar());
					starMail.setString("mailType", "mailinbox");
					MailStarList.add(starMail.getEntity());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		
		try {
			List outBoxList = getMailOutBoxListByUserId(userId,mailAccount,mailTitle,
					startDate, endDate, null,true,null,null, null, null);
			
			if ((outBoxList != null) && (outBoxList.size() > 0)) {
				for (int i=0; i < outBoxList.size();i++) {
					MailOutbox mailoutbox = (MailOutbox)outBoxList.get(i);
					Bean starMail = beanWrapper.getBean("trashMail");
					starMail.setString("fid", mailoutbox.getFid());
					starMail.setString("mailAccount", mailoutbox.getMailaccount());
					starMail.setDate("mailTime", mailoutbox.getSenddate());
					starMail.setString("fromMail", mailoutbox.getFrommail());
					starMail.setString("toMail", mailoutbox.getTomail());
					starMail.setString("mailTitle", mailoutbox.getMailtitle());
					starMail.setBoolean("attachFlag", mailoutbox.getAttachflag());
					starMail.setBoolean("isRead", true);
					starMail.setBoolean("isStar", mailoutbox.getIsstar());
					starMail.setString("mailType", "mailoutbox");
					MailStarList.add(starMail.getEntity());
				}
			}
			return MailStarList;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * isStar true loads starred, non-deleted rows, as getMailStarList does. Otherwise the tag
	 * queries run with isDel null, while getMailTagList passes false. Rows are mapped into the
	 * same ten-property beans, inbox before outbox.
	 */
	public List getMailTagStarList(String userId,String mailAccount,String mailTitle, String startDate, 
			String endDate,boolean isStar,boolean isTag) throws Exception {
		
		List MailStarList = new ArrayList();
		String[] propertyNames = new String[] {"fid", "mailAccount","mailTime", "mailType","fromMail", "toMail", 
				"mailTitle", "attachFlag", "isRead", "isStar"};
		// 属性类型: 1 字符串, 4 日期, 5 布尔
		int[] propertyTypes = new int[] { 1, 1, 4, 
				1,1, 1, 1, 
				5, 5, 5};
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);
		try {
			// The empty list is always replaced by one of the two query results, so the checks
			// below matter only if MailDao returns null.
			List inBoxList = new ArrayList();
			if (isStar) {
				inBoxList = getMailInBoxListByUserId(userId,mailAccount, null, mailTitle, startDate, 
						endDate,true,false,null, null, null, null);
			} else {
				inBoxList = getMailInBoxListByUserIdInTag(userId,mailAccount,mailTitle, startDate,  endDate,null,null,null,null,null,null);
			}
			if ((inBoxList != null) && (inBoxList.size() > 0)) {
				for (int i=0; i < inBoxList.size();i++) {
					MailInbox mailinbox = (MailInbox)inBoxList.get(i);
					Bean starMail = beanWrapper.getBean("trashMail");
					starMail.setString("fid", mailinbox.getFid());
					starMail.setString("mailAccount", mailinbox.getMailaccount());
					starMail.setDate("mailTime", mailinbox.getReceivedate());
					starMail.setString("fromMail", mailinbox.getFrommail());
					starMail.setString("toMail", mailinbox.getTomail());
					starMail.setString("mailTitle", mailinbox.getMailtitle());
					starMail.setBoolean("attachFlag", mailinbox.getAttachflag());
					starMail.setBoolean("isRead", mailinbox.getIsread());
					starMail.setBoolean("isStar", mailinbox.getIsstar());
					starMail.setString("mailType", "mailinbox");
					MailStarList.add(starMail.getEntity());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		
		try {
			List outBoxList = new ArrayList();
			// The same isStar switch as for the inbox picks between the starred outbox query and
			// the tag query with isDel null.
			if (isStar) {
				outBoxList = getMailOutBoxListByUserId(userId,mailAccount,mailTitle,
						startDate, endDate, true,false,null,null, null, null);
			} else {
				outBoxList = getMailOutBoxListByUserIdInTag(userId,mailAccount,mailTitle,
						startDate, endDate, null,null,null,null, null, null);
			}

			if ((outBoxList != null) && (outBoxList.size() > 0)) {
				for (int i=0; i < outBoxList.size();i++) {
					MailOutbox mailoutbox = (MailOutbox)outBoxList.get(i);
					Bean starMail = beanWrapper.getBean("trashMail");
					starMail.setString("fid", mailoutbox.getFid());
					starMail.setString("mailAccount", mailoutbox.getMailaccount());
					starMail.setDate("mailTime", mailoutbox.getSenddate());
					starMail.setString("fromMail", mailoutbox.getFrommail());
					starMail.setString("toMail", mailoutbox.getTomail());
					starMail.setString("mailTitle", mailoutbox.getMailtitle());
					starMail.setBoolean("attachFlag", mailoutbox.getAttachflag());
					// As in the other views, outbox rows are always marked read.
					starMail.setBoolean("isRead", true);
					starMail.setBoolean("isStar", mailoutbox.getIsstar());
					starMail.setString("mailType", "mailoutbox");
					MailStarList.add(starMail.getEntity());
				}
			}
			return MailStarList;
		} catch (Exception e) {
			throw e;
		}
	}
	
}
