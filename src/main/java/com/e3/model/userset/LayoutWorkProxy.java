/*
 * Builds the JSON strings behind a user's personal workspace panels: notices, T6 messages,
 * internal and external mail, meetings, meeting reports, notes, polls, bulletins, recommended
 * articles, coordination items, today's schedule and this week's plan. Each public method creates
 * the module proxy it needs, queries for the given user, and sometimes maps the rows into beans
 * that carry only the properties the panel shows. It then wraps the rows in a named TableValue
 * dataset and adds a count in a FormValue before serializing through JsonResult. The methods do
 * not call one another and share only the static logger. Most of them report failure by returning
 * null.
 */
package com.e3.model.userset;

import com.e3.E3Server;
import com.e3.db.E3HibernateUtil;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.model.coordinator.CoordinatorProxy;
import com.e3.model.ebb.EbbDao;
import com.e3.model.ebb.EbbProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.model.inmail.InMailProxy;
import com.e3.model.knowledge.KnowledgeProxy;
import com.e3.model.mail.MailProxy;
import com.e3.model.meet.MeetProxy;
import com.e3.model.news.NewsProxy;
import com.e3.model.poll.PollProxy;
import com.e3.model.schedule.ScheduleProxy;
import com.e3.model.t.T6MessageProxy;
import com.e3.model.weekplan.WeekPlanProxy;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.CoordinatorBase;
import com.e3.orm.e3.EbbBase;
import com.e3.orm.e3.EbbReciever;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserT6;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.MailInbox;
import com.e3.orm.e3.MeetBase;
import com.e3.orm.e3.MeetReportBase;
import com.e3.orm.e3.MeetReportSendUsers;
import com.e3.orm.e3.MeetRoomBase;
import com.e3.orm.e3.MeetSendUsers;
import com.e3.orm.e3.NewBase;
import com.e3.orm.e3.NotePaperBase;
import com.e3.orm.e3.PollBase;
import com.e3.orm.e3.PollUser;
import com.e3.orm.e3.ScheduleBase;
import com.e3.orm.e3.T6Param;
import com.e3.orm.e3.WeekPlanBase;
import com.e3.orm.e3.WeekPlanList;
import com.e3.orm.t6.UAMessage;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Has no instance fields, so every call starts from fresh proxies and lists, and no result depends
 * on an earlier call.
 */
public class LayoutWorkProxy {

	/**
	 * Most catch blocks send stack traces here through LogUtil.getErrorStream. getInMail's per-row
	 * catch and getKnowledge's query catch print to the standard error stream instead.
	 */
	private static final Log log = LogFactory.getLog(LayoutWorkProxy.class);

	// ==========获得最新通知===========
	public String getNews(String userId) {
		NewsProxy newsProxy = new NewsProxy();
		List newsList = null;
		int count = 0;
		try {
			// The count uses the same user with every filter left null, so it is the user's total
			// number of notices. The list is only the first window (start 0, bound 10) ordered by
			// issueDate descending. For example, 25 notices give count 25 with at most 10 rows.
			count = newsProxy.getNewListCount(userId, null, null, null, null, null);
			newsList = newsProxy.getNewList(userId, 0, 10, "issueDate", "desc", null, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// A failure in either query ends the method here with null, so the caller never gets a
			// count without its list.
			return null;
		}
		// The content (html text) is left out, as the panel lists titles.
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid", "fname", "issueDate",
				"hasAccessory" });
		List list = new ArrayList();
		// Rows are cast to NewBase, and each one becomes a "news" bean holding just the four
		// properties built above.
		for (Object row : newsList) {
			NewBase newBase = (NewBase) row;
			Bean bean = beanWrapper.getBean("news");
			bean.setString("fid", newBase.getFid());
			bean.setString("fname", newBase.getFname());
			bean.setDate("issueDate", newBase.getIssueDate());
			bean.setBoolean("hasAccessory", newBase.isHasAccessory());
			list.add(bean);
		}
		// 生成Json数据
		TableValue newsListValue = new TableValue();
		newsListValue.setDatasetName("newsList");
		newsListValue.setTableDatas(list);
		FormValue formValue = new FormValue();
		// The JSON holds a form value "count" plus the dataset "newsList". The page reads the
		// total from the first and the rows from the second.
		formValue.addValue("count", count);
		JsonResult jsResult = new JsonResult();
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(newsListValue);
		try {
			return jsResult.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
	}

