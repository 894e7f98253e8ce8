/*
 * Struts dispatch action that serves internal mail, schedule events, attachment upload and
 * download, and workflow approval steps over plain HTTP parameters. Each public method reads its
 * request parameters and calls the proxy objects (InMailProxy, UploadProxy, WorkflowProxy,
 * ScheduleProxy and others). It then either sets request attributes and forwards to a named view,
 * or writes a short result or an XML/JSON body to the response and returns null. In most actions
 * the acting user's id comes from the "tid" parameter. Mail send, reply and delete paths update a
 * search index through searchHandler, which reads the involved users back through getMailUserIds,
 * so it must run after the mail is stored. The answer, forward, mail-forward, deliver and restart
 * actions stop with "hasAnswered" when the owner record was already answered, and rebuild the
 * workflow graph from the stored XML.
 */
package com.e3.model.spark;

import com.e3.Constants;
import com.e3.config.ServerConfig;
import com.e3.json.JsonResult;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.model.inmail.InMailProxy;
import com.e3.model.manager.UploadProxy;
import com.e3.model.relatefile.RelateFileProxy;
import com.e3.model.schedule.ScheduleProxy;
import com.e3.model.t.T6FlowProxy;
import com.e3.model.t.T6VoucherProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.FileBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserT6;
import com.e3.orm.e3.InMailAffixation;
import com.e3.orm.e3.InMailBase;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.InMailOutVolver;
import com.e3.orm.e3.ScheduleBase;
import com.e3.orm.e3.T6Param;
import com.e3.orm.e3.VoucherCallback;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfInstanceAddition;
import com.e3.orm.e3.WfInstanceNode;
import com.e3.orm.e3.WfInstanceOwner;
import com.e3.orm.e3.WfInstanceOwnerAddition;
import com.e3.orm.e3.WfInstanceOwnerFeedback;
import com.e3.orm.e3.WfModule;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.SearchDocInfo;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;
import com.e3.workflow.WorkflowUtils;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowInstance;
import com.e3.workflow.base.WorkflowModule;
import com.e3.workflow.base.WorkflowNode;
import com.e3.workflow.engineer.WorkflowEngineer;
import com.e3.workflow.engineer.WorkflowFactory;
import com.e3.workflow.node.WorkNode;
import com.e3.workflow.node.WorkNodeParam;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * DispatchAction calls the public method whose name matches the request parameter configured on
 * the action mapping, so each such method keeps the standard execute signature and may be reached
 * directly by URL.
 */
public class SparkAction extends DispatchAction {

	/**
	 * Shared static logger; stack traces are routed into it through LogUtil.getErrorStream(log)
	 * rather than standard error, except in the XML writers and a few T6 checks that print
	 * directly.
	 */
	private static final Log log = LogFactory.getLog(SparkAction.class);
	
