/*
 * Wraps the meeting, meeting-room, minutes and notification data operations in Hibernate session
 * handling, and builds in-app notices for meeting events. Each read method gets the session held
 * by E3HibernateUtil, builds a MeetDao on it, runs one query and closes the session in a finally
 * block. Each multi-step write runs begin, work, commit, with rollback and rethrow on any
 * exception. Simple saves and updates go straight to E3CommonDao with no session calls here. The
 * notice builders first load the meeting through getMeetBaseById, which opens and closes its own
 * session. They then fill AttentionBase records and hand them to AttentionProxy.
 */
package com.e3.model.meet;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.manager.FileSelectDao;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.MeetBase;
import com.e3.orm.e3.MeetJoinUsers;
import com.e3.orm.e3.MeetReportBase;
import com.e3.orm.e3.MeetReportSendUsers;
import com.e3.orm.e3.MeetRoomBase;
import com.e3.orm.e3.MeetSendUsers;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * Holds no fields; every method creates its own DAOs, so calls share nothing but the session
 * E3HibernateUtil manages. Entities are returned after closeSession, so callers read them with
 * their session already closed.
 */
public class MeetProxy {
	/**
	 * 校验会议室是否重复
	 * @param fid
	 * @param findex
	 * @param fname
	 * @return
	 */
	public String checkRepeatRoom(String fid, String findex,String fname) throws Exception {
		// Returns the DAO's result string unchanged; closeSession runs in the finally block
		// whether the query succeeds or throws.
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			return dao.checkRepeatRoom(fid, findex,fname);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * The empty list is only a placeholder; the DAO result replaces it, and if the DAO throws, the
	 * exception propagates after the session is closed.
	 */
	public List<MeetBase> getMySectionMeetBase(String userId, String searchName, String statDtae,
			String endDate) throws Exception{
		List<MeetBase> list = new ArrayList<MeetBase>();

		try {
			Session session = E3HibernateUtil.getSession();

			MeetDao dao = new MeetDao(session);
			list = dao.getMySectionMeetBase(userId,searchName,statDtae,endDate);
		} finally {
			E3HibernateUtil.closeSession();
		}
	
		return list;
	}
	
	/**
	 * @MethodName: replyReportSendAttention
	 * @Description: 回复会议纪要后发送消息提醒
	 * @param @param replyContent
	 * @param @param userId
	 * @param @param meetId
	 * @param @param relativeId
	 * @param @param isSendSms
	 * @param @throws Exception 
	 * @return void
	 * @throws
	 */
	public void replyReportSendAttention(String replyContent, String userId,
			String meetId,String relativeId,Boolean isSendSms) throws Exception {
		// Sends one notice to the meeting's creator when a user replies to its minutes.
		AttentionProxy attentionProxy = new AttentionProxy();
		// meetId must match exactly one meeting, because getMeetBaseById returns null otherwise
		// and its fields are read below without a check.
		MeetBase meet = getMeetBaseById(meetId);
		AttentionBase attention = new	AttentionBase();
		attention.setFid(java.util.UUID.randomUUID().toString());// 消息主键
		attention.setSenddate(new Date());// 消息发送时间
		// The recipient is the meeting's build user and the sender is the replying user, so the
		// notice flows back to whoever created the meeting.
		attention.setUserid(meet.getBuildUserId());
		attention.setSenderid(userId);
		//设置消息内容
		String attention_memo="";
		// isBlank treats null, empty and whitespace-only replies alike and picks the no-content
		// wording; the sender's display name comes from HrCache in both branches.
		if(StringUtils.isBlank(replyContent)){
			 attention_memo = HrCache.getInstance().getUser(userId).getFname()+"回复了您的会议纪要，无回复内容！";
		}else{
			 // The memo is a plain-text preview: HTML is stripped, then cut to at most 200
			 // characters, so a 350-character reply shows its first 200 characters while the full
			 // HTML goes into content below.
			 attention_memo = HrCache.getInstance().getUser(userId).getFname()+"回复了您的会议纪要，回复内容为："
					+ StringUtils.substring(CommonUtils.getHtmlToText(replyContent), 0, 200);
		}
		attention.setMemo(attention_memo);
		attention.setIsSendSms(isSendSms);
		attention.setContent(replyContent);
		// This class uses the type codes 24, 18, 15 and 16, and 15 is shared by forwarding notices
		// and new-meeting notices.
		attention.setMessagetype("24");//消息类型
		attention.setTitle("纪要批复："+meet.getFname());
		attention.setRelativeId(relativeId);
		String url = "";
		attention.setUrl(url);
		attentionProxy.sendAttention(attention);
	}
	
	
	/**
	 * @MethodName: reportSendAttention
	 * @Description:提交会议纪要后发送消息提醒
	 * @param @param meetsendusers
	 * @param @param replyContent
	 * @param @param isSendSms
	 * @param @throws Exception 
	 * @return void
	 * @throws
	 */
	public void reportSendAttention(Set<MeetReportSendUsers> meetsendusers,String replyContent,Boolean isSendSms) throws Exception {
		// Builds one notice per minutes recipient, all from the meeting's master, and sends them
		// together.
		AttentionProxy attentionProxy = new AttentionProxy();
		List<AttentionBase> attentionlist = new ArrayList<AttentionBase>();
		// The set must not be empty, since iterator().next() on an empty set throws
		// NoSuchElementException before any notice is built.
		MeetBase meet = getMeetBaseById(meetsendusers.iterator().next().getMeetId());//所有批转人批转的是一个会议
		AttentionBase attention=null;
		
			for(MeetReportSendUsers user:meetsendusers){
				attention = new	AttentionBase();
				attention.setFid(java.util.UUID.randomUUID().toString());// 消息主键
				attention.setSenddate(new Date());// 消息发送时间
				attention.setUserid(user.getUserId());
				// The sender is the meeting's master rather than the caller, and the same master's
				// name heads every memo.
				attention.setSenderid(meet.getMasterId());
				//设置消息内容
				String attention_memo="";
				// Blank minutes give the fixed no-content text; otherwise the HTML-stripped
				// minutes are cut to 200 characters after the master's name.
				if(StringUtils.isBlank(replyContent)){
					 attention_memo = HrCache.getInstance().getUser(meet.getMasterId()).getFname()+"向您提交了会议纪要，无纪要内容！";
				}else{
					 attention_memo = HrCache.getInstance().getUser(meet.getMasterId()).getFname()+"向您提交了会议纪要，纪要内容为："
								+ StringUtils.substring(CommonUtils.getHtmlToText(replyContent), 0, 200);
				}
				attention.setIsSendSms(isSendSms);
				attention.setMemo(attention_memo);
				attention.setContent(replyContent);
				attention.setMessagetype("18");//消息类型
				attention.setTitle("会议纪要："+meet.getFname());
				// relativeId points at each recipient's own send record, so every notice links to
				// a different row even though all share one meeting.
				attention.setRelativeId(user.getFid());
				String url = "";
				attention.setUrl(url);
				attentionlist.add(attention);
			}
		// Notices go out in one batch after the loop, so a failure while building any of them
		// means none is sent.
		attentionProxy.sendAttention(attentionlist);
	}
	
	/**
	 * @MethodName: sendAttention
	 * @Description: 转发会议后发送消息提醒
	 * @param @param meetsendusers
	 * @param @param isSendSms
	 * @param @throws Exception 
	 * @return void
	 * @throws
	 */
	public void sendAttention(List<MeetSendUsers> meetsendusers,Boolean isSendSms) throws Exception {
		// Builds one forwarding notice per send record; each record carries its own forwarder, so
		// one batch can have several senders.
		AttentionProxy attentionProxy = new AttentionProxy();
		List<AttentionBase> attentionlist = new ArrayList<AttentionBase>();
		// The list must hold at least one element; get(0) on an empty list throws
		// IndexOutOfBoundsException.
		MeetBase meet = getMeetBaseById(meetsendusers.get(0).getMeetId());//所有批转人批转的是一个会议
		AttentionBase attention=null;
			for(MeetSendUsers user:meetsendusers){
				attention = new	AttentionBase();
				attention.setFid(java.util.UUID.randomUUID().toString());// 消息主键
				attention.setSenddate(new Date());// 消息发送时间
				attention.setUserid(user.getUserId());
				// The sender and the name in the memo both come from returnUserId on the record,
				// not from the meeting.
				attention.setSenderid(user.getReturnUserId());
				
				//设置消息内容
				String attention_memo="";
				// The forwarding remark decides the wording; a null or whitespace remark gives the
				// no-remark text, otherwise its plain text cut to 200 characters.
				if(StringUtils.isBlank(user.getReturnMemo())){
					 attention_memo = HrCache.getInstance().getUser(user.getReturnUserId()).getFname()+"向您转发了会议，无转发意见！";
				}else{
					 attention_memo = HrCache.getInstance().getUser(user.getReturnUserId()).getFname()+"向您转发了会议，转发意见为："
								+ StringUtils.substring(CommonUtils.getHtmlToText(user.getReturnMemo()), 0, 200);
				}
				attention.setIsSendSms(isSendSms);
				attention.setMemo(attention_memo);
				// The raw remark, which may be null, is stored as content, while the memo holds
				// the shortened text.
				attention.setContent(user.getReturnMemo());
				attention.setMessagetype("15");//消息类型
				attention.setTitle("会议转发："+meet.getFname());
				attention.setRelativeId(user.getFid());
				String url = "";
				attention.setUrl(url);
				attentionlist.add(attention);
			}
		attentionProxy.sendAttention(attentionlist);
	}
	
	
	
	
	
	/**
	 * @MethodName: replySendAttention
	 * @Description: 转发用户批复会议后，向会议发起人发送消息提醒
	 * @param @param meetsenduser
	 * @param @throws Exception 
	 * @return void
	 * @throws
	 */
	public void replySendAttention(MeetSendUsers meetsenduser) throws Exception {
		// Notifies the meeting's creator that a forwarded user has answered; the answering record
		// supplies sender, answer text and relativeId.
		AttentionProxy attentionProxy = new AttentionProxy();
		MeetBase meet = getMeetBaseById(meetsenduser.getMeetId());
		AttentionBase attention = new	AttentionBase();
		attention.setFid(java.util.UUID.randomUUID().toString());// 消息主键
		attention.setSenddate(new Date());// 消息发送时间
		attention.setUserid(meet.getBuildUserId());
		attention.setSenderid(meetsenduser.getUserId());
		//设置消息内容
		String attention_memo="";
		// Uses the record's answer: blank gives the no-answer text, otherwise up to 200 characters
		// of its plain text.
		if(StringUtils.isBlank(meetsenduser.getAnswer())){
			 attention_memo = HrCache.getInstance().getUser(meetsenduser.getUserId()).getFname()+"批复了您发起的会议，无回复意见！";
		}else{
			 attention_memo = HrCache.getInstance().getUser(meetsenduser.getUserId()).getFname()+"批复了您发起的会议，回复意见为："
					+ StringUtils.substring(CommonUtils.getHtmlToText(meetsenduser.getAnswer()), 0, 200);
		}
		attention.setMemo(attention_memo);
		attention.setContent(meetsenduser.getAnswer());
		attention.setMessagetype("16");//消息类型
		attention.setTitle("会议回复："+meet.getFname());
		attention.setRelativeId(meetsenduser.getFid());
		String url = "";
		attention.setUrl(url);
		// Uses the single-record overload of AttentionProxy.sendAttention, not the list form used
		// by the batch builders.
		attentionProxy.sendAttention(attention);
	}
	
	
	
	/**
	 * @MethodName: sendAttention
	 * @Description:创建消息提醒
	 * @param @param meet
	 * @param @param isSendSms
	 * @param @throws Exception 
	 * @return void
	 * @throws
	 */
	public void sendAttention(MeetBase meet,Boolean isSendSms) throws Exception {
		// Sends a new-meeting notice to every listed recipient except the meeting's creator.
		AttentionProxy attentionProxy = new AttentionProxy();
		List<AttentionBase> attentionlist = new ArrayList<AttentionBase>();
		//接收人的ids
		String[] userIds = StringUtils.split(meet.getUserIds(), ",");
		AttentionBase attention=null;
		for (int i = 0; i < userIds.length; i++) {
			attention = new	AttentionBase();
			// Skipping the creator means "u1,u2" with creator u1 yields one notice, to u2; the
			// AttentionBase made just before this check is simply discarded.
			if (userIds[i].equals(meet.getBuildUserId())){
				continue;
			}
			attention.setFid(java.util.UUID.randomUUID().toString());// 消息主键
			attention.setSenddate(new Date());// 消息发送时间
			attention.setUserid(userIds[i]);
			attention.setSenderid(meet.getBuildUserId());
			attention.setIsSendSms(isSendSms);
			// Unlike the other builders, the memo carries no sender name, only up to 200
			// characters of the meeting memo's plain text.
			attention.setMemo(StringUtils.substring(CommonUtils.getHtmlToText(meet.getMemo()), 0, 200));
			attention.setContent(meet.getMemo());
			attention.setMessagetype("15");//消息类型
			attention.setTitle("会议通知："+meet.getFname());
			attention.setRelativeId(meet.getFid());
			String url = "";
			attention.setUrl(url);
			attentionlist.add(attention);
		}
		// If every id is the creator or the list is empty, an empty batch is passed on.
		attentionProxy.sendAttention(attentionlist);
	}
	/**
	 * @MethodName: saveOrUpdateMeet
	 * @Description: meet以及发送对象的保存
	 * @param @param meetBase
	 * @param @throws Exception
	 * @return void
	 * @throws
	 */
	public void saveOrUpdateMeet(MeetBase meetBase) throws Exception {
		// Runs as one transaction: an exception in any step rolls back all of them and is
		// rethrown.
		try {
			E3HibernateUtil.beginTransaction();
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			FileSelectDao filedao = new FileSelectDao(session);
			//先删除会议所对应的发送人
			dao.deleteMeetSendUser(meetBase.getFid());
			//先删除会议相关得附件
			filedao.deleteFileSByRefid(meetBase.getFid());
			
			// The save runs last on the same session, so if it fails the two deletes are rolled
			// back with it.
			dao.saveOrUpdateMeet(meetBase);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Calls E3CommonDao directly with no session or transaction calls of its own; upDateMeetBase
	 * does the same.
	 */
	public void updateMeet(MeetBase meet) throws Exception {
		E3CommonDao<String> dao = new E3CommonDao<String>();
		dao.updateObject(meet);
	}

	public void saveMeetBase(MeetBase meetBase) {
		E3CommonDao<String> dao = new E3CommonDao<String>();
		dao.saveObject(meetBase);
	}
	
	/**
	 * Generic update of any mapped object; whatever session and transaction handling E3CommonDao
	 * does is all that applies.
	 */
	public void update(Object obj) throws Exception {
		E3CommonDao<String> dao = new E3CommonDao<String>();
		dao.updateObject(obj);
	}
	
	/**
	 * Generic save of any mapped object; saveMeetSendUsers calls this once per record inside its
	 * own transaction bracket.
	 */
	public void save(Object obj) {
		E3CommonDao<String> dao = new E3CommonDao<String>();
		
		dao.saveObject(obj);
	}
	
	/**
	 * Saves a meeting room through E3CommonDao; upDateMeetRoomBase is the matching update.
	 */
	public void saveRootBase(MeetRoomBase meetRootBase){
		E3CommonDao<String> dao = new E3CommonDao<String>();
		dao.saveObject(meetRootBase);
	}
	/*meet end*/
	/*meet send users*/
	/**
	 * @MethodName: saveMeetSendUsers
	 * @Description: 保存会议发送对象
	 * @param @param meetSendUses
	 * @param @throws Exception 
	 * @return void
	 * @throws
	 */
	public void saveMeetSendUsers(List<MeetSendUsers> meetSendUses)
			throws Exception {
		// Every record is saved between one begin and one commit; on the first failure the
		// transaction is rolled back and the exception rethrown. An empty list just commits.
		try {
			E3HibernateUtil.beginTransaction();
			for (MeetSendUsers meetSendUs : meetSendUses) {
				this.save(meetSendUs);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**	
	 * 获取会议室列表
	 * 
	 * @param isDel
	 * @return
	 * @throws Exception
	 */
	public List<MeetRoomBase> getAllMeetRoomBase(Boolean isDel)throws Exception {
		// isDel is handed to the DAO as the deleted-flag filter; the session is taken before the
		// try, and closed in finally once the query has run.
		List<MeetRoomBase> list = new ArrayList<MeetRoomBase>();
		MeetDao dao = new MeetDao(E3HibernateUtil.getSession());
		try {
			list = dao.getAllMeetRoomBase(isDel);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}
	
	/**
	 * 获取会议室信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public MeetRoomBase getMeetRoomBase(String fid)throws Exception {
		// Returns null for zero matches and also for more than one, so two rooms with the same fid
		// yield null, not the first.
		List<MeetRoomBase> list = new ArrayList<MeetRoomBase>();
		MeetDao dao = new MeetDao(E3HibernateUtil.getSession());
		try {
			list = dao.getMeetRoomBase(fid);
			if (list.size() != 1){
				return null;
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		// The list was loaded before closeSession ran, so reading its element after the finally
		// block needs no session.
		return list.get(0);
	}
	
	/**
	 * 删除会议室信息
	 * 
	 * @param fid
	 * @return
	 * @throws Exception
	 */
	public int deleteMeetRoomBase(String fid) throws Exception {
		// Deletes one room inside its own transaction and returns whatever the DAO delete reports;
		// on failure it rolls back and rethrows, so the initial 0 is never returned.
		MeetDao dao = new MeetDao(E3HibernateUtil.getSession());
		int rtn = 0;
		try {
			// 这里控制事务
			E3HibernateUtil.beginTransaction();
			rtn = dao.deleteMeetRoomBase(fid);
			// 提交事务
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return rtn;
	}
	
	/**
	 * 更新会议室信息
	 * 
	 * @param meetRootBase
	 * @throws Exception
	 */
	public void upDateMeetRoomBase(MeetRoomBase meetRootBase)throws Exception {
		// Passes the room to E3CommonDao.updateObject with no session calls here.
		E3CommonDao<String> dao = new E3CommonDao<String>();
		dao.updateObject(meetRootBase);
	}
	/**
	 * 更新会议信息
	 * 
	 * @param meet
	 * @throws Exception
	 */
	public void upDateMeetBase(MeetBase meet)throws Exception {
		E3CommonDao<String> dao = new E3CommonDao<String>();
		dao.updateObject(meet);
	}
	
	/**
	 * 更新会议发送对象信息
	 * 
	 * @param user
	 * @throws Exception
	 */
	public void updateMeetSendUser(MeetSendUsers user)throws Exception {
		// Updates one send record, for example after an answer is stored, through E3CommonDao.
		E3CommonDao<String> dao = new E3CommonDao<String>();
		dao.updateObject(user);
	}
	
	/**
	 * 获取会议发布信息
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @return
	 * @throws Exception

	 */
	public List<MeetBase> getAllMeetBase(String userId, String searchName,
			String statDtae, String endDate)
			throws Exception {
		// Unpaged search; the four filter strings go to the DAO unchanged, and their format and
		// blank handling are the DAO's.
		List<MeetBase> list = new ArrayList<MeetBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getAllMeetBase(userId, searchName, statDtae, endDate);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	/**
	 * 根据会议室查询会议信息
	 * @Title:        getAllMeetBaseByMRBase
	 * @param @param mrId
	 * @param @param endTime
	 * @param @return
	 * @param @throws Exception
	 * @return List<MeetBase>    返回类型
	 * @throws
	 */
	public List<MeetBase> getAllMeetBaseByMRBase(String mrId,String endTime)throws Exception{
		// Looks up meetings booked in room mrId; endTime is passed through as a string for the DAO
		// to compare.
		List<MeetBase> list = new ArrayList<MeetBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getAllMeetBaseByMRBase(mrId,endTime);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 分页获取会议信息
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @param startRow
	 * @param orderFields
	 * @param orderType
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> getAllMeetBase(String userId, String searchName,
			String statDtae, String endDate, int startRow, String orderFields,
			String orderType) throws Exception {
		// Paged form: startRow, orderFields and orderType go to the DAO as given, and the page
		// size is set there.
		List<MeetBase> list = new ArrayList<MeetBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getAllMeetBase(userId, searchName, statDtae, endDate,
					startRow, orderFields, orderType);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 获取会议发布的草稿信息
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> getAllDraftMeetBase(String userId, String searchName,
			String statDtae, String endDate)throws Exception {
		// Unpaged draft search; same filters as the published search but a different DAO query.
		List<MeetBase> list = new ArrayList<MeetBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getAllDraftMeetBase(userId, searchName, statDtae, endDate);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	public List<MeetBase> getAllDraftMeetBase(String userId, String searchName,
			String statDtae, String endDate, int startRow, String orderFields,
			String orderType)throws Exception {
		// Paged draft search; sorting and paging arguments pass straight to the DAO.
		List<MeetBase> list = new ArrayList<MeetBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getAllDraftMeetBase(userId, searchName, statDtae,
					endDate, startRow, orderFields, orderType);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 获取用户会议信息（我的会议）
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> getMyMeetBase(String userId, String searchName,
			String statDtae, String endDate)throws Exception {
		// Unpaged lookup of the user's own meetings.
		List<MeetBase> list = new ArrayList<MeetBase>();
	
		try {
			Session session = E3HibernateUtil.getSession();
	
			MeetDao dao = new MeetDao(session);
			list = dao.getMyMeetBase(userId, searchName, statDtae, endDate);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 分页获取用户会议信息（我的会议）
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @param startRow
	 * @param orderFields
	 * @param orderType
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> getMyMeetBase(String userId, String searchName,
			String statDtae, String endDate, int startRow, String orderFields,
			String orderType) throws Exception {
		// Paged lookup of the user's own meetings with caller-chosen sort field and direction.
		List<MeetBase> list = new ArrayList<MeetBase>();
		try {
			Session session = E3HibernateUtil.getSession();
	
			MeetDao dao = new MeetDao(session);
			list = dao.getMyMeetBase(userId, searchName, statDtae, endDate,
					startRow, orderFields, orderType);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 获取用户未批复的会议（他人发布给我的会议 ）
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> getMyNoAgreeMeetBase(String userId, String searchName,
			String statDtae, String endDate)throws Exception {
		// Unpaged lookup of meetings the user has not yet answered.
		List<MeetBase> list = new ArrayList<MeetBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getMyNoAgreeMeetBase(userId, searchName, statDtae, endDate);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	public List<MeetBase> getMyNoAgreeMeetBase(String userId, String searchName,
			String statDtae, String endDate, int startRow, int maxRow)throws Exception {
		// Unlike the other paged lookups, this one takes an explicit maxRow and no sort arguments.
		List<MeetBase> list = new ArrayList<MeetBase>();
		try {
			Session session = E3HibernateUtil.getSession();
	
			MeetDao dao = new MeetDao(session);
			list = dao.getMyNoAgreeMeetBase(userId, searchName, statDtae,
					endDate, startRow, maxRow);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 获取用户已批复的（他人转发给我的会议）
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> getMyAgreeMeetBase(String userId, String searchName, String statDtae, String endDate)throws Exception {
		// Unpaged lookup of meetings the user has already answered.
		List<MeetBase> list = new ArrayList<MeetBase>();
		
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getMyAgreeMeetBase(userId, searchName, statDtae, endDate);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 通过id获取会议相关内容
	 * 
	 * @param meetId
	 * @return
	 * @throws Exception
	 */
	public MeetBase getMeetBaseById(String meetId)throws Exception {
		// Every notice builder relies on this lookup; it returns null unless exactly one meeting
		// matches, and each call opens and closes its own session.
		List<MeetBase> list = new ArrayList<MeetBase>();
		Session session = E3HibernateUtil.getSession();

		MeetDao dao = new MeetDao(session);
		try {
			list = dao.getMeetBaseById(meetId);
			if (list.size() != 1) {
				return null;
			}

		} finally {
			E3HibernateUtil.closeSession();
		}
		return list.get(0);
	}
	
	/**
	 * 获取所有的会议信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> getAllMeetBase() throws Exception {
		// Returns every meeting the DAO query yields, with no filter or paging.
		List<MeetBase> list = new ArrayList<MeetBase>();
		MeetDao dao = new MeetDao(E3HibernateUtil.getSession());
		try {
			list = dao.getAllMeetBase();
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}
	/**
	 * 根据开始日期获取会议信息
	 * 
	 * @param startdate
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> getMeetBaseByStartDate(String startdate)throws Exception {
		// The start date is a string whose expected format is set by the DAO query.
		List<MeetBase> list = new ArrayList<MeetBase>();
		MeetDao dao = new MeetDao(E3HibernateUtil.getSession());
		try {
			list = dao.getMeetBaseByStartDate(startdate);
		} finally {
			E3HibernateUtil.closeSession();
		
		}
		return list;
	}
	
	/**
	 * 校验时间，会议地点是否已被申请
	 * 
	 * @param roomId
	 * @param starttime
	 * @param endtime
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> checkMeetBase(String roomId, String starttime, String endtime) throws Exception {
		// Returns the meetings that clash with the room and time span rather than a boolean; an
		// empty list means the DAO found no clash.
		List<MeetBase> list = new ArrayList<MeetBase>();
		MeetDao dao = new MeetDao(E3HibernateUtil.getSession());
		try {
			list = dao.checkMeetBase(roomId, starttime, endtime);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 判断会议室使用状态
	 * @param roomId
	 * @param endTime
	 * @return
	 * @throws Exception
	 */
	public List<MeetBase> checkRoomMeetBase(String roomId, String endTime) throws Exception {
		// Returns the room's meetings that the DAO finds relevant to endTime; callers judge the
		// room's state from whether the list is empty.
		List<MeetBase> list = new ArrayList<MeetBase>();
		MeetDao dao = new MeetDao(E3HibernateUtil.getSession());
		try {
			list = dao.checkRoomMeetBase(roomId, endTime);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	/**
	 * 获取关联会议转发信息
	 * 
	 * @param meetId
	 * @return
	 * @throws Exception
	 */
	public List<MeetSendUsers> getMeetSendUsersByMeetId(String meetId) throws Exception {
		// Returns all send records of one meeting, the kind of list the forwarding notice builder
		// takes.
		List<MeetSendUsers> list = new ArrayList<MeetSendUsers>();
		MeetDao dao = new MeetDao(E3HibernateUtil.getSession());
		try {
			list = dao.getMeetSendUsersByMeetId(meetId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * Returns the first matching record or null when none match; unlike getMeetBaseById, several
	 * matches still give the first, not null.
	 */
	public MeetSendUsers getMyMeetSendUsers(String meetId, String userId) throws Exception {
		MeetSendUsers meetSendUser = null;
		MeetDao dao = new MeetDao(E3HibernateUtil.getSession());
		try {
			List<MeetSendUsers> list = dao.getMyMeetSendUsers(meetId, userId);
			if (list.size() > 0){
				meetSendUser = list.get(0);
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return meetSendUser;
	}
	
	/*report*/
	public void saveOrUpdateReportBase(MeetReportBase report,String meetId,String reportId)throws Exception {
		// Rewrites a meeting's minutes in one transaction: four deletes, then the save, all rolled
		// back together on any failure.
		Session session = E3HibernateUtil.getSession();
		MeetDao dao = new MeetDao(session);
		FileSelectDao fileDao = new FileSelectDao(session);
		try {
			E3HibernateUtil.beginTransaction();
			//先删除参与人关联数据
			dao.deleteMeetJoinUser(meetId);
			//删除关联的会议任务
			dao.deleteMeetTasks(meetId, reportId);
			//删除批转人纪要日志
			dao.deleteReportUserByMeetId(meetId, reportId);
			//删除附件表
			fileDao.deleteFileSByRefid(reportId);
			//开始保存
			dao.saveOrUpdateReport(report);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * 保存参与人
	 * @param users
	 * @throws Exception
	 */
	public void saveJoinUsers(List<MeetJoinUsers> users)throws Exception{
		// Saves all join users through MeetDao in one transaction; one failing row rolls back the
		// whole list, and an empty list commits nothing.
		Session session = E3HibernateUtil.getSession();
		MeetDao dao = new MeetDao(session);
		try {
			E3HibernateUtil.beginTransaction();
			//开始保存
			for (MeetJoinUsers user : users) {
				dao.saveMeetJoinUser(user);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获取用户参与的会议纪要
	 * @param userId
	 * @param searchName
	 * @param startTime
	 * @param endTime
	 * @param ftype
	 * @return
	 * @throws Exception
	 */
	public List<MeetReportBase> getMyMeetReport(String userId, String searchName, String startTime,
			 String endTime,String ftype)throws Exception{
		// ftype is passed to the DAO as given to choose the kind of minutes.
		List<MeetReportBase> list = new ArrayList<MeetReportBase>();

		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getMyMeetReport(userId, searchName, startTime,endTime,ftype);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}
	
	/**
	 * 分页获取用户会议纪要信息
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @param ftype
	 * @param startRow
	 * @param orderFields
	 * @param orderType
	 * @return
	 * @throws Exception
	 */
	public List<MeetReportBase> getMyMeetReport(String userId, String searchName,
			String statDtae, String endDate,String ftype, int startRow, String orderFields,
			String orderType) throws Exception {
		// Paged form of the own-minutes lookup with caller-chosen sort.
		List<MeetReportBase> list = new ArrayList<MeetReportBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getMyMeetReport(userId, searchName, statDtae, endDate,ftype,startRow,orderFields,orderType);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 获取他人会议纪要信息
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @param ftype
	 * @return
	 * @throws Exception
	 */
	public List<MeetReportBase> getReplyMeetReport(String userId, String searchName,
			String statDtae, String endDate,String ftype) throws Exception {
		// Minutes from others that involve the user, filtered by the same five arguments.
		List<MeetReportBase> list = new ArrayList<MeetReportBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getReplyMeetReport(userId, searchName, statDtae, endDate,ftype);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 分页获取他人会议纪要信息
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @param ftype
	 * @param startRow
	 * @param orderFields
	 * @param orderType
	 * @return
	 * @throws Exception
	 */
	public List<MeetReportBase> getReplyMeetReport(String userId, String searchName,
			String statDtae, String endDate,String ftype, int startRow, String orderFields, String orderType) throws Exception {
		// Paged form of the others' minutes lookup.
		List<MeetReportBase> list = new ArrayList<MeetReportBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			list = dao.getReplyMeetReport(userId, searchName, statDtae, endDate,ftype,startRow,orderFields,orderType);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 获取未开放批复的会议纪要信息
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @param ftype
	 * @return
	 * @throws Exception
	 */
	public List<MeetReportBase> getNoOpenReplyMeetReport(String userId, String searchName,
			String statDtae, String endDate,String ftype) throws Exception {
		List<MeetReportBase> list = new ArrayList<MeetReportBase>();
		try {
			Session session = E3HibernateUtil.getSession();
	
			MeetDao dao = new MeetDao(session);
			// Same arguments as getNoOpenReplyMeetReport2 but a different DAO query.
			list = dao.getNoOpenReplyMeetReport(userId, searchName, statDtae, endDate,ftype);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 获取未开放批复的会议纪要信息
	 * 
	 * @param userId
	 * @param searchName
	 * @param statDtae
	 * @param endDate
	 * @param ftype
	 * @return
	 * @throws Exception
	 */
	public List<MeetReportBase> getNoOpenReplyMeetReport2(String userId, String searchName,String statDtae, String endDate,String ftype) throws Exception {
		List<MeetReportBase> list = new ArrayList<MeetReportBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			// Shares its signature with getNoOpenReplyMeetReport; which one to call depends on the
			// DAO query each wraps.
			list = dao.getNoOpenReplyMeetReport2(userId, searchName, statDtae, endDate,ftype);
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		return list;
	}
	
	/**
	 * 获取会议纪要根据id获取会议纪要实体
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public MeetReportBase getReportById(String id)throws Exception{
		// Returns null for zero or for several matches; only a single hit is returned.
		List<MeetReportBase> list = new ArrayList<MeetReportBase>();
		try {
			Session session = E3HibernateUtil.getSession();
	
			MeetDao dao = new MeetDao(session);
			list = dao.getReportById(id);
			if (list.size() != 1) {
				return null;
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list.get(0);
	}
	
	/**
	 * 根据meetid获取会议纪要
	 * @param meetId
	 * @return
	 * @throws Exception
	 */
	public MeetReportBase getReportByMeetId(String meetId)throws Exception{
		// A meeting with more than one minutes record yields null, the same as one with none.
		List<MeetReportBase> list = new ArrayList<MeetReportBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			
			MeetDao dao = new MeetDao(session);
			list = dao.getReportByMeetId(meetId);
			if (list.size() != 1) {
				return null;
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list.get(0);
	}
	
	/**
	 * Returns the join users of one meeting, the rows saveOrUpdateReportBase deletes.
	 */
	public List<MeetJoinUsers> getMeetJoinUsers(String meetId) throws Exception {
		List<MeetJoinUsers> list = new ArrayList<MeetJoinUsers>();
		try {
			Session session = E3HibernateUtil.getSession();
			
			MeetDao dao = new MeetDao(session);
			list = dao.getMeetJoinUsers(meetId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}
	
	/**
	 * Deletes a meeting's join users in a transaction of their own, rolling back and rethrowing on
	 * failure.
	 */
	public void deleteMeetJoinUsers(String meetId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			MeetDao dao = new MeetDao(session);
			// 这里控制事务
			E3HibernateUtil.beginTransaction();
			dao.deleteMeetJoinUser(meetId);
			// 提交事务
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return;
	}
	
	/**
	 * Passes null for the report and meeting arguments and filters only by user;
	 * getMeetReportSendUsers is the form that fills them in.
	 */
	public List<MeetReportSendUsers> getReportSendUser(String userId) throws Exception{
		List<MeetReportSendUsers> list = new ArrayList<MeetReportSendUsers>();
		try {
			Session session = E3HibernateUtil.getSession();
	
			MeetDao dao = new MeetDao(session);
			list = dao.getReportSendUser(userId,null,null);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}
	
	/**
	 * The parameters come in the order reportId, meetId, userId, but the DAO takes userId,
	 * reportId, meetId, so the call below reorders them.
	 */
	public MeetReportSendUsers getMeetReportSendUsers(String reportId,String meetId,String userId) throws Exception{
		List<MeetReportSendUsers> list = new ArrayList<MeetReportSendUsers>();
		try {
			Session session = E3HibernateUtil.getSession();
	
			MeetDao dao = new MeetDao(session);
			list = dao.getReportSendUser(userId, reportId, meetId);
			// An empty result gives null; with several matches the first one the DAO returns is
			// used.
			if (list.size() <=0){
				return null;
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list.get(0);
	}
}