	// ==========获得T6消息===========
	public String getT6Msg(String userId, HttpServletRequest request) {
		UserSetProxy uProxy = new UserSetProxy();
		// If no T6 parameters are configured, the method returns "noset" before it reads the
		// session or does any lookup.
		List<T6Param> t6param = uProxy.getT6Param();
		if (t6param == null || t6param.isEmpty()) {
			return "noset";
		}
		// The HR binding is looked up with the user id held by the request's server session, not
		// with the userId argument.
		String userid = E3Server.getInstance().getSessionManager().getSession(
				request.getSession()).getUserId();
		HrProxy hrproxy = new HrProxy();
		HrUserT6 hrUserT6;
		try {
			// A user with no T6 binding gets "noright". A failed lookup is logged and also gets
			// "noright", so the caller cannot tell the two apart.
			hrUserT6 = hrproxy.getHrUserT6ById(userid);
			if (hrUserT6 == null) {
				return "noright";
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return "noright";
		}

		T6MessageProxy t6Proxy = new T6MessageProxy();
		List<UAMessage> messages = new ArrayList<UAMessage>();
		try {
			// The messages are fetched for the bound accounting user id. A failure returns
			// "failed" at once and writes nothing to the log.
			messages = t6Proxy.getMessages(hrUserT6.getAcct_userid());
		} catch (Exception e1) {
			return "failed";
		}

		List msgList = new ArrayList();
		String[] propertyNames = {"cMsgSrc", "cMsgTitle", "dSend" };
		BeanWrapper beanWrapper = BeanWrapperUtil
				.buildBeanWrapper(propertyNames);
		// Each message becomes a "Msg" bean with its send date formatted as text. If filling a
		// bean throws, the empty catch drops the error, and the bean, or null if getBean itself
		// failed, is still added to the list.
		if (messages != null && messages.size() > 0) {
			for (int i = 0; i < messages.size(); i++) {
				UAMessage uaMessage = messages.get(i);
				Bean message = null;
				try {
					message = beanWrapper.getBean("Msg");
					message.setString("cMsgSrc", uaMessage.getcMsgSrc());
					message.setString("cMsgTitle", uaMessage.getcMsgTitle());
					message.setString("dSend", CommonUtils.format(uaMessage
							.getdSend(), "yyyy-MM-dd "));
				} catch (Exception e) {

				}
				msgList.add(message);
			}
		}

		// 生成Json数据
		TableValue mailListValue = new TableValue();
		mailListValue.setDatasetName("msgList");
		mailListValue.setTableDatas(msgList);
		FormValue formValue = new FormValue();
		// The msgcount value is the number of list entries, which equals the number of messages
		// fetched because every message adds one entry.
		formValue.addValue("msgcount", msgList.size());
		JsonResult jsResult = new JsonResult();
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(mailListValue);
		String msgData = "";
		try {
			msgData = jsResult.toJsonString();
		} catch (Exception e) {
			// A serialization failure yields null. Callers therefore see one of four outcomes: the
			// status strings "noset", "noright" or "failed", or null.
			msgData = null;
		}
		return msgData;
	}

	// ==========获得收件箱消息===========
	public String getInMail(String userId, HttpServletRequest request) {
		List inMailList = new ArrayList();
		String mailData = null;
		// The sort object is read from the request under the key "inMailSort" and is then set to
		// recieveDate descending for this panel.
		Sort sort = new Sort(request, "inMailSort");
		sort.setSortName("recieveDate");
		sort.setSortType("desc");
		int inmailcount = 0;
		String[] propertyNames = { "fid", "ftitle", "mailId", "dateTime",
				"recieverId", "recieverIds", "recieverNames", "hasAccessory",
				"isImportant", "isSaveOutVolver", "inMailType", "hasRead",
				"hasAnswer", "hasReSend", "sender", "simpleTitle" };
		// The type codes line up position by position with the 16 property names. Adding or moving
		// a property needs a matching change in both arrays.
		int[] propertyTypes = { 1, 1, 1, 4, 1, 1, 1, 5, 5, 5, 1, 5
				, 5, 5, 1, 1};
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				propertyNames, propertyTypes);

		InMailProxy inmailProxy = new InMailProxy();
		List inMailInVolverList = new ArrayList();
		try {
			// The list query returns the first window (0, 10) of unread mail with the sort above.
			// The count query uses the same filters without a window, so it gives the total number
			// of unread mails.
			inMailInVolverList = inmailProxy.getInMailNotReadInVolver(userId,
					null, null, null, sort, 0, 10);
			inmailcount = inmailProxy.getInMailNotReadInVolverCount(userId,
					null, null, null);
			if (inMailInVolverList != null && inMailInVolverList.size() > 0) {
				for (int i = 0; i < inMailInVolverList.size(); i++) {
					InMailInVolver inMailInVolver = (InMailInVolver) inMailInVolverList
							.get(i);
					Bean inMail = null;
					try {
						inMail = beanWrapper.getBean("inMailLitter");
						inMail.setString("fid", inMailInVolver.getFid());
						inMail.setString("ftitle", inMailInVolver
								.getInMailBase().getFtitle());
						inMail.setString("mailId", inMailInVolver.getMailId());
						inMail.setDate("dateTime", inMailInVolver
								.getRecieveDate());
						inMail.setString("recieverId", inMailInVolver
								.getRecieverId());
						inMail.setString("recieverIds", inMailInVolver
								.getInMailBase().getRecieverIds());
						// When the involver's isac flag is set, the receiver name shown is the
						// current user's name from HrCache, or "无" if that user is not cached.
						// Otherwise the stored receiver names of the mail are used.
						if (inMailInVolver.getIsac()) {
							String recieverNames = "无";
							HrUser user = HrCache.getInstance().getUser(userId);
							if (user != null) {
								recieverNames = user.getFname();
							}
							inMail.setString("recieverNames", recieverNames);
						} else {
							inMail.setString("recieverNames", inMailInVolver
									.getInMailBase().getRecieverNames());
						}
						inMail.setBoolean("hasAccessory", inMailInVolver
								.getInMailBase().getHasAccessory());
						inMail.setBoolean("isImportant", inMailInVolver
								.getInMailBase().getIsImportant());
						inMail.setBoolean("isSaveOutVolver", inMailInVolver
								.getInMailBase().getIsSaveOutVolver());
						// Every row on this panel is tagged with inMailType "2".
						inMail.setString("inMailType", "2");

						inMail.setBoolean("isSaveOutVolver", inMailInVolver
								.getInMailBase().getIsSaveOutVolver());
						inMail.setBoolean("hasRead", inMailInVolver
								.getHasRead());
						inMail.setBoolean("hasAnswer", inMailInVolver
								.getHasAnswer());
						inMail.setBoolean("hasReSend", inMailInVolver
								.getHasReSend());

						//***发件人*****
						HrUser sender = HrCache.getInstance().getUser(inMailInVolver.getUserId());
						inMail.setString("sender", sender == null ? "无" : sender.getFname());
						//***封装主题简称*****
						String simpleTitle = inMailInVolver.getInMailBase().getFtitle();
						// Titles longer than 11 characters are cut to 9 characters plus "...". A
						// 15-character title becomes 12 characters, while an 11-character title is
						// kept whole.
						if(simpleTitle.length() > 11){
						simpleTitle = StringUtils.left(simpleTitle , 9);
						simpleTitle += "...";
						}
						inMail.setString("simpleTitle", simpleTitle );

					} catch (Exception e) {
						e.printStackTrace();
					}
					inMailList.add(inMail);
				}
			}
			TableValue mailListValue = new TableValue();
			mailListValue.setDatasetName("inMailList");
			mailListValue.setTableDatas(inMailList);
			FormValue formValue = new FormValue();
			formValue.addValue("inmailcount", inmailcount);
			JsonResult jsResult = new JsonResult();
			// JsonResult renders the dateTime property of every row as yyyy-MM-dd.
			jsResult.addFormatValue("dateTime", "yyyy-MM-dd");
			jsResult.addTableValue(mailListValue);
			jsResult.setFormValue(formValue);
			mailData = jsResult.toJsonString();
		} catch (Exception e) {
			// Any failure in either query or in serialization leaves mailData null, and null is
			// what the caller receives.
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mailData;
	}

	// ==========获得邮件消息===========
	public String getMail(String userId) {
		MailProxy mailproxy = new MailProxy();
		List<MailInbox> mailList = new ArrayList<MailInbox>();
		String mailData = null;
		int mailcount = 0;
		try {
			// The count and the list use the same user with false flags. The list is the first
			// window (0, 10) ordered by receivedate descending.
			mailcount = mailproxy.getMailInboxCount(userId, null, null, null,
					null, null, false, false);
			mailList = mailproxy.getMailInBoxListByUserId(userId, null, false,
					null, null, null, null, false, "receivedate", "desc", 0, 10);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		// 生成Json格式数据
		TableValue mailListValue = new TableValue();
		mailListValue.setDatasetName("mailList");
		// MailInbox entities go into the dataset directly, without bean mapping, so JsonResult
		// serializes whatever properties those entities expose.
		mailListValue.setTableDatas(mailList);
		FormValue formValue = new FormValue();
		formValue.addValue("mailcount", mailcount);
		JsonResult jsResult = new JsonResult();
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(mailListValue);
		try {
			mailData = jsResult.toJsonString();
		} catch (Exception e) {
			mailData = null;
		}

		return mailData;
	}

	// ==========获得邮件主题===========
	public String getMailTitle(String userId) {
		// Runs the same two queries as getMail, but maps each mail down to only its id, title and
		// receive time.
		MailProxy mailproxy = new MailProxy();
		List<MailInbox> mailList = new ArrayList<MailInbox>();
		List inMailList = new ArrayList();
		String mailData = null;
		int mailcount = 0;
		try {
			mailcount = mailproxy.getMailInboxCount(userId, null, null, null,
					null, null, false, false);
			mailList = mailproxy.getMailInBoxListByUserId(userId, null, false,
					null, null, null, null, false, "receivedate", "desc", 0, 10);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		String[] propertyNames = { "fid", "mailtitle", "receivedate" };
		BeanWrapper beanWrapper = BeanWrapperUtil
				.buildBeanWrapper(propertyNames);
		if (mailList != null && mailList.size() > 0) {
			for (int i = 0; i < mailList.size(); i++) {
				MailInbox mailInbox = mailList.get(i);
				Bean inMail = null;
				try {
					inMail = beanWrapper.getBean("Mail");
					inMail.setString("fid", mailInbox.getFid());
					inMail.setString("mailtitle", mailInbox.getMailtitle());
					// The receive time is sent as formatted text with seconds, so no JSON date
					// format is registered for it.
					inMail.setString("receivedate", CommonUtils.format(
							mailInbox.getReceivedate(), "yyyy-MM-dd HH:mm:ss"));
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				// If getBean or a setter throws, the error is logged and the bean, or null, is
				// still added. The number of rows therefore always matches the number of mails
				// fetched.
				inMailList.add(inMail);
			}
		}
		// 生成Json格式数据
		TableValue mailListValue = new TableValue();
		mailListValue.setDatasetName("mailList");
		mailListValue.setTableDatas(inMailList);
		FormValue formValue = new FormValue();
		formValue.addValue("mailcount", mailcount);
		JsonResult jsResult = new JsonResult();
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(mailListValue);
		try {
			mailData = jsResult.toJsonString();
		} catch (Exception e) {
			mailData = null;
		}

		return mailData;
	}

	// ==========获得未确认的会议===========
	public String getMeet(String userId, HttpServletRequest request) {
		List<MeetBase> meetList = new ArrayList<MeetBase>();
		MeetProxy proxy = new MeetProxy();
		Map<String, MeetRoomBase> roomMap = new HashMap<String, MeetRoomBase>();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid", "fname", "roomId", "roomName", "masterId",
				"masterName", "startDate", "endDate", "state","hasAccessory","ftype"
				,"hasReturn"});
		
		Sort sort = new Sort(request);
		sort.setSortName("startDate");
		sort.setSortType("desc");
		List list = new ArrayList();
		try {
			//获取所有会议室
			List<MeetRoomBase>roomList = proxy.getAllMeetRoomBase(false);
			for (MeetRoomBase meetRoomBase : roomList) {
				roomMap.put(meetRoomBase.getFid(), meetRoomBase);
			}
			int resultCounts = 0;
			// 获得待办会议被通知人的信息
			meetList = proxy.getMyNoAgreeMeetBase(userId, null, CommonUtils.format(new Date(),"yyyy-MM-dd"), null);
			resultCounts = meetList.size();
			for (MeetBase meetBase : meetList) {
				Bean bean = beanWrapper.getBean("publishMeet");
				bean.setString("fid", meetBase.getFid());
				bean.setString("fname", meetBase.getFname());
				bean.setString("roomId", meetBase.getRoomId());
				MeetRoomBase room = roomMap.get(meetBase.getRoomId());
				// A meeting whose room is missing from the map shows an empty room name.
				bean.setString("roomName", room == null ? "" : room.getFname());
				bean.setString("masterId",meetBase.getMasterId());
				// A blank master id gives an empty masterName. Otherwise the name comes from
				// HrCache.
				if (StringUtils.isNotBlank(meetBase.getMasterId())) {
					bean.setString("masterName",HrCache.getInstance().getUser(meetBase.getMasterId()).getFname());
				}else{
					bean.setString("masterName","");
				}
				// 会议状态的转换0开完、1开会中、2未开
				if (Calendar.getInstance().getTime().getTime() > meetBase
						.getEndDate().getTime()) {
					bean.setString("state", "0");
				}
				if (Calendar.getInstance().getTime().getTime() <= meetBase
						.getEndDate().getTime()
						&& Calendar.getInstance().getTime().getTime() >= meetBase
								.getStartDate().getTime()) {
					bean.setString("state", "1");
				}
				if (Calendar.getInstance().getTime().getTime() < meetBase
						.getStartDate().getTime()) {
					bean.setString("state", "2");
				}
				//回执状态的设置
				for (MeetSendUsers	meetSendUsers :meetBase.getMeetsendUsers()) {
					if (StringUtils.equals(userId,meetSendUsers.getUserId() )&& (meetSendUsers.getAnswerDate() == null) ) {
						bean.setString("hasReturn","false");
					}
					if (StringUtils.equals(userId,meetSendUsers.getUserId())&&(meetSendUsers.getAnswerDate() != null)) {
						bean.setString("hasReturn","true");
					}	
				}
				bean.setString("startDate", CommonUtils.format(meetBase
						.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
				bean.setString("endDate", CommonUtils.format(
						meetBase.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
				bean.setString("hasAccessory", String.valueOf(meetBase.isHasAccessory()));
				bean.setString("ftype", String.valueOf(meetBase.getFtype()));
				list.add(bean);
			}
		}  catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// 生成Json数据
		TableValue meetListValue = new TableValue();
		meetListValue.setDatasetName("meetList");
		meetListValue.setTableDatas(list);
		JsonResult jsResult = new JsonResult();
		String meetData = null;
		FormValue formValue = new FormValue();
		// The count is taken from the fetched meeting list rather than from the built rows. It is
		// 0 when the query failed, because meetList keeps its empty initial value.
		formValue.addValue("count", meetList.size());
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(meetListValue);
		try {
			meetData = jsResult.toJsonString();
		} catch (Exception e) {
			meetData = null;
		}
		return meetData;
	}
	
	//获得待参加的会议
	public String getJoinMeet (String userId) {
		List<MeetBase> meetList = new ArrayList<MeetBase>();
		MeetProxy proxy = new MeetProxy();
		Map<String, MeetRoomBase> roomMap = new HashMap<String, MeetRoomBase>();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid", "fname", "roomId", "roomName", "masterId",
						"masterName", "startDate", "endDate", "state","hasAccessory","ftype"
						,"hasReturn"});
		List list = new ArrayList();
		try {
			//获取所有会议室
			List<MeetRoomBase>roomList = proxy.getAllMeetRoomBase(false);
			for (MeetRoomBase meetRoomBase : roomList) {
				roomMap.put(meetRoomBase.getFid(), meetRoomBase);
			}
			int resultCounts = 0;
			//获取当前时间
			String endTime = CommonUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss");
			// 获取待参加的会议
			meetList = proxy.getMyAgreeMeetBase(userId, null,null, endTime);
			resultCounts = meetList.size();
			// The row mapping follows the same rules as getMeet: state from the clock against
			// start and end, and hasReturn from the current user's send-user entry.
			for (MeetBase meetBase : meetList) {
				Bean bean = beanWrapper.getBean("publishMeet");
				bean.setString("fid", meetBase.getFid());
				bean.setString("fname", meetBase.getFname());
				bean.setString("roomId", meetBase.getRoomId());
				bean.setString("roomName", roomMap.get(meetBase.getRoomId()).getFname());
				bean.setString("masterId",meetBase.getMasterId());
				if (StringUtils.isNotBlank(meetBase.getMasterId())) {
					bean.setString("masterName",HrCache.getInstance().getUser(meetBase.getMasterId()).getFname());
				}else{
					bean.setString("masterName","");
				}
				// 会议状态的转换0开完、1开会中、2未开
				if (Calendar.getInstance().getTime().getTime() > meetBase
						.getEndDate().getTime()) {
					bean.setString("state", "0");
				}
				if (Calendar.getInstance().getTime().getTime() <= meetBase
						.getEndDate().getTime()
						&& Calendar.getInstance().getTime().getTime() >= meetBase
								.getStartDate().getTime()) {
					bean.setString("state", "1");
				}
				if (Calendar.getInstance().getTime().getTime() < meetBase
						.getStartDate().getTime()) {
					bean.setString("state", "2");
				}
				//回执状态的设置
				for (MeetSendUsers	meetSendUsers :meetBase.getMeetsendUsers()) {
					if (StringUtils.equals(userId,meetSendUsers.getUserId() )&& (meetSendUsers.getAnswerDate() == null) ) {
						bean.setString("hasReturn","false");
					}
					if (StringUtils.equals(userId,meetSendUsers.getUserId())&&(meetSendUsers.getAnswerDate() != null)) {
						bean.setString("hasReturn","true");
					}	
				}
				bean.setString("startDate", CommonUtils.format(meetBase
						.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
				bean.setString("endDate", CommonUtils.format(
						meetBase.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
				bean.setString("hasAccessory", String.valueOf(meetBase.isHasAccessory()));
				bean.setString("ftype", String.valueOf(meetBase.getFtype()));
				list.add(bean);
			}
		}  catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// 生成Json数据
		TableValue meetListValue = new TableValue();
		meetListValue.setDatasetName("meetList");
		meetListValue.setTableDatas(list);
		JsonResult jsResult = new JsonResult();
		String meetData = null;
		FormValue formValue = new FormValue();
		// The count is the size of the fetched agreed-meeting list. If mapping stops on an
		// exception, the count can be larger than the number of rows returned.
		formValue.addValue("count", meetList.size());
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(meetListValue);
		try {
			meetData = jsResult.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			meetData = null;
		}
		return meetData;
	}

	// ==========获得未回复的会议报告===========
	public String getMeetReport(String userId) {
		// The value "public" is passed as the report type filter to the query below.
		String ftype = "public";
		int startRow = 0;
		Map<String, MeetBase> meetMap = new HashMap<String, MeetBase>();
		Map<String, MeetReportSendUsers> sendUserMap = new HashMap<String, MeetReportSendUsers>();
		List<MeetReportBase> reportList = new ArrayList<MeetReportBase>();
		MeetProxy proxy = new MeetProxy();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid", "meetId", "meetName", "userName", "userId", "sendDate"
				,"ftype","hasAccessory","content","hasReply"});
		List list = new ArrayList();
		try {
			// Every meeting is loaded into a map keyed by fid, so that each report can show the
			// name of its meeting.
			for (MeetBase meetBase : proxy.getAllMeetBase(null, null, null,
					null)) {
				meetMap.put(meetBase.getFid(), meetBase);
			}
			// The current user's receiver records are keyed by report id. The answer-date test
			// further down relies on this map.
			for (MeetReportSendUsers meetReportSendUsers : proxy
					.getReportSendUser(userId)) {
				sendUserMap.put(meetReportSendUsers.getReportId(),
						meetReportSendUsers);
			}
			reportList = proxy.getNoOpenReplyMeetReport2(userId, null, null,
					null,ftype);

			for (MeetReportBase reportBase : reportList) {
				Bean bean = beanWrapper.getBean("draftreport");
				bean.setString("fid", reportBase.getFid());
				bean.setString("meetName", meetMap.get(reportBase.getMeetId())
						.getFname());
				bean.setString("meetId", reportBase.getMeetId());
				// A blank issuer or the literal "admin" both show as "admin". Any other id is
				// resolved through HrCache.
				if (StringUtils.isNotBlank(reportBase.getUserId())
						&& !StringUtils.equals("admin", reportBase.getUserId())) {
					bean.setString("userName", HrCache.getInstance().getUser(
							reportBase.getUserId()).getFname());
				}else{
					bean.setString("userName","admin");
				}
				bean.setString("sendDate", CommonUtils.format(reportBase
						.getSendDate(), "yyyy-MM-dd"));
				bean.setString("userId", reportBase.getUserId());
				bean.setString("ftype", String.valueOf(reportBase.getFtype()));
				bean.setString("hasAccessory", String.valueOf(reportBase.isHasAccessory()));
				// Report content is always sent as an empty string, so the panel never carries
				// report bodies.
				bean.setString("content","");
				// Only reports whose receiver record has no answer date get a row, so the count
				// below is the number of rows kept, not the number of reports fetched.
				if (sendUserMap.get(reportBase.getFid()).getAnswerDate() == null) {
					bean.setString("hasReply", "false");
					list.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// 生成Json数据
		TableValue meetListValue = new TableValue();
		meetListValue.setDatasetName("meetreportList");
		meetListValue.setTableDatas(list);
		JsonResult jsResult = new JsonResult();
		String meetData = null;
		FormValue formValue = new FormValue();
		formValue.addValue("count", list.size());
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(meetListValue);
		try {
			meetData = jsResult.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			meetData = null;
		}
		return meetData;
	}

	// ==========获得便签的总数 ===========
	public String getNote(String userId) {
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		List<NotePaperBase> noteList = new ArrayList<NotePaperBase>();
		String noteData = null;
		int count = 0;
		try {
			// Asks for the user's notes with "0" as the sixth filter argument, in the first window
			// (0, 10).
			noteList = scheduleProxy.getNoteList(null, userId, null, null,
					null, "0", null, 0, 10);

		} catch (Exception e) {
			// On a failed query noteList keeps its empty initial value, so a JSON result with
			// count 0 is still built and returned.
			e.printStackTrace(LogUtil.getErrorStream(log));
			noteData = null;
		}
		// 生成Json数据
		TableValue noteListValue = new TableValue();
		noteListValue.setDatasetName("noteList");
		noteListValue.setTableDatas(noteList);
		JsonResult jsResult = new JsonResult();
		FormValue formValue = new FormValue();
		// The count is the number of rows returned in this window, not a total across all notes.
		formValue.addValue("count", noteList.size());
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(noteListValue);
		try {
			noteData = jsResult.toJsonString();
		} catch (Exception e) {
			noteData = null;
		}
		return noteData;
	}

	// ==========获得我的投票===========
	public String getPoll(String userId, HttpServletRequest request) {
		List<PollBase> pollList = new ArrayList<PollBase>();
		PollProxy proxy = new PollProxy();
		Map<String, PollUser> map = new HashMap<String, PollUser>();
		String pollData = null;
		List polllist = new ArrayList();
		try {
			// Each poll's per-user record is looked up in this map by poll fid to fill isRead,
			// isPolled and isAbstain.
			pollList = proxy.getMyPolls(userId);
			map = proxy.getAllPollUsers(userId);
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"pollId", "pollName", "userName",
					"unitName", "isOver", "issueDate", "autoEnd",
					"pollType", "ftype", "isRead", "isPolled", "isAbstain"
					});
			for (PollBase pollBase : pollList) {
				Bean bean = beanWrapper.getBean("mypolls");
				bean.setString("pollId", pollBase.getFid());
				bean.setString("pollName", pollBase.getFname());

				String isSueUserId = pollBase.getUserId();
				String isSueUserName = "";
				// The issuer shows as "admin" for that literal id, as the HrCache name for any
				// other id, and as "" when the id is blank.
				if (StringUtils.isNotBlank(isSueUserId)) {
					isSueUserName = "admin".equals(isSueUserId) ? "admin"
							: HrCache.getInstance().getUser(isSueUserId)
									.getFname();
				}
				bean.setString("userName", isSueUserName);

				String isSueUnitId = pollBase.getUnitId();
				String isSueUnitName = "";
				if (StringUtils.isNotBlank(isSueUnitId)) {
					isSueUnitName = HrCache.getInstance().getUnit(isSueUnitId)
							.getFname();
				}

				bean.setString("unitName", isSueUnitName);

				// A poll with ftype 4 gets the ended label, and every other ftype gets the
				// not-ended label.
				if (pollBase.getFtype() == 4) {
					bean.setString("isOver", "已结束");
				} else {
					bean.setString("isOver", "未结束");
				}

				// A missing issue date becomes "", so every row has an issueDate string for the
				// sort below.
				if (pollBase.getIssueDate() != null) {
					bean.setString("issueDate", CommonUtils.format(pollBase
							.getIssueDate(), "yyyy-MM-dd"));
				} else {
					bean.setString("issueDate", "");
				}

				bean.setString("autoEnd", pollBase.getAutoEnd().toString());
				bean.setString("pollType", pollBase.getPollType().toString());
				bean.setString("ftype", pollBase.getFtype().toString());
				bean.setString("isRead", map.get(pollBase.getFid()).getIsRead()
						.toString());
				bean
						.setString("isPolled", map.get(pollBase.getFid())
								.getIsPolled().toString());
				bean.setString("isAbstain", map.get(pollBase.getFid())
						.getIsAbstain().toString());
				// Unlike the other panels, this one collects the bean's underlying entity rather
				// than the Bean itself.
				polllist.add(bean.getEntity());
			}
			// The entities are sorted by issueDate descending and cut to the window 0..20. The
			// count below still uses the full pollList, so 35 polls give count 35 with at most 20
			// rows.
			polllist = Sort.sort(polllist, "issueDate", "desc", 0, 20);

			// 生成Json数据
			TableValue pollListValue = new TableValue();
			pollListValue.setDatasetName("pollList");
			pollListValue.setTableDatas(polllist);
			JsonResult jsResult = new JsonResult();
			FormValue formValue = new FormValue();
			formValue.addValue("count", pollList.size());
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(pollListValue);
			try {
				// The wrapper is passed in because the rows are raw entities, so the property
				// definitions come from it.
				pollData = jsResult.toJsonString(beanWrapper);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		return pollData;
	}

	// =======获得公告========
	public String getEbb(String userId, HttpServletRequest request) {
		Session session = E3HibernateUtil.getSession();
		List ebbList = new ArrayList();
		EbbProxy ebbproxy = new EbbProxy();
		try {
			EbbDao ebbDao = new EbbDao(session);
			List<DynaBean> resultList = new ArrayList<DynaBean>();
			// 管理员有权限查看所有公告信息
			userId = StringUtils.equalsIgnoreCase(userId, "admin") ? null : userId;
			resultList = ebbDao.searchEbbBase(userId, null, null, null, null,null, null,
					null, 2);
			String[] propertyNames = {"fid", "fname", "content", "ftype",
					"issueUnit", "hasAccessory", "isDel", "issueUserId",
					"issueDate", "hasRead", "issueUnitName"
					};
			int[] propertyTypes = {1, 1, 1, 2, 1, 5, 5, 1,
					4, 5, 1
					};
			BeanWrapper ebbBeanWrapper = BeanWrapperUtil.buildBeanWrapper(
					propertyNames, propertyTypes);
			HrCache hrCache = HrCache.getInstance();
			for (int i = 0; i < resultList.size(); i++) {
				// Each search result is cast to EbbBase. The issuing unit is then resolved through
				// HrCache to supply its display name.
				EbbBase ebbBase = (EbbBase) resultList.get(i);
				HrUnit issueUnit = hrCache.getUnit(ebbBase.getIssueUnit());
				// 转换成Bean
				Bean bean = ebbBeanWrapper.getBean("ebbBase");
				bean.setString("fid", ebbBase.getFid());
				bean.setString("fname", ebbBase.getFname());
				bean.setInteger("ftype", ebbBase.getFtype());
				bean.setString("issueUnit", ebbBase.getIssueUnit());
				bean.setBoolean("hasAccessory", ebbBase.getHasAccessory());
				bean.setBoolean("isDel", ebbBase.getIsDel());
				bean.setString("issueUserId", ebbBase.getIssueUserId());
				bean.setDate("issueDate", ebbBase.getIssueDate());

				// 设置公告是否已阅标记 -- 只考虑一般用户不考虑管理员
				if (!StringUtils.equalsIgnoreCase(userId, "admin")) {
					EbbReciever ebbReciever = ebbproxy.getEbbReciever(userId,
							ebbBase.getFid());
					// If the user has no receiver record for this bulletin, it is marked as read.
					if(ebbReciever != null){
						bean.setBoolean("hasRead", ebbReciever.getHasRead());
					}else{
						bean.setBoolean("hasRead", true);
					}
				} else {
					bean.setBoolean("hasRead", true);
				}

				// A unit that is not found in HrCache shows as "无".
				bean.setString("issueUnitName", (issueUnit == null) ? "无"
						: issueUnit.getFname());
				ebbList.add(bean.getEntity());
			}
			// The rows are sorted by issueDate descending and cut to the window 0..20. Unlike
			// getPoll, the count is taken after this cut, so it equals the number of rows sent.
			resultList = Sort.sort(ebbList, "issueDate", "desc", 0, 20);

			// 生成Json数据
			TableValue ebbListValue = new TableValue();
			ebbListValue.setDatasetName("ebbList");
			ebbListValue.setTableDatas(resultList);
			JsonResult jsResult = new JsonResult();
			// issueDate in every row is rendered with date and time down to seconds.
			jsResult.addFormatValue("issueDate", "yyyy-MM-dd HH:mm:ss");
			FormValue formValue = new FormValue();
			formValue.addValue("count", resultList.size());

			jsResult.setFormValue(formValue);
			jsResult.addTableValue(ebbListValue);
			try {
				return jsResult.toJsonString(ebbBeanWrapper);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
	}

	// =======获得推荐知识库========
	public String getKnowledge(String userId, HttpServletRequest request) {
		String knowledgedata = null;
		// The sort is set to averagescore descending and passed into the article query, so the
		// highest-rated recommendations come first.
		Sort sort = new Sort(request);
		sort.setSortName("averagescore");
		sort.setSortType("desc");
		KnowledgeProxy proxy = new KnowledgeProxy();
		List<ArticleBase> articlesList = new ArrayList<ArticleBase>();
		int count = 0;
		try {
			// 推荐文章的总数
			count = proxy.getRecommenedArticlesCount(null, userId, null);
			articlesList = proxy.getRecommenedArticles(null, userId, null, 0,
					10, sort);
		} catch (Exception e) {
			// A failure is printed to standard error and is not returned. The JSON is still built
			// from whatever count and list had been set, which is 0 and empty if the first call
			// failed.
			e.printStackTrace();
		}

		// 生成Json数据
		TableValue articlesListValue = new TableValue();
		articlesListValue.setDatasetName("articlesList");
		articlesListValue.setTableDatas(articlesList);
		JsonResult jsResult = new JsonResult();
		FormValue formValue = new FormValue();
		formValue.addValue("count", count);
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(articlesListValue);
		try {
			knowledgedata = jsResult.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		return knowledgedata;
	}

	// ========获得协调事项========
	public String getCoordinator(String userId, HttpServletRequest request) {
		CoordinatorProxy coordinatorProxy = new CoordinatorProxy();
		Sort sort = new Sort(request);
		sort.setSortName("createdate");
		sort.setSortType("desc");
		String Coordinator = null;
		List<CoordinatorBase> coordinatorList = new ArrayList<CoordinatorBase>();
		try {
			// Fetches the user's coordination items with the fixed filter values shown, in the
			// first window (0, 10), ordered by createdate descending.
			coordinatorList = coordinatorProxy.getCoordinatorBaseList(userId,
					"", "0", null, null, "0", 0, 10, sort);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		// 生成Json数据
		TableValue coordinatorListValue = new TableValue();
		coordinatorListValue.setDatasetName("coordinatorList");
		coordinatorListValue.setTableDatas(coordinatorList);
		JsonResult jsResult = new JsonResult();
		FormValue formValue = new FormValue();
		// The count is the size of this window, not a total of all the user's coordination items.
		formValue.addValue("count", coordinatorList.size());
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(coordinatorListValue);
		try {
			Coordinator = jsResult.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		return Coordinator;
	}

	// =======获得日程查询========
	public String getSchedule(String userId) {
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		SimpleDateFormat comparedDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		// Today's date as yyyy-MM-dd is passed as both the start and the end, so the schedule is
		// limited to the current day.
		String todayDateStr = comparedDateFormat.format(new Date());
		String scheduleData = null;
		List<ScheduleBase> scheduleList = new ArrayList<ScheduleBase>();
		try {
			scheduleList = scheduleProxy.getScheduleBaseList(userId, null,
					todayDateStr, todayDateStr, true);
		} catch (Exception e) {
			// A failed query is logged, and an empty schedule with count 0 is still returned as
			// JSON.
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// 生成Json数据
		TableValue scheduleListValue = new TableValue();
		scheduleListValue.setDatasetName("scheduleList");
		scheduleListValue.setTableDatas(scheduleList);
		JsonResult jsResult = new JsonResult();
		FormValue formValue = new FormValue();
		formValue.addValue("count", scheduleList.size());
		jsResult.addTableValue(scheduleListValue);
		jsResult.setFormValue(formValue);
		try {
			scheduleData = jsResult.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		return scheduleData;
	}

	// =======获得周计划========
	public String getWeekPlan(String userId) {

		WeekPlanProxy proxy = new WeekPlanProxy();
		// CommonUtils supplies the first and last day of the current week as strings, and these
		// bound the plan search.
		String startDate = CommonUtils.getFirstDayOfWeek();
		String endDate = CommonUtils.getLastDayOfWeek();
		String weekPlanData = null;
		WeekPlanBase weekPlanBase = null;
		List<WeekPlanBase> weekPlanBaseList = null;
		try {
			weekPlanBaseList = proxy.searchWeekPlanBase(userId, startDate,
					endDate);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		List<WeekPlanList> weekPlanList = null;
		if (weekPlanBaseList != null && weekPlanBaseList.size() > 0) {
			// Only the first plan found for the week is used, and its item list becomes the
			// dataset.
			weekPlanBase = weekPlanBaseList.get(0);
			try {
				weekPlanList = proxy.searchMyWeekPlanList(weekPlanBase
						.getFid());
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}

		// 生成Json数据
		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName("weekPlanList");
		// weekPlanList stays null when there is no plan for the week or when the item lookup
		// fails. In both cases the count becomes 0.
		weekPlanListValue.setTableDatas(weekPlanList);
		JsonResult jsResult = new JsonResult();
		FormValue formValue = new FormValue();
		if (weekPlanList != null) {
			formValue.addValue("count", weekPlanList.size());
		} else {
			formValue.addValue("count", 0);
		}
		jsResult.addTableValue(weekPlanListValue);
		jsResult.setFormValue(formValue);
		try {
			weekPlanData = jsResult.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// A serialization failure here returns an empty string, whereas most other methods
			// return null.
			return "";
		}
		return weekPlanData;
	}
}
