/*
 * Implements the service calls for an internal mail feature on Hibernate: saving drafts, sending,
 * replying, timed delivery, read receipts, tags, and the trash and starred views with
 * previous/next navigation. Each method builds an InMailDao on a session from E3HibernateUtil.
 * Write methods take a transactional session, commit on success, roll back and rethrow on any
 * exception, and close the session in finally; read methods take a plain session and only close
 * it. A send stores the InMailBase, an optional InMailOutVolver for the sender, one InMailInVolver
 * per recipient id linked to that outbox row by id, and the attachment set. sendInMail is the
 * shared step and neither commits nor closes, so it must run inside a transaction its caller
 * opened. The trash, starred and tag views merge recipient and outbox rows into beans of one
 * shape, which the navigation methods sort by dateTime and scan.
 */
package com.e3.model.inmail;

import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.InMailAffixation;
import com.e3.orm.e3.InMailBase;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.InMailOutVolver;
import com.e3.orm.e3.InMailTag;
import com.e3.orm.e3.InMailTagVolver;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * Declares no fields, so instances carry no state between calls; each method creates its own DAO,
 * and the only thing calls share is the session E3HibernateUtil hands out.
 */
public class InMailProxy {

	//保存代理
	public Object getObject(Class clazz,String fid)
	{
		// Goes through E3CommonDao rather than InMailDao and makes none of the E3HibernateUtil
		// session calls, so session and transaction handling for this lookup rests with
		// E3CommonDao; callers receive an untyped Object to cast.
		CommonDao commonDao = new E3CommonDao();
		return commonDao.getObjectById(clazz,fid);
	}
	
	public void saveOrUpdateObject(Object obj)
	{
		// Takes the same path as getObject: a single save through E3CommonDao, outside the
		// commit/rollback pattern that the batch methods below use.
		CommonDao commonDao = new E3CommonDao();
		commonDao.saveOrUpdateObject(obj);
	}
	
