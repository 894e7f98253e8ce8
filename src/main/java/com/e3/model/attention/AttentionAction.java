/*
 * Serves a user's reminder feed through Struts dispatch: listing, stepping to the next or previous
 * reminder, polling for new ones, and deleting. Every handler writes its JSON or status directly
 * to the response and returns no forward. Listing merges stored reminders from AttentionProxy with
 * reminders built on the fly from recent inbox mail and from meetings about to start. It then
 * turns them into Beans through the private converters and serializes them as a table. Polling
 * checks the same three sources in order but only reports whether any exists. Single-reminder
 * reads and deletes act only when the reminder's owner matches the requesting user.
 */
package com.e3.model.attention;

import com.e3.Constants;
import com.e3.json.JsonResult;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.knowledge.KnowledgeProxy;
import com.e3.model.mail.MailProxy;
import com.e3.model.meet.MeetProxy;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.KnowledgeCatalogRights;
import com.e3.orm.e3.MailInbox;
import com.e3.orm.e3.MeetBase;
import com.e3.orm.e3.MeetSendUsers;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;
import com.e3.utils.SysUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class AttentionAction extends DispatchAction {
	
	/**
	 * Stack traces from the handlers are printed into this log through LogUtil.getErrorStream.
	 */
	private static final Log log = LogFactory.getLog(AttentionAction.class);
	
	//将AttentionBase对象转化为Bean对象
	private Bean AttentionBaseToBean(AttentionBase attention)throws Exception{
		// Builds one Bean with the eleven reminder properties and no ispower column; next and
		// previous use it to return a single reminder. Text fields pass through
		// SysUtil.processSpecialWordsInContent, fid and relativeId are copied as they are, and
		// sendername is looked up from senderid.
		Bean bean = null;
		// 属性名称
		String[] propertyNames = { "fid", "title", "messagetype", "userid", "senderid", "sendername",
				"senddate", "memo", "relativeId", "content", "url" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		try {
			bean = beanWrapper.getBean("attention");
		} catch (Exception e) {
			throw e;
		}
		bean.setString("fid", attention.getFid());
		bean.setString("title", SysUtil.processSpecialWordsInContent(attention.getTitle()));
		bean.setString("messagetype", SysUtil.processSpecialWordsInContent(attention.getMessagetype()));
		bean.setString("userid", SysUtil.processSpecialWordsInContent(attention.getUserid()));
		bean.setString("senderid", SysUtil.processSpecialWordsInContent(attention.getSenderid()));
		bean.setString("sendername", SysUtil.getCurrentUserName(attention.getSenderid()));
		// A null or unformattable send date is swallowed, leaving senddate as an empty string
		// instead of failing the whole conversion.
		String dateStr = "";
		try{
			Date currentAttentionSendDate = attention.getSenddate();
			dateStr = CommonUtils.format(currentAttentionSendDate, Constants.simpleDateFormate[1]);
		}catch(Exception e){}
		bean.setString("senddate", dateStr);
		bean.setString("memo", SysUtil.processSpecialWordsInContent(attention.getMemo()));
		bean.setString("relativeId", attention.getRelativeId());
		bean.setString("content", SysUtil.processSpecialWordsInContent(attention.getContent()));
		bean.setString("url", SysUtil.processSpecialWordsInContent(attention.getUrl()));
		return bean;
	}
	
	//将AttentionBase结果集转化为Bean结果对象
	private List<Bean> AttentionBaseListToBeanList(List<AttentionBase> attentions) throws Exception {
		// Applies the same mapping as the single-reminder converter, plus an ispower column. One
		// wrapper is built and reused to create a Bean per reminder, and the output order follows
		// the input list.
		List<Bean> resultList = new ArrayList<Bean>();
		// 属性名称
		String[] propertyNames = { "fid", "title", "messagetype", "userid", "senderid", "sendername",
				"senddate", "memo", "relativeId", "content", "url", "ispower"};//增加知识库知识权限判断参数
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		for(AttentionBase attentionBase : attentions){
			Bean bean = null;
			try {
				bean = beanWrapper.getBean("attention");
			} catch (Exception e) {
				throw e;
			}
			bean.setString("fid", attentionBase.getFid());
			bean.setString("title", SysUtil.processSpecialWordsInContent(attentionBase.getTitle()));
			bean.setString("messagetype", SysUtil.processSpecialWordsInContent(attentionBase.getMessagetype()));
			bean.setString("userid", SysUtil.processSpecialWordsInContent(attentionBase.getUserid()));
			bean.setString("senderid", SysUtil.processSpecialWordsInContent(attentionBase.getSenderid()));
			bean.setString("sendername", SysUtil.getCurrentUserName(attentionBase.getSenderid()));
			String dateStr = "";
			try{
				Date currentAttentionSendDate = attentionBase.getSenddate();
				dateStr = CommonUtils.format(currentAttentionSendDate, Constants.simpleDateFormate[1]);
			}catch(Exception e){}
			bean.setString("senddate", dateStr);
			bean.setString("memo", SysUtil.processSpecialWordsInContent(attentionBase.getMemo()));
			bean.setString("relativeId", attentionBase.getRelativeId());
			bean.setString("content", SysUtil.processSpecialWordsInContent(attentionBase.getContent()));
			bean.setString("url", SysUtil.processSpecialWordsInContent(attentionBase.getUrl()));
			
			//判断知识权限
			if("13".equals(attentionBase.getMessagetype())){
				// Type 13 reminders get ispower set to 1 only when a catalog-rights record exists
				// for the related id, the reminder's user and flag 1; otherwise ispower stays
				// unset. A failure in that lookup is printed, and the Bean is still added.
				KnowledgeProxy proxy = new KnowledgeProxy();
				try {
					KnowledgeCatalogRights kr = proxy.searchCatalogRights(attentionBase.getRelativeId(),
							attentionBase.getUserid(),
							1);
					//存在知识查看权限
					if(kr != null){
						bean.setString("ispower", "1");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			resultList.add(bean);
		}
		return resultList;
	}

	public ActionForward getAttentionList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		String title = request.getParameter("title");
		String messagetype = request.getParameter("messagetype");
		String senderid = request.getParameter("senderid");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String memo = request.getParameter("memo");
		String content = request.getParameter("content");
		String page = request.getParameter("page");
		String rows = request.getParameter("rows");
		// Paging example: page=3 and rows=20 give startRow = (3-1)*20 = 40 and maxRow = 20. An
		// unparsable rows value is logged and the default of 20 is kept; without page the query
		// starts at row 0.
		int startRow = 0 ;
		int maxRow = 20;
		if (StringUtils.isNotBlank(rows)) {
			try {
				maxRow = Integer.parseInt(rows);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		String userid = RequestUtil.getUserId(request);
		// Without a logged-in user id, nothing is queried and nothing is written to the response.
		if(StringUtils.isNotEmpty(userid)){
			try {
				AttentionProxy attentionProxy = new AttentionProxy();
				List<AttentionBase> attentions = new ArrayList<AttentionBase>();
				// Both date bounds are passed as null to the stored-reminder query; the request's
				// startDate is used only for the mail and meeting windows below.
				List<AttentionBase> attentionsDB = attentionProxy.getAttentionList(title,messagetype,
						userid,senderid,null,null,memo,content,startRow,maxRow);
				if(attentionsDB != null && attentionsDB.size()>0){
					attentions.addAll(attentionsDB);
				}
				//获取当前未处理的邮件通知信息
				Calendar Cal=Calendar.getInstance(); 
	    		// Cal is shifted cumulatively, so these steps must stay in order. With startDate
	    		// 10:00:00 the mail window is 10:00:00 to 10:00:30. Adding 10 minutes gives
	    		// endTime 10:10:30, and stepping back 30 seconds gives meetStartTime 10:10:00.
	    		// Meetings starting in that 30-second slice ten minutes ahead are therefore picked
	    		// up.
	    		Cal.setTime(CommonUtils.string2Date(startDate, "yyyy-MM-dd HH:mm:ss"));
	    		Cal.add(Calendar.SECOND, 30);
				MailProxy mailProxy = new MailProxy();
				List<MailInbox> listInbox = mailProxy.getSectionMailInBoxListByUserId(userid, null, null, null, 
						startDate, CommonUtils.format(Cal.getTime(), "yyyy-MM-dd HH:mm:ss"), null, null, null, null, null, null);
				if(listInbox != null && listInbox.size()>0){
					List<AttentionBase> attentionsMail = new ArrayList<AttentionBase>();
					for(MailInbox mi : listInbox){
						// Each mail in the window becomes a transient reminder of type 6 with a
						// random fid. Its memo holds the first 200 characters of the body's plain
						// text, and relativeId points at the inbox record; it is only added to the
						// response list.
						AttentionBase attention = new AttentionBase();
						attention.setFid(UUID.randomUUID().toString());
						attention.setTitle("外部邮件："+mi.getMailtitle());
						attention.setSenddate(mi.getReceivedate());
						attention.setMessagetype("6");//message_type == 6
						attention.setMemo(StringUtils.substring(CommonUtils.getHtmlToText(mi.getMailcontent()), 0, 200));
						attention.setContent(mi.getMailcontent());
						attention.setRelativeId(mi.getFid());
						attention.setSenderid(mi.getFrommail());
						attention.setUserid(mi.getUserid());
						attention.setUrl("");
						attentionsMail.add(attention);
					}
					attentions.addAll(attentionsMail);
				}
				//获取当前即将开始的会议通知
				MeetProxy meet = new MeetProxy();
	    		Cal.add(Calendar.MINUTE, 10);//提前十分钟接收会议通知
	    		Date endTime = Cal.getTime();
	    		Cal.add(Calendar.SECOND, -30);
	    		Date meetStartTime = Cal.getTime();
				List<MeetBase> listMeet = meet.getMySectionMeetBase(null, null, CommonUtils.format(meetStartTime, "yyyy-MM-dd HH:mm:ss"),
						CommonUtils.format(endTime, "yyyy-MM-dd HH:mm:ss"));
				//是否需要短信提示
				if(listMeet != null && listMeet.size()>0){
					List<AttentionBase> attentionsMeet = new ArrayList<AttentionBase>();
					for(MeetBase mb : listMeet){
						// For each meeting, only send-user rows for the current user produce a
						// type 17 reminder. That reminder is dated now, names the meeting's
						// creator as sender, and has the meeting memo trimmed to 200 plain-text
						// characters.
						List<MeetSendUsers> meetSendUsers = meet.getMeetSendUsersByMeetId(mb.getFid());
						//判断是否需要发送信息
						List<AttentionBase> smsAttentions = new ArrayList<AttentionBase>();
						for(MeetSendUsers ms : meetSendUsers){
							AttentionBase attention = new AttentionBase();
							if(!ms.getUserId().equals(userid)){
								continue;
							}else{
								attention.setFid(java.util.UUID.randomUUID().toString());
								attention.setTitle("会议提醒：" + mb.getFname());// 标题
								attention.setSenddate(new Date());
								attention.setMessagetype("17");// 17 会议
								attention.setMemo(StringUtils.substring(CommonUtils.getHtmlToText(mb.getMemo()),0,200));// 摘取会议介绍前200字
								attention.setContent(mb.getMemo());// 会议介绍
								attention.setRelativeId(mb.getFid());// 会议ID
								attention.setSenderid(mb.getBuildUserId());// 会议创建者ID
								attention.setUserid(ms.getUserId());// 选中的接收人ID
								attention.setUrl("");
								//添加到Web list
								attentionsMeet.add(attention);
								//短信：处理要发送的短信
								smsAttentions.add(attention);
							}
						}
						//短信：发送Message短信
						if(smsAttentions != null && smsAttentions.size()>0){
							// This meeting's reminders for the user are also passed to sendSms, so
							// every listing call that finds the meeting in its window triggers
							// that send.
							attentionProxy.sendSms(smsAttentions);
						}
					}
					if(attentionsMeet != null && attentionsMeet.size()>0){
						attentions.addAll(attentionsMeet);
					}
				}
				// The merged list is ordered stored reminders first, then mail, then meetings. It
				// is converted and serialized as dataset attentionList, with senddate formatted to
				// the second.
				TableValue formListValue = new TableValue();
				formListValue.setDatasetName("attentionList");
				formListValue.setTableDatas(AttentionBaseListToBeanList(attentions));
				JsonResult jsResult = new JsonResult();
				jsResult.addFormatValue("senddate", "yyyy-MM-dd HH:mm:ss");
				jsResult.addTableValue(formListValue);
				// A serialization failure writes only the failed status. Any earlier failure is
				// caught by the outer handler, which also records an operation-log entry.
				try {
					String data = jsResult.toJsonString();
					ResponseUtil.write(response, data);
				} catch (Exception e) {
					ResponseUtil.writeFailed(response);
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				//日志
				OperateLogManager.addOperation(request, "在线用户获取Web提醒异常", false, 24);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}
	
	public ActionForward getNextAttention(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) {
		//当前显示的提醒的fid
		String fid = request.getParameter("fid");
		try{
			AttentionBase attention = null;
			AttentionBase nextAttention = null;
			AttentionProxy attentionProxy = new AttentionProxy();
			// The current reminder is looked up by fid, and the next one is fetched only when it
			// belongs to the requesting user. A missing fid, an unknown reminder or a different
			// owner all fall through to the warninfo reply.
			if(StringUtils.isNotEmpty(fid)){
				//获取当前提醒的基本信息
				attention = attentionProxy.getAttentionById(fid);
				if(attention != null && attention.getUserid() != null && attention.getUserid().equals(RequestUtil.getUserId(request))){
					//获取下一条
					nextAttention = attentionProxy.getNextAttention(attention);
				}
			}
			// 获取下一提醒的信息
			if(nextAttention != null){
				// The property text from dynaBeanToJson is wrapped in braces to form the single
				// reply object.
				Bean bean = AttentionBaseToBean(nextAttention);
				StringBuffer sb = new StringBuffer();
				sb.append("{").append(JsonUtil.dynaBeanToJson(bean)).append("}");
				ResponseUtil.write(response,sb.toString());
			}else{
				ResponseUtil.write(response,"{warninfo:'没有【下一条】提醒记录。'}");
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			//日志
			OperateLogManager.addOperation(request, "读取【下一条】Web提醒异常", false, 24);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	} 
	
	public ActionForward getPreAttention(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) {
		//当前显示的提醒的fid
		String fid = request.getParameter("fid");
		try{
			AttentionBase attention = null;
			AttentionBase preAttention = null;
			AttentionProxy attentionProxy = new AttentionProxy();
			// Mirrors getNextAttention: the same ownership check guards getPreAttention, and the
			// same two reply shapes are used.
			if(StringUtils.isNotEmpty(fid)){
				//获取当前提醒的基本信息
				attention = attentionProxy.getAttentionById(fid);
				if(attention != null && attention.getUserid() != null && attention.getUserid().equals(RequestUtil.getUserId(request))){
					//获取上一条
					preAttention = attentionProxy.getPreAttention(attention);
				}
			}
			// 获取上一提醒的信息
			if(preAttention != null){
				Bean bean = AttentionBaseToBean(preAttention);
				StringBuffer sb = new StringBuffer();
				sb.append("{").append(JsonUtil.dynaBeanToJson(bean)).append("}");
				ResponseUtil.write(response,sb.toString());
			}else{
				ResponseUtil.write(response,"{warninfo:'没有【上一条】提醒记录。'}");
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			//日志
			OperateLogManager.addOperation(request, "读取【上一条】Web提醒异常", false, 24);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	} 
	//检测当前最新提醒 只返回最新记录标识
	public ActionForward getCurAttention(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		//由前台取得当前客户端时间
		String startDate = request.getParameter("startDate");
		try{
			// 获取当前最新的提醒信息
			AttentionBase attention = null;
			AttentionProxy attentionProxy = new AttentionProxy();
			String userid = RequestUtil.getUserId(request);
			// A null, empty or blank user id ends the request with nothing written.
			if(!StringUtils.isNotEmpty(userid) || !StringUtils.isNotBlank(userid)){
				//无用户信息
				return null;
			}
			// Sources are checked in order, and the first hit answers success. The order is a
			// stored current reminder, then mail in the 30-second window after startDate, then a
			// meeting in the slice ten minutes ahead that lists this user. No reminder content is
			// returned.
			attention = attentionProxy.getCurAttention(null, userid, null);
			if(attention != null ){
				ResponseUtil.writeSuccess(response);
				return null;
			}else{
				//获取当前未处理的邮件通知信息
				Calendar Cal=Calendar.getInstance(); 
	    		Cal.setTime(CommonUtils.string2Date(startDate, "yyyy-MM-dd HH:mm:ss"));
	    		Cal.add(Calendar.SECOND, 30);
				List<MailInbox> listInbox = null;
				MailProxy mailProxy = new MailProxy();
				listInbox = mailProxy.getSectionMailInBoxListByUserId(userid, null, null, null, 
						startDate, CommonUtils.format(Cal.getTime(), "yyyy-MM-dd HH:mm:ss"), null, null, null, null, null, null);
				if(listInbox != null && listInbox.size()>0){
					ResponseUtil.writeSuccess(response);
					return null;
				}
				//获取当前即将开始的会议通知
				MeetProxy meet = new MeetProxy();
	    		// Uses the same cumulative window arithmetic as getAttentionList: startDate
	    		// 10:00:00 gives a meeting window of 10:10:00 to 10:10:30.
	    		Cal.add(Calendar.MINUTE, 10);//提前十分钟接收会议通知
	    		Date endTime = Cal.getTime();
	    		Cal.add(Calendar.SECOND, -30);
	    		Date meetStartTime = Cal.getTime();
				List<MeetBase> listMeet = meet.getMySectionMeetBase(null, null, CommonUtils.format(meetStartTime, "yyyy-MM-dd HH:mm:ss"),
						CommonUtils.format(endTime, "yyyy-MM-dd HH:mm:ss"));
				if(listMeet != null && listMeet.size()>0){
					for(MeetBase mb : listMeet){
						List<MeetSendUsers> meetSendUsers = meet.getMeetSendUsersByMeetId(mb.getFid());
						for(MeetSendUsers ms : meetSendUsers){
							if(!ms.getUserId().equals(userid)){
								continue;
							}else{
								ResponseUtil.writeSuccess(response);
								return null;
							}
						}
					}
				}
				// Reached only when all three sources came up empty.
				ResponseUtil.write(response, "{warninfo:'没有最新的提醒记录。'}");
			}
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			//日志
			OperateLogManager.addOperation(request, "读取当前Web提醒异常", false, 24);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	} 
	
	public ActionForward deleteAllAttention(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		// Removes every reminder of the logged-in user; with no user id, nothing is deleted and
		// nothing is written.
		String userid = RequestUtil.getUserId(request);
		if(StringUtils.isNotEmpty(userid)){
			AttentionProxy attentionProxy = new AttentionProxy();
			try {
				attentionProxy.deleteUserAttention(userid);
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}
	
	public ActionForward deleteAttention(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		String attentionId = request.getParameter("attentionId");
		if(StringUtils.isNotEmpty(attentionId)){
			AttentionProxy attentionProxy = new AttentionProxy();
			try {
				AttentionBase attention = attentionProxy.getAttentionById(attentionId);
				String userid = RequestUtil.getUserId(request);
				boolean bl = false;
				// Deletion happens only when the reminder exists and its userid equals the
				// requester's. Otherwise, or when deleteAttention reports false, the failed status
				// is written. An empty attentionId gets no reply at all.
				if(attention != null && StringUtils.isNotEmpty(userid) && userid.equals(attention.getUserid())){
					bl = attentionProxy.deleteAttention(attentionId);
				}
				if(bl){
					ResponseUtil.writeSuccess(response);
				}else{
					ResponseUtil.writeFailed(response);
				}
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}

}
