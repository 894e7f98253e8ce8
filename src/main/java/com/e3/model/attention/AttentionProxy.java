/*
 * Sends attention messages, and also stores, reads and deletes them. Most calls open a Hibernate
 * session from E3HibernateUtil and close it in a finally block. Sending runs in a fixed order.
 * First sendSms filters the list, and attentionConvertSms, setSmsBaseInfo and SetSmsContent turn
 * it into SMS batches for SmsProxy. Then one transaction saves an AttentionSpark copy of each
 * message through AttentionSparkDao. The AttentionBase itself is saved only for recipients that
 * SessionManager shows as online. Queries and navigation go through AttentionDao; single-entity
 * reads, updates and deletes go to E3CommonDao.
 */
package com.e3.model.attention;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.manager.SessionManager;
import com.e3.model.hr.HrCache;
import com.e3.model.sms.SmsProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.SmsBase;
import com.e3.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

public class AttentionProxy {
	/**
	 * Errors from sendAttention(List), sendSms and attentionConvertSms have their stack traces
	 * printed through this log's error stream.
	 */
	private static final Log log = LogFactory.getLog(AttentionProxy.class);
	
	/**
	 * 获取列表
	 * @param title
	 * @param messagetype
	 * @param userid
	 * @param senderid
	 * @param startDate
	 * @param endDate
	 * @param memo
	 * @param content
	 * @param startRow
	 * @param maxRow
	 * @return
	 * @throws Exception 
	 */
	public List<AttentionBase> getAttentionList(String title,String messagetype, String userid, String senderid,
			String startDate, String endDate, String memo, String content,int startRow, int maxRow) throws Exception {
		// The empty list is replaced by whatever the DAO returns. The exception is rethrown
		// unchanged, and the session is closed in both cases.
		org.hibernate.Session session = E3HibernateUtil.getSession();
		List<AttentionBase> attentions = new ArrayList<AttentionBase>();	
		try {
			AttentionDao dao = new AttentionDao(session);
			attentions = dao.getAttentionList(title, messagetype, userid, senderid, startDate, endDate, memo, content, startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return attentions;
	}
	
	/**
	 * 查找前一个记录
	 * @param currentAttention
	 * @return AttentionBase
	 * @throws Exception
	 */
	public AttentionBase getPreAttention(AttentionBase currentAttention) throws Exception {
		// preAttention stays null only if the DAO returns null. The session is closed whether the
		// lookup succeeds or throws.
		Session session = E3HibernateUtil.getSession();		
		AttentionBase preAttention = null;
		try {
			AttentionDao dao = new AttentionDao(session);
			preAttention = dao.getPreAttention(currentAttention);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return preAttention;
	}
	
	/**
	 * 查找下一个记录.
	 * @param currentAttention
	 * @return AttentionBase
	 * @throws Exception
	 */
	public AttentionBase getNextAttention(AttentionBase currentAttention) throws Exception {
		// Same open, delegate and close pattern as getPreAttention, asking the DAO for the
		// following record instead.
		Session session = E3HibernateUtil.getSession();		
		AttentionBase nextAttention = null;
		try {
			AttentionDao dao = new AttentionDao(session);
			nextAttention = dao.getNextAttention(currentAttention);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return nextAttention;
	}
	
	/**
	 * Looks up one record by message type, recipient and sender through AttentionDao, with the
	 * same session handling as the other queries.
	 */
	public AttentionBase getCurAttention(String messagetype, String userid, String senderid) throws Exception {
		Session session = E3HibernateUtil.getSession();		
		AttentionBase curAttention = null;
		try {
			AttentionDao dao = new AttentionDao(session);
			curAttention = dao.getCurAttention(messagetype, userid, senderid);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return curAttention;
	}
	
	/**
	 * 批量保存实体
	 * @param objList
	 * @throws Exception 
	 */
	public void batchSaveObj(List objList) throws Exception{
		// All objects are saved in one transaction on this session. An exception on any object
		// skips the commit and is rethrown, and the session is still closed.
		Session session = E3HibernateUtil.getSession();
		E3CommonDao dao = new E3CommonDao();
		try{
			E3HibernateUtil.beginTransaction();
			for (Object o : objList) {
				dao.saveObjectForTranscation(o, session);
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
	}
	

	/**
	 * 通过ID获取记录
	 * @param fid
	 * @return　返回信息对象
	 */
	public AttentionBase getAttentionById(String fid) {
		// Any exception from the lookup is printed and turned into null, so null means either not
		// found or failed.
		try {
			return (AttentionBase) this.getObjectById(AttentionBase.class,fid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 按ID获取实体对象
	 * @param hbmClass
	 * @param id
	 * @return
	 */
	public Object getObjectById(Class hbmClass, String id) {
		// No session is opened here; the lookup is left entirely to E3CommonDao.
		@SuppressWarnings("unchecked")
		E3CommonDao dao = new E3CommonDao();
		return dao.getObjectById(hbmClass, id);
	}

	/**
	 * 更新消息对象
	 * @param obj 要更新的实体对象（要更新的消息）
	 */
	public void updateObject(Object obj) {
		E3CommonDao dao = new E3CommonDao();
		dao.updateObject(obj);
	}

	/**
	 * 保存消息对象
	 * @param obj 要写入数据库的实体对象
	 */
	public void saveObject(Object obj) {
		E3CommonDao dao = new E3CommonDao();
		dao.saveObject(obj);
	}
	
	/**
	 * 发送 单条消息
	 * @param attention
	 */
	public boolean sendAttention(AttentionBase attention){
		// A blank userid returns true without sending an SMS or touching the database.
		boolean success = true;
		String userId = attention.getUserid();
		SessionManager sessionManager = E3Server.getInstance().getSessionManager();

		if (StringUtils.isNotBlank(userId)) {
			List<AttentionBase> attentions = new ArrayList<AttentionBase>();
			attentions.add(attention);
			
			//发送短信
			sendSms(attentions);

			// The SMS has already gone out before this transaction begins. A later database
			// failure only sets success to false and cannot recall it.
			try {
				E3HibernateUtil.beginTransaction();
				Session session = E3HibernateUtil.getSession();
				E3CommonDao dao = new E3CommonDao();
				
				AttentionSparkDao aSpark = new AttentionSparkDao(session);
				aSpark.sendSparkAttention(attention);

				// The spark copy above is saved for every recipient, but the AttentionBase row is
				// saved only while the recipient has a session.
				boolean isOnLine = sessionManager.hasSession(userId);
				if (isOnLine) {
					dao.saveObjectForTranscation(attention, session);				
				}
				E3HibernateUtil.commitTransaction();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}finally{
				E3HibernateUtil.closeSession();
			}					
		}
		return success;
	}

	
	/**
	 * 发送List消息
	 * @param attentions
	 */
	public boolean sendAttention(List<AttentionBase> attentions) {
		// Errors are logged and give false. The whole list shares one transaction, and entries
		// with a blank userid are skipped.
		boolean success = true;
		SessionManager sessionManager = E3Server.getInstance().getSessionManager();

		//发送短信
		sendSms(attentions);
		
		try {
			E3HibernateUtil.beginTransaction();
			Session session = E3HibernateUtil.getSession();
			E3CommonDao dao = new E3CommonDao();
			AttentionSparkDao aSpark = new AttentionSparkDao(session);
			
			// Each entry is handled like the single-message overload. An exception on any entry
			// leaves the commit unreached for the whole list.
			for (AttentionBase o : attentions) {
				String userId = o.getUserid();
				if (StringUtils.isNotBlank(userId)) {
					
					aSpark.sendSparkAttention(o);
					boolean isOnLine = sessionManager.hasSession(userId);
					if (isOnLine) {
						dao.saveObjectForTranscation(o, session);
					}
					
				}
			}

			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			success = false;
			e.printStackTrace(LogUtil.getErrorStream(log));
		}finally{
			E3HibernateUtil.closeSession();
		}
		return success;
	}
	
	/**
	 * 发送短信功能
	 * @param attentions
	 */
	public void sendSms(List<AttentionBase> attentions){		
		// 不需要发送短信功能直接退出
		if (ServerConfig.SENDSMS == false) {
			return;
		}
		if (attentions == null || attentions.size() == 0) {
			return;
		}

		// 过滤不需要发短信的类型
		Boolean sendSms = filterSmsSend(attentions.get(0).getMessagetype());
		// Only the first entry's message type is checked, so the whole list is sent or skipped
		// together. A null type and types 11, 12, 13 and 14 are skipped.
		if (sendSms == false) {// 不需要发送
			return;
		}

		List<SmsBase> smsBases = attentionConvertSms(attentions);
		// A null result means nothing was converted. SmsProxy failures are only logged, so the
		// caller's database work still goes ahead.
		if (smsBases != null) {
			SmsProxy smsProxy = new SmsProxy();
			try {
				smsProxy.sendSmsesAndUrlMapping(smsBases);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}

	public boolean deleteAttention(AttentionBase attentionBase) throws Exception {
		// Exceptions propagate, so this returns true or throws and never returns false.
		boolean success = false;
		try {
			
			CommonDao dao = new E3CommonDao();
			dao.deleteObject(attentionBase);
			success = true;
		} catch (Exception e) {			
			throw e;
		}
		return success;
	}
	
	public boolean deleteUserAttention(String userId) throws Exception {
		boolean success = false;
		// Deletes every record for the user in one transaction. It commits on success, and on
		// failure it rolls back before rethrowing.
		Session sesson = E3HibernateUtil.getTransactSession();		
		try {
			AttentionDao dao = new AttentionDao(sesson);
			dao.deleteUserAttention(userId);
			
			E3HibernateUtil.commitTransaction();;
			success = true;
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}		
		return success;
	}
	
	/**
	 * Deletes by class and fid through the common DAO. Like the object overload, it returns true
	 * or throws.
	 */
	public boolean deleteAttention(String fid) throws Exception {
		boolean success = false;
		try {
			
			CommonDao dao = new E3CommonDao();
			dao.deleteObject(AttentionBase.class, fid);
			success = true;
		} catch (Exception e) {			
			throw e;
		}
		return success;
	}	

	/**
	 * 过滤不需要发短信的类型
	 * 
	 * @param messageType
	 * @return
	 */
	private Boolean filterSmsSend(String messageType) {
		// Returns false for null and for the exact strings 11, 12, 13 and 14, and true for any
		// other value.
		if (messageType == null) {
			return false;
		}
		if (StringUtils.equals(messageType, "14")) {
			return false;
		}
		if (StringUtils.equals(messageType, "11")) {
			return false;
		}
		if (StringUtils.equals(messageType, "12")) {
			return false;
		}
		if (StringUtils.equals(messageType, "13")) {
			return false;
		}

		return true;
	}

	/**
	 * 将attention转换成sms. 每条sms最多包含10个接收者的电话号码,
	 * 没有可转换的记录时返回null
	 */
	public List<SmsBase> attentionConvertSms(List<AttentionBase> attentions) {
		
		// Batches recipients into SmsBase objects in list order. A recipient counts only if it has
		// a non-blank userid and UserSetProxy says that user wants SMS for the entry's type.
		List<SmsBase> smsBases = new ArrayList<SmsBase>();
		// The sender comes from the first entry only and is used for every batch. A blank sender
		// returns null before any recipient is examined.
		String sendUserId = attentions.get(0).getSenderid();
		if(StringUtils.isBlank(sendUserId)){
			return null;
		}
		HrUser hrUser = HrCache.getInstance().getUser(sendUserId);//发信人
		
		String netUrl = "";
		SmsBase smsBase = null;
		UserSetProxy usp= new UserSetProxy();
		int phoneNumber = 0;
		int loopRecode = 0;
		
		for (AttentionBase attention : attentions) {
			// An entry flagged false aborts the whole conversion with null, dropping batches
			// already built. A null flag means send.
			if(attention.getIsSendSms() != null && attention.getIsSendSms() == false){//该消息不发短信
				return null;
			}
			loopRecode++;
			String userId = attention.getUserid();//收信人			
			boolean isSmsCustom = false;

			try {
				// A failed lookup of the user's SMS setting skips only that recipient.
				isSmsCustom = usp.isUserHaveSmsByType(userId, attention.getMessagetype());
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				continue;
			}
			
			if(StringUtils.isNotBlank(userId) && isSmsCustom){
				// A new SmsBase starts whenever the count is zero. Its type, URL and content come
				// from the entry that opened it.
				if(phoneNumber == 0){//新建短信
					smsBase = new SmsBase();
					setSmsBaseInfo(sendUserId, hrUser, smsBase, attention);
				}				
				
				HrUser tHrUser = HrCache.getInstance().getUser(userId);//收信人				
				// A qualifying recipient with a blank mobile number adds no number and does not
				// raise the count.
				if(StringUtils.isBlank(smsBase.getPhoneNumbers()) && StringUtils.isNotBlank(tHrUser.getMobilePhone())){//开头
					smsBase.setPhoneNumbers(tHrUser.getMobilePhone());
					phoneNumber++;
				}else if(StringUtils.isNotBlank(tHrUser.getMobilePhone())){
					String phone = smsBase.getPhoneNumbers() + "," + tHrUser.getMobilePhone();					
					smsBase.setPhoneNumbers(phone);
					phoneNumber++;
				}				
				
				// With 25 qualifying recipients who all have phones, batches close at counts 10
				// and 20 and at the last entry, giving 10, 10 and 5 numbers.
				if(phoneNumber == 10 || attentions.size() == loopRecode){//最后或者已经达到10个电话
					smsBases.add(smsBase);
					smsBase = null;
					phoneNumber = 0;
				}
			}
			// Covers a last entry that did not qualify, so that a batch left open is still added.
			if(smsBase != null && attentions.size() == loopRecode){
				smsBases.add(smsBase);
			}
		}	
		
		// An empty result becomes null, which sendSms treats as nothing to send.
		return smsBases.size() > 0 ? smsBases:null;
	}

	private void setSmsBaseInfo(String sendUserId, HrUser hrUser,
			SmsBase smsBase, AttentionBase attention) {
		// Each batch gets a new UUID fid. The push URL is built from WEB_HOST, WEB_PORT and the
		// smsservice path, with smsparam set to the fid's String hashCode.
		String fid = UUID.randomUUID().toString();
		smsBase.setFid(fid);
		
		int hashCode = fid.hashCode();
		String netUrl;
		if (StringUtils.isBlank(ServerConfig.WEB_HOST)) {
			netUrl = "";
		} else {
			netUrl = "http://" + ServerConfig.WEB_HOST + ":" 
					+ ServerConfig.WEB_PORT+"/smsservice" + "?"
					+ "smsparam="+hashCode;
		}
		smsBase.setSendDate(new Date());
		smsBase.setUrl(netUrl);			
		smsBase.setRealUrl(attention.getUrl());
		SetSmsContent(hrUser, smsBase, attention);
		// isPush is true only when a URL was built, which means only when WEB_HOST is not blank.
		if (StringUtils.isBlank(netUrl)) {
			smsBase.setIsPush(false);
		} else {
			smsBase.setIsPush(true);
		}
		// New batches start unsent and unreceived, and relativeId and realUrl carry over from the
		// entry that opened them.
		smsBase.setIsReceive(false);
		smsBase.setIsSend(false);
		smsBase.setMessageType(attention.getMessagetype());
		smsBase.setSenderid(sendUserId);
		smsBase.setRelativeId(attention.getRelativeId());
	}	

	/**
	 * 设置不同的短信(标题)内容
	 */
	private void SetSmsContent(HrUser hrUser, SmsBase smsBase,
			AttentionBase attention) {
		// Chooses the text by message type, and most branches read the sender's name from hrUser.
		// Types not listed fall to the last branch, which uses only the title.
		if (StringUtils.equals("4", attention.getMessagetype())) { //日程安排
			smsBase.setContent("您收到" + hrUser.getFname() + "发来的"
					+ attention.getTitle());
		} else if (StringUtils.equals("5", attention.getMessagetype())) { //邮件
			smsBase.setContent("您的邮件:"
					+ StringUtils.removeStart(attention.getTitle(), "邮件已读：")
					+ ",已被" + hrUser.getFname() + "查看");
		} else if (StringUtils.equals("23", attention.getMessagetype())) { //逐条日程安排
			smsBase.setContent("您收到" + hrUser.getFname() + "发来的"
					+ attention.getTitle());
		}else if (StringUtils.equals("7", attention.getMessagetype())) {
			smsBase.setContent("您收到" + hrUser.getFname() + "发起的"
					+ attention.getTitle());
		}else if (StringUtils.equals("9", attention.getMessagetype())) {//发送计划总结
			smsBase.setContent("您收到" + hrUser.getFname()
					+ "发来的计划总结");
		}else if (StringUtils.equals("10", attention.getMessagetype())) {//计划总结被回复
			smsBase.setContent("您的计划总结已被" + hrUser.getFname()
					+ "批复");
		}else if (StringUtils.equals("19", attention.getMessagetype())) {//发送公告
			smsBase.setContent("您收到" + hrUser.getFname() + "发布的"
					+ attention.getTitle());
		}else if (StringUtils.equals("20", attention.getMessagetype())) {
			smsBase.setContent("您收到" + hrUser.getFname() + "发布的"
					+ attention.getTitle() + "》");
		}else if(StringUtils.equals("17", attention.getMessagetype())){
			smsBase.setContent(attention.getTitle() + "，将在十分钟后开始");//会议即将开始
		}else if(StringUtils.equals("15", attention.getMessagetype())){//会议邀请
			smsBase.setContent("您收到" + hrUser.getFname() + "发布的"
					+ attention.getTitle());
		}else if(StringUtils.equals("16", attention.getMessagetype())){//会议邀请回复
			smsBase.setContent("您发布的会议："
					+ StringUtils.removeStart(attention.getTitle(), "会议回复：")
					+ ",已被" + hrUser.getFname() + "批复");
		}else if (StringUtils.equals("18", attention.getMessagetype())) { //留言
			smsBase.setContent("您收到" + hrUser.getFname() + "发出的"
					+ attention.getTitle());
		}else if (StringUtils.equals("24", attention.getMessagetype())) { //查看会议纪要
			String meetJY="";
			// A title longer than five characters has its first five replaced by a fixed prefix.
			// For example, a ten-character title keeps its last five characters.
			if(attention.getTitle().length()>5){
				meetJY="会议纪要："+attention.getTitle().substring(5);
			}else{
				meetJY=attention.getTitle();
			}
			smsBase.setContent("您的"+meetJY+"，已被" + hrUser.getFname() + "批复");
		} else if (StringUtils.equals("1", attention.getMessagetype())) { //项目
			// The text is the memo up to two characters before its first full-width comma,
			// followed by the title. With the comma at index 6, the first 4 memo characters are
			// kept.
			int symbolInt = StringUtils.indexOf(attention.getMemo(), "，");//去除最前面相同的字段
			if(symbolInt != -1){
				String attInfo = StringUtils.substring(attention.getMemo(), 0, symbolInt-2);
				smsBase.setContent(attInfo+attention.getTitle());
			}else{
				smsBase.setContent("您收到" + hrUser.getFname() + "发出的"
						+ attention.getTitle());
			}
		} else if (StringUtils.equals("2", attention.getMessagetype())) { //批示
			smsBase.setContent(hrUser.getFname() + "批复了您的" + attention.getTitle());
		} else if (StringUtils.equals("3", attention.getMessagetype())) { //关注
			smsBase.setContent(hrUser.getFname() + "批复了您关注的"
					+ attention.getTitle());
		} else {
			smsBase.setContent("您收到" + attention.getTitle());
		}
	}

}