	/**
	 * 保存草稿信息
	 * @param inMailBase
	 * @throws Exception
	 */
	public void saveInMail(InMailBase inMailBase) throws Exception
	{
		// Stores a draft: the mail and every attachment in its set go into one transaction, so a
		// failure on any attachment rolls back the mail as well. No outbox or recipient rows are
		// written here; those appear only when the mail goes through sendInMail.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao dao = new InMailDao(session);
			dao.saveOrUpdateObject(inMailBase);
			//保存邮件附件列表
			Set<InMailAffixation> set = inMailBase.getInMailAffixationSet();
			for(Iterator<InMailAffixation> iter = set.iterator();iter.hasNext();)
			{
				InMailAffixation affixation = iter.next();
				dao.saveOrUpdateObject(affixation);
			}
			// The commit comes only after the loop, so the mail and its attachments become visible
			// together.
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			// Runs after both commit and rollback, so the session is released on every path,
			// including when the rethrown exception leaves the method.
			E3HibernateUtil.closeSession();
		}
	}
	
	public void batchSaveOrUpdate(List ObjectList) throws Exception
	{
		// Saves any mix of entity objects as one unit: with three objects where the third fails,
		// the rollback also discards the first two.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao dao = new InMailDao(session);
			for(int i=0;i<ObjectList.size();i++)
			{
				dao.saveOrUpdateObject(ObjectList.get(i));
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 在一个事务中发送邮件
	 * @param inMailBase
	 * @param sourceId
	 * @param parentId
	 * @throws Exception
	 */
	public void sendNewInMail(InMailBase inMailBase,String sourceId,String parentId) throws Exception
	{	
		// Gives sendInMail the transaction it relies on. A reply goes through
		// answerInMailByInVolver instead, and a read receipt is sent inside the transaction opened
		// by setHasRead.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao dao = new InMailDao(session);
			// Every row sendInMail writes (mail, outbox row, recipient rows, attachments) is
			// committed together below, or none is.
			sendInMail(session,inMailBase,sourceId,parentId);	
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 保存回复邮件
	 * @param inVolver
	 * @param inMailBase
	 * @param sourceId
	 * @param parentId
	 * @throws Exception
	 */
	public void answerInMailByInVolver(InMailInVolver inVolver,InMailBase inMailBase,String sourceId,String parentId) throws Exception	
	{		
		// Sends the reply and updates the original mail's records in one transaction, so a failure
		// while updating also undoes the reply.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao dao = new InMailDao(session);
			sendInMail(session,inMailBase,sourceId,parentId);
			//修改邮件已回复标识
			dao.saveOrUpdateObject(inVolver);
			// Outbox rows are found by the link id stored on the original recipient row, so the
			// mark lands on the sender's side of the mail; a null list skips the marking.
			List<InMailOutVolver> InMailOutVolverList = dao.getInMailOutVolver(inVolver.getInMailOutVolverId());	
			if(InMailOutVolverList!=null)
			{
				for(InMailOutVolver outVolver : InMailOutVolverList)
				{
					outVolver.setHasAnswer(true);
					dao.saveOrUpdateObject(outVolver);
				}
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 发送邮件，写入日志表
	 * @param session
	 * @param inMailBase
	 * @param sourceId
	 * @param parentId
	 * @throws Exception
	 */
	public void sendInMail(Session session,InMailBase inMailBase,String sourceId,String parentId) throws Exception	
	{
		// Uses the caller's session without beginning, committing or closing anything; the
		// surrounding transaction decides whether these rows persist.
		InMailDao dao = new InMailDao(session);	
		// One timestamp is taken before the loops so every recipient, cc and bcc row from this
		// send carries the same receive date.
		Date recieveDate = new Date();
		// Stays null when no outbox row is written, and is then stored as the link on every
		// recipient row, so those rows point to no outbox row.
		String inMailOutVolverId = null;
		try{
			// The mail row is saved first; every later row carries its fid.
			dao.saveOrUpdateObject(inMailBase);
			if(inMailBase.getIsSaveOutVolver())
			{
				//保存发送邮件日志
				inMailOutVolverId = UUID.randomUUID().toString();
				InMailOutVolver inMailOutVolver = new InMailOutVolver(
						inMailOutVolverId,
						inMailBase.getFid(),
						inMailBase.getRecieverIds(),
						false,
						false,
						new Date(),
						sourceId,
						parentId,
						inMailBase.getSender(),
						false, 
						false,
						false);
				// With no direct recipient ids, the outbox row records the acids list instead, the
				// same fallback the recipient rows use below.
				if(StringUtils.isEmpty(inMailBase.getRecieverIds()))
				{
					inMailOutVolver.setRecieverId(inMailBase.getAcids());
				}
				dao.saveOrUpdateObject(inMailOutVolver);
			}
			// A mail held for timed sending gets no recipient rows yet; only the mail, the
			// optional outbox row and the attachments are stored now, and sendOnTimeInMail writes
			// the recipient rows later.
			if(!inMailBase.getOnTimeSend())
			{
				//保存接收邮件日志
				String [] recieveIds = null;
				// Direct recipients come from recieverIds, or from acids when recieverIds is null
				// or empty. StringUtils.split drops empty tokens, so "u1,,u2" yields two ids. At
				// least one of the two lists must hold ids, since a null result from split is
				// dereferenced for its length below.
				if(StringUtils.isEmpty(inMailBase.getRecieverIds()))
				{
					recieveIds = StringUtils.split(inMailBase.getAcids(),",");
				}else
				{
					recieveIds = StringUtils.split(inMailBase.getRecieverIds(),",");
				}
				// Example: recieverIds "u1,u2", ccids "u3" and no bcids produce three rows, u1 and
				// u2 flagged by setIsnc and u3 by the cc argument. Ids are not merged across
				// lists, so an id in both the to and cc lists gets two rows.
				for(int i=0;i<recieveIds.length;i++)
				{
					String recieveId = recieveIds[i];
					String fid = UUID.randomUUID().toString();
					InMailInVolver inMailInVolver = new InMailInVolver(
							fid,
							inMailOutVolverId,
							inMailBase.getFid(),
							recieveId,
							false,
							false,
							recieveDate,
							sourceId,
							inMailBase.getSender(),
							false,
							false,
							inMailBase.getRecieveFlag(),
							false,
							false,
							false,
							false,
							false,
							false
							);
					// Records which list the id came from, using the same emptiness test that
					// chose the list above.
					if(StringUtils.isEmpty(inMailBase.getRecieverIds()))
					{
						inMailInVolver.setIsac(true);
					}
					else
					{
						inMailInVolver.setIsnc(true);
					}
					dao.saveOrUpdateObject(inMailInVolver);
				}
				//保存抄送信息
				if(StringUtils.isNotEmpty(inMailBase.getCcids()))
				{
					// Cc rows differ from direct rows only in the thirteenth constructor argument,
					// which is true here, and they get neither setIsac nor setIsnc.
					String [] copyRecieveIds = StringUtils.split(inMailBase.getCcids(),",");
					for(int i=0;i<copyRecieveIds.length;i++)
					{
						String copyRecieveId = copyRecieveIds[i];
						String fid = UUID.randomUUID().toString();
						InMailInVolver inMailInVolver = new InMailInVolver(
								fid,
								inMailOutVolverId,
								inMailBase.getFid(),
								copyRecieveId,
								false,
								false,
								recieveDate,
								sourceId,
								inMailBase.getSender(),
								false,
								false,
								inMailBase.getRecieveFlag(),
								true,
								false,
								false,
								false,
								false,
								false);
						dao.saveOrUpdateObject(inMailInVolver);
					}
				}
				
				//保存暗送信息
				if(StringUtils.isNotEmpty(inMailBase.getBcids()))
				{
					// Bcc rows set the fourteenth constructor argument to true instead; like cc
					// rows, they skip the isac and isnc flags.
					String [] secretRecieverIds = StringUtils.split(inMailBase.getBcids(),",");
					for(int i=0;i<secretRecieverIds.length;i++)
					{
						String secretReciever = secretRecieverIds[i];
						String fid = UUID.randomUUID().toString();
						InMailInVolver inMailInVolver = new InMailInVolver(
								fid,
								inMailOutVolverId,
								inMailBase.getFid(),
								secretReciever,
								false,
								false,
								recieveDate,
								sourceId,
								inMailBase.getSender(),
								false,
								false,
								inMailBase.getRecieveFlag(),
								false,
								true,
								false,
								false,
								false,
								false);
						dao.saveOrUpdateObject(inMailInVolver);
					}
				}
			}				
			//保存邮件附件列表
			dao.deleteInMailAffixationByMailId(inMailBase.getFid());
			Set<InMailAffixation> set = inMailBase.getInMailAffixationSet();
			for(Iterator<InMailAffixation> iter = set.iterator();iter.hasNext();)
			{
				InMailAffixation affixation = iter.next();
				dao.saveOrUpdateObject(affixation);
			}		
		}
		catch(Exception e){
			// Rethrows unchanged with no rollback here; the caller that owns the transaction rolls
			// back.
			throw e;
		}

	}
	
	/**
	 * 向邮件的所有收件人发送提醒消息
	 * @param inMailBase
	 * @param isSendSms
	 * @throws Exception 
	 */
	public void sendAttention(InMailBase inMailBase,Boolean isSendSms) throws Exception
	{
		// Builds one notification per recipient id and hands the whole list to AttentionProxy in a
		// single call; nothing here is written through an InMailDao.
		AttentionProxy attentionProxy = new AttentionProxy();
		// The sender must be present in HrCache, since getFname is called on the result.
		HrUser hrUser = HrCache.getInstance().getUser(inMailBase.getSender());
		String senderName = hrUser.getFname();//发件人姓名
		List<AttentionBase> attentionList = new ArrayList<AttentionBase>();
		String [] receives = StringUtils.split(inMailBase.getRecieverIds(), ",");
		String [] copyReceives = StringUtils.split(inMailBase.getCcids(),",");
		String [] aloneReceives = StringUtils.split(inMailBase.getAcids(),",");
		String [] bReceives = StringUtils.split(inMailBase.getBcids(),",");
		// Concatenates the to, cc, ac and bcc ids in that order. ArrayUtils.addAll treats a null
		// side as empty, so a missing list adds nothing. Duplicates stay, so an id in both the to
		// and cc lists receives two notifications.
		receives = (String[])ArrayUtils.addAll(receives, copyReceives);
		receives = (String[])ArrayUtils.addAll(receives, aloneReceives);
		receives = (String[])ArrayUtils.addAll(receives, bReceives);
		for(String receive : receives)
		{
			// Title, memo and content depend only on the mail and are rebuilt for each receiver;
			// only url and userid change per receiver.
			String title = "邮件："+inMailBase.getFtitle();
			String memo = CommonUtils.getHtmlToText(inMailBase.getContent());
			String content = inMailBase.getContent();
			// Example: receiver u7 on mail m1 gets the query string
			// op=seeSparkMailInVolver&userId=u7&fid=m1.
			String url = "op=seeSparkMailInVolver&userId="+receive+"&fid="+inMailBase.getFid();
			AttentionBase attentionBase = new AttentionBase();
			attentionBase.setFid(UUID.randomUUID().toString());
			attentionBase.setSenddate(new Date());
			attentionBase.setUserid(receive);
			attentionBase.setSenderid(inMailBase.getSender());
			attentionBase.setTitle(title);
			attentionBase.setMemo(memo);
			attentionBase.setContent(content);
			attentionBase.setUrl(url);
			attentionBase.setMessagetype("4");//邮件
			attentionBase.setRelativeId(inMailBase.getFid());//邮件id
			attentionBase.setIsSendSms(isSendSms);
			attentionList.add(attentionBase);	
		}
		// All notifications go out in one call after the loop, so an exception while building any
		// entry means none are sent.
		attentionProxy.sendAttention(attentionList);
	}
	
	/**
	 * 发送定时发送邮件
	 * @param inMailBase
	 * @throws Exception
	 */
	public void sendOnTimeInMail(InMailBase inMailBase) throws Exception
	{
		// Delivers a mail that sendInMail held back. It clears the schedule flag, writes the inbox
		// rows and raises notifications, all in one transaction. The outbox row sendInMail wrote,
		// if any, is looked up by mail id, and the inbox rows carry its id.
		Session session = E3HibernateUtil.getTransactSession();
		InMailDao dao = new InMailDao(session);	
		Date recieveDate = new Date();
		String inMailOutVolverId = null;
		try{
			// If a later step fails, the rollback restores the stored flag, so the mail stays
			// marked for timed sending and can be delivered again.
			inMailBase.setOnTimeSend(false);//将此邮件改成不是定时发送
			dao.saveOrUpdateObject(inMailBase);
			// Only the first outbox row found for the mail is used. When none is found, the link
			// stays null, just as sendInMail leaves it when it writes no outbox row.
			List<InMailOutVolver> outVolvers = dao.getInMailOutVolverByMailId(inMailBase.getFid());
			if(!outVolvers.isEmpty())
			{
				inMailOutVolverId = outVolvers.get(0).getFid();
			}

			//保存接收邮件日志
			String [] recieveIds = null;
			// Recipient selection and flags match sendInMail, with two differences: the mail's own
			// fid goes where sendInMail passes the caller's sourceId, and the receive date is the
			// delivery time rather than the original send time.
			if(StringUtils.isEmpty(inMailBase.getRecieverIds()))
			{
				recieveIds = StringUtils.split(inMailBase.getAcids(),",");
			}else
			{
				recieveIds = StringUtils.split(inMailBase.getRecieverIds(),",");
			}
			for(int i=0;i<recieveIds.length;i++)
			{
				String recieveId = recieveIds[i];
				String fid = UUID.randomUUID().toString();
				InMailInVolver inMailInVolver = new InMailInVolver(
						fid,
						inMailOutVolverId,
						inMailBase.getFid(),
						recieveId,
						false,
						false,
						recieveDate,
						inMailBase.getFid(),
						inMailBase.getSender(),
						false,
						false,
						inMailBase.getRecieveFlag(),
						false,
						false,
						false,
						false,
						false,
						false
						);
				if(StringUtils.isEmpty(inMailBase.getRecieverIds()))
				{
					inMailInVolver.setIsac(true);
				}
				else
				{
					inMailInVolver.setIsnc(true);
				}
				dao.saveOrUpdateObject(inMailInVolver);
			}
			//保存抄送信息
			if(StringUtils.isNotEmpty(inMailBase.getCcids()))
			{
				String [] copyRecieveIds = StringUtils.split(inMailBase.getCcids(),",");
				for(int i=0;i<copyRecieveIds.length;i++)
				{
					String copyRecieveId = copyRecieveIds[i];
					String fid = UUID.randomUUID().toString();
					InMailInVolver inMailInVolver = new InMailInVolver(
							fid,
							inMailOutVolverId,
							inMailBase.getFid(),
							copyRecieveId,
							false,
							false,
							recieveDate,
							inMailBase.getFid(),
							inMailBase.getSender(),
							false,
							false,
							inMailBase.getRecieveFlag(),
							true,
							false,
							false,
							false,
							false,
							false);
					dao.saveOrUpdateObject(inMailInVolver);
				}
			}
			
			//保存暗送信息
			if(StringUtils.isNotEmpty(inMailBase.getBcids()))
			{
				String [] secretRecieverIds = StringUtils.split(inMailBase.getBcids(),",");
				for(int i=0;i<secretRecieverIds.length;i++)
				{
					String secretReciever = secretRecieverIds[i];
					String fid = UUID.randomUUID().toString();
					InMailInVolver inMailInVolver = new InMailInVolver(
							fid,
							inMailOutVolverId,
							inMailBase.getFid(),
							secretReciever,
							false,
							false,
							recieveDate,
							inMailBase.getFid(),
							inMailBase.getSender(),
							false,
							false,
							inMailBase.getRecieveFlag(),
							false,
							true,
							false,
							false,
							false,
							false);
					dao.saveOrUpdateObject(inMailInVolver);
				}
			}				
			// Notifications are raised with isSendSms false and before the commit. An exception
			// from sendAttention rolls back the recipient rows and the flag change made through
			// this session. Attachments are left as sendInMail stored them.
			sendAttention(inMailBase,false);
			
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
	}
	
	/**
	 * 保存附件列表
	 * @param inMailId
	 * @param set 附件列表
	 * @throws Exception
	 */
	public void addInMailAccessory(String inMailId,Set set) throws Exception
	{
		try{
			// The session is obtained inside try, so an exception while opening it still runs
			// rollbackTransaction and closeSession.
			Session session = E3HibernateUtil.getTransactSession();
			InMailDao dao = new InMailDao(session);	
			for(Iterator iter = set.iterator();iter.hasNext();)
			{
				// Every element must be an AccessoryBase; any other type throws ClassCastException
				// and rolls back the whole set.
				AccessoryBase access = (AccessoryBase)iter.next();	
				// Any fid already on the object is replaced by a fresh UUID and relateId is
				// pointed at inMailId, so each element is stored as a new attachment of that mail.
				access.setFid(UUID.randomUUID().toString());
				access.setRelateId(inMailId);
				dao.saveObject(access);
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	//////////////////////////查询代理///////////////////////////////
	
	/**
	 * @param fid
	 * @return
	 */
	public InMailBase getInMailBaseById(String fid)
	{
		// Returns null rather than throwing when no mail has this fid; the next two lookups follow
		// the same pattern for recipient and outbox rows.
		CommonDao commonDao = new E3CommonDao();
		Object obj = commonDao.getObjectById(InMailBase.class, fid);
		if(obj==null) return null;
		return (InMailBase)obj;
	}
	
	/**
	 * @param fid
	 * @return
	 */
	public InMailInVolver getInMailInVolverById(String fid)
	{
		CommonDao commonDao = new E3CommonDao();
		Object obj = commonDao.getObjectById(InMailInVolver.class, fid);
		if(obj==null) return null;
		return (InMailInVolver)obj;
	}
	
	/**
	 * @param fid
	 * @return
	 */
	public InMailOutVolver getInMailOutVolverById(String fid)
	{
		CommonDao commonDao = new E3CommonDao();
		Object obj = commonDao.getObjectById(InMailOutVolver.class, fid);	
		if(obj==null) return null;
		return (InMailOutVolver)obj;
	}
	
	/**
	 * 获得相关的发件箱
	 * @param inVolverId
	 * @return
	 * @throws Exception
	 */
	public List getInMailOutVolverByInVolver(InMailInVolver inVolverId) throws Exception
	{
		
		// The lookup key is the outbox link id held on the given recipient row; sendInMail stores
		// null there when no outbox row was written.
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			List InMailOutVolverList = inMailDao.getInMailOutVolver(inVolverId.getInMailOutVolverId());
			return InMailOutVolverList;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	public List getInMailInVolverByOutVolver(String outVolverId) throws Exception
	{
		// The reverse of the method above: it lists recipient rows by the outbox row id they
		// carry.
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			List InMailInVolverList = inMailDao.getInMailInVolverByOutVolver(outVolverId);
			return InMailInVolverList;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 删除草稿信息
	 * @param inMailBaseList
	 * @throws Exception
	 */
	public void deleteInMailDraft(List inMailBaseList) throws Exception
	{
		// Removes the given objects outright, all in one transaction; deleteInMailBase below only
		// saves.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao dao = new InMailDao(session);
			for(int i=0;i<inMailBaseList.size();i++)
			{
				dao.deleteObject(inMailBaseList.get(i));
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 将邮件底稿放入垃圾箱
	 * @param inMailBaseList
	 * @throws Exception
	 */
	public void deleteInMailBase(List inMailBaseList) throws Exception
	{
		// Nothing is deleted here: each object is saved as passed, so any change that moves a mail
		// to the trash must be made on the objects before the call. All saves share one
		// transaction.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao dao = new InMailDao(session);
			for(int i=0;i<inMailBaseList.size();i++)
			{
				Object obj = inMailBaseList.get(i);
				dao.saveOrUpdateObject(obj);
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
	}
	
	/**
	 * 获得草稿信息
	 * @param userId 发送人
	 * @param inMailTitle 邮件主题
	 * @param startDate 起始日期
	 * @param endDate 截止日期
	 * @param sortName 排序列
	 * @param sortType
	 * @param startRow
	 * @param maxRow
	 * @return
	 * @throws Exception
	 */
	public List getInMailDraftList(String userId,String inMailTitle,String startDate,String endDate,String sortName,String sortType,Integer startRow, Integer maxRow) throws Exception{
		// Sorting arrives as separate sortName and sortType strings rather than a Sort, and the
		// Integer paging values are passed through unchanged.
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			List inMailDraftList = inMailDao.getInMailDraft(userId,inMailTitle,startDate,endDate,sortName,sortType,startRow,maxRow);
			return inMailDraftList;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * 获得草稿信息总数
	 * @param userId
	 * @param inMailTitle
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public int getInMailDraftCount(String userId,String inMailTitle,String startDate,String endDate) throws Exception
	{
		// Takes the filters of getInMailDraftList without sorting or paging, for computing totals
		// and page counts.
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			int count = inMailDao.getInMailDraftCount(userId,inMailTitle,startDate,endDate);
			return count;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
	}
	
	/**
	 * 获得垃圾箱邮件列表（收件和发件）
	 * @param userId 用户id
	 * @param inMailTitle 邮件主题
	 * @param startDate 起始日期
	 * @param endDate 截止日期
	 * @return
	 * @throws Exception
	 */
	public List getInMailLitterList(String userId,String inMailTitle,String startDate,String endDate) throws Exception
	{
		try{
			// Builds one mixed list for the trash view: the user's deleted recipient rows first,
			// then their deleted outbox rows, all as beans of the same shape. No sort or paging is
			// applied here; the navigation methods sort the result themselves.
			List inMailLitterList = new ArrayList();			
			
			// propertyTypes is matched to propertyNames by index, so both arrays must keep the
			// same length and order (15 entries each) whenever a property is added or removed.
			String[] propertyNames = new String[]{"fid","ftitle","mailId","dateTime","recieverId","recieverIds",
					"recieverNames","hasAccessory","isImportant","isSaveOutVolver","inMailType","hasRead","hasAnswer","hasReSend","isStar"};
			int[] propertyTypes = new int[]{1,1,1,4,1,1,
					1,5,5,5,1,5,5,5,5};
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);	
			// isDel true selects deleted rows; every other filter, the sort and the paging
			// arguments are passed as null.
			List inMailInVolverList = getInMailInVolverList(userId,null,inMailTitle,true,null,null,startDate,endDate,null,null,null);
			if(inMailInVolverList!=null && inMailInVolverList.size()>0)
			{
				for(int i=0;i<inMailInVolverList.size();i++)
				{
					InMailInVolver inMailInVolver = (InMailInVolver)inMailInVolverList.get(i);
					Bean inMailLitter = beanWrapper.getBean("inMailLitter");
					inMailLitter.setString("fid", inMailInVolver.getFid());
					inMailLitter.setString("ftitle", inMailInVolver.getInMailBase().getFtitle());
					inMailLitter.setString("mailId", inMailInVolver.getMailId());
					inMailLitter.setDate("dateTime", inMailInVolver.getRecieveDate());
					inMailLitter.setString("recieverId", inMailInVolver.getRecieverId());
					// The receiver columns depend on how this user got the mail. An ac row shows
					// the mail's acids and acnames. A bcc row shows only the current user, so a
					// bcc reader never sees the other ids. Any other row shows the direct
					// recipient list.
					if(inMailInVolver.getIsac())
					{
						inMailLitter.setString("recieverIds", inMailInVolver.getInMailBase().getAcids());
						inMailLitter.setString("recieverNames", inMailInVolver.getInMailBase().getAcnames());
					}else if(inMailInVolver.getIsbc())
					{
						inMailLitter.setString("recieverIds", userId);
						// userId must be present in HrCache for a bcc row.
						inMailLitter.setString("recieverNames", HrCache.getInstance().getUser(userId).getFname());
					}
					else
					{
						inMailLitter.setString("recieverIds", inMailInVolver.getInMailBase().getRecieverIds());
						inMailLitter.setString("recieverNames", inMailInVolver.getInMailBase().getRecieverNames());
					}
					inMailLitter.setBoolean("hasAccessory",inMailInVolver.getInMailBase().getHasAccessory());
					inMailLitter.setBoolean("isImportant",inMailInVolver.getInMailBase().getIsImportant());
					inMailLitter.setBoolean("isSaveOutVolver", inMailInVolver.getInMailBase().getIsSaveOutVolver());
					// inMailType tells the two sources apart: "2" for recipient rows here, "1" for
					// outbox rows below, since fid values come from two different tables.
					inMailLitter.setString("inMailType", "2");
					inMailLitter.setBoolean("isSaveOutVolver", inMailInVolver.getInMailBase().getIsSaveOutVolver());
					inMailLitter.setBoolean("hasRead", inMailInVolver.getHasRead());
					inMailLitter.setBoolean("hasAnswer", inMailInVolver.getHasAnswer());
					inMailLitter.setBoolean("hasReSend", inMailInVolver.getHasReSend());
					inMailLitter.setBoolean("isStar", inMailInVolver.getIsStar());
					inMailLitterList.add(inMailLitter.getEntity());
				}
			}
			List inMailOutVolverList = getInMailOutVolverList(userId,inMailTitle,true,null,null,startDate,endDate,null,null,null);
			if(inMailOutVolverList!=null && inMailOutVolverList.size()>0)
			{
				for(int i=0;i<inMailOutVolverList.size();i++)
				{
					InMailOutVolver inMailOutVolver = (InMailOutVolver)inMailOutVolverList.get(i);
					Bean inMailLitter = beanWrapper.getBean("inMailLitter");
					inMailLitter.setString("fid", inMailOutVolver.getFid());
					inMailLitter.setString("ftitle", inMailOutVolver.getInMailBase().getFtitle());
					inMailLitter.setString("mailId", inMailOutVolver.getMailId());
					inMailLitter.setDate("dateTime", inMailOutVolver.getSendDate());
					// Outbox entries leave recieverId unset and fix hasReSend at false. They
					// choose the ac lists when the mail's recieverNames is empty, a test on the
					// names rather than on the ids.
					if(StringUtils.isEmpty(inMailOutVolver.getInMailBase().getRecieverNames()))
					{
						inMailLitter.setString("recieverIds", inMailOutVolver.getInMailBase().getAcids());
						inMailLitter.setString("recieverNames", inMailOutVolver.getInMailBase().getAcnames());
					}else
					{
						inMailLitter.setString("recieverIds", inMailOutVolver.getInMailBase().getRecieverIds());
						inMailLitter.setString("recieverNames", inMailOutVolver.getInMailBase().getRecieverNames());
					}
					inMailLitter.setBoolean("hasAccessory", inMailOutVolver.getInMailBase().getHasAccessory());
					inMailLitter.setBoolean("isImportant", inMailOutVolver.getInMailBase().getIsImportant());
					inMailLitter.setBoolean("isSaveOutVolver", inMailOutVolver.getInMailBase().getIsSaveOutVolver());
					inMailLitter.setString("inMailType", "1");
					inMailLitter.setBoolean("hasRead", inMailOutVolver.getHasRead());
					inMailLitter.setBoolean("hasAnswer", inMailOutVolver.getHasAnswer());
					inMailLitter.setBoolean("hasReSend", false);
					inMailLitter.setBoolean("isStar", inMailOutVolver.getIsStar());
					inMailLitterList.add(inMailLitter.getEntity());
				}
				return inMailLitterList;
			}
			return inMailLitterList;
		}catch(Exception e)
		{
			throw e;
		}
		
	}
	
	/**
	 * 获得垃圾箱邮件总数（收件和发件）
	 * @param userId
	 * @param inMailTitle
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public int getInMailLitterCount(String userId,String inMailTitle,String startDate,String endDate) throws Exception
	{
		try{
			// Adds the deleted outbox count to the deleted recipient-row count for the user; the
			// order of the two calls has no effect on the sum.
			int inMailInVolverCount = getInMailOutVolverCount(userId,inMailTitle,true,null,null,startDate,endDate);
			int inMailOutVolverCount = getInMailInVolverCount(userId,null,inMailTitle,true,null,null,startDate,endDate);
			return inMailInVolverCount+inMailOutVolverCount;
		}catch(Exception e)
		{
			throw e;
		}
	}
	/**
	 * 获得未读邮件收信
	 * @param userId
	 * @param sendUser
	 * @param startDate
	 * @param endDate
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 * @throws Exception
	 */
	public List getInMailNotReadInVolver(String userId,String sendUser,String startDate,String endDate,Sort sort,int startRow,int maxRow) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// startRow and maxRow are primitive ints here, so, unlike the Integer-based list
			// methods, a caller cannot pass null to skip paging.
			List inMailInVolverList = inMailDao.getInMailNotReadInVolver(userId,sendUser,startDate,endDate,sort,startRow,maxRow);
			return inMailInVolverList;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得未读邮件总数
	 * @param userId
	 * @param sendUser
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public int getInMailNotReadInVolverCount(String userId,String sendUser,String startDate,String endDate) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			int inMailInVolverCount = inMailDao.getInMailNotReadInVolverCount(userId,sendUser,startDate,endDate);
			return inMailInVolverCount;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得收件箱邮件列表
	 * @param userId 用户id
	 * @param sendUser 发件人
	 * @param inMailTitle 邮件主题
	 * @param isDel 是否已删除
	 * @param isStar 是否标记
	 * @param tagId 标签id
	 * @param startDate 邮件开始时间
	 * @param endDate 邮件结束时间
	 * @param sort 排序
	 * @param startRow 开始行
	 * @param maxRow 最多行
	 * @return
	 * @throws Exception
	 */
	public List getInMailInVolverList(String userId,String sendUser,String inMailTitle,Boolean isDel,Boolean isStar,String tagId,String startDate,String endDate,Sort sort,Integer startRow,Integer maxRow) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Callers in this class pass null for the filters they do not use and for sort and
			// paging; how each null is read is up to InMailDao.getInMailInVolver.
			List inMailInVolverList = inMailDao.getInMailInVolver(userId,sendUser,inMailTitle,isDel,isStar,tagId,startDate,endDate,sort,startRow,maxRow);
			return inMailInVolverList;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得收件箱邮件总数
	 * @param userId
	 * @param sendUser
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws Exception 
	 */
	public int getInMailInVolverCount(String userId,String sendUser,String inMailTitle,boolean isDel,Boolean isStar,String tagId,String startDate,String endDate) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// isDel is a primitive boolean here while the list method takes a Boolean, so a count
			// call cannot pass null for it.
			int inMailInVolverCount = inMailDao.getInMailInVolverCount(userId,sendUser,inMailTitle,isDel,isStar,tagId,startDate,endDate);
			return inMailInVolverCount;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	
	/**
	 * 获得发件箱邮件列表
	 * @param userId
	 * @param inMailTitle
	 * @param isDel
	 * @param isStar
	 * @param tagId
	 * @param startDate
	 * @param endDate
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 * @throws Exception
	 */
	public List getInMailOutVolverList(String userId,String inMailTitle,boolean isDel,Boolean isStar,String tagId,String startDate,String endDate,Sort sort,Integer startRow,Integer maxRow) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Takes no sendUser argument, unlike the recipient-row list; the other filters, sort
			// and paging are passed through in the same order.
			List inMailOutVolverList = inMailDao.getInMailOutVolver(userId,inMailTitle,isDel,isStar,tagId,startDate,endDate,sort,startRow,maxRow);
			return inMailOutVolverList;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得发件箱总数
	 * @param userId
	 * @param inMailTitle
	 * @param isDel
	 * @param isStar
	 * @param tagId
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public int getInMailOutVolverCount(String userId,String inMailTitle,boolean isDel,Boolean isStar,String tagId,String startDate,String endDate) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Count counterpart of getInMailOutVolverList, with the same filters but no sort or
			// paging.
			int inMailOutVolverCount = inMailDao.getInMailOutVolverCount(userId,inMailTitle,isDel,isStar,tagId,startDate,endDate);
			return inMailOutVolverCount;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	
	
	/**
	 * 获得星标邮件列表
	 * @param userId
	 * @param inMailTitle
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public List getInMailStarList(String userId,String inMailTitle,String startDate,String endDate) throws Exception
	{
		try{
			// Follows the same merge as getInMailLitterList, but for non-deleted rows with isStar
			// true. This bean shape has an acids property where the trash view has isStar, and
			// acids is never filled here.
			List inMailStarList = new ArrayList();			
			
			String[] propertyNames = new String[]{"fid","ftitle","mailId","dateTime","acids","recieverId","recieverIds",
					"recieverNames","hasAccessory","isImportant","isSaveOutVolver","inMailType","hasRead","hasAnswer","hasReSend"};
			int[] propertyTypes = new int[]{1,1,1,4,1,1,1,
					1,5,5,5,1,5,5,5};
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);	
			List inMailInVolverList = getInMailInVolverList(userId,null,inMailTitle,false,true,null,startDate,endDate,null,null,null);
			if(inMailInVolverList!=null && inMailInVolverList.size()>0)
			{
				for(int i=0;i<inMailInVolverList.size();i++)
				{
					InMailInVolver inMailInVolver = (InMailInVolver)inMailInVolverList.get(i);
					Bean inMailStar = beanWrapper.getBean("inMailLitter");
					inMailStar.setString("fid", inMailInVolver.getFid());
					inMailStar.setString("ftitle", inMailInVolver.getInMailBase().getFtitle());
					inMailStar.setString("mailId", inMailInVolver.getMailId());
					inMailStar.setDate("dateTime", inMailInVolver.getRecieveDate());
					inMailStar.setString("recieverId", inMailInVolver.getRecieverId());
					// For an ac row, the receiver shown is the current user's own id and name from
					// HrCache, not the mail's full acids list as in the trash view.
					if(inMailInVolver.getIsac())
					{
						HrUser user = HrCache.getInstance().getUser(userId);
						inMailStar.setString("recieverIds", user.getFid());
						inMailStar.setString("recieverNames", user.getFname());
					}else if(inMailInVolver.getIsbc())
					{
						inMailStar.setString("recieverIds", userId);
						inMailStar.setString("recieverNames", HrCache.getInstance().getUser(userId).getFname());
					}
					else
					{
						inMailStar.setString("recieverIds", inMailInVolver.getInMailBase().getRecieverIds());
						inMailStar.setString("recieverNames", inMailInVolver.getInMailBase().getRecieverNames());
					}
					inMailStar.setBoolean("hasAccessory",inMailInVolver.getInMailBase().getHasAccessory());
					inMailStar.setBoolean("isImportant",inMailInVolver.getInMailBase().getIsImportant());
					inMailStar.setBoolean("isSaveOutVolver", inMailInVolver.getInMailBase().getIsSaveOutVolver());
					inMailStar.setString("inMailType", "2");
					inMailStar.setBoolean("isSaveOutVolver", inMailInVolver.getInMailBase().getIsSaveOutVolver());
					inMailStar.setBoolean("hasRead", inMailInVolver.getHasRead());
					inMailStar.setBoolean("hasAnswer", inMailInVolver.getHasAnswer());
					inMailStar.setBoolean("hasReSend", inMailInVolver.getHasReSend());
					inMailStarList.add(inMailStar.getEntity());
				}
			}
			List inMailOutVolverList = getInMailOutVolverList(userId,inMailTitle,false,true,null,startDate,endDate,null,null,null);
			if(inMailOutVolverList!=null && inMailOutVolverList.size()>0)
			{
				for(int i=0;i<inMailOutVolverList.size();i++)
				{
					InMailOutVolver inMailOutVolver = (InMailOutVolver)inMailOutVolverList.get(i);
					Bean inMailStar = beanWrapper.getBean("inMailLitter");
					inMailStar.setString("fid", inMailOutVolver.getFid());
					inMailStar.setString("ftitle", inMailOutVolver.getInMailBase().getFtitle());
					inMailStar.setString("mailId", inMailOutVolver.getMailId());
					inMailStar.setDate("dateTime", inMailOutVolver.getSendDate());
					// Unlike the trash view, outbox entries here carry the outbox row's
					// recieverId, and they fall back to the ac lists when recieverIds, not
					// recieverNames, is empty.
					inMailStar.setString("recieverId", inMailOutVolver.getRecieverId());				
					if(StringUtils.isEmpty(inMailOutVolver.getInMailBase().getRecieverIds()))
					{
						inMailStar.setString("recieverIds", inMailOutVolver.getInMailBase().getAcids());
						inMailStar.setString("recieverNames", inMailOutVolver.getInMailBase().getAcnames());
					}else
					{
						inMailStar.setString("recieverIds", inMailOutVolver.getInMailBase().getRecieverIds());
						inMailStar.setString("recieverNames", inMailOutVolver.getInMailBase().getRecieverNames());
					}
					inMailStar.setBoolean("hasAccessory", inMailOutVolver.getInMailBase().getHasAccessory());
					inMailStar.setBoolean("isImportant", inMailOutVolver.getInMailBase().getIsImportant());
					inMailStar.setBoolean("isSaveOutVolver", inMailOutVolver.getInMailBase().getIsSaveOutVolver());
					inMailStar.setString("inMailType", "1");
					inMailStar.setBoolean("hasRead", inMailOutVolver.getHasRead());
					inMailStar.setBoolean("hasAnswer", inMailOutVolver.getHasAnswer());
					inMailStar.setBoolean("hasReSend", false);
					inMailStarList.add(inMailStar.getEntity());
				}
				return inMailStarList;
			}
			return inMailStarList;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	
	/**
	 * The count side of getInMailStarList: starred non-deleted outbox rows plus starred
	 * non-deleted recipient rows.
	 */
	public int getInMailStarCount(String userId,String inMailTitle,String startDate,String endDate) throws Exception
	{
		try{
			int inMailInVolverCount = 0;
			inMailInVolverCount = getInMailOutVolverCount(userId,inMailTitle,false,true,null,startDate,endDate);			
			int inMailOutVolverCount = 0;
			inMailOutVolverCount = getInMailInVolverCount(userId,null,inMailTitle,false,true,null,startDate,endDate);
			return inMailInVolverCount+inMailOutVolverCount;
		}catch(Exception e)
		{
			throw e;
		}
	}
	/**
	 * 撤回邮件，只删除传入的对象
	 * @param reCallInMail
	 * @throws Exception
	 */
	public void reCallInMail(List reCallInMail) throws Exception
	{
		// Every given object is deleted in one transaction, so a recall removes either all of them
		// or none.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao dao = new InMailDao(session);
			for(int i=0;i<reCallInMail.size();i++)
			{
				dao.deleteObject(reCallInMail.get(i));
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 删除邮件附件
	 * @param fid 邮件id
	 * @param affixationId 附件id
	 * @throws Exception
	 */
	public void deleteInMailAffixation(String fid,String affixationId) throws Exception
	{
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao dao = new InMailDao(session);
			// Both the mail id and the attachment id go to the DAO, which performs the deletion
			// inside this transaction.
			dao.deleteInMailAffixation(fid,affixationId);
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得标签总数
	 * @param userId
	 * @param fname
	 * @return
	 * @throws Exception
	 */
	public int getInMailTagCount(String userId,String fname) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao dao = new InMailDao(session);
			return dao.getInMailTagCount(userId, fname);
		}catch(Exception e)
		{
			throw e;
		}finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得标签列表
	 * @param userId
	 * @param fname
	 * @param startRow
	 * @param sort
	 * @return
	 * @throws Exception 
	 */
	public List getInMailTagList(String userId,String fname,Integer startRow,Sort sort) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao dao = new InMailDao(session);
			// startRow and sort go straight to the DAO; getInMailTagDataList calls the DAO with
			// null for both to get every tag.
			return dao.getInMailTagList(userId, fname, startRow, sort);
		}catch(Exception e)
		{
			throw e;
		}finally
		{
			E3HibernateUtil.closeSession();
		}
		
	}
	
	/**
	 * 删除标签列表
	 * @param objList
	 * @throws Exception
	 */
	public void deleteObject(List objList) throws Exception
	{
		// Deletes entity objects of any kind, not only tags, in one transaction; a failure on one
		// rolls back the rest.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao dao = new InMailDao(session);
			for(int i=0;i<objList.size();i++)
			{
				dao.deleteObject(objList.get(i));
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得标签和未读邮件数统计列表
	 * @param userId
	 * @param fname
	 * @param startRow
	 * @param sort
	 * @return
	 * @throws Exception
	 */
	public List getInMailTagDataList(String userId,String fname,Integer startRow,Sort sort,BeanWrapper beanWrapper) throws Exception{
		Session session = E3HibernateUtil.getSession();
		// Builds one bean per tag holding this user's unread count and the tag's total mail count,
		// then sorts and cuts a page in memory.
		List inMailTagDataList = new ArrayList();
		try{
			InMailDao dao = new InMailDao(session);
			
			// All tags matching userId and fname are loaded without paging, because paging happens
			// only after the counts are computed.
			List tagList = dao.getInMailTagList(userId,fname,null,null);
			for(int i=0;i<tagList.size();i++)
			{
				InMailTag tag = (InMailTag)tagList.get(i);
				// Loads the user's non-deleted recipient rows that carry this tag and counts the
				// unread ones. Example: three tagged rows with one unread give unHasRead 1.
				List inMailInVolverList = getInMailInVolverList(userId,null,null,false,null,tag.getFid(),null,null,null,null,null);
				// The total comes from getTagInMailListCount, which passes null for the user and
				// counts both recipient and outbox rows, while unHasRead covers only this user's
				// recipient rows.
				int inMailCount = getTagInMailListCount(tag.getFid(), null, null);
				int unHasRead = 0;
				for(int j=0;j<inMailInVolverList.size();j++)
				{
					InMailInVolver inVolver = (InMailInVolver)inMailInVolverList.get(j);
					if(!inVolver.getHasRead())
					{
						unHasRead++;
					}
				}
				// The caller's BeanWrapper must define fid, fname, unHasRead and inMailCount with
				// matching types.
				Bean inMailTagData = beanWrapper.getBean("inMailTagData");
				inMailTagData.setString("fid", tag.getFid());
				inMailTagData.setString("fname", tag.getFname());
				inMailTagData.setInteger("unHasRead", unHasRead);
				inMailTagData.setInteger("inMailCount", inMailCount);
				inMailTagDataList.add(inMailTagData.getEntity());
			}
			// sort must not be null, because its getters are called here. Sort.sort receives
			// startRow and a fixed 20 as its paging arguments and works on the list built above.
			inMailTagDataList = Sort.sort(inMailTagDataList, sort.getSortName(), sort.getSortType(), startRow, 20);

			return inMailTagDataList;
		}catch(Exception e)
		{
			throw e;
		}finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	public List getTagInMailList(String userId,String tagId,String inMailTitle,String startDate,String endDate) throws Exception
	{
		try{
			// Follows the trash view's merge for non-deleted rows with this tagId. Both queries
			// receive null for the user, and userId only supplies the name shown for bcc rows.
			List tagInMailList = new ArrayList();		
			
			String[] propertyNames = new String[]{"fid","ftitle","mailId","dateTime","recieverId","recieverIds",
					"recieverNames","hasAccessory","isImportant","isSaveOutVolver","inMailType","hasRead","hasAnswer","hasReSend","isStar"};
			int[] propertyTypes = new int[]{1,1,1,4,1,1,
					1,5,5,5,1,5,5,5,5};
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);	
			List inMailInVolverList = getInMailInVolverList(null,null,inMailTitle,false,null,tagId,startDate,endDate,null,null,null);
			if(inMailInVolverList!=null && inMailInVolverList.size()>0)
			{
				for(int i=0;i<inMailInVolverList.size();i++)
				{
					InMailInVolver inMailInVolver = (InMailInVolver)inMailInVolverList.get(i);
					Bean tagInMail = beanWrapper.getBean("inMailLitter");
					tagInMail.setString("fid", inMailInVolver.getFid());
					tagInMail.setString("ftitle", inMailInVolver.getInMailBase().getFtitle());
					tagInMail.setString("mailId", inMailInVolver.getMailId());
					tagInMail.setDate("dateTime", inMailInVolver.getRecieveDate());
					tagInMail.setString("recieverId", inMailInVolver.getRecieverId());
					if(inMailInVolver.getIsac())
					{
						tagInMail.setString("recieverIds", inMailInVolver.getInMailBase().getAcids());
						tagInMail.setString("recieverNames", inMailInVolver.getInMailBase().getAcnames());
					}else if(inMailInVolver.getIsbc())
					{
						tagInMail.setString("recieverIds", userId);
						tagInMail.setString("recieverNames", HrCache.getInstance().getUser(userId).getFname());
					}
					else
					{
						tagInMail.setString("recieverIds", inMailInVolver.getInMailBase().getRecieverIds());
						tagInMail.setString("recieverNames", inMailInVolver.getInMailBase().getRecieverNames());
					}
					tagInMail.setBoolean("hasAccessory",inMailInVolver.getInMailBase().getHasAccessory());
					tagInMail.setBoolean("isImportant",inMailInVolver.getInMailBase().getIsImportant());
					tagInMail.setBoolean("isSaveOutVolver", inMailInVolver.getInMailBase().getIsSaveOutVolver());
					tagInMail.setString("inMailType", "2");
					tagInMail.setBoolean("isSaveOutVolver", inMailInVolver.getInMailBase().getIsSaveOutVolver());
					tagInMail.setBoolean("hasRead", inMailInVolver.getHasRead());
					tagInMail.setBoolean("hasAnswer", inMailInVolver.getHasAnswer());
					tagInMail.setBoolean("hasReSend", inMailInVolver.getHasReSend());
					tagInMail.setBoolean("isStar", inMailInVolver.getIsStar());
					tagInMailList.add(tagInMail.getEntity());
				}
			}
			List inMailOutVolverList = getInMailOutVolverList(null,inMailTitle,false,null,tagId,startDate,endDate,null,null,null);
			if(inMailOutVolverList!=null && inMailOutVolverList.size()>0)
			{
				for(int i=0;i<inMailOutVolverList.size();i++)
				{
					InMailOutVolver inMailOutVolver = (InMailOutVolver)inMailOutVolverList.get(i);
					Bean tagInMail = beanWrapper.getBean("inMailLitter");
					tagInMail.setString("fid", inMailOutVolver.getFid());
					tagInMail.setString("ftitle", inMailOutVolver.getInMailBase().getFtitle());
					tagInMail.setString("mailId", inMailOutVolver.getMailId());
					tagInMail.setDate("dateTime", inMailOutVolver.getSendDate());
					tagInMail.setString("recieverId", inMailOutVolver.getRecieverId());				
					// Ids and names are chosen by separate tests, each preferring the ac value
					// when it is not blank. isNotBlank also treats whitespace-only values as
					// absent, unlike the isEmpty tests in the other views.
					if(StringUtils.isNotBlank(inMailOutVolver.getInMailBase().getAcids())){
						tagInMail.setString("recieverIds", inMailOutVolver.getInMailBase().getAcids());
					}else{
						tagInMail.setString("recieverIds", inMailOutVolver.getInMailBase().getRecieverIds());
					}
					
					if(StringUtils.isNotBlank(inMailOutVolver.getInMailBase().getAcnames())){
						tagInMail.setString("recieverNames", inMailOutVolver.getInMailBase().getAcnames());
					}else{
						tagInMail.setString("recieverNames", inMailOutVolver.getInMailBase().getRecieverNames());
					}
					
					tagInMail.setBoolean("hasAccessory", inMailOutVolver.getInMailBase().getHasAccessory());
					tagInMail.setBoolean("isImportant", inMailOutVolver.getInMailBase().getIsImportant());
					tagInMail.setBoolean("isSaveOutVolver", inMailOutVolver.getInMailBase().getIsSaveOutVolver());
					tagInMail.setString("inMailType", "1");
					tagInMail.setBoolean("hasRead", inMailOutVolver.getHasRead());
					tagInMail.setBoolean("hasAnswer", inMailOutVolver.getHasAnswer());
					tagInMail.setBoolean("hasReSend", false);
					tagInMail.setBoolean("isStar", inMailOutVolver.getIsStar());
					tagInMailList.add(tagInMail.getEntity());
				}
				return tagInMailList;
			}
			return tagInMailList;
		}catch(Exception e)
		{
			throw e;
		}
		finally{
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * Counts non-deleted recipient and outbox rows carrying the tag, passing null for user, title
	 * and star; getInMailTagDataList uses this as inMailCount.
	 */
	public int getTagInMailListCount(String tagId,String startDate,String endDate) throws Exception
	{
		try{
			int inMailInVolverCount = getInMailInVolverCount(null,null,null,false,null,tagId,startDate,endDate);	
			int inMailOutVolverCount = getInMailOutVolverCount(null,null,false,null,tagId,startDate,endDate);
			return inMailInVolverCount+inMailOutVolverCount;
		}catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * 获得用户的邮件id与标签的对应关系
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public Map getInMailTagVolverMap(String userId) throws Exception
	{
		// Maps each mail id to its InMailTag. When the user has several links for one mail, the
		// last one in the list wins. Each link costs one extra getObjectById.
		Map tagVolverMap = new HashMap();
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			List InMailTagVolverList = inMailDao.getInMailTagVolver(userId,null,null);
			for(int i=0;i<InMailTagVolverList.size();i++)
			{
				InMailTagVolver tagVolver = (InMailTagVolver)InMailTagVolverList.get(i);
				InMailTag mailTag = (InMailTag)inMailDao.getObjectById(InMailTag.class, tagVolver.getTagId());
				tagVolverMap.put(tagVolver.getMailId(), mailTag);
			}
			return tagVolverMap;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得邮件标签
	 * @param mailId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public InMailTagVolver getInMailTagVolver(String mailId,String userId) throws Exception
	{
		InMailTagVolver tagVolver = null;
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Only the first link for this mail and user is returned, or null when none exists.
			List tagVolverList = inMailDao.getInMailTagVolver(userId,mailId,null);
			if(tagVolverList != null && tagVolverList.size()>0)
			{
				tagVolver = (InMailTagVolver) tagVolverList.get(0);
			}
			return tagVolver;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
					
	}
	
	/**
	 * 增加邮件标签
	 * @param InMailTagVolverList
	 * @param userId
	 * @throws Exception
	 */
	public void addInMailTagVolver(List InMailTagVolverList,String userId) throws Exception
	{
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			for(int i=0;i<InMailTagVolverList.size();i++)
			{
				// Replaces rather than adds: the first existing link for this user and mail is
				// deleted before the new link is saved. Example: if mail m1 has the single link
				// m1→t1, saving m1→t2 leaves only m1→t2.
				InMailTagVolver newTagVolver = (InMailTagVolver)InMailTagVolverList.get(i);
				List oldTagVolverList = inMailDao.getInMailTagVolver(userId,newTagVolver.getMailId(),null);
				if(oldTagVolverList!=null && oldTagVolverList.size()>0)
				{
					inMailDao.deleteObject(oldTagVolverList.get(0));
				}
				inMailDao.saveOrUpdateObject(newTagVolver);
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
	}
	
	/**
	 * 更新是否读取
	 * @param InMailInVolverList
	 * @param inMailStatus
	 * @param userId
	 * @throws Exception
	 */
	public void setHasRead(List InMailInVolverList,boolean inMailStatus,String userId) throws Exception
	{
		// Marks recipient rows read or unread in one transaction, sending read receipts and
		// updating the sender-side flag along the way.
		Session session = E3HibernateUtil.getTransactSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			for(int i=0;i<InMailInVolverList.size();i++){
				//更新收信箱是否已读状态
				InMailInVolver inVolver = (InMailInVolver) InMailInVolverList.get(i);
				//要求回执且首次标记为已读时发送已读回执
				if(inVolver.getIsRevieverFlag() && !inVolver.getHasRead() && inMailStatus)
				{
					// getHasRead is checked before setHasRead runs below, so a receipt goes out
					// only on the change from unread to read. A second call with true after commit
					// finds hasRead already true and sends nothing.
					String fid = UUID.randomUUID().toString();
					String ftitle = "已读回执："+inVolver.getInMailBase().getFtitle();
					StringBuffer content = new StringBuffer();
					content.append("<br/><br/>------------------ 回执内容 ------------------<br /><br />");
					content.append("此封邮件是标题为:\""+inVolver.getInMailBase().getFtitle()+"\"");
					content.append("的已读回执,请不要回复邮件");
					content.append("<br/>-----------------------------");
					// The user behind the row's getUserId value must be present in HrCache, since
					// its name goes into the receipt.
					HrUser recieverUser = HrCache.getInstance().getUser(inVolver.getUserId());
					InMailBase inMailBase = new InMailBase(
																		           fid,//邮件id
																		           ftitle,//邮件title
																		           content.toString(),//内容
																		           userId,//发送人id
																		           inVolver.getUserId(),//接收人id
																		           recieverUser.getFname(),//接受人姓名
																		           null,
																		           null,
																		           null,
																		           null,
																		           null,
																		           null,
																		           false,
																		           false,
																		           false,
																		           false,
																		           new Date(),
																		           false,
																		           null,
																		           false,
																		           content.toString());
					// Goes through sendInMail on this same session, so the receipt's rows join
					// this transaction and roll back together with the status change. Its fid
					// serves as both sourceId and parentId.
					sendInMail(session, inMailBase, fid, fid);
				}
				//更新发信箱是否已读状态
				List<InMailOutVolver> InMailOutVolverList = inMailDao.getInMailOutVolver(inVolver.getInMailOutVolverId());
				// Sender-side read status is only ever set to true, when the row is marked read.
				// Marking a mail unread leaves its outbox rows as they are.
				if(InMailOutVolverList!=null && inMailStatus)
				{
					for(InMailOutVolver outVolver : InMailOutVolverList)
					{
						outVolver.setHasRead(true);
						inMailDao.saveOrUpdateObject(outVolver);
					}
				}
				// The new status is written only after the receipt check, which needs the old
				// value.
				inVolver.setHasRead(inMailStatus);
				inMailDao.saveOrUpdateObject(inVolver);
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
				
	}
	
	/**
	 * 获得垃圾箱中的前后邮件
	 * @param userId
	 * @param filterId
	 * @return
	 * @throws Exception
	 */
	public Object getForwardMailByLitter(String userId,String filterId) throws Exception
	{
		// Rebuilds the whole trash list on each call and orders it with Sort.reversedSort on
		// dateTime before searching by fid.
		List inMailList = getInMailLitterList(userId,null,null,null);
		inMailList = Sort.reversedSort(inMailList, "dateTime");
		for(int i=0;i<inMailList.size();i++)
		{
			DynaBean inMail = (DynaBean)inMailList.get(i);
			if(inMail.get("fid").equals(filterId))
			{
				// Returns the entry just before the match. Example: with the order A, B, C and
				// filterId B, the result is A. A match at index 0 or no match returns null.
				if(i>0)
				{
					i--;
					return inMailList.get(i);
				}
				else{
					return null;
				}
			}
		}
		return null;
	}
	
	public Object getBackwardMailByLitter(String userId,String filterId) throws Exception
	{
		// Mirror of the forward lookup: with the order A, B, C and filterId B, it returns C. A
		// match on the last entry or no match returns null.
		List inMailList = getInMailLitterList(userId,null,null,null);
		inMailList = Sort.reversedSort(inMailList, "dateTime");
		for(int i=0;i<inMailList.size();i++)
		{
			DynaBean inMail = (DynaBean)inMailList.get(i);
			if(inMail.get("fid").equals(filterId))
			{
				if(i<inMailList.size()-1)
				{
					i++;
					return inMailList.get(i);
				}
				else{
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * 获得星标的前后邮件
	 * @param userId
	 * @param filterId
	 * @return
	 * @throws Exception
	 */
	public Object getForwardMailByStar(String userId,String filterId) throws Exception
	{
		// The same scan over the starred list, which is also rebuilt on every call.
		List inMailList = getInMailStarList(userId,null,null,null);
		inMailList = Sort.reversedSort(inMailList, "dateTime");
		for(int i=0;i<inMailList.size();i++)
		{
			DynaBean inMail = (DynaBean)inMailList.get(i);
			if(inMail.get("fid").equals(filterId))
			{
				if(i>0)
				{
					i--;
					return inMailList.get(i);
				}
				else{
					return null;
				}
			}
		}
		return null;
	}
	
	public Object getBackwardMailByStar(String userId,String filterId) throws Exception
	{
		// Starred counterpart of getBackwardMailByLitter, on the same reversed dateTime order.
		List inMailList = getInMailStarList(userId,null,null,null);
		inMailList = Sort.reversedSort(inMailList, "dateTime");
		for(int i=0;i<inMailList.size();i++)
		{
			DynaBean inMail = (DynaBean)inMailList.get(i);
			if(inMail.get("fid").equals(filterId))
			{
				if(i<inMailList.size()-1)
				{
					i++;
					return inMailList.get(i);
				}
				else{
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * 标签邮件消息前后查找
	 * @param userId
	 * @param tagId
	 * @param filterId
	 * @return
	 * @throws Exception
	 */
	public Object getForwardMailByTag(String userId,String tagId,String filterId) throws Exception
	{
		// The scanned list is selected by tagId alone; userId only changes the names shown on bcc
		// entries, not which entries are scanned.
		List inMailList = getTagInMailList(userId,tagId,null,null,null);
		inMailList = Sort.reversedSort(inMailList, "dateTime");
		DynaBean inMail = null;
		for(int i=0;i<inMailList.size();i++)
		{
			inMail = (DynaBean)inMailList.get(i);
			if(inMail.get("fid").equals(filterId))
			{
				if(i>0)
				{
					i--;
					return inMailList.get(i);
				}
				else{
					return null;
				}
			}
		}
		return null;
	}
	
	public Object getBackwardMailByTag(String userId,String tagId,String filterId) throws Exception
	{
		// Next-entry counterpart on the same tag list and order.
		List inMailList = getTagInMailList(userId,tagId,null,null,null);
		inMailList = Sort.reversedSort(inMailList, "dateTime");
		DynaBean inMail = null;
		for(int i=0;i<inMailList.size();i++)
		{
			inMail = (DynaBean)inMailList.get(i);
			if(inMail.get("fid").equals(filterId))
			{
				if(i<inMailList.size()-1)
				{
					i++;
					return inMailList.get(i);
				}
				else{
					return null;
				}
			}
		}
		return null;
	}
	/**
	 * 收件箱内查找前后关系
	 * @param userId
	 * @param inmailTime 邮件时间
	 * @param filterId
	 * @return
	 * @throws Exception
	 */
	public InMailInVolver  getForwardMailByInVolver(String userId,String inmailTime,String filterId) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Asks the DAO for at most one row starting at 0. inmailTime goes in the position
			// where the list overload takes endDate, recieveDate is sorted descending, and
			// filterId is an extra argument. The first row returned, if any, is the result.
			List inMailInVolverList = inMailDao.getInMailInVolver(userId,null,null,false,null,null,null,inmailTime,"recieveDate","desc",0,1,filterId);
			if(inMailInVolverList!=null && inMailInVolverList.size()>0)
			{
				return (InMailInVolver)inMailInVolverList.get(0);
			}
			return null;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
	}
	public InMailInVolver getBackwardMailByInVolver(String userId,String inmailTime,String filterId) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Here inmailTime fills the startDate position and the order is ascending. The last
			// element of the list is returned, which with at most one row is the same as the
			// first.
			List inMailInVolverList = inMailDao.getInMailInVolver(userId,null,null,false,null,null,inmailTime,null,"recieveDate","asc",0,1,filterId);
			if(inMailInVolverList!=null && inMailInVolverList.size()>0)
			{
				return (InMailInVolver)inMailInVolverList.get(inMailInVolverList.size()-1);
			}
			return null;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 发件箱内查找前后关系
	 * @param userId
	 * @param inmailTime 邮件发送的时间
	 * @param filterId
	 * @return
	 * @throws Exception
	 */
	public InMailOutVolver getForwardMailByOutVolver(String userId,String inmailTime,String filterId) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Outbox version of the recipient-row lookup: inmailTime in the endDate position,
			// sendDate descending, one row from 0, and filterId last.
			List inMailOutVolverList = inMailDao.getInMailOutVolver(userId,null,false,null,null,null,inmailTime,"sendDate","desc",0,1,filterId);
			if(inMailOutVolverList!=null && inMailOutVolverList.size()>0)
			{
				return (InMailOutVolver)inMailOutVolverList.get(0);
			}
			return null;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	public InMailOutVolver getBackwardMailByOutVolver(String userId,String inmailTime,String filterId) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// inmailTime goes in the startDate position with sendDate ascending; the last element
			// of the returned list is the result.
			List inMailOutVolverList = inMailDao.getInMailOutVolver(userId,null,false,null,null,inmailTime,null,"sendDate","asc",0,1,filterId);
			if(inMailOutVolverList!=null && inMailOutVolverList.size()>0)
			{
				return (InMailOutVolver)inMailOutVolverList.get(inMailOutVolverList.size()-1);
			}
			return null;
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得定时发送邮件列表
	 * @return
	 * @throws Exception
	 */
	public List<InMailBase> getOnTimeInMail() throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Returns the DAO's list unchanged. The session is closed in finally before the caller
			// receives the list, so the entities are used detached from it.
			return inMailDao.getOnTimeInMail();
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获得相关邮件的所有收件箱信息
	 * @param mailId
	 * @return
	 * @throws Exception
	 */
	public List<InMailInVolver> getInMailInVolverByMailId(String mailId) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Lists every recipient row for one mail, across all of its recipients.
			return inMailDao.getInMailInVolverByMailId(mailId);
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * 获得相关邮件的所有发件箱信息
	 * @param mailId 邮件id
	 * @return
	 * @throws Exception
	 */
	public List<InMailOutVolver> getInMailOutVolverByMailId(String mailId) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Returns every outbox row for the mail; sendOnTimeInMail reads the same DAO call and
			// uses only the first row.
			return inMailDao.getInMailOutVolverByMailId(mailId);
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 根据邮件id和收件人查找收件表
	 * @param mailId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public InMailInVolver getInMailInVolverByMUId(String mailId,String userId) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try{
			InMailDao inMailDao = new InMailDao(session);
			// Looks up a single recipient row by mail id and user id; what happens with zero or
			// several matches is decided in InMailDao.
			return inMailDao.getInMailInVolverByMUId(mailId, userId);
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
}