	/**
	 * Prepares the compose page for a new mail addressed to the given users; on any exception the
	 * forward stays "error".
	 */
	public ActionForward newSparkMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String userIds = request.getParameter("userIds");
		String tid = request.getParameter("tid");
		log.debug("开始处理spark mail ");
		try {
			// A fresh id is handed to the page; saveOrSendInMail later looks up attachments by the
			// fid it receives, so this id is what ties uploaded files to the new mail.
			String fid = UUID.randomUUID().toString();
			request.setAttribute("fid", fid);
			// userIds is split on commas and each id is resolved through HrCache; for "u1,u2" two
			// lookups give "Ann,Bob,". A null userIds, or an id the cache returns null for, throws
			// here and the catch leaves the "error" forward.
			String[] userIdArray = userIds.split(",");
			StringBuffer userNames = new StringBuffer();
			for (String userId : userIdArray) {
				HrUser hrUser=HrCache.getInstance().getUser(userId);
				userNames.append(hrUser.getFname()).append(",");
			}
			// Drops the trailing comma appended after the last name, so "Ann,Bob," becomes
			// "Ann,Bob"; the length check keeps an empty buffer from going negative.
			if (userNames.length()>0) {
				userNames.setLength(userNames.length()-1);
			}
			
			request.setAttribute("userIds", userIds);
			request.setAttribute("userNames", userNames.toString());
			request.setAttribute("tid", tid);
			returnUrl = "newSparkMail";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		
		log.debug("returnUrl : "+returnUrl);
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Builds one InMailBase from the form and either stores it as a draft or sends it, then writes
	 * success or failure directly to the response; no view is forwarded to.
	 */
	public ActionForward saveOrSendInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		// 获取用户传入的属性
		String fid = request.getParameter("fid");
		// 保存或是发送
		String status = request.getParameter("status");
		// Boolean flags arrive as strings and are turned into values with new Boolean(String),
		// which is true only for "true" in any letter case; a missing parameter or any other text
		// means false.
		String isAloneReceiever = request.getParameter("isAloneReceiever");
		String isSaveOutVolver = request.getParameter("isSaveOutVolver");
		String isImportant = request.getParameter("isImportant");
		String recieveFlag = request.getParameter("recieveFlag");
		String onTimeSend = request.getParameter("onTimeSend");
		// 定时发送时间
		String onTime = request.getParameter("onTime");
		// 附件以";"为分隔符
		String affixationIds = request.getParameter("affixationIds");
		// 回复时传入父ID
		String parentId = request.getParameter("parentId");
		String sourceId = request.getParameter("sourceId");
		// 收件人
		String recieverIds = request.getParameter("recieverIds");
		String recieverNames = request.getParameter("recieverNames");
		// 抄送
		String copyRecieverIds = request.getParameter("copyRecieverIds");
		String copyRecieverNames = request.getParameter("copyRecieverNames");
		// 密送
		String secretRecieverIds = request.getParameter("secretRecieverIds");
		String secretRecieverNames = request.getParameter("secretRecieverNames");
		// isSendSms follows the same rule: only "true" (any case) enables it, and it is used only
		// when status is "2".
		Boolean isSendSms = new Boolean(request.getParameter("isSendSms"));
		String ftitle = request.getParameter("ftitle");
		String content = request.getParameter("content");
		// 当前用户id
		String userId = request.getParameter("tid");
		// The client address is recorded with every operation log entry written by this action.
		String requestIp=request.getRemoteAddr();
		//设置定时发送时间
		Date dOnTime=new Date();
		// When timed sending is off the send time is null; otherwise onTime is parsed with the
		// pattern yyyy-MM-dd HH:mm, so a value must look like that pattern for the timed send to
		// carry a time.
		if(!new Boolean(onTimeSend)) {
			dOnTime=null;
		} else {
			dOnTime=CommonUtils.string2Date(onTime,"yyyy-MM-dd HH:mm");
		}
		
		// 根据参数 初始化内部信对象。
		InMailBase inMailBase = new InMailBase(fid, ftitle, content, userId, 
				recieverIds, recieverNames, copyRecieverIds, copyRecieverNames, 
				secretRecieverIds, secretRecieverNames, null,null, false, 
				new Boolean(isSaveOutVolver), // 是否保存在发件箱
				new Boolean(isImportant), // 是否重要邮件
				new Boolean(recieveFlag), // 接收回执
				new Date(), // 保存时间
				new Boolean(onTimeSend),  // 是否定时发送
				dOnTime, false, content);
		
		// 是否分封发送。 true则分封发送。
		if ( new Boolean(isAloneReceiever) ) {
			// Separate sending: the to, copy and secret lists are cleared and only the original
			// to-list is moved into the acids/acnames fields, which createSourceInVolverInMailHtml
			// later checks to show each reader only themselves as recipient. Copy and secret
			// recipients are not carried over.
			inMailBase.setRecieverIds(null);
			inMailBase.setRecieverNames(null);
			inMailBase.setBcids(null);
			inMailBase.setBcnames(null);
			inMailBase.setCcids(null);
			inMailBase.setCcnames(null);
			inMailBase.setAcids(recieverIds);
			inMailBase.setAcnames(recieverNames);
		}
		
		try {
			UploadProxy uploadProxy = new UploadProxy();
			InMailProxy inMailProxy = new InMailProxy();
			// hasAccessory is set when any attachment was uploaded under this fid; searchHandler
			// relies on this flag to add the files to the search document.
			List<AccessoryBase> accessoryList = uploadProxy.getAccessorys(fid);
			if( accessoryList != null && accessoryList.size() > 0 ) {
				inMailBase.setHasAccessory(true);
			}

			// 处理附件替换
			if( StringUtils.isNotEmpty(affixationIds) ) {
				// 格式：{附件id}:{附件类型}；
				String[] affixArray = StringUtils.split(affixationIds, ";");
				// affixationIds is a ";"-separated list of "id:type" pairs, for example
				// "a1:1;b2:2" gives one outbox and one inbox reference. Types other than "1" or
				// "2" are skipped; an entry without ":" leaves affixParam with one element, so
				// reading index 1 throws and the whole request fails.
				for( int i = 0; i < affixArray.length; i++ ) {
					String[] affixParam = StringUtils.split(affixArray[i], ":");
					// 传入的附件类型为：1时表为【发件箱】的ID，2时表【收件箱】
					if( StringUtils.equalsIgnoreCase(affixParam[1], "1") ) {
						InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(affixParam[0]);
						// Only mails from the sender's own outbox may be attached; a record
						// belonging to someone else is skipped silently rather than failing the
						// request.
						if( !StringUtils.equals(userId, outVolver.getUserId()) ) {
							continue;
						}
						// The affixation record gets its own new id, points to this mail's fid,
						// and stores the referenced mail's title and record id with type 1 for an
						// outbox record.
						InMailAffixation inMailAffix = new InMailAffixation(UUID.randomUUID().toString(),
								fid,outVolver.getInMailBase().getFtitle(), outVolver.getFid(), 1, false);
						inMailBase.addInMailAffixationSet(inMailAffix);
					} else if ( StringUtils.equalsIgnoreCase(affixParam[1], "2")  ) {
						InMailInVolver inVolver = inMailProxy.getInMailInVolverById(affixParam[0]);
						// Same ownership rule for inbox records: the reference is kept only when
						// the current user is the receiver, and it is stored with type 2.
						if( !StringUtils.equals(userId, inVolver.getRecieverId()) ) {
							continue;
						}
						InMailAffixation inMailAffix = new InMailAffixation(UUID.randomUUID().toString(),
								fid, inVolver.getInMailBase().getFtitle(), inVolver.getFid(), 2, false);
						inMailBase.addInMailAffixationSet(inMailAffix);
					}
				}
			}
			// 判断是发送还是保存
			if ( StringUtils.equalsIgnoreCase(status, "0") || StringUtils.equalsIgnoreCase(status, "1") ) {
				// 保存邮件
				inMailBase.setIsDraft(true);
				// Status "0" and "1" both store the mail as a draft; every other value, including
				// a missing status, takes the send branch.
				inMailProxy.saveInMail(inMailBase);
				// 添加操作日志
				OperateLogManager.addOperation(userId,requestIp,"保存邮件到草稿箱："+ftitle, true, 7);
			} else	{
				// 发送邮件
				inMailBase.setIsDraft(false);
				// sourceId and parentId are passed through unchanged from the request; for a
				// brand-new mail they are whatever the page sent, possibly null.
				inMailProxy.sendNewInMail(inMailBase, sourceId, parentId);
				OperateLogManager.addOperation(userId,requestIp,"发送邮件到收件箱："+ftitle, true, 7);
				// Indexing runs after sendNewInMail because getMailUserIds reads the stored inbox
				// and outbox records; an indexing failure is only logged and the send still
				// reports success.
				try {
					searchHandler(inMailBase,1);
				} catch (Exception e) {
					log.error("邮件建立索引失败!");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				// 是否发送短信
				if( StringUtils.equalsIgnoreCase(status, "2") ) {
					// Only status "2" sends the attention notice, with isSendSms deciding the SMS
					// part; other send statuses deliver the mail without a notice.
					inMailProxy.sendAttention(inMailBase, isSendSms);		
				}
			} 
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			// Any exception after the mail object is built writes a failure and logs a failed
			// entry with the send wording, even when the draft branch was taken.
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(userId,requestIp,"发送邮件到收件箱："+ftitle, false, 7);
		}
		
		// The result has already been written to the response, so the returned forward is only a
		// formality.
		return mapping.findForward(null);
	}
	
	/**
	 * Pushes one mail into the search index: operate is 1 after send or reply and 2 after a soft
	 * delete. Attachment and submit failures are logged and rethrown, and every caller catches
	 * them so the mail operation itself is not undone.
	 */
	private void searchHandler(InMailBase inMailBase,int operate) throws Exception{
		log.debug("process userIds");
		// The list of users allowed to see the document is read back from stored recipient
		// records, which is why this must be called after the mail was saved.
		List<String> userIds=getMailUserIds(inMailBase);
		// The sender's display name is resolved through HrCache; a sender the cache does not know
		// would throw here and abort indexing.
		SearchDocInfo docInfo=new SearchDocInfo("inmail",inMailBase.getFid(),false,operate,inMailBase.getFtitle(),
				HrCache.getInstance().getUser(inMailBase.getSender()).getFname(),inMailBase.getSaveTime(),inMailBase.getContent(),userIds);
		// Attachments are added under the mail fid only when hasAccessory was set by the caller,
		// so mails without that flag are indexed as text only.
		if(inMailBase.getHasAccessory()){
			try{
				docInfo.addAccessory(inMailBase.getFid());
			} catch (Exception e){
				log.error("邮件附件保存错误");
				throw e;
			}
		}
		// submit is the step that actually sends the document; a failure is logged with its own
		// message before being rethrown.
		try{
			docInfo.submit();
		} catch (Exception e){
			log.error("邮件检索建立错误");
			throw e;
		}
		
	}
	
	/**
	 * Case-insensitive membership test that ignores null entries; for the array [".exe", null] and
	 * the value ".EXE" it returns true. It backs the forbidden-suffix check in uploadFile.
	 */
	private static boolean containsIgnoreCase(Object[] array, String value) {
		for (Object item : array) {
			if (item != null && StringUtils.equalsIgnoreCase(item.toString(), value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects every inbox receiver id first, then every outbox owner id, for the mail's fid;
	 * duplicates are kept, so a sender who is also a receiver appears twice. Exceptions are
	 * rethrown unchanged.
	 */
	private List<String> getMailUserIds(InMailBase inMailBase)throws Exception{
		List<String> userIds = new ArrayList<String>();
		InMailProxy proxy = new InMailProxy();
		try {
			// A null list from either query would throw in the for-each and reach the caller as an
			// indexing failure.
			List<InMailInVolver> inMailInVolverList = proxy.getInMailInVolverByMailId(inMailBase.getFid());
			for (InMailInVolver inVolver : inMailInVolverList) {
				userIds.add(inVolver.getRecieverId());
			}
			List<InMailOutVolver> inMailOutVolverList = proxy.getInMailOutVolverByMailId(inMailBase.getFid());
			for (InMailOutVolver outVolver : inMailOutVolverList) {
				userIds.add(outVolver.getUserId());
			}
		} catch (Exception e) {
			throw e;
		}
		return userIds;
	}

	
	/**...................................................................................................**/
	/**............................................日程安排Action.........................................**/
	/**...................................................................................................**/
	
	/**
	 * spark显示日程安排
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showSparkScheduler(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		// Only echoes userId and selfFlag into the request for the scheduler page; the event data
		// itself is produced by actionSchedulerDispatcher.
		String returnUrl = "error";
		log.debug("开始处理spark Scheduler ");
		String userId;
		try {
			userId = request.getParameter("userId");
			String selfFlag   = request.getParameter("selfFlag");
			request.setAttribute("userId",userId);
			request.setAttribute("selfFlag",selfFlag);
			returnUrl="showSparkScheduler";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
        log.debug("returnUrl : "+returnUrl);
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 日程安排数据交换
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward actionSchedulerDispatcher(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// ids is read only to build the fallback reply below; it plays no part in loading events.
		String userid = request.getParameter("userId");
		String ids = request.getParameter("ids");
		String strselfFlag = request.getParameter("selfFlag");
		String type = "";
		// Fallback document with a noModify action that echoes ids as both sid and tid; it is
		// written only when the try block throws before the event listing is produced.
		String callBackData = "<data><action type='noModify' sid='" + ids + "' tid='" + ids + "' ></action></data>";
		try {
			Boolean selfFlag = new Boolean(true);
			boolean editing = false;
			// selfFlag becomes true only for "true" in any case; a missing parameter throws here,
			// which sends the fallback noModify reply instead of events.
			if (strselfFlag.equalsIgnoreCase("true")) {
				selfFlag=true;
			} else {
				selfFlag=false;
			}
			// editing is set false just above and never changed, so the event listing always runs
			// once the flag is parsed.
			if (!editing) {
				showEventsCallBackData(userid, selfFlag,request,response);
			}
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "日程数据处理,操作类型【"+ type+"】异常", false, 14);
			e.printStackTrace(LogUtil.getErrorStream(log));
			updateCallBack(callBackData,response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 输出日程回调数据
	 * @param data
	 * @param http_response
	 */
	protected void updateCallBack(String data, HttpServletResponse http_response) {
		// Response is reset first so any earlier output and headers are dropped; reset throws
		// IllegalStateException if the response was already committed. The body is an XML
		// declaration followed by the given data.
		String encoding = "utf-8";
		http_response.reset();
		http_response.addHeader("Content-type", "text/xml;charset='utf-8'");
		http_response.setCharacterEncoding(encoding);
		// The refresh header asks the browser to reload the page after 5 seconds; only this
		// fallback writer sets it.
		http_response.setHeader("refresh", "5");
		try {
			Writer out = http_response.getWriter();
			out.write("<?xml version='1.0' encoding='"+encoding+"' ?>");
			out.write(data);
			out.close();
			http_response.flushBuffer();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 日程对象 转化为xml文档传输
	 * @param userId 用户ID
	 * @param selfFlag 是点自己日程
	 * @param http_request
	 * @param http_response
	 */
	private void showEventsCallBackData(String userId, Boolean selfFlag,HttpServletRequest http_request, HttpServletResponse http_response){
		
		// Range and type filters are passed to the proxy exactly as received; no parsing or
		// validation happens here.
		String startTime=http_request.getParameter("startTime");
		String endTime=http_request.getParameter("endTime");
		String ftypes=http_request.getParameter("ftypes");
		
		List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		try {
			List<ScheduleBase> scheduleBaseRecordList  = scheduleProxy.getScheduleBaseList(userId, ftypes, startTime, endTime, selfFlag);
			// A null or failed query leaves the empty list, so the client still receives a
			// well-formed "<data></data>" document.
			if(scheduleBaseRecordList!=null){
				scheduleBaseList = scheduleBaseRecordList;
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		String result = "";
		try {
			// Building and writing share one try block; if building fails nothing is written and
			// the client gets an empty response.
			result = showScheduleDataToXml(scheduleBaseList);
			outputScheduleDataAsXml(result,http_response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	/**
	 * 向页面输出XML数据
	 * @param data
	 * @param http_response
	 */
	protected void outputScheduleDataAsXml(String data,HttpServletResponse http_response) {
		// Same writer as updateCallBack without the refresh header; it resets the response, so it
		// must run before anything else is written.
		String encoding = "utf-8";
		http_response.reset();
		http_response.addHeader("Content-type", "text/xml;charset='"+encoding+"'");
		http_response.setCharacterEncoding(encoding);
		try {
			Writer out = http_response.getWriter();
			out.write("<?xml version='1.0' encoding='"+encoding+"' ?>");
			out.write(data);
			out.close();
			http_response.flushBuffer();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * 日程安排显示日程信息
	 * @param scheduleBaseList
	 * @return
	 */
	private String showScheduleDataToXml(List<ScheduleBase> scheduleBaseList){
		// Produces the scheduler XML: one event element per schedule with its fid as id and every
		// text field wrapped in CDATA; an empty list yields "<data></data>".
		StringBuffer resultData = new StringBuffer();
		// SimpleDateFormat is not thread-safe, so a new instance per call keeps concurrent
		// requests apart; dates are written as yyyy-MM-dd HH:mm.
		SimpleDateFormat  scheduleDateXmlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		resultData.append("<data>");
		if(scheduleBaseList!=null&&scheduleBaseList.size()>0){
			Iterator<ScheduleBase> scheduleIter = scheduleBaseList.iterator();
			while(scheduleIter.hasNext()){
				ScheduleBase scheduleBase = scheduleIter.next();
				// Each event is built in its own try, so an exception on one schedule is logged
				// and the loop moves on to the next.
				try{
					String startDateStr="";
					String endDateStr="";
					try{
						Date startDate = scheduleBase.getStartDate();
						Date endDate = scheduleBase.getEndDate();
						if(startDate!=null){
							startDateStr = scheduleDateXmlFormat.format(startDate);
						}
						if(endDate!=null){
							endDateStr = scheduleDateXmlFormat.format(endDate);
						}
					}catch(Exception e){}
					resultData.append("<event ");
					// Values are joined by string concatenation, so a null getter result appears
					// as the text "null" inside the element; a missing start or end date appears
					// as empty CDATA.
					resultData.append(" id='"+scheduleBase.getFid()+"'>");
					resultData.append("<start_date><![CDATA["+startDateStr+"]]></start_date>");
					resultData.append("<end_date><![CDATA["+endDateStr+"]]></end_date>");
					resultData.append("<text><![CDATA["+scheduleBase.getFname()+"]]></text>");
					resultData.append("<details><![CDATA["+scheduleBase.getFmemo()+"]]></details>");
					resultData.append("<isShared><![CDATA["+scheduleBase.getIsShared()+"]]></isShared>");
					resultData.append("<hasAccessory><![CDATA["+scheduleBase.getHasAccessory()+"]]></hasAccessory>");
					resultData.append("<userId><![CDATA["+scheduleBase.getUserId()+"]]></userId>");
					resultData.append("<isFinished><![CDATA["+scheduleBase.getIsFinished()+"]]></isFinished>");
					resultData.append("<ftype><![CDATA["+scheduleBase.getFtype()+"]]></ftype>");
					resultData.append("</event>");
				}catch(Exception e){
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
		}
		resultData.append("</data>");
		return resultData.toString();
	}
	
	/**
	 * 上传附件
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward uploadFile(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		// Stores every file part of a multipart request on disk under a random name and records
		// one AccessoryBase per file. All files of one request share a single accessory id, which
		// is returned as "success,<id>"; rejections are returned as "failed,<reason>". Returning
		// null makes Struts do no forward.
		String relateId = request.getParameter("relateId");
		DateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd");
		String today = dateFormate.format(new Date());
		// Files go into one folder per day named yyyy-MM-dd under the upload directory; the
		// relative form of the same path is what gets stored in the database.
		String savePath = ServerConfig.HOMEPATH+ServerConfig.UPLOADDIR+today+File.separator;	//上传文件的存储目录，便于管理
		String relativePath=ServerConfig.UPLOADDIR+today+File.separator;	//上传文件的存储相对目录
		File saveDir = new File(savePath);	//保存文件目录
		log.debug(savePath);
		log.debug(request.getParameter("relateId"));
		// mkdirs also creates missing parent folders; its result is not checked, so a failure
		// shows up later when the file is written.
		if (!saveDir.exists()) {
			saveDir.mkdirs();	//新建文件夹
		}
		
		//使用Apache文件上传组件处理文件上传
		DiskFileItemFactory fac = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(fac);
		upload.setHeaderEncoding("utf-8");
		
		//解析页面的附加信息，获取相关的关联表单ID
		List fileList = null;
		try {
			// A parse failure returns null without writing a response body.
			fileList=upload.parseRequest(request);
		} catch (FileUploadException ex) {
			ex.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		Iterator<FileItem> it = fileList.iterator();
		String name = "";
		String extName = "";
		// One id for the whole request: every AccessoryBase saved below gets this same fid, and it
		// is the id returned to the client.
		String accessoryId = UUID.randomUUID().toString();
		while (it.hasNext()) {
			FileItem item = it.next();
			// 从表单字段中读取关联ID
			if(StringUtils.isEmpty(relateId) && StringUtils.equalsIgnoreCase("relateId", item.getFieldName())){
				try {
					relateId = item.getString("GBK");
				} catch (UnsupportedEncodingException e) {
				}
			}
			// From here on only real file parts are handled; plain form fields stop at the
			// relateId check above.
			if (!item.isFormField()) {
				name = item.getName();	//获取上传文件的名称
				long size = item.getSize();
				String type = item.getContentType();
				log.debug(size + " " + type);
				
				// A file input left empty arrives with an empty name and is skipped without
				// affecting the other parts.
				if (name == null || name.trim().equals(""))
					continue;	
				
				//判断文件是否为上传限制大小
				if(ServerConfig.UPLOADSIZELIMIT>0 && size/1024000 >ServerConfig.UPLOADSIZELIMIT){
					// The limit is in MB and the size is divided by 1024000 with integer division:
					// with a limit of 4, 5,000,000 bytes gives 4 and passes, 5,200,000 gives 5 and
					// is rejected. A limit of zero or less disables the check; files already saved
					// earlier in the request stay stored.
					ResponseUtil.write(response, "failed,上传文件大小超过"+ServerConfig.UPLOADSIZELIMIT+"M，无法上传");
					return null;
				}
				//判断文件是否为上传限制后缀
				if(name.lastIndexOf(".")>=0){
					// The suffix includes the dot and comes from the last dot, so "report.tar.gz"
					// gives ".gz"; a null suffix list disables the check.
					extName = name.substring(name.lastIndexOf("."));
					if(ServerConfig.UPLOADSUFFIXLIMIT !=null && containsIgnoreCase(ServerConfig.UPLOADSUFFIXLIMIT, extName)){
						ResponseUtil.write(response, "failed,上传文件后缀为"+extName+"，属于受限文件，无法上传");
						return null;
					}
				}
				//获取上传文件存储的物理地址
				File file = null;
				// Random names are drawn until one does not exist in today's folder; name now
				// holds the stored name, and the original name is read again from the item below.
				do {
					name = UUID.randomUUID().toString();
					file = new File(savePath + name + extName);
				} while (file.exists());
				File saveFile = new File(savePath + name + extName);

				//记录文件信息到数据库中
				AccessoryBase accessory = new AccessoryBase();
				accessory.setFid(accessoryId);
				// The path is stored relative to HOMEPATH; downloadFile prefixes HOMEPATH when the
				// stored path does not exist as given.
				accessory.setFilePath(relativePath+name+extName);
				log.debug("accessory size : "+item.getSize());
				//格式化文件的大小
				long byteSize = item.getSize();
				BigDecimal fileSize = null;
				String measuring = "";
				// Size is shown in MB from 1,048,576 bytes upward, otherwise in KB, rounded
				// half-up to two decimals: 1,572,864 bytes gives "1.50MB", 1536 bytes gives
				// "1.50KB", and 0 bytes gives "0.00KB".
				if( byteSize >= 1024 * 1024 ) {
					double f =  byteSize * 1.0  / (1024 * 1024);
					fileSize = new BigDecimal(f);
					measuring = "MB";
				} else {
					double f =  byteSize * 1.0 / 1024;
					fileSize = new BigDecimal(f);
					measuring = "KB";
				}
				fileSize = fileSize.setScale(2, BigDecimal.ROUND_HALF_UP);
				accessory.setFsize(fileSize + measuring);
				accessory.setLogicName(item.getName());
				accessory.setRealName(file.getName());
				accessory.setRelateId(relateId);
				accessory.setSuffix(extName);
				accessory.setIsDel(false);
				
				UploadProxy proxy = new UploadProxy();
				try {
					// The file is written before its record is saved; if either step fails the
					// request answers failed and stops, while files saved for earlier parts stay
					// in place.
					item.write(saveFile);
					log.debug("file realname : "+accessory.getRealName());
					log.debug("file logicname : "+accessory.getLogicName());
					proxy.saveAccessory(accessory);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					ResponseUtil.writeFailed(response);
					return null;
				}
				
			}
		}
		
		// Success is also written when the request contained no file part, in which case the
		// returned id has no records behind it.
		ResponseUtil.write(response, "success,"+accessoryId);
		return null;
	}

	/**
	 * 删除附件<br>
	 * 标志删除
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return mapping
	 */
	public ActionForward removeFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Marks the attachment deleted and then updates its relation tag by the same id; an
		// exception from either call reports failure, and the first call's effect is not reversed
		// here.
		String accessoryId = request.getParameter("accessoryId");
		UploadProxy uploadProxy = new UploadProxy();
		try {
			uploadProxy.delAccessoryById(accessoryId);
			uploadProxy.updateRelateTag(accessoryId);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}
	/**
	 * 文件下载
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward downloadFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Streams one stored attachment under its original name; the response is reset first so
		// only file data is sent.
		String accessoryId = request.getParameter("accessoryId");
		try {
            response.reset();

			UploadProxy uploadProxy = new UploadProxy();
			AccessoryBase accessory = uploadProxy.getAccessoryById(accessoryId);
			// 获取文件名及存储路径
			String destFileName = accessory.getLogicName();
			String sourceFilePathName = accessory.getFilePath();
			// 根据存储路径创建文件。
			File file = new File((sourceFilePathName));
			// The stored path is tried as given first and then with HOMEPATH in front, matching
			// the relative paths written by uploadFile; if neither exists the method returns with
			// an empty body.
			if(!file.exists()) {
				sourceFilePathName=ServerConfig.HOMEPATH+sourceFilePathName;
				file = new File((sourceFilePathName));
				if(!file.exists()) {
					return null;
				}
			}
			ResponseUtil.downloadFile(response, file, destFileName);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	/**...................................................................................................**/
	/**...............................................End....................................................**/
	/**...................................................................................................**/


	
	/**...................................................................................................**/
	/**............................................工作流Action...........................................**/
	/**...................................................................................................**/
	
	/**
	 * 转到spark上传附件页面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward sparkupload(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response){
		// Passes the fid through to the upload page so uploads are related to the same record.
		String returnUrl = "error";
		log.debug("开始处理sparkupload ");
		try {
			String fid = request.getParameter("fid");
			request.setAttribute("fid", fid);
			returnUrl = "sparkupload";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		
		log.debug("returnUrl : "+returnUrl);
		return mapping.findForward(returnUrl);
	}

	
	/**
	 * 转到公文处理主页面，显示公文详细信息
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toWorkflowManager(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
         
		// Gathers everything the approval page shows for one owner record: the owner and its
		// addition, the workflow instance and its addition, attachments and related files, the
		// module caption, and the parsed workflow graph. Any exception leaves the "error" forward.
		String returnUrl = "error";
		String ownerId = request.getParameter("ownerId");
		String tid = request.getParameter("tid");
		WorkflowProxy proxy = new WorkflowProxy();
		UploadProxy uploadProxy = new UploadProxy();
		RelateFileProxy relateFileProxy = new RelateFileProxy();
		try {
			// 得到待办单对象。
			WfInstanceOwner currOwner = proxy.getWfInstanceOwnerById(ownerId);
			//根据ID获取附加表
			WfInstanceOwnerAddition currOwnerAddition = proxy.getWfInstanceOwnerAddition(currOwner.getFid());
			// 得到所处流程工单对象。
			WfInstance wfInstance = proxy.getWfInstanceById(currOwner.getWfId());
			// 添加 附加表的信息
			WfInstanceAddition  wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(currOwner.getWfId());
			// 获取附件集合
			List<AccessoryBase> acceList = uploadProxy.getAccessorys(currOwner.getWfId());
			// Instance-level attachments and related files are keyed by the workflow id, while the
			// per-owner ones gathered below are keyed by each owner's fid.
			List<FileBase> relateFileList = relateFileProxy.getRelateFile(currOwner.getWfId());
			// 获取流程模板
			WfModule wfModule = proxy.getWfModuleById(wfInstance.getModuleId());
			// 处理流程图数据
			WorkflowInstance instance = new WorkflowInstance();
			// 设置xml
			instance.parseXml(wfInstance.getWfxml());
			// 设置工作流实例
			instance.setWfInstance(wfInstance);
			// 根据起点搜索所有流程中所有相关的待办单
			Map<String, List<WfInstanceOwner>> ownerMap 
							= new HashMap<String, List<WfInstanceOwner>>();
			
			// 获取开始节点
			WorkflowNode initorNode =  instance.getInitorNode();
			// 得到流程图中所有待办单使用节点分组
			searchWfInstanceOwnerByNode(initorNode, instance.getNodes(), ownerMap);

			
			// ownerMap is filled before this by walking the graph from the start node, giving one
			// owner list per reachable node id.
			List<WfAnswer> wfAnswerList = proxy.getWfAnswer();
			
			// 得到流程图中所有待办单的辅助对象Map，key是待办单ID值是待办单辅助对象
			Map<String, List<WfInstanceOwnerFeedback>> onwerFeedbackMap = new HashMap<String, List<WfInstanceOwnerFeedback>>();
			Map<String, List<FileBase>> onwerRelateFileMap = new HashMap<String, List<FileBase>>();
			Map<String, List<AccessoryBase>> onwerAccessoryMap = new HashMap<String, List<AccessoryBase>>();
			Map<String, WfInstanceOwnerAddition> ownerAdditionMap = new HashMap<String, WfInstanceOwnerAddition>();
			
			// Every owner of the instance gets an addition entry. The current owner gets the
			// addition loaded at the start; all others also get feedback, attachment and
			// related-file entries, which the current owner does not get in these maps.
			List<WfInstanceOwner> ownerList = proxy.getWfInstanceOwnerByWfId(currOwner.getWfId());
			for( WfInstanceOwner wfOwner : ownerList ) {
				WfInstanceOwnerAddition ownerAddition =  proxy.getWfInstanceOwnerAddition(wfOwner.getFid());
				// The match is made on the addition's owner id; a null addition for any owner
				// throws here and the page falls back to "error".
				if( StringUtils.equalsIgnoreCase(currOwner.getFid(), ownerAddition.getOwnerId()) ) {
					ownerAdditionMap.put(wfOwner.getFid(), currOwnerAddition);
				} else {
					ownerAdditionMap.put(wfOwner.getFid(), ownerAddition);
					List<WfInstanceOwnerFeedback> feedbackList = proxy.searchOwnerFeedback(wfOwner.getFid());
					// Feedback is stored only when the list is non-empty, so an owner with no
					// feedback has no key in the map.
					if( feedbackList != null && feedbackList.size() > 0 ) {
						onwerFeedbackMap.put(wfOwner.getFid(), feedbackList);
					}
					List<AccessoryBase> onwerAccessoryList = uploadProxy.getAccessorys(wfOwner.getFid());
					onwerAccessoryMap.put(wfOwner.getFid(), onwerAccessoryList);
					List<FileBase> onwerRelateFileList = relateFileProxy.getRelateFile(wfOwner.getFid());
					onwerRelateFileMap.put(wfOwner.getFid(), onwerRelateFileList);
				}
			}
			
			// 获取流程图中节点__的工作流实例对象
			Map<String, WfInstanceNode> wfNodeMap = new HashMap<String, WfInstanceNode>();
			// Node records are looked up for every node id in the parsed graph; ids without a
			// stored record are left out of the map.
			for( String nodeId : instance.getNodes().keySet() ) {
				WfInstanceNode wfNode = proxy.getWfInstanceNodeByNodeId(nodeId);
				if( wfNode != null ) {
					wfNodeMap.put(nodeId, wfNode);
				}
			}
			
			// 判断当前页面是否有功能函数
			WorkNode node = (WorkNode)instance.getNode(currOwner.getNodeId());
			// The current node is cast to WorkNode, so a node of another type throws
			// ClassCastException and the page falls back to "error".
			if(StringUtils.isNotBlank(node.getActionFunction())) {
				request.setAttribute("actionFunction", node.getActionFunction());
				log.debug("当前页面有凭证动作："+node.getActionFunction());
			} else {
				log.debug("当前页面无凭证动作");
			}
			// 处理节点返回
			request.setAttribute("wfCaption", wfModule.getCaption());
			request.setAttribute("instance", instance);
			request.setAttribute("relateFileList", relateFileList);
			request.setAttribute("acceList", acceList);
			request.setAttribute("ownerAdditionMap", ownerAdditionMap);
			request.setAttribute("ownerMap", ownerMap);
			request.setAttribute("wfNodeMap", wfNodeMap);
			request.setAttribute("ownerFeedbackMap", onwerFeedbackMap);
			request.setAttribute("wfAnswerList", wfAnswerList);
			request.setAttribute("currOwner", currOwner);
			request.setAttribute("wfInstance", wfInstance);
			request.setAttribute("wfInstanceAddition", wfInstanceAddition);
			request.setAttribute("onwerRelateFileMap", onwerRelateFileMap);
			request.setAttribute("onwerAccessoryMap", onwerAccessoryMap);
			request.setAttribute("tid", tid);
			
			// isNotify is true only when the addition exists and its flag is set; a missing
			// addition or a null flag both give false.
			if( currOwnerAddition != null && currOwnerAddition.getIsNotify() != null && currOwnerAddition.getIsNotify() ) {
				request.setAttribute("isNotify", true);
			} else {
				request.setAttribute("isNotify", false);
			}
			// 已经审批通过
			if( ((WorkNode)instance.getNode(currOwner.getNodeId())).getWorkPassed() ) {
				// The attribute is set only when the node has passed; otherwise it is absent
				// rather than "false".
				request.setAttribute("isWorkPassed", "true");
			}
			returnUrl = "toSparkWorkflowManager";		
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 对节点分析并输出<br>
	 * 同一级为一个节点分组
	 * @param node 当前操作的节点
	 * @param nodeMap 所有的节点
	 * @param ownerMap 按节点分组的待办单
	 */
	private void searchWfInstanceOwnerByNode(WorkflowNode node, Map<String, WorkflowNode> nodeMap, 
				Map<String, List<WfInstanceOwner>> ownerMap) throws Exception {
		
		// Depth-first walk over the instance's next-node ids: each id present in nodeMap gets its
		// owner list and is walked in turn, while ids missing from the map are skipped with their
		// whole branch.
		WorkflowProxy proxy = new WorkflowProxy();
		List<String> nextNodeIds = node.getInstanceNextNodeIds();
		
		try {
			// A node reachable by two paths is queried and stored again; put replaces the earlier
			// list with the same query result.
			for(String nextNodeId : nextNodeIds) {
				WorkflowNode nextNode = nodeMap.get(nextNodeId);
				if( nextNode != null ) {
					List<WfInstanceOwner> ownerList = proxy.getWfInstanceOwnerByNodeId(nextNodeId);
					ownerMap.put(nextNodeId, ownerList);
					this.searchWfInstanceOwnerByNode(nextNode, nodeMap, ownerMap);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 回复公文动作
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward workflowAnswer(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Records an approval answer. It rejects owners already answered, optionally sets the
		// attention flag, then runs the node action through the workflow engineer. Only when
		// execution succeeds does it notify users, record the answer, send further notices and
		// save related archives.
		String userId = request.getParameter("tid");
		String answerChief = request.getParameter("answerChief");
		String answerContent = request.getParameter("answerContent");
		String relateIds = request.getParameter("relateIds");
		String relateNames = request.getParameter("relateNames");
		boolean isAgree = Boolean.parseBoolean(request.getParameter("isAgree"));
		String ownerId = request.getParameter("ownerId");
		String wfId = request.getParameter("wfId");
		boolean isAttention = Boolean.parseBoolean(request.getParameter("isAttention"));
		String userIp = request.getRemoteAddr();
		WorkflowProxy proxy = new WorkflowProxy();
		WfInstance wfInstance = null;
		WfInstanceOwner owner =null;
		try {
			owner = proxy.getWfInstanceOwnerById(ownerId);
			// Checking hasAnswered first makes a repeated submit report "hasAnswered" instead of
			// running the node action a second time.
			if(owner.getHasAnswered()) {
				ResponseUtil.write(response, "hasAnswered");
				return null;				
			}
			wfInstance = proxy.getWfInstanceById(wfId);
			
			// 更新关注消息标记
			WfInstanceOwnerAddition ownerAddition = proxy.getWfInstanceOwnerAddition(owner.getFid());
			// The attention flag is only ever switched on here; an isAttention of false leaves the
			// stored value untouched.
			if( isAttention ) {
				ownerAddition.setIsAttention(isAttention);
				proxy.updateObject(ownerAddition);
			}

		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		// 设置回复参数
		WorkNodeParam param = new WorkNodeParam();
		param.setAgree(isAgree);
		param.setAnswerChief(answerChief);
		param.setAnswerContent(answerContent);
		param.setUserId(userId);
		param.setOwnerId(ownerId);
		// The node id comes from the stored owner record, not from the request, so the answer
		// always applies to the owner's own node.
		param.setNodeId(owner.getNodeId());
		
		// 对公文的操作
		WorkflowEngineer engineer =WorkflowFactory.getInstance().getDefaultEngineer();
		WfInstanceNode node = null;
		try {
			Document wfXmlDoc = DocumentHelper.parseText(wfInstance.getWfxml());
			WorkflowInstance instance = new WorkflowInstance();
			instance.parseXml(wfXmlDoc);
			instance.setWfInstance(wfInstance);		
			instance.setEngineer(engineer);

			engineer.setWorkflowInstance(instance);
			node = proxy.getWfInstanceNodeByNodeId(owner.getNodeId());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		WorkflowNode workflowNode = engineer.getWorkflowInstance().getNode(owner.getNodeId());
		NodeResult result =null;
		
		try {
			// The node action receives the status from the stored WfInstanceNode record; a missing
			// record throws here, logs a failed operation and answers failed.
			result = engineer.processNodeAction(workflowNode, node.getNodeStatus(), param);
			OperateLogManager.addOperation(userId, userIp, "回复工作流", true, 19);
		} catch (Exception e) {
			OperateLogManager.addOperation(userId, userIp, "回复工作流", false, 19);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		// The follow-up steps below each have their own try, so a failure in one is logged while
		// the response still reports success.
		if(result.getExecStatus()) {
			try {
				proxy.notifyUser(wfInstance, owner, userId);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			try {
				//更新关注的回复内容
				owner.setAnswerContent(answerContent);
				proxy.answerAttention(wfInstance,owner, userId);			
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			// 如果回复同意，需要检查流程是否相关涉及后续操作
			try {
				if( isAgree ) {
					// The node record is reloaded because processNodeAction may have changed its
					// status; notices are sent only when the new status is not 3.
					node = proxy.getWfInstanceNodeByNodeId(owner.getNodeId());
					if( node.getNodeStatus().intValue() != 3 ) {
						proxy.sendAttention(wfInstance,userId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

			//更新相关档案
			String[] relateIdArray = StringUtils.split(relateIds, ",");
			String[] relateNameArray = StringUtils.split(relateNames, ",");
			if( relateIdArray != null && relateIdArray.length > 0 ) {
				List<FileBase> relateList = new ArrayList<FileBase>();
				for( int i = 0; i < relateIdArray.length ; i++ ) {
					//【档案ID】_【档案类型】：表明是哪个关联档案
					String relateId = StringUtils.split(relateIdArray[i], "_")[0];
					String relateType = StringUtils.split(relateIdArray[i], "_")[1];
					String relateName = (relateNameArray != null && i < relateNameArray.length) ? relateNameArray[i] : "";
					// 封装实体
					FileBase relateFile = new FileBase();
					relateFile.setFid(UUID.randomUUID().toString());
					relateFile.setFileName(relateName);
					// Related files are keyed by the owner id; toWorkflowManager reads them back
					// per owner fid to build its related-file map.
					relateFile.setRefid(ownerId);
					relateFile.setFileType(Integer.parseInt(relateType));
					relateFile.setFileId(relateId);
					relateList.add(relateFile);
				}
				try {
					proxy.batchSaveObj(relateList);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
			
			ResponseUtil.writeSuccess(response);
		} else {
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}

	/**
	 * 转发功能
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward workflowForward(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Forwards the workflow to other users by creating a new owner record at the given node
		// for each target, with an addition marked as transmitted, and then sends each new owner
		// an attention message.
		String wfId = request.getParameter("wfId");
		String ownerId = request.getParameter("ownerId");
		String forwardContext = request.getParameter("forwardContent");
		String toUserId = request.getParameter("toUserId");
		String userId = request.getParameter("tid");
		String nodeId = request.getParameter("nodeId");
		String userIp = request.getRemoteAddr();
		WorkflowProxy proxy = new WorkflowProxy();

		WfInstanceOwner owner = null;
		WfInstance wfInstance = null;
		WorkflowNode node = null;
		try {
			owner = proxy.getWfInstanceOwnerById(ownerId);
			if(owner.getHasAnswered()) {
				ResponseUtil.write(response, "hasAnswered");
				return null;				
			}
			wfInstance = proxy.getWfInstanceById(wfId);
			// 获取原有待办
			WorkflowInstance instance = new WorkflowInstance();
			instance.parseXml(wfInstance.getWfxml());
			node = instance.getNode(nodeId);	
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		// 产生多个转发待办单。
		List<WfInstanceOwner> ownerList = new ArrayList<WfInstanceOwner>();
		List<WfInstanceOwnerAddition> ownerAdditionList = new ArrayList<WfInstanceOwnerAddition>();
		// Targets are comma-separated; the forwarding user is skipped, so "u1,u2,me" sent by "me"
		// creates two owners. Duplicate ids are not removed.
		String[] toUserIds = StringUtils.split(toUserId, ",");
		for( String toUserIdStr : toUserIds ) {
			if( !StringUtils.equals(toUserIdStr, userId) ) {
				WfInstanceOwner forwardOwner = new WfInstanceOwner();
				forwardOwner.setFid(UUID.randomUUID().toString());
				forwardOwner.setWfId(wfId);
				forwardOwner.setUserId(toUserIdStr);
				forwardOwner.setRecieveDate(new Date());
				forwardOwner.setNodeStatus(0);
				// The node comes from the request's nodeId and must be a WorkNode because of the
				// cast below; the limit date is computed by WorkflowUtils.getWorkDay from now and
				// that node's answer date setting.
				forwardOwner.setNodeId(nodeId);
				// 设置待办的截止日期
				forwardOwner.setLimitDate(
						WorkflowUtils.getWorkDay(new Date(), 
								((WorkNode)node).getAnswerDate()));	
				// New owners start unfinished and unanswered with answer type 1, matching the
				// values workflowDeliver sets on a delivered owner.
				forwardOwner.setIsfinished(false);
				forwardOwner.setAnswerType(1);
				forwardOwner.setHasAnswered(false);

				// 设置附加表内容
				WfInstanceOwnerAddition forwardOwnerAddition = new WfInstanceOwnerAddition();
				forwardOwnerAddition.setFid(UUID.randomUUID().toString());
				forwardOwnerAddition.setOwnerId(forwardOwner.getFid());
				forwardOwnerAddition.setTransmitDate(new Date());
				forwardOwnerAddition.setTransmitMemo(forwardContext);
				forwardOwnerAddition.setTransmitUserId(userId);
				forwardOwnerAddition.setIsTransmit(true);
				forwardOwnerAddition.setIsAttention(false);
				forwardOwnerAddition.setIsPassed(false);
				forwardOwnerAddition.setIsRestart(false);
				forwardOwnerAddition.setIsAuthorize(false);
				
				
				ownerList.add(forwardOwner);
				ownerAdditionList.add(forwardOwnerAddition);
			}
		}
		
		// 执行转发动作
		try {
			// Owners and additions are saved together first; if the attention step after it fails,
			// the response reports failure although the new owners were already stored.
			proxy.forwardWorkflow(ownerList, ownerAdditionList);
			
			AttentionProxy attentionProxy = new AttentionProxy();
			
			String userName=HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname();
			// Only this second assignment, the forwarding user's name, reaches the memo; the
			// creator lookup on the line before still runs first.
			userName=HrCache.getInstance().getUser(userId).getFname();
			List<AttentionBase> attentionList=new ArrayList<AttentionBase>();
			for(WfInstanceOwner forwardOwner:ownerList){
				String title = "流程："+wfInstance.getFname();
				String memo = "";
				if(StringUtils.isBlank(forwardContext)) {
					memo = userName+"给您转发了一个流程，无转发意见";
				} else {
					// The memo uses a text version of the forward note, while the note itself is
					// stored as the message content.
					memo = userName+"给您转发了一个流程，转发意见为："+CommonUtils.getHtmlToText(forwardContext);
				}
				String content = wfInstance.getContent();
				// The link opens toWorkflowManager for the newly created owner id, so each
				// recipient lands on their own owner record.
				String url="/workflow.do?op=toWorkflowManager" +
						"&wfId="+wfId+"&ownerId="+forwardOwner.getFid();
				//创建attentionBase
				AttentionBase attentionBase=new AttentionBase();
				attentionBase.setFid(UUID.randomUUID().toString());
				attentionBase.setSenddate(new Date());
				attentionBase.setUserid(forwardOwner.getUserId());
				attentionBase.setSenderid(userId);
				attentionBase.setTitle(title);
				attentionBase.setMemo(memo);
				attentionBase.setContent(forwardContext);
				attentionBase.setUrl(url);
				attentionBase.setMessagetype("1");
				attentionBase.setRelativeId(wfInstance.getFid());
				attentionList.add(attentionBase);
			}
			attentionProxy.sendAttention(attentionList);
			
			OperateLogManager.addOperation(userId, userIp, "转发工作流", true, 19);
			ResponseUtil.writeSuccess(response);
			return null;
		} catch (Exception e) {
			OperateLogManager.addOperation(userId, userIp, "转发工作流", false, 19);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}
	/**
	 * 以邮件的方式转发spark工作流
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward workflowMailForward(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 公文实例ID。
		String wfId = request.getParameter("wfId");
		// 当前公文待办单实例ID。
		String ownerId = request.getParameter("ownerId");
		// 邮件转发附言
		String mailForwardContent = request.getParameter("mailForwardContent");
		// 转发给的人
		String toUserId = request.getParameter("toUserId");
		// 用户ID
		String userId = request.getParameter("tid");
		// 获取IP
		String userIp = request.getRemoteAddr();
		
		// Mails the workflow to the given users through mailForwardWorkflow after the same
		// hasAnswered check; no owner records are created.
		WorkflowProxy proxy = new WorkflowProxy();
		WfInstance wfInstance = null;
		WfInstanceOwner owner = null;
		try {
			owner = proxy.getWfInstanceOwnerById(ownerId);
			if(owner.getHasAnswered()) {
				ResponseUtil.write(response, "hasAnswered");
				return null;				
			}
			wfInstance = proxy.getWfInstanceById(wfId);			
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		// A null toUserId yields a null array, which is passed to the proxy as is.
		String[] toUserIds = StringUtils.split(toUserId, ",");
		try {
			// 以邮件的方式发送spark工作流
			proxy.mailForwardWorkflow(wfInstance,mailForwardContent,userId,toUserIds);
			
			// 操作日志
			OperateLogManager.addOperation(userId, userIp, "邮件转发工作流", true, 19);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(userId, userIp, "邮件转发工作流", false, 19);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}



	/**
	 * 转交功能【将待办单转交给他人】
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward workflowDeliver(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Hands the same owner record to another user instead of creating a new one: the owner's
		// user, receive date and status are reset, its addition is marked as passed, and the new
		// holder gets an attention message.
		String wfId = request.getParameter("wfId");
		String deliverContent = request.getParameter("deliverContent");
		String userId = request.getParameter("tid"); // 正在转交的人员
		String toUserId = request.getParameter("toUserId");
		String ownerId = request.getParameter("ownerId");
		String userIp = request.getRemoteAddr();
		
		WorkflowProxy proxy = new WorkflowProxy();
		WfInstance wfInstance = null;
		WfInstanceOwner deliverOwner = null;
		
		try {
			deliverOwner = proxy.getWfInstanceOwnerById(ownerId);
			if(deliverOwner.getHasAnswered()) {
				ResponseUtil.write(response, "hasAnswered");
				return null;				
			}
			wfInstance = proxy.getWfInstanceById(wfId);		
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		// 将当前待办转交给另一个人
		
		deliverOwner.setWfId(wfId);
		// After this the original user no longer holds the owner record; toWorkflowManager and the
		// other actions find it under toUserId.
		deliverOwner.setUserId(toUserId);
		deliverOwner.setRecieveDate(new Date());
		deliverOwner.setNodeStatus(0);
		deliverOwner.setIsfinished(false);

		deliverOwner.setAnswerType(1);
		
		try {
			// 设置待办附加单对象
			WfInstanceOwnerAddition deliverOwnerAddition = proxy.getWfInstanceOwnerAddition(deliverOwner.getFid());
			deliverOwnerAddition.setPassDate(new Date());
			deliverOwnerAddition.setPassMemo(deliverContent);
			deliverOwnerAddition.setPassUserId(userId);
			deliverOwnerAddition.setIsAttention(false);
			deliverOwnerAddition.setIsTransmit(false);
			deliverOwnerAddition.setIsPassed(true);
			deliverOwnerAddition.setIsRestart(false);
			deliverOwnerAddition.setIsAuthorize(false);
			
			// Owner and addition are saved together before the notice, so a failure in the notice
			// step reports failure after the hand-over was already stored.
			proxy.deliverWorkflow(deliverOwner,deliverOwnerAddition);
			AttentionProxy attentionProxy = new AttentionProxy();
			String userName=HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname();
			userName=HrCache.getInstance().getUser(userId).getFname();
			String title =  "流程："+wfInstance.getFname();
			String memo = "";
			if(StringUtils.isBlank(deliverContent)) {
				memo = userName +"给您转交了一个流程，无转交意见";
			} else {
				memo = userName+"给您转交了一个流程，转交意见为："+CommonUtils.getHtmlToText(deliverContent);
			}
			String content = wfInstance.getContent();
			// This link is a bare query string with the receiver as tid, unlike the forward
			// action's full workflow.do path.
			String url = "op=toWorkflowManager"
					+"&ownerId="+deliverOwner.getFid()+"&tid="+toUserId;
			AttentionBase attentionBase=new AttentionBase();
			attentionBase.setFid(UUID.randomUUID().toString());
			attentionBase.setSenddate(new Date());
			attentionBase.setUserid(deliverOwner.getUserId());
			attentionBase.setSenderid(userId);
			attentionBase.setTitle(title);
			attentionBase.setMemo(memo);
			attentionBase.setContent(deliverContent);
			attentionBase.setUrl(url);
			attentionBase.setMessagetype("1");
			attentionBase.setRelativeId(wfInstance.getFid());
			attentionProxy.sendAttention(attentionBase);
			
			OperateLogManager.addOperation(userId, userIp, "转交工作流", true, 19);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(userId, userIp, "转交工作流", false, 19);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		
		return null;
	}

	/**
	 * 退回重发
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward workflowNeedRestart(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Sends the workflow back by answering with agreement false and the fixed answer text,
		// then on success sets instance status 6, marks the owner addition as restarted, notifies
		// users, records the answer and updates the T6 order.
		String userId = request.getParameter("tid");
		String ownerId = request.getParameter("ownerId");
		String content = request.getParameter("content");
		String userIp = request.getRemoteAddr();
		
		WorkflowProxy proxy = new WorkflowProxy();
		WfInstanceOwner owner = null;
		try {
			owner = proxy.getWfInstanceOwnerById(ownerId);
			if(owner.getHasAnswered()) {
				ResponseUtil.write(response, "hasAnswered");
				return null;				
			}
			
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}

		// 以不同意方式回复，退回重发
		// 设置回复参数
		WorkNodeParam param = new WorkNodeParam();
		// The answer is forced to disagree regardless of the request; only the content text comes
		// from the user.
		param.setAgree(false);
		param.setAnswerChief("退回重发");
		param.setAnswerContent(content);
		param.setUserId(userId);
		param.setOwnerId(ownerId);
		param.setNodeId(owner.getNodeId());
		
		// 对公文的操作
		WorkflowEngineer engineer =WorkflowFactory.getInstance().getDefaultEngineer();
		WorkflowModule workflowModule = new WorkflowModule();
		WfInstanceNode node = null;
		try {
			// The instance is found through the owner's workflow id, so no wfId parameter is
			// needed here.
			WfInstance wfInstance = proxy.getWfInstanceById(owner.getWfId());
			// 配置工作流实例
			WorkflowInstance instance = new WorkflowInstance();
			instance.parseXml(wfInstance.getWfxml());
			instance.setWfInstance(wfInstance);		
			instance.setEngineer(engineer);
			engineer.setWorkflowInstance(instance);
			node = proxy.getWfInstanceNodeByNodeId(owner.getNodeId());
			WorkflowNode workflowNode = engineer.getWorkflowInstance().getNode(owner.getNodeId());
			NodeResult result = engineer.processNodeAction(workflowNode, node.getNodeStatus(), param);
			if( result.getExecStatus() ) {
				wfInstance.setFstatus(6);
				proxy.updateObject(wfInstance);
				// The addition is looked up by the request's ownerId, the same id the owner was
				// loaded by above.
				WfInstanceOwnerAddition ownerAddition = proxy.getWfInstanceOwnerAddition(ownerId);
				ownerAddition.setIsRestart(true);
				ownerAddition.setRestartMemo(content);
				proxy.updateObject(ownerAddition);
				
				//发送关注表消息
				proxy.notifyUser(wfInstance, owner, userId);
				// notifyUser above sits outside these inner try blocks, so its failure ends the
				// action as failed after status and addition were already saved, while
				// answer-recording and T6 failures are only logged.
				try {
					//更新关注的回复内容
					owner.setAnswerContent(content);
					proxy.answerAttention(wfInstance,owner, userId);			
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}

				// 同步更新T6单据，失败不影响退回操作
				try {
					T6FlowProxy t6proxy = new T6FlowProxy();
					t6proxy.updateT6Order(wfInstance);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}

				ResponseUtil.writeSuccess(response);
			} else {
				ResponseUtil.writeFailed(response);
			}
			// The operation log records the engine's execution status, so both outcomes of the
			// node action are logged here.
			OperateLogManager.addOperation(userId, userIp, "退回工作流", result.getExecStatus(), 19);
		} catch (Exception e) {
			OperateLogManager.addOperation(userId, userIp, "退回工作流", false, 19);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
			
		return null;
	}

	public ActionForward searchWfInstanceOwnerAddition(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Returns the owner's transmit, pass and authorize details as a JSON table named
		// "ownerAddition" holding one bean, with user ids resolved to display names.
		String ownerId = request.getParameter("ownerId");
		
		WorkflowProxy proxy = new WorkflowProxy();
		WfInstanceOwnerAddition ownerAddition = null;
		try {
			ownerAddition = proxy.getWfInstanceOwnerAddition(ownerId);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		// The bean wrapper must list every field set below; setString on a name not declared here
		// is not part of the wrapper.
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{
				"isTransmit", "isPassed", "isAuthorize", 
				"transmitUser", "passUser", "authorizeUser", 
				"authorize", 
				"transmitMemo", "passMemo"
		});
		Bean bean = null;
		try {
			bean = beanWrapper.getBean("ownerAddition");
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		// Names are resolved only when the matching flag is true, so the user fields stay unset
		// when nothing was transmitted or passed.
		bean.setString("isTransmit", String.valueOf(ownerAddition.getIsTransmit()));
		if( ownerAddition.getIsTransmit() ) {
			bean.setString("transmitUser", HrCache.getInstance().getUser(ownerAddition.getTransmitUserId()).getFname());
		}
		
		bean.setString("isPassed", String.valueOf(ownerAddition.getIsPassed()));
		if( ownerAddition.getIsPassed() ) {
			bean.setString("passUser", HrCache.getInstance().getUser(ownerAddition.getPassUserId()).getFname());	
		}
		
		bean.setString("isAuthorize", String.valueOf(ownerAddition.getIsAuthorize()));
		// The authorizing user is resolved whenever an id is present, independent of the
		// isAuthorize flag.
		if( StringUtils.isNotBlank(ownerAddition.getAuthorizeUserId()) ) {
			bean.setString("authorizeUser", HrCache.getInstance().getUser(ownerAddition.getAuthorizeUserId()).getFname());	
		}
		
		// The authorize field also holds a user id and is sent as that user's name.
		if( StringUtils.isNotBlank(ownerAddition.getAuthorize()) ) {
			bean.setString("authorize", HrCache.getInstance().getUser(ownerAddition.getAuthorize()).getFname());	
		}		
		bean.setString("transmitMemo", ownerAddition.getTransmitMemo());
		bean.setString("passMemo", ownerAddition.getPassMemo());
		List<Bean> ownerAdditionList = new ArrayList<Bean>();
		ownerAdditionList.add(bean);
		
		// The single bean is wrapped in a table so the client reads it the same way as list
		// results such as searchOwnerFeedback.
		TableValue table = new TableValue();
		table.setDatasetName("ownerAddition");
		table.setTableDatas(ownerAdditionList);
		
		JsonResult jr = new JsonResult();
		jr.addTableValue(table);
		
		String data = null;
		try {
			data = jr.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		
		return null;
	}
	
	/**
	 * 查询对公文的操作或意见
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchOwnerFeedback(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Returns all feedback rows for one owner as the JSON table "feedbackList".
		String ownerId = request.getParameter("ownerId");
		WorkflowProxy proxy = new WorkflowProxy();
		List<WfInstanceOwnerFeedback> feedbackList = null;
		try {
			feedbackList = proxy.searchOwnerFeedback(ownerId);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		TableValue table = new TableValue();
		table.setDatasetName("feedbackList");
		table.setTableDatas(feedbackList);
		
		JsonResult jr = new JsonResult();
		// Format hints tell JsonResult to render createDate with the shared date pattern and to
		// replace userId values with user names.
		jr.addFormatValue("createDate", Constants.simpleDateFormate[1]);
		jr.addFormatValue("userId", "username");//设置userId的实际值转换为用户名
		jr.addTableValue(table);
		
		String data = null;
		try {
			data = jr.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * 反馈对公文的意见
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward workflowOwnerFeedback(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Stores one new feedback row for the owner with a fresh id and the current time; the
		// owner itself is not checked or changed.
		String userId = request.getParameter("tid");
		String ownerId = request.getParameter("ownerId");
		String content = request.getParameter("content");
		String userIp = request.getRemoteAddr();
		WfInstanceOwnerFeedback feedback = new WfInstanceOwnerFeedback();
		feedback.setFid(UUID.randomUUID().toString());
		feedback.setCreateDate(new Date());
		feedback.setFeedbackContent(content);
		feedback.setUserId(userId);
		feedback.setOwnerId(ownerId);
		WorkflowProxy proxy = new WorkflowProxy();
		try {
			proxy.saveObject(feedback);
			OperateLogManager.addOperation(userId, userIp, "反馈工作流审批结果意见", true, 19);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(userId, userIp, "反馈工作流审批结果意见", false, 19);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	
	public ActionForward checkVoucher(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		// Note the lower-case "wfid" parameter, unlike the "wfId" used by the workflow actions.
		String wfId = request.getParameter("wfid");
		T6VoucherProxy t6Proxy = new T6VoucherProxy();
		try {
			VoucherCallback voucher=t6Proxy.getVoucherCallbackByWfId(wfId);
			// No callback record means no voucher has been made, which is answered with success;
			// otherwise a plain message naming the maker and the voucher code is written.
			if(voucher==null){
				ResponseUtil.writeSuccess(response);
			}else{
				ResponseUtil.write(response,"凭证已被"+HrCache.getInstance().getUser(voucher.getUserId()).getFname()+"制作，凭证号为:"+voucher.getVoucherCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
		}
		return null;
	}
	
	/**
	 * 查询用户是否有t6账号
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward checkT6(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Writes failed when the T6 parameter list is empty or the user has no T6 account; when
		// both exist nothing is written, so the caller sees an empty body in that case.
		String userid = request.getParameter("tid");
		
		HrProxy hrproxy = new HrProxy();
		UserSetProxy userSetProxy = new UserSetProxy();
		//是否开放T6接口
		List<T6Param> t6Param = userSetProxy.getT6Param();
		
		try {
			// The parameter list is fetched before the try block, so an exception from getT6Param
			// is not caught here.
			if( t6Param != null && t6Param.size() > 0 ) {
				HrUserT6 hrUserT6 = hrproxy.getHrUserT6ById(userid);
				if(hrUserT6==null){
					ResponseUtil.writeFailed(response);
				}
			} else {
				ResponseUtil.writeFailed(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}
	
	public ActionForward seeSparkMailInVolver(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		
		// Opens one received mail for a user: the inbox record is found by mail fid and user id,
		// marked read on first view, and a read notice is sent to the original sender.
		String returnUrl = "error";
		
		String fid = request.getParameter("fid");
		String tid = request.getParameter("userId");
		try{
			InMailProxy inMailProxy = new InMailProxy();
			AttentionProxy attentionProxy = new AttentionProxy();
			//获取当前的的surrogate基类对象
			InMailInVolver inVolver = inMailProxy.getInMailInVolverByMUId(fid, tid);
			if(inVolver==null){
				return mapping.findForward(returnUrl);
			}
			// 如果未读的话，就设置为已读
			if (!inVolver.getHasRead()) {
				// setHasRead takes a list, so the single record is wrapped; the read notice below
				// is sent whenever the record was still unread.
				List inVolverList = new ArrayList();
				inVolverList.add(inVolver);
				inMailProxy.setHasRead(inVolverList, true, tid);
				
				//添加邮件已读回执消息
				String sender = HrCache.getInstance().getUser(tid).getFname();
				
				String title = "邮件已读："+inVolver.getInMailBase().getFtitle(); 
				String memo = sender+"查看了您发送的邮件";
				String content ="";
				// 构建一个AttentionBase
				AttentionBase attentionBase =new AttentionBase();
				attentionBase.setFid(UUID.randomUUID().toString());
				attentionBase.setSenddate(new Date());
				// The notice goes to the mail's sender and is sent by the reader, with message
				// type "5" and the mail fid as related id.
				attentionBase.setUserid(inVolver.getInMailBase().getSender());
				attentionBase.setSenderid(tid);
				attentionBase.setTitle(title);
				attentionBase.setMemo(memo);
				attentionBase.setContent(content);
				attentionBase.setUrl("");
				attentionBase.setMessagetype("5");
				attentionBase.setRelativeId(inVolver.getInMailBase().getFid());
				attentionProxy.sendAttention(attentionBase);
			}
			request.setAttribute("inMailInVolver", inVolver);
			request.setAttribute("tid", tid);
			returnUrl = "toSeeSparkMailInVolver";
		}catch(Exception ex){
			ex.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 快速回复邮件
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward speedAnswerInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Quick reply from an inbox record: the answer text is quoted with the original mail, sent
		// as a new mail with its own id, indexed, and announced with the SMS flag set to true.
		String fid = request.getParameter("fid");
		String answerContent = request.getParameter("answerContent");
		String userId = request.getParameter("tid");
		InMailProxy inMailProxy = new InMailProxy();
		String requestIp=request.getRemoteAddr();
		InMailInVolver inVolver = null;
		try {
			answerContent = CommonUtils.operationChar(answerContent);
			inVolver = inMailProxy.getInMailInVolverById(fid);
			
			// 快速回复
			inVolver.setHasAnswer(true);
			
			// A receiver unknown to HrCache gives an empty name instead of failing.
			HrUser recieverUser = HrCache.getInstance().getUser(inVolver.getUserId());
			String recieverName = recieverUser==null ? "" : recieverUser.getFname();
			// The original mail's content is replaced in memory by the quoted body before the
			// record is passed to answerInMailByInVolver.
			String content = createSourceInVolverInMailHtml(inVolver,userId,answerContent);
			inVolver.getInMailBase().setContent(content);
			String inMailInVolverId = UUID.randomUUID().toString();
			// The reply keeps a copy in the sender's outbox, is neither important nor
			// receipt-requested, is not timed, and stores the bare answer text as its source
			// content.
			InMailBase inMailBase = new InMailBase(inMailInVolverId,"快速回复："+inVolver.getInMailBase().getFtitle(),content, userId, inVolver.getUserId(), recieverName, null, null, null, null, null,null,
					false,
					true, // 保存在发件箱
					false, // 是否重要邮件
					false, // 接收回执
					new Date(), // 保存时间
					false,  // 是否定时发送
					null, false, answerContent);
			inMailProxy.answerInMailByInVolver(inVolver, inMailBase, inVolver.getSourceId(), inVolver.getFid());
			
			try {
				searchHandler(inMailBase,1);
			} catch (Exception e) {
				log.error("邮件建立索引失败!");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			
			// The attention notice is sent with SMS enabled for every quick reply.
			inMailProxy.sendAttention(inMailBase, true);
			//添加操作日志
			OperateLogManager.addOperation(userId,requestIp,"快速回复邮件："+inVolver.getInMailBase().getFtitle(), true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// The failed entry is logged only when the inbox record was loaded, since its title is
			// used in the text.
			if( inVolver != null ) {
				OperateLogManager.addOperation(userId,requestIp,"快速回复邮件："+inVolver.getInMailBase().getFtitle(), false, 7);
			}
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 回复内部信
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward answerInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 当前邮件ID
		String fid = request.getParameter("fid");
		// 邮件类型
		String inMailType = request.getParameter("inMailType");
		// 邮件参数
		String isAloneReceiever = request.getParameter("isAloneReceiever");
		// Sends a reply composed on the reply page. inMailType "2" answers an inbox record and "1"
		// sends from an outbox record; with any other value nothing is stored, but indexing, the
		// notice and success still run.
		String isSaveOutVolver = request.getParameter("isSaveOutVolver");
		String isImportant = request.getParameter("isImportant");
		String recieveFlag = request.getParameter("recieveFlag");
		String onTimeSend = request.getParameter("onTimeSend");
		// 定时发送时间
		String onTime = request.getParameter("onTime");
		String parentId = request.getParameter("parentId");
		// 收件人信息
		String recieverIds = request.getParameter("recieverIds");
		String recieverNames = request.getParameter("recieverNames");
		// 抄送人信息
		String copyRecieverIds = request.getParameter("copyRecieverIds");
		String copyRecieverNames = request.getParameter("copyRecieverNames");
		// 密送人信息
		String secretRecieverIds = request.getParameter("secretRecieverIds");
		String secretRecieverNames = request.getParameter("secretRecieverNames");
		Boolean isSendSms = new Boolean(request.getParameter("isSendSms"));
		String ftitle = request.getParameter("ftitle");
		String content = request.getParameter("content");
		// Cuts the body at the quote marker inserted by createSourceInVolverInMailHtml, so
		// "Thanks<br/><br/><star>---..." gives "Thanks<br/><br/>"; when the marker is missing the
		// whole content is kept.
		String sourceContent = StringUtils.substringBefore(content, "<star>");
		// 用户ID
		String userId = request.getParameter("tid");
		// 用户IP
		String requestIp=request.getRemoteAddr();
		// 定时发送时间
		Date onDateTime=new Date();
		// Unlike saveOrSendInMail, the time is never null: a blank or unparsable onTime becomes
		// the current time.
		try {
			if( StringUtils.isBlank(onTime) ) {
				onDateTime = new Date();
			} else {
				onDateTime = CommonUtils.string2Date(onTime,"yyyy-MM-dd HH:mm");
			}
		} catch (Exception e) {
			onDateTime = new Date();
		}
		// 根据参数 初始化内部信对象。
		InMailBase inMailBase = new InMailBase(fid, ftitle, content, userId, 
				recieverIds, recieverNames, copyRecieverIds, copyRecieverNames, 
				secretRecieverIds, secretRecieverNames, null,null, false, 
				new Boolean(isSaveOutVolver), // 是否保存在发件箱
				new Boolean(isImportant), // 是否重要邮件
				new Boolean(recieveFlag), // 接收回执
				new Date(), // 保存时间
				new Boolean(onTimeSend),  // 是否定时发送
				onDateTime, false, sourceContent);

		// 是否分封发送。 true则分封发送。 
		if ( new Boolean(isAloneReceiever) ) {
			// Same separate-sending switch as saveOrSendInMail: only the to-list moves into acids,
			// and copy and secret recipients are dropped.
			inMailBase.setRecieverIds(null);
			inMailBase.setRecieverNames(null);
			inMailBase.setBcids(null);
			inMailBase.setBcnames(null);
			inMailBase.setCcids(null);
			inMailBase.setCcnames(null);
			inMailBase.setAcids(recieverIds);
			inMailBase.setAcnames(recieverNames);
		}

		try {
			UploadProxy uploadProxy = new UploadProxy();
			InMailProxy inMailProxy = new InMailProxy();
			List<AccessoryBase> accessoryList = uploadProxy.getAccessorys(fid);
			if( accessoryList != null && accessoryList.size() > 0 ) {
				inMailBase.setHasAccessory(true);
			}
			/**
			 * 1：发件箱，2：收件箱
			 */
			if( StringUtils.equalsIgnoreCase(inMailType, "2") ) {
				// 回复【收件箱】
				InMailInVolver inVolver = inMailProxy.getInMailInVolverById(parentId);
				// parentId names the inbox record, whose source id and fid are passed on as the
				// reply's links.
				inMailProxy.answerInMailByInVolver(inVolver, inMailBase, inVolver.getSourceId(), inVolver.getFid());
			} else if ( StringUtils.equalsIgnoreCase(inMailType, "1")  ) {
				// 回复【发件箱】
				InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(parentId);
				// For an outbox record the reply is sent as a new mail with that record's source
				// id and fid as links.
				inMailProxy.sendNewInMail(inMailBase, outVolver.getSourceId(), outVolver.getFid());
			} 
			
			//检索处理
			try{
				// Indexing after storing keeps the recipient list complete; its failure does not
				// change the success reply.
				searchHandler(inMailBase,1);	
			} catch (Exception e){
				log.error("邮件建立索引失败!");
				e.printStackTrace(LogUtil.getErrorStream(log));		
			}
			
			inMailProxy.sendAttention(inMailBase, isSendSms);
			//添加操作日志
			OperateLogManager.addOperation(userId,requestIp,"回复邮件："+ftitle, true, 7);
			
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(userId,requestIp,"回复邮件："+ftitle, false, 7);
		}
		return mapping.findForward(null);
	}



	/**
	 * 删除内部信
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteInMailBase(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Soft-deletes a batch given as "id:type;..." with type 1 for outbox and 2 for inbox.
		// Every record is resolved first, and any lookup error or missing record aborts the whole
		// batch before anything is changed.
		String fid = request.getParameter("fid");
		String userId = request.getParameter("tid");
		String requestIp=request.getRemoteAddr();
		StringBuffer titles=new StringBuffer();
		InMailProxy inMailProxy = new InMailProxy();
		
		// 拆解多个邮件ID 
		String[] fids = StringUtils.split(fid, ";");
		List inMailList = new ArrayList();
		List<InMailBase> inMailBaseList = new ArrayList<InMailBase>();
		// Entries with a type other than "1" or "2" are ignored; an entry without ":" throws when
		// reading the type.
		for( int i = 0 ; i < fids.length; i++ ) {
			String param [] = StringUtils.split(fids[i], ":");
			// 1：发件箱，2：收件箱
			if( StringUtils.equalsIgnoreCase(param[1], "1") ) {
				InMailOutVolver outVolver = null;  
				try {
					outVolver = inMailProxy.getInMailOutVolverById(param[0]);
				} catch (Exception e) {
					ResponseUtil.writeFailed(response);
					OperateLogManager.addOperation(userId, requestIp,"删除邮件失败", false, 7);
					e.printStackTrace(LogUtil.getErrorStream(log));
					return mapping.findForward(null);
				}
				// A missing record ends the request with a failure before any record of the batch
				// is marked deleted.
				if( outVolver == null ) {
					ResponseUtil.writeFailed(response);
					OperateLogManager.addOperation(userId, requestIp,"删除邮件失败", false, 7);
					return mapping.findForward(null);
				}
				outVolver.setIsDel(true);
				inMailList.add(outVolver);
				inMailBaseList.add(outVolver.getInMailBase());
			} else if ( StringUtils.equalsIgnoreCase(param[1], "2") ) {
				InMailInVolver inVolver = null;  
				try {
					inVolver = inMailProxy.getInMailInVolverById(param[0]);
				} catch (Exception e) {
					ResponseUtil.writeFailed(response);
					OperateLogManager.addOperation(userId, requestIp,"删除邮件失败", false, 7);
					e.printStackTrace(LogUtil.getErrorStream(log));
					return mapping.findForward(null);
				}
				if( inVolver == null ) {
					ResponseUtil.writeFailed(response);
					OperateLogManager.addOperation(userId, requestIp,"删除邮件失败", false, 7);
					return mapping.findForward(null);
				}
				inVolver.setIsDel(true);
				inMailList.add(inVolver);
				inMailBaseList.add(inVolver.getInMailBase());
			}
		}
		
		// Records are only flagged isDel and handed to the proxy in one call; the underlying mails
		// stay stored.
		try {
			// 修改为【伪删除】状态
			inMailProxy.deleteInMailBase(inMailList);
			
			try{
				for(InMailBase inMailBase : inMailBaseList){
					// Each mail is resubmitted to the index with operate 2 after the delete; one
					// failure stops the remaining resubmissions but is only logged.
					searchHandler(inMailBase,2);
				}
			} catch (Exception e){
				log.error("邮件建立索引失败!");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			
			// 添加操作日志
			OperateLogManager.addOperation(userId, requestIp,"删除邮件", true, 7);			
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(userId, requestIp,"删除邮件", false, 7);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}



	/**
	 * 彻底删除邮件
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward realDelInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Permanently deletes a batch of "id:type" entries by setting both isDel and isRealDel and
		// saving all records in one batch call; any lookup or save exception fails the whole
		// request.
		String fidParam = request.getParameter("fid");
		// 用户ID
		String userId = request.getParameter("tid");
		// 用户IP
		String requestIp = request.getRemoteAddr();
		// 实现批量删除，以";"为分隔符
		String[] fids = StringUtils.split(fidParam,";");
		InMailProxy inMailProxy = new InMailProxy();
		// 邮件标题，记录操作日志用
		StringBuffer titles = new StringBuffer();
		// 要删除的邮件集合
		List inMailLitter = new ArrayList();
		// 邮件集合，用于删除索引用
		List<InMailBase> relateMailBaseList = new ArrayList<InMailBase>();
		try {
			// A null fid parameter gives a null array, which throws on fids.length inside the try
			// and is answered as a failure.
			for( int i = 0; i<fids.length;i++ ) {
				String[] param = StringUtils.split(fids[i],":");
				// 1：发件箱，2：收件箱
				if( StringUtils.equalsIgnoreCase(param[1], "1") ) {
					InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(param[0]);
					outVolver.setIsDel(true);
					// 标志为【真删除】
					outVolver.setIsRealDel(true);
					titles.append(outVolver.getInMailBase().getFtitle()).append(",");
					inMailLitter.add(outVolver);
					// Only outbox entries are added to the list used for index removal, so index
					// removal is submitted only for those mails.
					relateMailBaseList.add(outVolver.getInMailBase());
				} else if( StringUtils.equalsIgnoreCase(param[1], "2") ) {
					InMailInVolver inVolver = inMailProxy.getInMailInVolverById(param[0]);
					inVolver.setIsDel(true);
					inVolver.setIsRealDel(true);
					titles.append(inVolver.getInMailBase().getFtitle()).append(",");
					inMailLitter.add(inVolver);
				}
			}
			// 批量修改【收件箱】、【发件箱】集合
			inMailProxy.batchSaveOrUpdate(inMailLitter);
			
			//检索处理
			try{
				for(InMailBase inMailBase:relateMailBaseList){
					// Index removal uses operate 3 with no title, author, date or content and an
					// empty user list.
					SearchDocInfo docInfo=new SearchDocInfo("inmail",inMailBase.getFid(),false,
							3,null,null,null,null,new ArrayList<String>(){});
					docInfo.submit();
				}
			} catch (Exception e){
				log.error("彻底删除邮件索引失败!");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			// 添加操作日志
			OperateLogManager.addOperation(userId, requestIp,"彻底删除邮件失败"+titles.toString(), true, 7);
			ResponseUtil.writeSuccess(response);
		} catch ( Exception e ) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(userId,requestIp,"彻底删除邮件", false, 7);
			ResponseUtil.writeFailed(response);
		}
		
		return mapping.findForward(null);
	}



	/**
	 * 转到回复输入内部信界面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toAnswerInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Prepares the reply page from an inbox record: its mail object is turned into a draft
		// that quotes the original, is addressed to the original sender, has no copy lists, gets a
		// new fid and a reply title prefix.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		// 原始待办单ID，回复待办单后回写参数
		String orgFid = request.getParameter("orgFid");
		String userId = request.getParameter("tid");
		String answerContent = StringUtils.trimToEmpty(request.getParameter("answerContent"));
		
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// 获取当前的的surrogate基类对象
			InMailInVolver inVolver = inMailProxy.getInMailInVolverById(fid);
			// parentId and inMailType "2" are what answerInMail later uses to take the inbox reply
			// path.
			request.setAttribute("parentId", inVolver.getFid());
			request.setAttribute("inMailType", "2");
			
			InMailBase inMailBase = inVolver.getInMailBase();
			
			// 设置原发件信息
			// 加入格式化内容
			inMailBase.setContent(createSourceInVolverInMailHtml(inVolver,userId,answerContent));
			// 设置收件人信息  回复给原发件人
			HrUser senderUser=HrCache.getInstance().getUser(inMailBase.getSender());
			// The sender is resolved through HrCache; an unknown sender throws and the page falls
			// back to "error".
			inMailBase.setRecieverNames(senderUser.getFname());
			inMailBase.setRecieverIds(inMailBase.getSender());
			// 原发件抄送人设置为null
			inMailBase.setCcids(null);
			inMailBase.setCcnames(null);
			inMailBase.setBcids(null);
			inMailBase.setBcnames(null);

			// A new fid keeps the draft from being taken for the original mail and gives new
			// attachments their own key.
			inMailBase.setFid(UUID.randomUUID().toString());	
			// 设置回复格式
			inMailBase.setFtitle("回复："+inMailBase.getFtitle());
			request.setAttribute("inMailBase", inMailBase);
			request.setAttribute("orgFid", orgFid);
			request.setAttribute("tid", userId);
			returnUrl = "toAnswerSparkInMail";
		} catch ( Exception e ) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 回复全部
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toAnswerInMailAll(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Reply-to-all page: like toAnswerInMail, but the original to-list and copy list are
		// merged into the new copy list, with the current user removed.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		// 原始待办单ID，回复待办单后回写参数
		String orgFid = request.getParameter("orgFid");
		String userId = request.getParameter("tid");
		// 快速回复的内容
		String answerContent = StringUtils.trimToEmpty(request.getParameter("answerContent"));
		
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// 获取当前的的surrogate基类对象
			InMailInVolver inVolver = inMailProxy.getInMailInVolverById(fid);
			request.setAttribute("parentId", inVolver.getFid());
			request.setAttribute("inMailType", "2");
			
			InMailBase inMailBase = inVolver.getInMailBase();
			// 加入格式化内容
			inMailBase.setContent(createSourceInVolverInMailHtml(inVolver,userId,answerContent));
			
			HrUser senderUser=HrCache.getInstance().getUser(inMailBase.getSender());
			// 获取原来的收件人、抄送人信息，合并为新的抄送人列表
			String copyRecieverIds = inMailBase.getCcids();
			String copyRecieverNames = inMailBase.getCcnames();
			// Copy ids come first, then the original recipients: copy "u3" and to "u1,u2" give
			// copy "u3,u1,u2"; with no copy list the to-list is used; with neither, the copy list
			// stays empty.
			if( StringUtils.isNotEmpty(copyRecieverIds) ) {
				if( StringUtils.isNotEmpty(inMailBase.getRecieverIds()) ) {
					copyRecieverIds = copyRecieverIds + "," + inMailBase.getRecieverIds();
					copyRecieverNames =	copyRecieverNames + "," + inMailBase.getRecieverNames();
				}
			} else {
				if( StringUtils.isNotEmpty(inMailBase.getRecieverIds()) ) {
					copyRecieverIds = inMailBase.getRecieverIds();
					copyRecieverNames =	inMailBase.getRecieverNames();
				}
			}
			// 得到抄送人的集合，如果有当前用户则去除
			if( StringUtils.isNotEmpty(copyRecieverIds) ) {
				// Names are split in parallel with ids, so the two lists must line up index by
				// index for the removal below to drop the right name.
				String[] copyRecieverIdsArray = StringUtils.split(copyRecieverIds, ",");
				String[] copyRecieverNamesArray = StringUtils.split(copyRecieverNames, ",");
				// Only the first occurrence of the current user is removed: ids "u3,me,u2" with
				// names "C,Me,B" become "u3,u2" and "C,B".
				if( ArrayUtils.contains(copyRecieverIdsArray, userId) ) {
					int number = ArrayUtils.indexOf(copyRecieverIdsArray, userId);
					copyRecieverIdsArray = (String[])ArrayUtils.remove(copyRecieverIdsArray, number);
					copyRecieverIds = StringUtils.join(copyRecieverIdsArray, ",");
					copyRecieverNamesArray = (String[])ArrayUtils.remove(copyRecieverNamesArray, number);
					copyRecieverNames = StringUtils.join(copyRecieverNamesArray, ",");
				}
			}
			
			// 设置抄送人信息
			inMailBase.setCcids(copyRecieverIds);
			inMailBase.setCcnames(copyRecieverNames);
			// 收件人设置为原发件人
			inMailBase.setRecieverNames(senderUser.getFname());
			inMailBase.setRecieverIds(inMailBase.getSender());
			inMailBase.setFid(UUID.randomUUID().toString());	
			// 设置回复格式
			inMailBase.setFtitle("回复："+inMailBase.getFtitle());
			request.setAttribute("inMailBase", inMailBase);
			request.setAttribute("orgFid", orgFid);
			request.setAttribute("tid", userId);
			returnUrl = "toAnswerSparkInMail";
		} catch ( Exception e ) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}




	/**
	 * 转到转发输入内部信界面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toForwordInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Prepares the forward page from an "id:type" reference, copying the original attachments
		// under a new mail id and quoting the original body.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		// 原始待办单ID，[转发待办单后回写参数]
		String orgFid = request.getParameter("orgFid");
		String userId = request.getParameter("tid");
		// Type "1" reads an outbox record and "2" an inbox record; any other type leaves
		// inMailBase null, which throws inside the try and leads to the "error" forward.
		String param [] = StringUtils.split(fid, ":");
		
		InMailBase inMailBase = null;  
		// 生成新的邮件ID，重新拷贝附件
		String newInMailId = UUID.randomUUID().toString();
		//原信内容
		String content = null;
		try {
			InMailProxy inMailProxy = new InMailProxy();
			UploadProxy uploadProxy = new UploadProxy();
			// 发件箱转发
			if( StringUtils.equalsIgnoreCase(param[1], "1") ) {
				InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(param[0]);
				inMailBase = outVolver.getInMailBase();
				content = createSourceOutVolverInMailHtml(outVolver,userId,"");
				
			} else if ( StringUtils.equalsIgnoreCase(param[1], "2") ) {
				InMailInVolver inVolver = inMailProxy.getInMailInVolverById(param[0]);
				inMailBase = inVolver.getInMailBase();
				content = createSourceInVolverInMailHtml(inVolver,userId,"");
			}
			// 转发时，根据原邮件ID的附件重新生成记录
			uploadProxy.copyAccessory(inMailBase.getFid(), newInMailId);
			// Attachments were copied under the new id first, so this list holds the copies; the
			// mail's accessory set is replaced only when copies exist.
			List<AccessoryBase> accList = uploadProxy.getAccessorys(newInMailId);
			if( accList != null && accList.size() > 0 ) {
				Set<AccessoryBase> accSet = new HashSet<AccessoryBase>();
				for( AccessoryBase accessory : accList ) {
					accSet.add(accessory);
				}
				inMailBase.setInMailAccessorySet(accSet);
			}
		} catch ( Exception e ) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}	 

		// The quoted body, new id and forward prefix are set on the loaded mail object only after
		// the attachment copy succeeded.
		inMailBase.setContent(content);
		// 设置一个新ID，避免和原有信冲突
		inMailBase.setFid(newInMailId);	
		inMailBase.setFtitle("转发："+inMailBase.getFtitle());
		request.setAttribute("inMailBase", inMailBase);
		request.setAttribute("orgFid", orgFid);
		request.setAttribute("tid", userId);
		returnUrl = "toForwordSparkInMail";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 生成回复的内部信源信息
	 * @param inVolver 收件记录，包括原信的内容、发送信息等
	 * @param userId 当前用户ID
	 * @param defaultContent 默认放到中间的内容
	 * @return 格式化后的邮件内容
	 */
	private String createSourceInVolverInMailHtml(InMailInVolver inVolver,String userId,String defaultContent){
		// Builds the quoted body used for replies and forwards from an inbox record: the caller's
		// text, then a "<star>" marker, a grey header block with sender, recipients, copy list,
		// receive time and subject, the original content, and a closing "</star>". answerInMail
		// cuts the reply at this marker.
		if(defaultContent==null){
			defaultContent = "";
		}
		InMailBase inMailBase = inVolver.getInMailBase();
		StringBuffer content = new StringBuffer(defaultContent);
		// The "<star>" tag must stay at the start of the quoted block, since answerInMail splits
		// on exactly this text.
		content.append("<br/><br/><star>------------------ ").append("原始邮件").append(" ------------------");
		content.append("<div style=\"FONT-SIZE: 12px;").append("background:#efefef;padding:8px\">");
		content.append("<strong>发件人</strong>：").append(HrCache.getInstance().getUser(inMailBase.getSender()).getFname()).append("<br/>");
		content.append("<strong>收件人</strong>：");
		// 分封发送，则收件人为当前登录的人员
		if(StringUtils.isNotEmpty(inMailBase.getAcids())){
			// A non-empty acids field means separate sending, so the header names only the current
			// reader as recipient.
			content.append(HrCache.getInstance().getUser(userId).getFname()).append("<br/>");
		} else {
			content.append(inMailBase.getRecieverNames()).append("<br/>");
		}
		if(StringUtils.isNotBlank(inMailBase.getCcids())){
			content.append("<strong>抄送人</strong>：").append(inMailBase.getCcnames()).append("<br/>");
		}
		// Receive time comes from the inbox record and uses the shared date pattern also applied
		// to feedback dates.
		content.append("<strong>接收时间</strong>：").append(CommonUtils.format(inVolver.getRecieveDate(),Constants.simpleDateFormate[1])).append("<br/>");
		content.append("<strong>主题</strong>：").append(inMailBase.getFtitle());
		content.append("</div><br/>");
		content.append(inMailBase.getContent());
		content.append("<br/>-----------------------------</star>");
		return content.toString();
	}
	
	/**
	 * 生成转发的内部信源信息
	 * @param outVolver 发件记录，包括原信的内容、发送信息等
	 * @param userId 当前用户ID
	 * @param defaultContent 默认放到中间的内容
	 * @return 格式化后的邮件内容
	 */
	private String createSourceOutVolverInMailHtml(InMailOutVolver outVolver,String userId,String defaultContent){
		// Outbox counterpart of createSourceInVolverInMailHtml used when forwarding from the
		// outbox; it shows the send time and the same "<star>" markers.
		if(defaultContent==null){
			defaultContent = "";
		}
		//原信
		InMailBase inMailBase = outVolver.getInMailBase();
		StringBuffer content = new StringBuffer(defaultContent);
		content.append("<br/><br/><star>------------------ ").append("原始邮件").append(" ------------------");
		content.append("<div style=\"FONT-SIZE: 12px;").append("background:#efefef;padding:8px\">");
		content.append("<strong>发件人</strong>：").append(HrCache.getInstance().getUser(inMailBase.getSender()).getFname()).append("<br/>");
		content.append("<strong>收件人</strong>：");
		// 分封发送，则不列出收件人
		if(StringUtils.isNotEmpty(inMailBase.getAcids())){
			// For a separately sent mail the recipient line is left empty instead of naming
			// anyone.
			content.append("<br/>");
		} else {
			content.append(inMailBase.getRecieverNames()).append("<br/>");
		}
		if(StringUtils.isNotBlank(inMailBase.getCcids())){
			content.append("<strong>抄送人</strong>：").append(inMailBase.getCcnames()).append("<br/>");
		}
		// Send time comes from the outbox record instead of a receive time.
		content.append("<strong>发送时间</strong>：").append(CommonUtils.format(outVolver.getSendDate(),Constants.simpleDateFormate[1])).append("<br/>");
		content.append("<strong>主题</strong>：").append(inMailBase.getFtitle());
		content.append("</div><br/>");
		content.append(inMailBase.getContent());
		content.append("<br/>-----------------------------</star>");
		return content.toString();
	}
}
