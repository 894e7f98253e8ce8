/*
 * Exposes poll operations to the rest of the program by opening a Hibernate session, creating a
 * PollDao on it and closing the session in a finally block on every exit path. Write methods
 * delete a poll's options, users and items, and sometimes the poll row, then store data inside one
 * transaction that is committed on success or rolled back and rethrown on error. Read methods
 * return whatever list the DAO produces, replacing an empty placeholder list. sendAttention builds
 * one notification per recipient and hands the batch to AttentionProxy.
 */
package com.e3.model.poll;

import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.attention.AttentionProxy;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.PollBase;
import com.e3.orm.e3.PollItem;
import com.e3.orm.e3.PollItemOption;
import com.e3.orm.e3.PollUser;
import com.e3.orm.e3.PollUserAnswer;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class PollProxy {

	/**
	 * Removes options, users and items of the poll but keeps the poll row itself, all within one
	 * transaction so a failure in any delete undoes the others.
	 */
	public void detelePollRelativeById(String fId) throws Exception{
		Session session = E3HibernateUtil.getSession();
		try
		{
			E3HibernateUtil.beginTransaction();
			PollDao pollDao = new PollDao(session);
			pollDao.deleteOptionByPollId(fId);
			pollDao.deleteUserByPollId(fId);
			pollDao.deleteItemByPollId(fId);
			E3HibernateUtil.commitTransaction();
		}
		catch(Exception e)
		{
			// Rollback happens before the exception is rethrown, so the caller sees the original
			// failure and no partial deletes remain.
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Replaces a poll wholesale: child rows and the poll row are deleted, then the given object is
	 * written with saveOrUpDate, so anything not carried in pollbase is lost.
	 */
	public void savePollBase(PollBase pollbase) throws Exception{
		Session session = E3HibernateUtil.getSession();
		try
		{
			E3HibernateUtil.beginTransaction();
			PollDao pollDao = new PollDao(session);
			// Children are removed before the parent poll row in this sequence.
			pollDao.deleteOptionByPollId(pollbase.getFid());
			pollDao.deleteUserByPollId(pollbase.getFid());
			pollDao.deleteItemByPollId(pollbase.getFid());
			pollDao.deletePollById(pollbase.getFid());
			pollDao.saveOrUpDate(pollbase);
			E3HibernateUtil.commitTransaction();
		}
		catch(Exception e)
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
	 * pollUser is a comma-separated list of user ids; StringUtils.split drops empty tokens, so
	 * "u1,,u2" yields two notifications, not three.
	 */
	public void sendAttention(PollBase pollBase,String pollUser,Boolean isSend) throws Exception
	{
		AttentionProxy attentionProxy = new AttentionProxy();
		List<AttentionBase> attentionList = new ArrayList<AttentionBase>();
		String[] userIds = StringUtils.split(pollUser, ",");
		AttentionBase att = null;
		// Every notification links to the same vote page, carrying the poll id as the pollId
		// parameter.
		String url = new StringBuilder("poll.do?op=votePoll&pollId=").append(pollBase.getFid()).toString();
		for(int i = 0;i < userIds.length;i++)
		{
			att = new AttentionBase();
			// Each notification gets its own random UUID and the current time, so repeated calls
			// create new records rather than overwriting earlier ones.
			att.setFid(UUID.randomUUID().toString());
			att.setSenddate(new Date());
			att.setSenderid(pollBase.getUserId());
			att.setUserid(userIds[i]);
			// Title is a fixed label prefix followed by the poll name.
			att.setTitle(new StringBuilder("问卷：").append(pollBase.getFname()).toString());
			att.setContent(pollBase.getMemo());
			// The memo holds a plain-text preview: HTML in the poll memo is converted to text,
			// then cut to at most 68 characters; a 200-character text keeps characters 0 to 67.
			att.setMemo(StringUtils.substring(CommonUtils.getHtmlToText(pollBase.getMemo()), 0, 68));
			att.setRelativeId(pollBase.getFid());
			att.setMessagetype("7");
			att.setUrl(url);
			// isSend is copied unchanged to every notification, so SMS is either requested for all
			// recipients or for none.
			att.setIsSendSms(isSend);
			attentionList.add(att);
		}
		// All notifications go to AttentionProxy in a single call after the loop finishes.
		attentionProxy.sendAttention(attentionList);
	}
	/**
	 * Same delete-then-write sequence as savePollBase, except the new row is written with save
	 * instead of saveOrUpDate.
	 */
	public void updatePollBase(PollBase pollBase) throws Exception{
		Session session = E3HibernateUtil.getSession();
		try
		{
			E3HibernateUtil.beginTransaction();
			PollDao pollDao = new PollDao(session);
			pollDao.deleteOptionByPollId(pollBase.getFid());
			pollDao.deleteUserByPollId(pollBase.getFid());
			pollDao.deleteItemByPollId(pollBase.getFid());
			pollDao.deletePollById(pollBase.getFid());
			pollDao.save(pollBase);
			
			E3HibernateUtil.commitTransaction();
		}
		catch(Exception e)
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
	 * Deletes the poll row and its items, options and users in one transaction; here the poll row
	 * is deleted first and children after.
	 */
	public void deletePollById(String fId) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		try
		{
			E3HibernateUtil.beginTransaction();
			PollDao pollDao = new PollDao(session);
			pollDao.deletePollById(fId);
			pollDao.deleteItemByPollId(fId);
			pollDao.deleteOptionByPollId(fId);
			pollDao.deleteUserByPollId(fId);
			E3HibernateUtil.commitTransaction();
		}
		catch(Exception e)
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
	 * Unpaged lookup of draft polls filtered by user, name and time range; filtering is done
	 * entirely by the DAO.
	 */
	public List<PollBase> getDraftPolls(String userId,String sSearchName,String sStartTime, String sEndTime) throws Exception{
		List<PollBase> returnValue = new ArrayList<PollBase>();
		try{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getDraftPolls(userId, sSearchName, sStartTime, sEndTime);
		}
		finally{
			E3HibernateUtil.closeSession();
		}
		
		
		return returnValue;
	}
	
	/**
	 * Paged and sorted variant: startRow, sortName and sortType are passed through unchanged to
	 * the DAO.
	 */
	public List<PollBase> getDraftPolls(String userId,String sSearchName,String sStartTime, String sEndTime,int startRow,String sortName,String sortType) throws Exception{
		List<PollBase> returnValue = new ArrayList<PollBase>();
		try{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getDraftPolls(userId, sSearchName, sStartTime, sEndTime,startRow,sortName,sortType);
		}
		finally{
			E3HibernateUtil.closeSession();
		}
		return returnValue;
	}
	
	/**
	 * Unpaged lookup of published polls with the same filters as the draft query.
	 */
	public List<PollBase> getPublishPolls(String userId,String sSearchName,String sStartTime, String sEndTime) throws Exception{
		List<PollBase> returnValue = new ArrayList<PollBase>();
		try{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getPublishPolls(userId, sSearchName, sStartTime, sEndTime);
		}
		finally{
			E3HibernateUtil.closeSession();
		}
		return returnValue;
	}
	
	/**
	 * Paged and sorted published-poll lookup; parameters are forwarded as is.
	 */
	public List<PollBase> getPublishPolls(String userId,String sSearchName,String sStartTime, String sEndTime,int startRow,String sortName,String sortType) throws Exception{
		List<PollBase> returnValue = new ArrayList<PollBase>();
		try{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getPublishPolls(userId, sSearchName, sStartTime, sEndTime,startRow,sortName,sortType);
		}
		finally{
			E3HibernateUtil.closeSession();
		}
		return returnValue;
	}
	
	/**
	 * Returns the single matching poll, or null when the DAO finds zero rows or more than one;
	 * with two rows for the same id the caller still gets null.
	 */
	public PollBase getPollById(String fId) throws Exception{
		List<PollBase> returnValue = new ArrayList<PollBase>();
		try
		{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getPollById(fId);
			
			if(returnValue.size()!=1)
				return null; 
			else
				return returnValue.get(0);
		}
		finally
		{
			// The session is closed even though the method returns from inside the try block.
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Items of one poll; an unknown id gives whatever the DAO returns for no rows.
	 */
	public List<PollItem> getPollItemByPollId(String fId) throws Exception{
		List<PollItem> returnValue = new ArrayList<PollItem>();
		try
		{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getPollItemByPollId(fId);
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
		
		return returnValue;
	}
	
	/**
	 * Options are fetched by poll id, not by item id, so options of all items of the poll come
	 * back in one list.
	 */
	public List<PollItemOption> getOptionsByPollId(String pollId) throws Exception{
		List<PollItemOption> returnValue = new ArrayList<PollItemOption>();
		try
		{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getOptionsByPollId(pollId);
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
	
		
		return returnValue;
	}
	
	/**
	 * 查找自己发表的问卷
	 * @param userId
	 * @param sSearchName
	 * @param sStartTime
	 * @param sEndTime
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getMyPolls(String userId,String sSearchName,String sStartTime, String sEndTime,String unitId) throws Exception{
		List<PollBase> returnValue = new ArrayList<PollBase>();
		try{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			// unitId is forwarded to the DAO as an extra filter alongside the user, name and time
			// filters.
			returnValue=pollDao.getMyPolls(userId, sSearchName, sStartTime, sEndTime,unitId);
		}
		finally{
			E3HibernateUtil.closeSession();
		}
		return returnValue;
	}
	
	/**
	 * 查找自己参与的问卷
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getMyPolls(String userId) throws Exception{
		List<PollBase> returnValue = new ArrayList<PollBase>();
		try{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			// Delegates to the DAO's two-argument getMyVotedPolls, passing the literal string
			// "false" as its second argument.
			returnValue=pollDao.getMyVotedPolls(userId, "false");
		}
		finally{
			E3HibernateUtil.closeSession();
		}
		return returnValue;
	}
	
	/**
	 * Paged and sorted form of the five-filter getMyPolls.
	 */
	public List<PollBase> getMyPolls(String userId,String sSearchName,String sStartTime, String sEndTime,String unitId,int startRow,String sortName,String sortType) throws Exception{
		List<PollBase> returnValue = new ArrayList<PollBase>();
		try{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getMyPolls(userId, sSearchName, sStartTime, sEndTime, unitId,startRow,sortName,sortType);
		}
		finally{
			E3HibernateUtil.closeSession();
		}
		return returnValue;
	}
	
	/**
	 * Parameters, including type and isMyPool, are passed straight to the DAO without checks.
	 */
	public List<PollBase> getMyVotedPolls(String pollId,String userId,String isSueDate,int type,String hasVoted,boolean isMyPool) throws Exception{
		List<PollBase> returnValue = new ArrayList<PollBase>();
		try{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getMyVotedPolls(pollId, userId, isSueDate, type, hasVoted, isMyPool);
		}
		finally{
			E3HibernateUtil.closeSession();
		}
		return returnValue;
	}
	
	/**
	 * Indexes the user's PollUser rows by poll id; if two rows share a poll id, the later one in
	 * DAO order replaces the earlier one.
	 */
	public Map<String,PollUser> getAllPollUsers(String userId) throws Exception{
		List<PollUser> pollUsers = new ArrayList<PollUser>();
		Map<String,PollUser> map = new HashMap<String,PollUser>();
		
		
		try{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			pollUsers = pollDao.getAllPollUsers(userId);
		
			for(PollUser myPollUser : pollUsers){
				map.put(myPollUser.getPollId(), myPollUser);
			}
			// The map is built before the finally block closes the session.
			return map;
		}
		finally{
			E3HibernateUtil.closeSession();
		}
		
	}
	/**
	 * Updates through the generic E3CommonDao instead of PollDao, without the explicit session and
	 * transaction handling used by the other methods.
	 */
	public void updatePollUser(PollUser pollUser) throws Exception{
		CommonDao commonDao = new E3CommonDao<>();
		commonDao.updateObject(pollUser);
		
	}
	/**
	 * Replaces one user's answers for one poll: existing answers are deleted, then each entry in
	 * the list is saved, all in one transaction; an empty list just clears the answers.
	 */
	public void upDatePollAnswerUser(String pollId,String userId,List<PollUserAnswer> PollUserAnswerList) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		PollDao pollDao = new PollDao(session);
		
		try
		{
			E3HibernateUtil.beginTransaction();
			// The delete must run before the saves, otherwise old and new answers for the same
			// user and poll would both remain.
			pollDao.deletePollUserAnswer(pollId,userId);
			for(PollUserAnswer pollUserAnswer : PollUserAnswerList){
				pollDao.save(pollUserAnswer);
			}
			E3HibernateUtil.commitTransaction();
		}
		catch(Exception e)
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
	 * Answers of one user for one poll, as returned by the DAO.
	 */
	public List<PollUserAnswer> getMyPollUserAnswer(String pollId,String userId) throws Exception {
		List<PollUserAnswer> returnValue = new ArrayList<PollUserAnswer>();
		try
		{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getMyPollUserAnswer(pollId, userId);
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
		return returnValue;
	}
	
	/**
	 * Answers for a poll narrowed by fType, whose filtering the DAO performs.
	 */
	public List<PollUserAnswer> getPollUserAnswer(String pollId,String fType) throws Exception{
		List<PollUserAnswer> returnValue = new ArrayList<PollUserAnswer>();
		try
		{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getPollUserAnswer(pollId, fType);
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
		return returnValue;
	}
	
	/**
	 * All answers for a poll, with no fType filter.
	 */
	public List<PollUserAnswer> getPollUserAnswer(String pollId) throws Exception{
		List<PollUserAnswer> returnValue = new ArrayList<PollUserAnswer>();
		try
		{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			returnValue=pollDao.getPollUserAnswer(pollId);
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
		return returnValue;
	}
	
	/**
	 * 查看目前投票用户List
	 * 
	 * @param sItemId
	 * @param sOptionId
	 * @return
	 * @throws Exception
	 */
	public List<HrUser> lookPollUsers(String sPollId,String sItemId,String sOptionId) throws Exception
	{
		List<HrUser> returnValue = new ArrayList<HrUser>();
		try
		{
			Session session = E3HibernateUtil.getSession();
			PollDao pollDao = new PollDao(session);
			// Item and option ids narrow the list of users returned for the poll.
			returnValue=pollDao.lookPollUsers(sPollId, sItemId, sOptionId);
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
		
		return returnValue;
		
	}
	/**
	 * 自动结束投票
	 * @throws Exception
	 */
	public void autoendPoll() throws Exception
	{
		try
		{
			// Obtains the session through getTransactSession and makes no separate
			// beginTransaction call, unlike the other write methods.
			Session session = E3HibernateUtil.getTransactSession();
			PollDao pollDao = new PollDao(session);
			pollDao.autoendPoll();
			// The commit covers whatever the DAO's autoendPoll changed; on error it is rolled back
			// and the exception rethrown.
			E3HibernateUtil.commitTransaction();
		}
		catch(Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}
		finally
		{
			E3HibernateUtil.closeSession();
		}
	}


}
