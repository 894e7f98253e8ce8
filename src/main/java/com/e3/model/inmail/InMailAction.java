/*
 * Handles the web requests for an internal mail system as one Struts dispatch action, with one
 * public method per operation: unread summaries, inbox, outbox, drafts, trash, starred and tagged
 * mail, plus viewing, composing, replying, forwarding, recalling, deleting and tagging. Each
 * handler reads request parameters, takes the user id from the session, delegates storage to
 * InMailProxy, UploadProxy or MailProxy, and then either sets request attributes and returns a
 * named forward, or writes a success or failure body and returns a null forward. Multi-record
 * requests use "id:type" pairs joined by ";", where type "1" is an outbox record and "2" an inbox
 * record. Sends, replies and deletes also update the search index through searchHandler, which
 * reads the stored recipient records and so runs only after the proxy has written them.
 */
package com.e3.model.inmail;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.mail.MailProxy;
import com.e3.model.manager.UploadProxy;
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
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.SearchDocInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * 邮件Action类
 * 主要实现
 * --收件箱
 * --发件箱
 * --草稿箱
 * --垃圾箱
 * --邮件星标
 * --邮件标签
 * 和邮件的显示、增加、编辑、删除、快速回复等等相关的功能
 */

public class InMailAction extends DispatchAction{

	private static final Log log = LogFactory.getLog(InMailAction.class);
	/**
	 * The type code is the suffix of each "id:type" entry and the value of the inMailType
	 * parameter. "2" selects an InMailInVolver (a recipient's inbox copy) and "1" an
	 * InMailOutVolver (the sender's outbox copy); any other value matches neither branch in the
	 * handlers below.
	 */
	public static final String INMAILTYPE_INVOLVER = "2";//收件箱类型

	public static final String INMAILTYPE_OUTVOLVER = "1";//发件箱类型

	/**
	 * Values of the status parameter in saveOrSendInMail. "0" and "1" both store the mail as a
	 * draft. Any other value sends it, but only "2" also triggers sendAttention, so "3" sends and
	 * indexes without a notification from that method.
	 */
	public static final String INMAIL_SAVE = "0";//保存

	public static final String INMAIL_AUTOSAVE = "1";//自动保存

	public static final String INMAIL_SEND = "2";//发送

	public static final String INMAIL_TIMESEND = "3";//定时发送

	/*
	 * 查询未读邮件列表
	 */

	private void searchNotReadInMailList(HttpServletRequest request) throws Exception{
		// Fills the request with the unread internal inbox summary for the mail home page: a total
		// count, a count for today, a count bounded by today's date, and one page of at most 10
		// mails. Its parameters carry the "inMail" prefix, so they do not clash with the external
		// mailbox helper that runs after it on the same request.
		String userId = RequestUtil.getUserId(request);
		//获取排序字段
		String sortName = request.getParameter("inMailSortName");
		String sortType = request.getParameter("inMailSortType");
		//获取页码
		String page = request.getParameter("inMailPage");
		// The "inMailSort" prefix keeps this sort state apart from the "outMailSort" state built
		// by searchNotReadOutMailList on the same request.
		Sort sort = new Sort(request, "inMailSort");
		//有排序字段则按其排序
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{//默认按收件时间排序
			sort.setSortName("recieveDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		if(StringUtils.isNotBlank(page)){
			// Pages are 1-based with 10 rows each, so page "3" gives startRow 20. A non-numeric
			// page throws NumberFormatException; it leaves this method, which declares Exception,
			// and toSearchNotReadMailList catches it.
			startRow = (Integer.parseInt(page) - 1) * 10;
		}
		InMailProxy proxy = new InMailProxy();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		//总数量 默认为0
		int resultCount = 0;
		//今天未读数量
		int inMailInVolver_nowCount = 0;
		//之前未读数量
		int inMailInVolver_oldCount = 0;
		//获取收件箱未读邮件总数
		resultCount = proxy.getInMailNotReadInVolverCount(userId, null, null, null);
		//获取今天收件箱未读邮件数
		inMailInVolver_nowCount = proxy.getInMailNotReadInVolverCount(userId, null, fmt.format(new Date()), fmt.format(new Date()));
		//获取收件箱之前未读邮件数
		inMailInVolver_oldCount = proxy.getInMailNotReadInVolverCount(userId, null, null, fmt.format(new Date()));
		// The today and earlier counts go to the view in every sort mode, but only the unsorted
		// branch below uses the today count when it computes offsets.
		request.setAttribute("inMailInVolver_nowCount", inMailInVolver_nowCount);
		request.setAttribute("inMailInVolver_oldCount", inMailInVolver_oldCount);
		// The PaginationInfo is built with the total unread count, a page size of 10 and the
		// "inMailPage" parameter name. The instance is not kept, so only its construction with the
		// request matters here.
		new PaginationInfo(request, resultCount, 10, page, "inMailPage");
		List inMailList = null;
		// With no explicit sort the page is filled with today's mails first and the earlier list
		// fills the slots left over. Example with 4 unread today: on page 1, startRow 0 returns 4
		// of today's mails, then the earlier query starts at max(0, 0 - 4) = 0 with limit 6. On
		// page 2, startRow 10 finds nothing for today, and the earlier query starts at 10 - 4 = 6
		// with limit 10.
		if(StringUtils.isBlank(sortName)){
			//获取今天收件箱未读邮件列表
			List inMailInVolverList_Now = proxy.getInMailNotReadInVolver(userId, null, fmt.format(new Date()), fmt.format(new Date()), sort, startRow, 10);
			// newCount stays 0 when the proxy returns null, so the earlier list may then fill all
			// 10 slots.
			int newCount = 0;
			if(inMailInVolverList_Now != null){
				newCount = inMailInVolverList_Now.size();
			}
			//获取之前未读邮件列表
			List inMailInVolverList_Old = proxy.getInMailNotReadInVolver(userId, null, null, fmt.format(new Date()), sort, Math.max(0, startRow - inMailInVolver_nowCount), 10 - newCount);
			request.setAttribute("inMailInVolverList_Now", inMailInVolverList_Now);
			request.setAttribute("inMailInVolverList_Old", inMailInVolverList_Old);
		}else{
			//获取全部未读邮件列表
			inMailList = proxy.getInMailNotReadInVolver(userId, null, null, null, sort, startRow, 10);
			// In sorted mode there is no split by date: one query over all unread mail is stored
			// under a key different from those of the split mode.
			request.setAttribute("inMailInVolverList", inMailList);
		}
	}

	/*
	 * 查询外部邮件收件箱的未读邮件列表
	 */

	private void searchNotReadOutMailList(HttpServletRequest request) throws Exception{
		// Builds the same kind of summary for the external mailbox through MailProxy, using
		// parameters with the "outMail" prefix and a default sort on "receivedate". The sort name
		// and direction are passed to the proxy as plain strings rather than as the Sort object.
		String userId = RequestUtil.getUserId(request);
		//获取排序字段
		String sortName = request.getParameter("outMailSortName");
		String sortType = request.getParameter("outMailSortType");
		//获取页码
		String page = request.getParameter("outMailPage");
		Sort sort = new Sort(request, "outMailSort");
		//有排序字段则按其排序
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("receivedate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		if(StringUtils.isNotBlank(page)){
			// Pages hold 10 rows here as well: page "2" gives startRow 10.
			startRow = (Integer.parseInt(page) - 1) * 10;
		}
		MailProxy proxy = new MailProxy();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		//获取收件箱未读邮件总数
		int resultCount = proxy.getMailInboxCount(userId, null, null, null, null, null, false, false);
		//获取今天收件箱未读邮件数量
		int mailInVolver_nowCount = proxy.getMailInboxCount(userId, null, null, fmt.format(new Date()), fmt.format(new Date()), null, false, false);
		//获取之前收件箱未读邮件数量
		int mailInVolver_oldCount = proxy.getMailInboxCount(userId, null, null, null, fmt.format(new Date()), null, false, false);
		// Pagination uses the external total and its own "outMailPage" parameter, separate from
		// the internal inbox paging set up earlier on the same request.
		new PaginationInfo(request, resultCount, 10, page, "outMailPage");
		// As in the internal helper, an empty sort name selects a page made of today's list
		// followed by the earlier list; the earlier query here starts at the unchanged startRow
		// and is limited to 10 minus the size of today's list.
		if(StringUtils.isBlank(sortName)){
			//获取今天收件箱未读邮件列表
			List mailInVolverList_Now = proxy.getMailInBoxListByUserId(userId, null, false, null, fmt.format(new Date()), fmt.format(new Date()), null, false, sort.getSortName(), sort.getSortType(), startRow, 10);
			int newCount = 0;
			if(mailInVolverList_Now != null){
				newCount = mailInVolverList_Now.size();
			}
			//获取收件箱之前未读邮件列表
			List mailInVolverList_Old = proxy.getMailInBoxListByUserId(userId, null, false, null, null, fmt.format(new Date()), null, false, sort.getSortName(), sort.getSortType(), startRow, 10 - newCount);
			// When today's unread mail alone fills a page (10 or more), the earlier count sent to
			// the view is set to 0. For example, 12 today and 30 earlier gives nowCount 12 and
			// oldCount 0.
			if(mailInVolver_nowCount >= 10){
				mailInVolver_oldCount = 0;
			}
			request.setAttribute("mailInVolver_nowCount", mailInVolver_nowCount);
			request.setAttribute("mailInVolver_oldCount", mailInVolver_oldCount);
			request.setAttribute("mailInVolverList_Now", mailInVolverList_Now);
			request.setAttribute("mailInVolverList_Old", mailInVolverList_Old);
		}else{
			//获取收件箱未读邮件列表
			List mailList = proxy.getMailInBoxListByUserId(userId, null, false, null, null, null, null, false, sort.getSortName(), sort.getSortType(), startRow, 10);
			// The sorted branch stores its single list under "mailInVolverList_Old", the same key
			// the split mode uses for the earlier part, and sets no count attributes.
			request.setAttribute("mailInVolverList_Old", mailList);
		}

	}

	/**
	 * 创建收件箱原始邮件内容 
	 * </br>即收件人在回复邮件的时候显示的内容
	 * @param inVolver:收件箱邮件
	 * @param userId:用户UUID
	 * @param defaultContent：默认内容
	 * @return
	 */

	private String createSourceInVolverInMailHtml(InMailInVolver inVolver,String userId,String defaultContent){
		// Returns defaultContent followed by a quoted copy of the received mail, wrapped in a
		// "<star>" ... "</star>" block. answerInMail later keeps only the text before "<star>" as
		// the reply's own text, so the marker must stay the first thing after the caller's text. A
		// null defaultContent is treated as empty.
		if(defaultContent == null){
			defaultContent = "";
		}
		//获取邮件基础信息
		InMailBase inMailBase = inVolver.getInMailBase();
		// The caller's text goes first, so the reply appears above the quoted original.
		StringBuffer content = new StringBuffer(defaultContent);
		// The "<star>" tag opens the quoted block and is the boundary that answerInMail searches
		// for.
		content.append("<br/><br/><star>------------------ ").append("原始邮件 ------------------");
		content.append("<div style=\"FONT-SIZE: 12px;").append("background:#efefef;padding:8px\">");
		//拼接发件人信息
		content.append("<strong>发件人</strong>：").append(HrCache.getInstance().getUser(inMailBase.getSender()).getFname()).append("<br/>");
		//拼接接收人信息
		content.append("<strong>收件人</strong>：");
		// A non-empty acids value marks a mail sent to each recipient separately. In that case
		// only the current user's own name is shown as recipient, so the other separate recipients
		// are not listed; otherwise the stored recipient names are shown.
		if(StringUtils.isNotEmpty(inMailBase.getAcids())){
			content.append(HrCache.getInstance().getUser(userId).getFname()).append("<br/>");
		}else{
			content.append(inMailBase.getRecieverNames()).append("<br/>");
		}
		//拼接抄送人信息
		if(StringUtils.isNotBlank(inMailBase.getCcids())){
			// The cc row is added only when cc ids are present, and it shows the stored cc names.
			// Bcc data is never included in the quote.
			content.append("<strong>抄送人</strong>：").append(inMailBase.getCcnames()).append("<br/>");
		}
		//拼接接收时间信息	
		content.append("<strong>接收时间</strong>：").append(CommonUtils.format(inVolver.getRecieveDate(), Constants.simpleDateFormate[1])).append("<br/>");
		//拼接主题
		content.append("<strong>主题</strong>：").append(inMailBase.getFtitle());
		// The original body is appended after the header block without change, so any HTML it
		// holds becomes part of the new content.
		content.append("</div><br/>").append(inMailBase.getContent());
		// The closing tag ends the quoted block that starts at the "<star>" marker.
		content.append("<br/>-----------------------------</star>");
		return content.toString();
	}

	/**
	 * 创建发件箱原始邮件内容 
	 * </br>即转发邮件的时候显示的内容
	 * @param outVolver:发件箱邮件
	 * @param userId:用户UUID
	 * @param defaultContent：默认内容
	 * @return
	 */

	private String createSourceOutVolverInMailHtml(InMailOutVolver outVolver,String userId,String defaultContent){
		// Builds the same quoted block for an outbox record. It is used when forwarding from the
		// outbox and differs from the inbox version in two ways: a separately sent mail shows an
		// empty recipient row, and the time shown is the send date instead of the receive date.
		if(defaultContent == null){
			defaultContent = "";
		}
		//获取邮件基础信息
		InMailBase inMailBase = outVolver.getInMailBase();
		StringBuffer content = new StringBuffer(defaultContent);
		content.append("<br/><br/><star>------------------ ").append("原始邮件 ------------------");
		content.append("<div style=\"FONT-SIZE: 12px;").append("background:#efefef;padding:8px\">");
		//拼接发件人信息
		content.append("<strong>发件人</strong>：").append(HrCache.getInstance().getUser(inMailBase.getSender()).getFname()).append("<br/>");
		//拼接接收人信息
		content.append("<strong>收件人</strong>：");
		// For a separate send the recipient row is left blank instead of listing the separate
		// recipients.
		if(StringUtils.isNotEmpty(inMailBase.getAcids())){
			//单独发送时不显示收件人
			content.append("<br/>");
		}else{
			content.append(inMailBase.getRecieverNames()).append("<br/>");
		}
		//拼接抄送人信息
		if(StringUtils.isNotBlank(inMailBase.getCcids())){
			content.append("<strong>抄送人</strong>：").append(inMailBase.getCcnames()).append("<br/>");
		}
		//拼接发送时间信息
		content.append("<strong>发送时间</strong>：").append(CommonUtils.format(outVolver.getSendDate(), Constants.simpleDateFormate[1])).append("<br/>");
		//拼接主题
		content.append("<strong>主题</strong>：").append(inMailBase.getFtitle());
		// As in the inbox variant, the quote closes with "</star>" after the original body, so
		// both variants share the marker that answerInMail relies on.
		content.append("</div><br/>").append(inMailBase.getContent());
		content.append("<br/>-----------------------------</star>");	
		return content.toString();
	}

	/**
	 * 首页未读邮件链接
	 */

	public ActionForward toSearchNotReadMailListByIndex(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		// Entry point for the unread-mail link on the site's front page. It reuses
		// toSearchNotReadMailList, so both routes produce the same "mailIndex" view.
		String returnUrl = "error";
		try {
			// The delegate catches exceptions from both helpers itself, so this call normally
			// returns its "mailIndex" forward.
			return toSearchNotReadMailList(mapping,form,request,response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 邮件首页未读邮件列表
	 */

	public ActionForward toSearchNotReadMailList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Runs the internal inbox summary and then the external one on the same request. If the
		// first throws, the second is skipped, yet the "mailIndex" forward is still returned
		// because it is assigned after the catch, so the page may render with only part of its
		// attributes.
		String returnUrl = "error";
		try {
			// Order matters only for failure: the external summary runs only when the internal one
			// completes.
			this.searchNotReadInMailList(request);
			this.searchNotReadOutMailList(request);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		returnUrl ="mailIndex";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 新建邮件
	 */

	public ActionForward toNewInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Creates the id of the mail before it exists. saveOrSendInMail reads the fid parameter
		// and looks up attachments stored under that id, so the compose page must carry this value
		// through to the save or send request.
		String returnUrl = "error";
		//生成UUID
		String fid = UUID.randomUUID().toString();
		request.setAttribute("fid", fid);
		returnUrl = "toNewInMail";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 单击"发送"快速发送邮件
	 */

	public ActionForward speedSendInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		//生成UUID
		String fid = UUID.randomUUID().toString();
		//获取收件人资料
		String recieverIds = request.getParameter("recieverIds");
		// Quick send from a small form: only recipients, title and content are read; no cc, bcc,
		// timing or importance options apply.
		String recieverNames = request.getParameter("recieverNames");
		String ftitle = request.getParameter("ftitle");
		String content = request.getParameter("content");
		//获取当前用户
		HttpSession session = request.getSession();
		// The user id comes from the application session manager, not from a plain session
		// attribute.
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		//创建邮件实体对象
		InMailBase inMailBase = new InMailBase(fid, ftitle, content, userId, recieverIds, recieverNames, null, null, null, null,
				null, null, false, true, false, false, new Date(), false,
				null,false,content);
		// Matched by position against saveOrSendInMail, the base above stores an outbox copy, is
		// not important, asks for no receipt and is not timed. The content is passed twice, as
		// body and as the final text argument.
		try {
			InMailProxy inMailProxy = new InMailProxy();
			//发送邮件
			inMailProxy.sendNewInMail(inMailBase, fid, fid);
			//推送
			inMailProxy.sendAttention(inMailBase, true);
			// Operation-log entries in this class all use category 7; the boolean records success
			// or failure.
			OperateLogManager.addOperation(request, new StringBuilder("发送邮件到收件箱：").append(ftitle).toString(), true, 7);
			// The generated fid is used as the mail id and as both the source id and the parent id
			// given to sendNewInMail, so the quick-sent mail is its own root and not part of a
			// reply chain.
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			// Any failure in sending, notifying or logging answers with the failure body and is
			// logged again as unsuccessful.
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, new StringBuilder("发送邮件到收件箱：").append(ftitle).toString(), false, 7);
		}
		// A null forward ends the request with only the body already written by ResponseUtil.
		return mapping.findForward(null);
	}

	/**
	 * 点击"发送邮件"或者"保存草稿邮件"按钮
	 */

	public ActionForward saveOrSendInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		//初始化参数
		String fid = request.getParameter("fid");
		// Every parameter is read as a raw string; boolean flags below become true only for the
		// text "true", in any letter case, and are false for null or any other text.
		String status = request.getParameter("status");
		// When true, the To list is moved into the separate-send fields further down and the cc
		// and bcc lists are dropped.
		String isAloneReceiever = request.getParameter("isAloneReceiever");
		String isSaveOutVolver = request.getParameter("isSaveOutVolver");
		String isImportant = request.getParameter("isImportant");
		String recieveFlag = request.getParameter("recieveFlag");
		// onTimeSend selects timed sending; onTime is then parsed with the pattern "yyyy-MM-dd
		// HH:mm", for example "2020-01-31 09:30".
		String onTimeSend = request.getParameter("onTimeSend");
		String onTime = request.getParameter("onTime");
		// Format is "recordId:type;recordId:type", with type "1" for an outbox record and "2" for
		// an inbox record; each entry becomes an InMailAffixation linked to this mail.
		String affixationIds = request.getParameter("affixationIds");//相关邮件附文ID
		// parentId and sourceId are passed unchanged to sendNewInMail and are not used for drafts.
		String parentId = request.getParameter("parentId"); //父邮件编号
		String sourceId = request.getParameter("sourceId"); //原邮件基础编号
		String recieverIds = request.getParameter("recieverIds");
		String recieverNames = request.getParameter("recieverNames");
		String copyRecieverIds = request.getParameter("copyRecieverIds");
		String copyRecieverNames = request.getParameter("copyRecieverNames");
		String secretRecieverIds = request.getParameter("secretRecieverIds");
		String secretRecieverNames = request.getParameter("secretRecieverNames");
		// new Boolean(String) yields true only for "true", ignoring case, so a missing isSendSms
		// parameter means no SMS notice.
		Boolean isSendSms = new Boolean(request.getParameter("isSendSms")); //是否发送短信通知
		String ftitle = request.getParameter("ftitle");
		String content = request.getParameter("content");
		//获取当前用户
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		Date dOnTime = new Date();
		//定时发送邮件
		if(!new Boolean(onTimeSend)){
			// Without timed sending the send time stays null instead of the current date created
			// just above.
			dOnTime = null;
		}else{
			dOnTime=CommonUtils.string2Date(onTime, "yyyy-MM-dd HH:mm");
		}
		// The save time is the current date; the final argument repeats content as the mail's own
		// text, matching what answerInMail passes there as text without the quote.
		InMailBase inMailBase = new InMailBase(fid, ftitle, content, userId, recieverIds, recieverNames, copyRecieverIds, copyRecieverNames, 
				secretRecieverIds, secretRecieverNames, null, null, false, new Boolean(isSaveOutVolver),
				new Boolean(isImportant), new Boolean(recieveFlag), new Date(), new Boolean(onTimeSend), dOnTime, false,content);
		// A separate send clears To, cc and bcc and copies the original To list into the acids and
		// acnames fields. The quote builders test acids to decide how to show recipients.
		if(new Boolean(isAloneReceiever)){
			inMailBase.setRecieverIds(null);
			inMailBase.setRecieverNames(null);
			inMailBase.setBcids(null);
			inMailBase.setBcnames(null);
			inMailBase.setCcids(null);
			inMailBase.setCcnames(null);
			inMailBase.setAcids(recieverIds);
			inMailBase.setAcnames(recieverNames);
		}
		// Everything from here to the success response shares one catch, so a failure at any step,
		// including parsing affixation entries, writes the failure body and logs the send as
		// failed.
		try {
			UploadProxy uploadProxy = new UploadProxy();
			InMailProxy inMailProxy = new InMailProxy();
			//获取本邮件的所有附件
			List<AccessoryBase> accessoryList = uploadProxy.getAccessorys(fid);
			// hasAccessory is set only when at least one attachment is stored under this fid. An
			// empty or null list leaves the value given by the constructor.
			if(accessoryList != null && accessoryList.size() > 0){
				inMailBase.setHasAccessory(true);
			}
			//保存相关邮件的附文实例
			if(StringUtils.isNotEmpty(affixationIds)){
				// Entries are split on ";" and then on ":". An entry without ":" has no index 1,
				// throws ArrayIndexOutOfBoundsException and sends control to the outer catch
				// before anything is saved.
				String[] affixArray = StringUtils.split(affixationIds, ";");
				for(int i = 0;i < affixArray.length; i++){
					String[] affixParam = StringUtils.split(affixArray[i], ":");
					// The type is compared ignoring case; entries whose type is neither "1" nor
					// "2" are ignored.
					if(StringUtils.equalsIgnoreCase(affixParam[1], "1")){
						//获取发件箱邮件
						InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(affixParam[0]);
						// Outbox records not owned by the current user are skipped without error,
						// so only the user's own sent mail can be attached as an affixation.
						if(!StringUtils.equals(userId, outVolver.getUserId())){
							continue;
						}
						// The affixation gets a fresh id, the new mail's fid, the referenced
						// mail's title and record id, and type 1 to mark an outbox source.
						InMailAffixation inMailAffix = new InMailAffixation(
								UUID.randomUUID().toString(),fid,
								outVolver.getInMailBase().getFtitle(),outVolver.getFid(),
								1,false);
						// Affixations are added to the in-memory base, so they are stored only by
						// the later save or send call.
						inMailBase.addInMailAffixationSet(inMailAffix);
					}else if(StringUtils.equalsIgnoreCase(affixParam[1], "2")){
						InMailInVolver inVolver = inMailProxy.getInMailInVolverById(affixParam[0]);
						// For inbox records ownership means being the recipient, so the check uses
						// recieverId instead of userId.
						if(!StringUtils.equals(userId, inVolver.getRecieverId())){
							continue;
						}
						// Type 2 records the inbox origin in the same way as type 1 does for
						// outbox records.
						InMailAffixation inMailAffix = new InMailAffixation(
								UUID.randomUUID().toString(),fid,
								inVolver.getInMailBase().getFtitle(),inVolver.getFid(),
								2,false);
						inMailBase.addInMailAffixationSet(inMailAffix);
					}
				}
			}
			//邮件状态为保存或者自动保存
			if(StringUtils.equalsIgnoreCase(status, InMailAction.INMAIL_SAVE) || 
					StringUtils.equalsIgnoreCase(status, InMailAction.INMAIL_AUTOSAVE)){
				// Status "0" (manual save) and "1" (auto save) both store the mail as a draft;
				// drafts are not indexed and no notification goes out.
				inMailBase.setIsDraft(true);
				inMailProxy.saveInMail(inMailBase);
				OperateLogManager.addOperation(request, new StringBuilder("保存邮件到草稿箱：").append(ftitle).toString(), true, 7);
			}else{
				// Any other status, including a missing one, reaches the send branch.
				inMailBase.setIsDraft(false);
				// sendNewInMail receives the reply or forward chain ids from the request; for a
				// fresh mail they may be null or empty.
				inMailProxy.sendNewInMail(inMailBase, sourceId, parentId);
				OperateLogManager.addOperation(request, new StringBuilder("发送邮件到收件箱：").append(ftitle).toString(), true, 7);
				//建立邮件检索信息
				try {
					// Index failures are logged and absorbed here, so a mail that was sent still
					// gets a success response. Indexing must follow the send, because
					// searchHandler reads the stored recipient records.
					searchHandler(inMailBase,1);
				} catch (Exception e) {
					log.error("邮件建立索引失败!");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				//发送通知
				if(StringUtils.equalsIgnoreCase(status, InMailAction.INMAIL_SEND)){
					// Only status "2" notifies recipients; timed sends with status "3" are sent
					// and indexed without this notification. isSendSms decides whether an SMS goes
					// out as well.
					inMailProxy.sendAttention(inMailBase, isSendSms);
				}
			}
			// Success is written only after every step in the try block has finished.
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			// The failure log always uses the send wording, even when the draft save failed.
			OperateLogManager.addOperation(request, new StringBuilder("发送邮件到收件箱：").append(ftitle).toString(), false, 7);
		}
		return mapping.findForward(null);
	}
	/**
	 * 建立邮件检索信息
	 */
	private void searchHandler(InMailBase inMailBase,int operate)throws Exception{
		// Submits or updates the search document for one mail. operate is passed unchanged to
		// SearchDocInfo: callers in this class use 1 after sending or replying and 2 after moving
		// mail to the trash, while realDelInMail builds its own document with 3. Errors are logged
		// with a short message and rethrown, so each caller decides whether they are fatal.
		log.debug("process userIds");
		// The user list comes from the stored inbox and outbox records, so it lists exactly the
		// users who hold a copy of the mail.
		List<String> userIds = getMailUserIds(inMailBase);
		// The document carries type "inmail", the mail id, the title, the sender's display name
		// from HrCache, the save time, the content and the user list.
		SearchDocInfo docInfo = new SearchDocInfo("inmail",
				inMailBase.getFid(),false,operate,
				inMailBase.getFtitle(),HrCache.getInstance().getUser(inMailBase.getSender()).getFname(),
				inMailBase.getSaveTime(),inMailBase.getContent(),userIds);
		// Attachments are indexed only when the mail is flagged as having them; a failure there
		// stops the method before submit.
		if(inMailBase.getHasAccessory()){
			try {
				docInfo.addAccessory(inMailBase.getFid());
			} catch (Exception e) {
				log.error("邮件附件保存错误");
				throw e;
			}
		}
		try {
			// submit sends the document with the operate code chosen by the caller.
			docInfo.submit();
		} catch (Exception e) {
			log.error("邮件检索建立错误");
			throw e;
		}

	}

	/**
	 * 获得邮件相关的用户id
	 */

	private List<String> getMailUserIds(InMailBase inMailBase)throws Exception{
		// Returns the recipient id of every inbox record and the owner id of every outbox record
		// stored for the mail. The list is not deduplicated, so a user who sends to themselves can
		// appear twice. The sender is included only through an outbox record, which is why
		// seeInMailBySearch also checks the sender field directly.
		List<String> userIds = new ArrayList<String>();
		InMailProxy proxy = new InMailProxy();
		try {
			//收件箱邮件列表
			List<InMailInVolver> inMailInVolverList = proxy.getInMailInVolverByMailId(inMailBase.getFid());
			// Each inbox record contributes its recieverId, the user who received that copy.
			for(InMailInVolver inVolver : inMailInVolverList){
				userIds.add(inVolver.getRecieverId());
			}
			//发件箱邮件列表
			List<InMailOutVolver> inMailOutVolverList =	proxy.getInMailOutVolverByMailId(inMailBase.getFid());
			// Outbox records contribute userId, the owner of the sent copy.
			for(InMailOutVolver outVolver : inMailOutVolverList){
				userIds.add(outVolver.getUserId());
			}
			return userIds;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 设定邮件的已读状态
	 */

	public ActionForward setHasRead(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		//获取参数
		String fidParams = request.getParameter("fid");
		// fid holds "recordId:type" entries joined by ";". Only inbox entries (type "2") are
		// changed; outbox entries are skipped. inMailStatus "true" marks mail read and any other
		// value marks it unread.
		String inMailStatus = request.getParameter("inMailStatus");
		//获取用户id
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			// StringUtils.split returns null for a null parameter; the loop then throws
			// NullPointerException, and the outer catch answers with failure.
			String[] fids = StringUtils.split(fidParams, ";");
			StringBuffer title = new StringBuffer();
			List inVolverList = new ArrayList();
			InMailProxy inMailProxy = new InMailProxy();
			// Titles are appended with no separator, so the log text joins them directly, for
			// example "AB" for titles "A" and "B".
			for(int i = 0; i < fids.length;i++){
				String[] param = StringUtils.split(fids[i], ":");
				// The type is compared ignoring case, so "2" is the only value that selects inbox
				// records here.
				if(param[1].equalsIgnoreCase("2")){
					InMailInVolver inVolver = inMailProxy.getInMailInVolverById(param[0]);
					inVolverList.add(inVolver); //收集收件箱邮件
					title.append(inVolver.getInMailBase().getFtitle()); //获取邮件主题
				}
			}
			// The inner try separates a failed update, logged together with the titles, from a
			// failed lookup, which falls to the outer catch and is logged without titles.
			try {
				// All collected inbox records are passed in one call together with the new status
				// and the acting user.
				inMailProxy.setHasRead(inVolverList, new Boolean(inMailStatus), userId);
				OperateLogManager.addOperation(request, new StringBuilder(new Boolean(inMailStatus) ? "将邮件变为已读：" : "将邮件变为未读：").append(title.toString()).toString(), true, 7);
			} catch (Exception e) {
				OperateLogManager.addOperation(request,new StringBuilder(new Boolean(inMailStatus) ? "将邮件变为已读：" : "将邮件变为未读：").append(title.toString()).toString(), false, 7);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			// Reached only when the update succeeded; the inner catch returns early otherwise.
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			// The outer catch compares the raw text itself, because it must work even when the
			// failure happened before any Boolean was built.
			if(StringUtils.equalsIgnoreCase(inMailStatus, "true")){
				OperateLogManager.addOperation(request, "将邮件变为已读", false, 7);
			}else{
				OperateLogManager.addOperation(request,"将邮件变为未读", false, 7);
			}
		}
		return mapping.findForward(null);
	}
	/**
	 * 删除草稿
	 */

	public ActionForward deleteInMailDraft(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Unlike most handlers here, fid is a comma-separated list of plain mail base ids with no
		// type suffix, because drafts exist only as InMailBase rows.
		String fidParam = request.getParameter("fid");
		StringBuffer titles = new StringBuffer();
		InMailProxy inMailProxy = new InMailProxy();
		try {
			// A null parameter makes fids null, and the loop throws inside the try, which answers
			// with failure.
			String[] fids = StringUtils.split(fidParam,",");
			List inMailList = new ArrayList();
			for(int i = 0; i < fids.length;i++){
				InMailBase inMailBase= inMailProxy.getInMailBaseById(fids[i]);
				// Ids with no stored base are skipped, so stale ids do not stop the deletion of
				// the others.
				if(inMailBase != null){
					titles.append(inMailBase.getFtitle()).append(",");
					inMailList.add(inMailBase);
				}
			}
			// All found drafts are deleted in one proxy call; the log lists their titles with a
			// trailing comma, for example "A,B,".
			inMailProxy.deleteInMailDraft(inMailList);
			OperateLogManager.addOperation(request, new StringBuilder("删除邮件草稿：").append(titles.toString()).toString(), true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除邮件草稿失败", false, 7);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 进入草稿箱
	 */

	public ActionForward toInMailDraft(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Shows one page of drafts, 20 rows per page. Search text, start date, end date and sort
		// come from parameters with the "___" prefix or plain names; with none of them set, the
		// page shows today's drafts followed by earlier drafts.
		String returnUrl = "error";
		//查询参数
		RequestUtil.findPresistParam(request);
		// The search text is trimmed to an empty string, so a null or whitespace-only value means
		// no filter.
		String searchName = StringUtils.trimToEmpty(request.getParameter("___searchName"));
		String startDate = request.getParameter("___startTime");
		String endDate = request.getParameter("___endTime");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		//获取页码
		String page = request.getParameter("page");
		// Drafts default to sorting on "saveTime" in descending order.
		Sort sort = new Sort(request);
		//排序参数设定
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("saveTime");
			sort.setSortType("desc");
		}
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		int startRow = 0;
		if(StringUtils.isNotBlank(page)){
			// Page size is 20, so page "2" gives startRow 20.
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			InMailProxy inMailProxy = new InMailProxy();
			//获取数量
			int resultCount = inMailProxy.getInMailDraftCount(userId, searchName, startDate, endDate);
			// The total count applies the same filters as the list, and the PaginationInfo
			// instance is not kept.
			new PaginationInfo(request, resultCount, page);
			// Any search text, date bound or sort name selects the single filtered list instead of
			// the split by date.
			if(StringUtils.isBlank(searchName) 
					&& StringUtils.isBlank(startDate) 
					&& StringUtils.isBlank(endDate) 
					&& StringUtils.isBlank(sortName)){ //当前日期页面
				// Today's date is formatted as "yyyy-MM-dd" and used as both bounds for "today"
				// and as the end bound for "earlier".
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
				//获取近期草稿数量
				int inMailInVolver_nowCount = inMailProxy.getInMailDraftCount(userId, searchName, fmt.format(new Date()), fmt.format(new Date()));
				// The attribute names mention inbox but hold draft counts; the draft page reads
				// them under these names.
				request.setAttribute("inMailInVolver_nowCount", inMailInVolver_nowCount);
				//获取之前草稿数量
				int inMailInVolver_oldCount = inMailProxy.getInMailDraftCount(userId, searchName, null, fmt.format(new Date()));
				request.setAttribute("inMailInVolver_oldCount", inMailInVolver_oldCount);
				//获取近期草稿列表
				List inMailDarftList_Now = inMailProxy.getInMailDraftList(userId, searchName, fmt.format(new Date()), fmt.format(new Date()),sort.getSortName(), sort.getSortType(), startRow, 20);
				request.setAttribute("inMailDarftList_Now", inMailDarftList_Now);
				// The earlier query below starts at the same startRow and takes 20 minus the size
				// of today's list, so together they return at most 20 rows.
				int newCount = 0;
				if(inMailDarftList_Now != null){
					newCount = inMailDarftList_Now.size();
				}
				//获得之前草稿列表
				List inMailDarftList_Old = inMailProxy.getInMailDraftList(userId, searchName, null, fmt.format(new Date()), sort.getSortName(), sort.getSortType(), startRow, 20 - newCount);
				// Both lists are set before the empty check, so they are present even when the
				// empty view is chosen.
				request.setAttribute("inMailDarftList_Old", inMailDarftList_Old);
				// Only in the unfiltered mode, when both lists are empty, does the "noDraftInMail"
				// view replace the normal one; a filtered search with no hits still shows the
				// normal page.
				if((inMailDarftList_Now == null || inMailDarftList_Now.size() <= 0) && 
						(inMailDarftList_Old == null || inMailDarftList_Old.size() <= 0)){
					return mapping.findForward("noDraftInMail");
				}
			}else{
				// Filtered mode passes the user's own date bounds and the sort straight through to
				// the proxy.
				List inMailDarftList = inMailProxy.getInMailDraftList(userId, searchName, startDate, endDate, sort.getSortName(), sort.getSortType(), startRow, 20);
				request.setAttribute("inMailDarftList", inMailDarftList);
			}
			returnUrl = "toInMailDraft";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 编辑草稿
	 */
	public ActionForward toEditInMailDraft(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		// Loads the draft's base record by id for the edit form; a failed lookup leaves the
		// "error" forward.
		String fid = request.getParameter("fid");// 获取邮件基础id
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// The entity is handed to the view as loaded; its fid stays the same, so saving the
			// edit writes to the same draft.
			InMailBase inMailBase = inMailProxy.getInMailBaseById(fid);
			request.setAttribute("inMailBase", inMailBase);
			returnUrl = "toEditInMailDraft";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 进入垃圾箱
	 */

	public ActionForward toInMailLitter(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Shows the trash with 20 rows per page. Unlike the draft list, the proxy returns every
		// matching record and Sort.sort orders and slices them in memory.
		String returnUrl = "error";
		// 查询参数
		RequestUtil.findPresistParam(request);
		// The same "___" parameters as in the other list pages decide between the split by date
		// and the filtered list.
		String searchName = StringUtils.trimToEmpty(request.getParameter("___searchName"));
		String startDate = request.getParameter("___startTime");
		String endDate = request.getParameter("___endTime");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		// 获取页码
		String page = request.getParameter("page");
		Sort sort = new Sort(request);
		// 排序参数设定
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			// Trash entries default to "dateTime" in descending order, a property shared by inbox
			// and outbox entries in these lists.
			sort.setSortName("dateTime");
			sort.setSortType("desc");
		}

		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			// Page "3" gives startRow 40.
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// 获取垃圾箱的邮件数量
			int resultCount = inMailProxy.getInMailLitterCount(userId,
					searchName, startDate, endDate);
			// The total uses the filter values even in unfiltered mode, where they are all empty.
			new PaginationInfo(request,
					resultCount, page);
			// 当前日期页面
			if (StringUtils.isBlank(searchName) && StringUtils.isBlank(startDate)
					&& StringUtils.isBlank(endDate) 
					&& StringUtils.isBlank(sortName)) { 
				// Today's date is the single-day range for recent entries and the end bound for
				// earlier entries.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
				// 最近删除数量
				int inMailInVolver_nowCount = inMailProxy.getInMailLitterCount(userId, searchName, 
						fmt.format(new Date()), fmt.format(new Date()));
				request.setAttribute("inMailInVolver_nowCount",
						inMailInVolver_nowCount);
				// 更早之前数量
				int inMailInVolver_oldCount = inMailProxy.getInMailLitterCount(userId, 
						searchName, null, fmt.format(new Date()));
				request.setAttribute("inMailInVolver_oldCount",
						inMailInVolver_oldCount);
				// 最近删除邮件列表
				List inMailLitterList_Now = inMailProxy.getInMailLitterList(userId, searchName, 
						fmt.format(new Date()), fmt.format(new Date()));
				// Sort.sort receives the full list and returns at most 20 rows starting at
				// startRow, already ordered.
				inMailLitterList_Now = Sort.sort(inMailLitterList_Now,
						sort.getSortName(), sort.getSortType(), startRow, 20);
				request.setAttribute("inMailLitterList_Now",
						inMailLitterList_Now);
				// newCount is the number of today's rows on this page, used to shrink the earlier
				// slice.
				int newCount = 0;
				if (inMailLitterList_Now != null) {
					newCount = inMailLitterList_Now.size();
				}
				// 更早之前的邮件列表
				List inMailLitterList_Old = inMailProxy.getInMailLitterList(
						userId, searchName, null, fmt.format(new Date()));
				// The earlier slice starts at the same startRow and is limited to 20 - newCount.
				// With 5 rows for today on page 1, it takes rows 0 to 14 of the earlier list.
				inMailLitterList_Old = Sort.sort(inMailLitterList_Old,sort.getSortName(), 
						sort.getSortType(),startRow, 20 - newCount);
				request.setAttribute("inMailLitterList_Old",
						inMailLitterList_Old);

				// The empty-trash view is returned before the tag map is loaded, so that view
				// receives no tag data.
				if ((inMailLitterList_Now == null || inMailLitterList_Now.size() <= 0)
						&& (inMailLitterList_Old == null || inMailLitterList_Old
								.size() <= 0)) {
					return mapping.findForward("noInMailByLitter");
				}
			} else {
				// Filtered mode applies the date bounds in the proxy and the ordering and slicing
				// in memory.
				List inMailLitterList = inMailProxy.getInMailLitterList(userId, searchName, startDate, endDate);
				inMailLitterList = Sort.sort(inMailLitterList, sort.getSortName(),sort.getSortType(), startRow, 20);
				request.setAttribute("inMailLitterList", inMailLitterList);
			}
			// 获取邮件标签MAP
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			// The tag map for the user is added so the list can show tags next to each entry.
			request.setAttribute("tagVolverMap", tagVolverMap);
			returnUrl = "toInMailLitter";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 查看垃圾箱邮件
	 */
	public ActionForward seeInMailLitter(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Opens a single trash entry; inMailType chooses the inbox or outbox record. A value
		// matching neither leaves the "error" forward, although the neighbour lookups below still
		// run.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		String inMailType = request.getParameter("inMailType");
		// 获取用户Id
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		// A null inMailType throws at the comparison, and the catch keeps the "error" forward.
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// 如果是收件箱
			if (inMailType.equalsIgnoreCase(InMailAction.INMAILTYPE_INVOLVER)) {
				// Opening an unread inbox entry marks it read, even though it sits in the trash.
				InMailInVolver inVolver = inMailProxy.getInMailInVolverById(fid);
				if (!inVolver.getHasRead()) {
					List inVolverList = new ArrayList();
					inVolverList.add(inVolver);
					inMailProxy.setHasRead(inVolverList, true, userId);
				}
				// The type is echoed to the view as a fixed string so later links know which
				// record kind is shown.
				request.setAttribute("inMailType", "2");
				request.setAttribute("inMailInVolver", inVolver);
				returnUrl = "toSeeInMailLitterInVolver";
			} else if (inMailType.equalsIgnoreCase(InMailAction.INMAILTYPE_OUTVOLVER)) {
				// Outbox copies have no read state, so they are only loaded and shown.
				InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(fid);
				request.setAttribute("inMailType", "1");
				request.setAttribute("inMailOutVolver", outVolver);
				returnUrl = "toSeeInMailLitterOutVolver";
			}
			// 向后翻阅邮件
			Object backwardInMailLitter = inMailProxy.getBackwardMailByLitter(userId, fid);
			// The previous and next trash entries are found by user and current record id; a null
			// result means there is no neighbour on that side.
			if (backwardInMailLitter != null) {
				request.setAttribute("backwardInMailLitter", backwardInMailLitter);
			}
			// 向前翻阅邮件
			Object forwardInMailLitter = inMailProxy.getForwardMailByLitter(userId, fid);
			if (forwardInMailLitter != null) {
				request.setAttribute("forwardInMailLitter", forwardInMailLitter);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 彻底删除邮件
	 */
	public ActionForward realDelInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Removes selected trash entries for good. The parameter holds "recordId:type" pairs
		// separated by ";". Records are flagged, not removed, and all of them are written in one
		// batch.
		String fidParam = request.getParameter("fid");
		// The split runs before the try; a null parameter yields null, and the loop inside the try
		// then throws, which ends in the failure response.
		String[] fids = StringUtils.split(fidParam, ";");
		InMailProxy inMailProxy = new InMailProxy();
		StringBuffer titles = new StringBuffer();
		List inMailLitter = new ArrayList();
		List<InMailBase> relateMailBaseList = new ArrayList<InMailBase>();
		try {
			// An entry without ":" throws on index 1 before the batch is written, so no record
			// changes.
			for (int i = 0; i < fids.length; i++) {
				String[] param = StringUtils.split(fids[i], ":");
				// 如果是发件箱
				if (StringUtils.equalsIgnoreCase(param[1], InMailAction.INMAILTYPE_OUTVOLVER)) {
					// 获取发件箱邮件实例
					InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(param[0]);
					// 设定发件箱为已经删除
					outVolver.setIsDel(true);
					// 真删除
					outVolver.setIsRealDel(true);
					// 用于操作日志
					titles.append(outVolver.getInMailBase().getFtitle()).append(",");
					// Both isDel and isRealDel are set, so the record stays hidden and is no
					// longer treated as a restorable trash entry.
					inMailLitter.add(outVolver);
					// 用于后面的统一进行索引的建立
					relateMailBaseList.add(outVolver.getInMailBase());
				} else if (StringUtils.equalsIgnoreCase(param[1], InMailAction.INMAILTYPE_INVOLVER)) {
					// 如果是收件箱
					InMailInVolver inVolver = inMailProxy.getInMailInVolverById(param[0]);
					// Inbox copies get the same two flags as outbox copies.
					inVolver.setIsDel(true);
					// Only outbox bases are collected for index removal; removing an inbox copy
					// leaves the search document alone.
					inVolver.setIsRealDel(true);
					// 用于操作日志
					titles.append(inVolver.getInMailBase().getFtitle()).append(",");
					inMailLitter.add(inVolver);
				}
			}
			// 更新
			inMailProxy.batchSaveOrUpdate(inMailLitter);
			// Index updates run after the batch write, and their failures are logged without
			// changing the success response.
			try {
				for (InMailBase inMailBase : relateMailBaseList) {
					// Operate code 3 is sent with the mail id and an empty user list; the
					// anonymous ArrayList subclass is simply an empty list.
					SearchDocInfo docInfo = new SearchDocInfo(
							"inmail",
							inMailBase.getFid(), false,
							3, null, null, null,
							null, new ArrayList() {
							});
					// Each document is submitted separately, so a failure stops the loop and
					// leaves the remaining mails unsubmitted.
					docInfo.submit();
				}
			} catch (Exception e) {
				// This message is logged and the request still ends in success.
				log.error("彻底删除邮件索引失败!");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			// Titles are joined with a trailing comma, for example "A,B,".
			OperateLogManager.addOperation(request,
					new StringBuilder("彻底删除邮件：").append(titles.toString())
							.toString(), true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "彻底删除邮件", false, 7);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 删除邮件
	 */
	public ActionForward deleteInMailBase(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Moves the selected mail to the trash by setting only isDel. isRealDel is left alone, so
		// reSumeInMailLitter can bring the records back by clearing isDel.
		String fid = request.getParameter("fid");
		StringBuffer titles = new StringBuffer();
		InMailProxy inMailProxy = new InMailProxy();
		// Entries use the same "recordId:type" form separated by ";".
		String[] fids = StringUtils.split(fid, ";");
		List inMailList = new ArrayList();
		List<InMailBase> inMailBaseList = new ArrayList<InMailBase>();
		// All records are loaded before anything is written, so a lookup failure aborts the whole
		// request with no change.
		for (int i = 0; i < fids.length; i++) {
			String[] param = StringUtils.split(fids[i], ":");
			// 发件箱
			if (StringUtils.equalsIgnoreCase(param[1], InMailAction.INMAILTYPE_OUTVOLVER)) { 
				InMailOutVolver outVolver = null;
				// 获取发件箱的邮件实例
				try {
					// A failed lookup answers with failure and returns at once; records already
					// flagged in memory are not saved.
					outVolver = inMailProxy.getInMailOutVolverById(param[0]);
				} catch (Exception e) {
					ResponseUtil.writeFailed(response);
					OperateLogManager.addOperation(request, "删除邮件失败", false, 7);
					e.printStackTrace(LogUtil.getErrorStream(log));
					return mapping.findForward(null);
				}
				// Outbox and inbox copies are flagged the same way and both add their base to the
				// list that is reindexed.
				outVolver.setIsDel(true);
				inMailList.add(outVolver);
				inMailBaseList.add(outVolver.getInMailBase());
			} else if (StringUtils.equalsIgnoreCase(param[1],InMailAction.INMAILTYPE_INVOLVER)) { // 收件箱
				InMailInVolver inVolver = null;
				try {
					inVolver = inMailProxy.getInMailInVolverById(param[0]);
				} catch (Exception e) {
					ResponseUtil.writeFailed(response);
					OperateLogManager.addOperation(request, "删除邮件失败", false, 7);
					e.printStackTrace(LogUtil.getErrorStream(log));
					return mapping.findForward(null);
				}
				inVolver.setIsDel(true);
				inMailList.add(inVolver);
				inMailBaseList.add(inVolver.getInMailBase());
			}
		}
		try {
			// The proxy persists all flagged records; only then is the index updated.
			inMailProxy.deleteInMailBase(inMailList);
			// Each base is resubmitted with operate 2. If a mail is selected from both boxes, its
			// base is submitted twice.
			try {
				for (InMailBase inMailBase : inMailBaseList) {
					// A failure stops the loop but is absorbed, so the delete still reports
					// success.
					searchHandler(inMailBase, 2);
				}
			} catch (Exception e) {
				log.error("邮件建立索引失败!");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			// The success log has no titles, unlike the draft and trash deletions.
			OperateLogManager.addOperation(request, "删除邮件", true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除邮件", false, 7);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 恢复垃圾箱的邮件
	 */

	public ActionForward reSumeInMailLitter(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Restores trash entries by clearing isDel on each selected record. isRealDel is not
		// touched, and nothing is reindexed.
		String fid = request.getParameter("fid");
		// Entries are "recordId:type" pairs separated by ";"; a null parameter fails inside the
		// loop and ends in the failure response.
		String[] fids = StringUtils.split(fid, ";");
		StringBuffer titles = new StringBuffer();
		InMailProxy inMailProxy = new InMailProxy();
		List inMailLitter = new ArrayList();
		try {
			for (int i = 0; i < fids.length; i++) {
				String[] litterInfo = StringUtils.split(fids[i], ":");
				// 如果是发件箱，恢复发件箱实体
				if (StringUtils.equalsIgnoreCase(
						litterInfo[1],
						InMailAction.INMAILTYPE_OUTVOLVER)) {
					InMailOutVolver outVolver = inMailProxy
							.getInMailOutVolverById(litterInfo[0]);
					// Each record is loaded and changed in memory; batchSaveOrUpdate below writes
					// them all in one call.
					outVolver.setIsDel(false);
					titles.append(outVolver.getInMailBase().getFtitle()).append(
							",");
					inMailLitter.add(outVolver);
				} else if (StringUtils.equalsIgnoreCase(litterInfo[1],
						InMailAction.INMAILTYPE_INVOLVER)) { // 修改收件箱实体
					InMailInVolver inVolver = inMailProxy
							.getInMailInVolverById(litterInfo[0]);
					inVolver.setIsDel(false);
					titles.append(inVolver.getInMailBase().getFtitle()).append(
							",");
					inMailLitter.add(inVolver);
				}
			}
			// 更新
			inMailProxy.batchSaveOrUpdate(inMailLitter);
			// Titles appear in the log with a trailing comma.
			OperateLogManager.addOperation(request,
					new StringBuilder("恢复垃圾箱邮件：").append(titles.toString())
							.toString(), true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "恢复垃圾箱邮件失败", false, 7);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 快速回复邮件
	 */

	public ActionForward speedAnswerInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 获取参数
		String fid = request.getParameter("fid");
		// Sends a reply at once from the message view. The reply body is answerContent followed by
		// a quote of the original, built by createSourceInVolverInMailHtml.
		String answerContent = request.getParameter("answerContent");
		// Unlike most handlers, the user id comes from the "userId" session attribute;
		// getSession(true) creates a session if none exists.
		String userId = (String) request.getSession(true).getAttribute("userId");
		InMailProxy inMailProxy = new InMailProxy();
		InMailInVolver inVolver = null;
		try {
			// The typed text is passed through CommonUtils.operationChar before use.
			answerContent = CommonUtils.operationChar(answerContent);
			// 获取收件箱邮件
			inVolver = inMailProxy.getInMailInVolverById(fid);
			// 设为已回复
			inVolver.setHasAnswer(true);
			// 获取HR用户信息
			HrUser recieverUser = HrCache.getInstance().getUser(inVolver.getUserId());
			// The reply goes to the inbox record's userId; when HrCache does not know that user,
			// the name is stored as an empty string.
			String recieverName = recieverUser == null ? "" : recieverUser.getFname();
			// The quote is built from the loaded record, with this user shown as recipient when
			// the original was a separate send.
			String content = this.createSourceInVolverInMailHtml(inVolver, userId, answerContent);
			//设置邮件正文value
			inVolver.getInMailBase().setContent(content);
			// A new random id makes the reply a separate mail rather than an update of the
			// original.
			String inMailInVolverId = UUID.randomUUID().toString();
			// The title gains a quick-reply prefix. By position, the flags match a plain,
			// non-timed mail with an outbox copy, and the final argument keeps only the typed
			// answer as the reply's own text.
			InMailBase inMailBase = new InMailBase(inMailInVolverId,
					"快速回复：" + inVolver.getInMailBase().getFtitle(), content,
					userId, inVolver.getUserId(), recieverName, null, null,
					null, null, null, null, false, true, false, false,
					new Date(), false, null,false, answerContent);
			// The inbox record, already flagged as answered, goes to the proxy together with the
			// new base, the original's sourceId and the record's fid as parent, which links the
			// reply into the thread.
			inMailProxy.answerInMailByInVolver(inVolver, inMailBase, inVolver
					.getSourceId(), inVolver.getFid());
			try {
				// Indexing follows the send so the stored recipient records exist; its failure is
				// only logged.
				searchHandler(inMailBase, 1);
			} catch (Exception e) {
				log.error("邮件建立索引失败!");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			// 发送消息
			inMailProxy.sendAttention(inMailBase, true);
			// The log uses the original title, before any prefix.
			OperateLogManager.addOperation(request, new StringBuilder("快速回复邮件：").append(inVolver.getInMailBase().getFtitle()).toString(), true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			if (inVolver != null) {
				OperateLogManager.addOperation(request, new StringBuilder("快速回复邮件：").append(inVolver.getInMailBase().getFtitle()).toString(), false, 7);
			}
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 进入邮件星标页面
	 */
	public ActionForward toInMailStar(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Shows starred mail with 20 rows per page, sorted and sliced in memory with Sort.sort as
		// in the trash view. It also loads the user's tags and the tag map for display.
		String returnUrl = "error";
		// 查询参数
		RequestUtil.findPresistParam(request);
		// Empty-string checks below apply to the trimmed search text, so whitespace-only search
		// text counts as no filter.
		String searchName = StringUtils.trimToEmpty(request.getParameter("___searchName"));
		String startDate = request.getParameter("___startTime");
		String endDate = request.getParameter("___endTime");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		// 页码信息
		String page = request.getParameter("page");
		Sort sort = new Sort(request);
		// 排序设定
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			// Starred entries default to "dateTime" in descending order.
			sort.setSortName("dateTime");
			sort.setSortType("desc");
		}
		// 获取用户id
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// The total always uses the request's filters; in unfiltered mode they are empty.
			int resultCount = inMailProxy.getInMailStarCount(userId, searchName, startDate, endDate);
			// The PaginationInfo object is not kept.
			new PaginationInfo(request, resultCount, page); 
			// The split by date applies only when search text, both dates and the sort name are
			// all empty.
			if (StringUtils.isEmpty(searchName)
					&& StringUtils.isEmpty(startDate)
					&& StringUtils.isEmpty(endDate)
					&& StringUtils.isEmpty(sortName)) { // 当前日期页面
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
				// 今天的星标邮件数量
				int inMailInVolver_nowCount = inMailProxy.getInMailStarCount(userId, searchName,fmt.format(new Date()), fmt.format(new Date()));
				request.setAttribute("inMailInVolver_nowCount",inMailInVolver_nowCount);
				// 之前的星标邮件数量
				int inMailInVolver_oldCount = inMailProxy.getInMailStarCount(userId, searchName, null,fmt.format(new Date()));
				request.setAttribute("inMailInVolver_oldCount",inMailInVolver_oldCount);
				// 获取今天的星标邮件
				List inMailStarList_Now = inMailProxy.getInMailStarList(userId,searchName, fmt.format(new Date()),fmt.format(new Date()));
				// Today's starred entries are sliced from startRow up to 20 rows.
				inMailStarList_Now = Sort.sort(inMailStarList_Now,sort.getSortName(), sort.getSortType(),startRow, 20);
				request.setAttribute("inMailStarList_Now", inMailStarList_Now);
				int newCount = 0;
				if (inMailStarList_Now != null) {
					newCount = inMailStarList_Now.size();
				}
				// 之前的星标邮件
				List inMailStarList_Old = inMailProxy.getInMailStarList(userId,searchName, null, fmt.format(new Date()));
				// The earlier slice fills the rest of the page: 20 minus today's row count,
				// starting at the same startRow.
				inMailStarList_Old = Sort.sort(inMailStarList_Old,sort.getSortName(), sort.getSortType(),startRow, 20 - newCount);
				request.setAttribute("inMailStarList_Old", inMailStarList_Old);
				// With both lists empty the "noInMailByStar" view is returned before any tag data
				// is loaded.
				if ((inMailStarList_Now == null || inMailStarList_Now.size() <= 0) && (inMailStarList_Old == null || inMailStarList_Old.size() <= 0)) {
					return mapping.findForward("noInMailByStar");
				}
			} else {
				List inMailStarList = inMailProxy.getInMailStarList(userId,searchName, startDate, endDate);
				inMailStarList = Sort.sort(inMailStarList, sort.getSortName(),sort.getSortType(), startRow, 20);
				request.setAttribute("inMailStarList", inMailStarList);
			}
			// 标签信息
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			// The tag list and tag map are added in both modes when entries exist.
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			request.setAttribute("tagVolverMap", tagVolverMap);
			request.setAttribute("tagList", tagList);
			returnUrl = "toInMailStar";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}


	/**
	 * 添加或取消邮件星标
	 */
	public ActionForward addOrCancelStar(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Sets or toggles the star on each selected record. Entries are "recordId:type" pairs
		// separated by ";". A non-empty starStatus sets every record to that value; an empty one
		// flips each record's current state.
		String fid = request.getParameter("fid");
		// starStatus is read as new Boolean(String), so any non-empty text other than "true"
		// clears the star.
		String starStatus = request.getParameter("starStatus");
		// A null fid makes fids null, and the loop throws outside any try, so the exception leaves
		// the handler.
		String[] fids = StringUtils.split(fid, ";");
		for (int i = 0; i < fids.length; i++) {
			String[] result = StringUtils.split(fids[i], ":");
			// A new proxy is created for each entry.
			InMailProxy inMailProxy = new InMailProxy();
			if (StringUtils.equalsIgnoreCase(result[1], InMailAction.INMAILTYPE_OUTVOLVER)) {
				try {
					// Each record is saved on its own, so a failure on a later entry leaves the
					// earlier entries changed while the response reports failure.
					InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(result[0]);
					// 如果指定了参数，则修改为指定值
					if (StringUtils.isNotEmpty(starStatus)) {
						// Records are changed one at a time, in request order.
						outVolver.setIsStar(new Boolean(starStatus));
					} else {
						// Toggling uses the record's stored value, so outbox and inbox copies of
						// one mail keep their own star state.
						outVolver.setIsStar(!outVolver.getIsStar());
					}
					// 更新
					inMailProxy.saveOrUpdateObject(outVolver);
				} catch (Exception e) {
					// The failure is logged and the handler returns null at once; the remaining
					// entries are not processed.
					e.printStackTrace(LogUtil.getErrorStream(log));
					OperateLogManager.addOperation(request, "修改星标标记", false, 7);
					ResponseUtil.writeFailed(response);
					// Returning null ends the request with only the written body, as
					// findForward(null) does in the other handlers.
					return null;
				}
			} else if (StringUtils.equalsIgnoreCase(result[1], InMailAction.INMAILTYPE_INVOLVER)) {
				try {
					InMailInVolver inVolver = inMailProxy.getInMailInVolverById(result[0]);
					if (StringUtils.isNotEmpty(starStatus)) {
						inVolver.setIsStar(new Boolean(starStatus));
					} else {
						inVolver.setIsStar(!inVolver.getIsStar());
					}
					inMailProxy.saveOrUpdateObject(inVolver);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					OperateLogManager.addOperation(request, "修改星标标记", false, 7);
					ResponseUtil.writeFailed(response);
					return null;
				}
			}
		}
		// Success is logged once for the whole batch, after every entry has been saved.
		OperateLogManager.addOperation(request, "修改星标标记", true, 7);
		ResponseUtil.writeSuccess(response);
		return null;
	}

	/**
	 * 查看邮件星标邮件
	 */
	public ActionForward seeInMailByStar(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		// Shows one starred mail. Its fields are copied from the inbox or outbox record and from
		// the mail base into a generic Bean, which the view receives as "inMailBase" instead of
		// the entity itself.
		String fid = request.getParameter("fid");
		// 获取邮件类型
		String inMailType = request.getParameter("inMailType");
		// inMailType is echoed to the view unchanged before any checks.
		request.setAttribute("inMailType", inMailType);
		// 获得用户id
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		// 用于页面显示的实体对象bean
		String[] propertyNames = new String[] { "fid", "ftitle", "content",
				"sender", "recieverId", "recieverIds", "recieverNames", "ccids",
				"ccnames", "bcids", "bcnames", "acids", "acnames",
				"hasAccessory", "isImportant", "dateTime",
				"inMailAccessorySet", "inMailType", "iscc", "isbc", "isnc",
				"isac", "inMailAffixationSet" };
		// propertyTypes is read by position against propertyNames, so both arrays must keep the
		// same length (23) and order when a property is added or removed.
		int[] propertyTypes = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 5, 5, 4, 8, 1, 5, 5, 5, 5, 8 };
		// The wrapper describes the bean layout; getBean("inMailItem") below creates the instance
		// that is filled in.
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				propertyNames, propertyTypes);
		// inMailItem stays null when inMailType matches neither box; the first base field copy
		// then throws, and the catch keeps the "error" forward.
		Bean inMailItem = null;
		InMailBase inMailBase = null;
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// Inbox records also supply the receive date, the per-recipient cc, bcc and
			// separate-send flags, and the recipient id; opening an unread one marks it read.
			if (inMailType.equalsIgnoreCase(InMailAction.INMAILTYPE_INVOLVER)) { // 如果是收件箱
				InMailInVolver inVolver = inMailProxy.getInMailInVolverById(fid);
				inMailBase = inVolver.getInMailBase();
				inMailItem = beanWrapper.getBean("inMailItem");
				inMailItem.setString("fid", inVolver.getFid());
				inMailItem.setDate("dateTime", inVolver.getRecieveDate());
				inMailItem.setBoolean("iscc", inVolver.getIscc());
				inMailItem.setBoolean("isbc", inVolver.getIsbc());
				inMailItem.setBoolean("isnc", inVolver.getIsnc());
				inMailItem.setBoolean("isac", inVolver.getIsac());
				inMailItem.setString("recieverId", inVolver.getRecieverId());
				inMailItem.setString("inMailType", "2");
				// Only unread records are updated, so viewing a mail again does not rewrite its
				// read state.
				if (!inVolver.getHasRead()) {
					List inVolverList = new ArrayList();
					inVolverList.add(inVolver);
					inMailProxy.setHasRead(inVolverList, true, userId);
				}
			} else if (inMailType.equalsIgnoreCase(InMailAction.INMAILTYPE_OUTVOLVER)) {//如果是发件箱
				// Outbox records supply only id, send date and type; the per-recipient fields stay
				// unset in the bean.
				InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(fid);
				inMailBase = outVolver.getInMailBase();
				inMailItem = beanWrapper.getBean("inMailItem");
				inMailItem.setString("fid", outVolver.getFid());
				inMailItem.setDate("dateTime", outVolver.getSendDate());
				inMailItem.setString("inMailType", "1");
			}
			// The shared fields come from the base in both cases: title, body, sender, all
			// recipient lists, flags, attachment set and affixation set.
			inMailItem.setString("ftitle", inMailBase.getFtitle());
			inMailItem.setString("content", inMailBase.getContent());
			inMailItem.setString("sender", inMailBase.getSender());
			inMailItem.setString("recieverIds", inMailBase.getRecieverIds());
			inMailItem.setString("recieverNames", inMailBase.getRecieverNames());
			inMailItem.setString("ccids", inMailBase.getCcids());
			inMailItem.setString("ccnames", inMailBase.getCcnames());
			inMailItem.setString("bcids", inMailBase.getBcids());
			inMailItem.setString("bcnames", inMailBase.getBcnames());
			inMailItem.setString("acids", inMailBase.getAcids());
			inMailItem.setString("acnames", inMailBase.getAcnames());
			inMailItem.setBoolean("hasAccessory", inMailBase.getHasAccessory());
			inMailItem.setBoolean("isImportant", inMailBase.getIsImportant());
			// The attachment and affixation sets are stored as plain objects, matching the
			// set-typed entries of the property list.
			inMailItem.setObject("inMailAccessorySet",inMailBase.getInMailAccessorySet());
			inMailItem.setObject("inMailAffixationSet", inMailBase.getInMailAffixationSet());
			// 向后翻阅邮件
			Object backwardInMail = inMailProxy.getBackwardMailByStar(userId, fid);
			// The neighbour lookups are limited to starred mail of this user; a null result leaves
			// the attribute unset.
			if (backwardInMail != null) {
				request.setAttribute("backwardInMail", backwardInMail);
			}
			// 向前翻阅邮件
			Object forwardInMail = inMailProxy.getForwardMailByStar(userId, fid);
			if (forwardInMail != null) {
				request.setAttribute("forwardInMail", forwardInMail);
			}
			// The bean's entity is set after the neighbour lookups, so a failure there leaves this
			// attribute unset and the "error" forward in place.
			request.setAttribute("inMailBase", inMailItem.getEntity());
			// 标签信息
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
			returnUrl = "toSeeInMailByStar";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 查看标签邮件
	 */
	public ActionForward seeInMailByTag(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Shows one tagged mail the same way as seeInMailByStar, but the previous and next links
		// follow the tag attached to this record for this user.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		String inMailType = request.getParameter("inMailType");
		request.setAttribute("inMailType", inMailType);
		HttpSession session = request.getSession();
		// 获得用户id
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		// 用于页面显示的实体对象bean
		String[] propertyNames = new String[] { "fid", "ftitle", "content",
				"sender", "recieverId", "recieverIds", "recieverNames", "ccids",
				"ccnames", "bcids", "bcnames", "acids", "acnames",
				"hasAccessory", "isImportant", "dateTime",
				"inMailAccessorySet", "inMailType", "iscc", "isbc", "isnc",
				"isac", "inMailAffixationSet" };
		int[] propertyTypes = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 5, 5, 4, 8, 1, 5, 5, 5, 5, 8 };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				propertyNames, propertyTypes);
		Bean inMailItem = null;
		try {
			InMailBase inMailBase = null;
			InMailProxy inMailProxy = new InMailProxy();
			// The tag link is looked up by record id and user before anything else. When none
			// exists the value is null, and the tag neighbour lookup later throws, so the "error"
			// forward is returned even though "inMailBase" is already set.
			InMailTagVolver tagVolver = inMailProxy.getInMailTagVolver(fid,
					userId);
			// The branches by box and the bean filling match seeInMailByStar, including marking an
			// unread inbox record as read.
			if (inMailType.equalsIgnoreCase(InMailAction.INMAILTYPE_INVOLVER)) {
				InMailInVolver inVolver = inMailProxy
						.getInMailInVolverById(fid);
				inMailBase = inVolver.getInMailBase();
				inMailItem = beanWrapper.getBean("inMailItem");
				inMailItem.setString("fid", inVolver.getFid());
				inMailItem.setDate("dateTime", inVolver.getRecieveDate());
				inMailItem.setBoolean("iscc", inVolver.getIscc());
				inMailItem.setBoolean("isbc", inVolver.getIsbc());
				inMailItem.setBoolean("isnc", inVolver.getIsnc());
				inMailItem.setBoolean("isac", inVolver.getIsac());
				inMailItem.setString("recieverId", inVolver.getRecieverId());
				inMailItem.setString("inMailType", "2");
				if (!inVolver.getHasRead()) {
					List inVolverList = new ArrayList();
					inVolverList.add(inVolver);
					inMailProxy.setHasRead(inVolverList, true, userId);
				}
			} else if (inMailType.equalsIgnoreCase(InMailAction.INMAILTYPE_OUTVOLVER)) {
				InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(fid);
				inMailBase = outVolver.getInMailBase();
				inMailItem = beanWrapper.getBean("inMailItem");
				inMailItem.setString("fid", outVolver.getFid());
				inMailItem.setDate("dateTime", outVolver.getSendDate());
				inMailItem.setString("inMailType", "1");
			}
			inMailItem.setString("ftitle", inMailBase.getFtitle());
			inMailItem.setString("content", inMailBase.getContent());
			inMailItem.setString("sender", inMailBase.getSender());
			inMailItem.setString("recieverIds", inMailBase.getRecieverIds());
			inMailItem.setString("recieverNames", inMailBase.getRecieverNames());
			inMailItem.setString("ccids", inMailBase.getCcids());
			inMailItem.setString("ccnames", inMailBase.getCcnames());
			inMailItem.setString("bcids", inMailBase.getBcids());
			inMailItem.setString("bcnames", inMailBase.getBcnames());
			inMailItem.setString("acids", inMailBase.getAcids());
			inMailItem.setString("acnames", inMailBase.getAcnames());
			inMailItem.setBoolean("hasAccessory", inMailBase.getHasAccessory());
			inMailItem.setBoolean("isImportant", inMailBase.getIsImportant());
			inMailItem.setObject("inMailAccessorySet", inMailBase
					.getInMailAccessorySet());
			inMailItem.setObject("inMailAffixationSet", inMailBase
					.getInMailAffixationSet());

			// Here the bean is stored before the neighbour lookups, unlike the starred view.
			request.setAttribute("inMailBase", inMailItem.getEntity());
			// 向后翻阅邮件
			Object backwardInMail = inMailProxy.getBackwardMailByTag(userId,tagVolver.getTagId(), fid);
			// Neighbours are searched within the tag identified by the link's tag id, for this
			// user and around this record id.
			if (backwardInMail != null) {
				request.setAttribute("backwardInMail", backwardInMail);
			}
			// 向前翻阅邮件
			Object forwardInMail = inMailProxy.getForwardMailByTag(userId,tagVolver.getTagId(), fid);
			if (forwardInMail != null) {
				request.setAttribute("forwardInMail", forwardInMail);
			}
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
			returnUrl = "toSeeInMailByTag";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 转发邮件的方法
	 */
	public ActionForward toForwordInMail(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		// Prepares a forward form for one record. The selected mail's base is changed in memory,
		// given a new id, a quoted body and a forward title prefix, and shown as the new draft.
		// Its attachments are copied under the new id first, so the forward has its own copies.
		String returnUrl = "error";
		// fid holds a single "recordId:type" pair.
		String fid = request.getParameter("fid");
		String userId = RequestUtil.getUserId(request);//转发人id
		// A null fid leaves param null; indexing it throws outside the try and the exception
		// leaves the handler.
		String[] param = StringUtils.split(fid, ":");
		InMailBase inMailBase = null;//邮件基础信息
		// The new id is created up front because the attachment copy below is stored under it.
		String newInMailId = UUID.randomUUID().toString();
		String content = null;
		try {
			InMailProxy inMailProxy = new InMailProxy();
			UploadProxy uploadProxy = new UploadProxy();
			//获取发件箱实例,创建转发内容
			if (StringUtils.equalsIgnoreCase(param[1],InMailAction.INMAILTYPE_OUTVOLVER)) {
				// Outbox forwards quote with the send date; inbox forwards below quote with the
				// receive date. Both start from an empty text before the quote.
				InMailOutVolver outVolver = inMailProxy	.getInMailOutVolverById(param[0]);
				inMailBase = outVolver.getInMailBase();
				content = this.createSourceOutVolverInMailHtml(outVolver,userId, "");
			} else if (StringUtils.equalsIgnoreCase(param[1],InMailAction.INMAILTYPE_INVOLVER)) { // 如果是收件箱件
				InMailInVolver inVolver = inMailProxy.getInMailInVolverById(param[0]);
				inMailBase = inVolver.getInMailBase();
				content = this.createSourceInVolverInMailHtml(inVolver, userId,"");
			}
			//复制原邮件的附件到新的转发邮件中
			uploadProxy.copyAccessory(inMailBase.getFid(),newInMailId);
			//创建转发邮件附件信息
			List<AccessoryBase> accList = uploadProxy.getAccessorys(newInMailId);
			// Only when the copy produced attachments is the base's set replaced; otherwise the
			// loaded set is kept.
			if(accList != null && accList.size() > 0){
				Set<AccessoryBase> accSet = new HashSet<AccessoryBase>();
				for(AccessoryBase accessory : accList){
					accSet.add(accessory);
				}
				inMailBase.setInMailAccessorySet(accSet);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		// These changes happen after the try and only on the loaded object, which is handed to the
		// view; if the type matched neither box, the attachment copy already failed with a null
		// base and the "error" forward was returned.
		inMailBase.setContent(content);
		inMailBase.setFid(newInMailId);
		inMailBase.setFtitle("转发：" + inMailBase.getFtitle());
		request.setAttribute("inMailBase", inMailBase);
		returnUrl = "toForwordInMail";
		return mapping.findForward(returnUrl);
	}
	/**
	 * 批量转发邮件
	 */
	public ActionForward toForwordMuchInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Prepares forwarding several mails as one new mail. Each selected record becomes an
		// InMailAffixation pointing at the new mail id; nothing is saved here, the list is only
		// passed to the view.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		try {
			// The new mail id is shared by every affixation and sent to the view as "fid".
			String inMailId = UUID.randomUUID().toString();
			InMailProxy inMailProxy = new InMailProxy();
			List inMailAffixationList = new ArrayList();
			String[] fids = StringUtils.split(fid, ";");
			InMailAffixation inMailAffixation = null;
			for (int i = 0; i < fids.length; i++) {
				// String.split(":") is used here rather than StringUtils.split, but gives the same
				// two parts for a well-formed "recordId:type" entry.
				String[] param = fids[i].split(":");
				// 如果是发件箱
				if (StringUtils.equalsIgnoreCase(param[1],InMailAction.INMAILTYPE_OUTVOLVER)) {
					InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(param[0]);
					// Type 1 affixations point at outbox records and type 2 at inbox records, the
					// same codes saveOrSendInMail uses when it rebuilds affixations from
					// affixationIds.
					inMailAffixation = new InMailAffixation(UUID.randomUUID().toString(), 
							inMailId, outVolver.getInMailBase().getFtitle(), 
							outVolver.getFid(), 1, false);
				} else if (StringUtils.equalsIgnoreCase(param[1],InMailAction.INMAILTYPE_INVOLVER)) {//收件箱
					InMailInVolver inVolver = inMailProxy.getInMailInVolverById(param[0]);
					inMailAffixation = new InMailAffixation(UUID.randomUUID().toString(), 
							inMailId, inVolver.getInMailBase().getFtitle(), 
							inVolver.getFid(), 2, false);
				}
				inMailAffixationList.add(inMailAffixation);
			}
			// The view gets both the new id and the affixation list, so the send request can refer
			// to them.
			request.setAttribute("fid", inMailId);
			request.setAttribute("inMailAffixationList", inMailAffixationList);
			returnUrl = "toForwordMuchInMail";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 查看批量转发邮件
	 */
	public ActionForward seeMuchForwordInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Shows a mail that was attached to a bulk forward. The bean built here has 22 properties,
		// with no affixation set, and it marks inbox mail read differently from the other views.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		String inMailType = request.getParameter("inMailType");
		// 用于页面显示的实体对象bean
		String[] propertyNames = new String[] { "fid", "ftitle", "content",
				"sender", "recieverId", "recieverIds", "recieverNames", "ccids",
				"ccnames", "bcids", "bcnames", "acids", "acnames",
				"hasAccessory", "isImportant", "dateTime",
				"inMailAccessorySet", "inMailType", "iscc", "isbc", "isnc",
				"isac" };
		// As in the other views, types are matched to names by position, so both arrays must
		// change together.
		int[] propertyTypes = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 5, 5, 4, 8, 1, 5, 5, 5, 5 };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				propertyNames, propertyTypes);
		Bean inMailItem = null;
		InMailBase inMailBase = null;
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// A null inMailType throws at this comparison, and the catch keeps the "error"
			// forward.
			if (inMailType.equalsIgnoreCase(InMailAction.INMAILTYPE_INVOLVER)) {
				InMailInVolver inVolver = inMailProxy.getInMailInVolverById(fid);
				inMailBase = inVolver.getInMailBase();
				inMailItem = beanWrapper.getBean("inMailItem");
				inMailItem.setString("fid", inVolver.getFid());
				inMailItem.setDate("dateTime", inVolver.getRecieveDate());
				inMailItem.setBoolean("iscc", inVolver.getIscc());
				inMailItem.setBoolean("isbc", inVolver.getIsbc());
				inMailItem.setBoolean("isnc", inVolver.getIsnc());
				inMailItem.setBoolean("isac", inVolver.getIsac());
				inMailItem.setString("recieverId", inVolver.getRecieverId());
				inMailItem.setString("inMailType", "2");
				// The inbox record is marked read by setting the flag and saving it directly,
				// instead of calling setHasRead on the proxy, and this happens on every view, not
				// only the first.
				inVolver.setHasRead(true);
				// The record is saved before the related outbox copies are updated.
				inMailProxy.saveOrUpdateObject(inVolver);
				// 更新对应发件箱的邮件状态为已读
				List<InMailOutVolver> InMailOutVolverList = inMailProxy.getInMailOutVolverByInVolver(inVolver);
				// Every outbox copy the proxy links to this inbox record is also flagged read and
				// saved one by one.
				if (InMailOutVolverList != null) {
					for (InMailOutVolver outVolver : InMailOutVolverList) {
						outVolver.setHasRead(true);
						inMailProxy.saveOrUpdateObject(outVolver);
					}
				}
			} else if (inMailType.equalsIgnoreCase(InMailAction.INMAILTYPE_OUTVOLVER)) {
				InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(fid);
				inMailBase = outVolver.getInMailBase();
				inMailItem = beanWrapper.getBean("inMailItem");
				inMailItem.setString("fid", outVolver.getFid());
				inMailItem.setDate("dateTime", outVolver.getSendDate());
				inMailItem.setString("inMailType", "1");
			}
			// The shared base fields are copied as in the starred view, except that the affixation
			// set is not included.
			inMailItem.setString("ftitle", inMailBase.getFtitle());
			inMailItem.setString("content", inMailBase.getContent());
			inMailItem.setString("sender", inMailBase.getSender());
			inMailItem.setString("recieverIds", inMailBase.getRecieverIds());
			inMailItem.setString("recieverNames", inMailBase.getRecieverNames());
			inMailItem.setString("ccids", inMailBase.getCcids());
			inMailItem.setString("ccnames", inMailBase.getCcnames());
			inMailItem.setString("bcids", inMailBase.getBcids());
			inMailItem.setString("bcnames", inMailBase.getBcnames());
			inMailItem.setString("acids", inMailBase.getAcids());
			inMailItem.setString("acnames", inMailBase.getAcnames());
			inMailItem.setBoolean("hasAccessory", inMailBase.getHasAccessory());
			inMailItem.setBoolean("isImportant", inMailBase.getIsImportant());
			inMailItem.setObject("inMailAccessorySet", inMailBase
					.getInMailAccessorySet());
			// The bean entity, not the stored entity, is what the view reads as "inMailBase".
			request.setAttribute("inMailBase", inMailItem.getEntity());
			returnUrl = "seeMuchForwordInMail";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 全部回复邮件
	 */
	public ActionForward toAnswerInMailAll(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Prepares a reply-to-all form from an inbox record. The To list becomes the original
		// sender, the cc list merges the original cc and To lists minus the current user, and the
		// body quotes the original after the trimmed answerContent. The changes are applied to the
		// loaded base object, which gets a new id and title before it is shown.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		String userId = RequestUtil.getUserId(request);
		// trimToEmpty keeps the quote from starting with "null" when no text was given.
		String answerContent = StringUtils.trimToEmpty(request.getParameter("answerContent"));
		try {
			// 回复邮件的邮件基础实例
			InMailBase inMailBase = null;
			InMailProxy inMailProxy = new InMailProxy();
				// Only inbox records are handled here, so fid must be an inbox record id.
				InMailInVolver inVolver = inMailProxy.getInMailInVolverById(fid);
				// parentId and inMailType match the parameters that answerInMail reads to link the
				// reply to this inbox record.
				request.setAttribute("parentId", inVolver.getFid());
				request.setAttribute("inMailType", "2");
				inMailBase = inVolver.getInMailBase();
			// The quote is built before the recipient fields are changed, so it shows the original
			// recipients.
			inMailBase.setContent(createSourceInVolverInMailHtml(inVolver,userId, answerContent));
			// 获取邮件源头
			HrUser senderUser = HrCache.getInstance().getUser(inMailBase.getSender());
			// Starts from the original cc list; the original To list is added after it below.
			String copyRecieverIds = inMailBase.getCcids();
			String copyRecieverNames = inMailBase.getCcnames();
			// 如果有抄送人，则抄送人加上源接收人
			if (StringUtils.isNotEmpty(copyRecieverIds)) {
				// Example: cc "a,b" and To "c,u" give cc ids "a,b,c,u". Names are joined in the
				// same order so their indexes stay aligned with the ids.
				if (StringUtils.isNotEmpty(inMailBase.getRecieverIds())) {
					copyRecieverIds = copyRecieverIds + ","+ inMailBase.getRecieverIds();
					copyRecieverNames = copyRecieverNames + ","+ inMailBase.getRecieverNames();
				}
			} else {//如果没有则抄送人等于接收人
				// Without an original cc, the original To list becomes the whole cc list.
				if (StringUtils.isNotEmpty(inMailBase.getRecieverIds())) {
					copyRecieverIds = inMailBase.getRecieverIds();
					copyRecieverNames = inMailBase.getRecieverNames();
				}
			}
			//判断抄送里面是否有用户自已，如果有则去除
			if (StringUtils.isNotEmpty(copyRecieverIds)) {
				// Ids and names are split separately and later cut at the same index, which relies
				// on both lists having the same order and count.
				String[] copyRecieverIdsArray = StringUtils.split(copyRecieverIds, ",");
				String[] copyRecieverNamesArray = StringUtils.split(copyRecieverNames, ",");
				// Only the first occurrence of the user is removed. With "a,b,c,u" and user "u",
				// index 3 is removed from both arrays, leaving "a,b,c".
				if (ArrayUtils.contains(copyRecieverIdsArray, userId)) {
					int number = ArrayUtils.indexOf(copyRecieverIdsArray, userId);
					// ArrayUtils.remove returns a new, shorter array, which is joined back with
					// commas.
					copyRecieverIdsArray = (String[]) ArrayUtils.remove(copyRecieverIdsArray, number);
					copyRecieverIds = StringUtils.join(copyRecieverIdsArray, ",");
					copyRecieverNamesArray = (String[]) ArrayUtils.remove(copyRecieverNamesArray, number);
					copyRecieverNames = StringUtils.join(copyRecieverNamesArray, ",");
				}
			}
			// 邮件基礎实体设置
			inMailBase.setCcids(copyRecieverIds);
			// The bcc fields are left as loaded, unlike in toAnswerInMail, which clears them.
			inMailBase.setCcnames(copyRecieverNames);
			// The reply goes to the original sender, and the name comes from HrCache.
			inMailBase.setRecieverNames(senderUser.getFname());
			inMailBase.setRecieverIds(inMailBase.getSender());
			// A new random id makes the form a new mail rather than an edit of the original.
			inMailBase.setFid(UUID.randomUUID().toString());
			inMailBase.setFtitle("回复：" + inMailBase.getFtitle());
			request.setAttribute("inMailBase", inMailBase);
			returnUrl = "toAnswerInMail";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 回复邮件给发送人
	 */
	public ActionForward toAnswerInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Prepares a reply to the sender only: the same setup as toAnswerInMailAll, except that cc
		// and bcc are cleared instead of merged.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		String userId = RequestUtil.getUserId(request);
		String answerContent = StringUtils.trimToEmpty(request.getParameter("answerContent"));
		try {
			InMailBase inMailBase = null;
			InMailProxy inMailProxy = new InMailProxy();
			// Only inbox records are used, and parentId and inMailType "2" are passed on for
			// answerInMail.
			InMailInVolver inVolver = inMailProxy.getInMailInVolverById(fid);
			request.setAttribute("parentId", inVolver.getFid());
			request.setAttribute("inMailType", "2");
			inMailBase = inVolver.getInMailBase();
			inMailBase.setContent(createSourceInVolverInMailHtml(inVolver,userId, answerContent));
			// 邮件源头
			HrUser senderUser = HrCache.getInstance().getUser(inMailBase.getSender());
			// The sender becomes the only recipient, with the display name taken from HrCache.
			inMailBase.setRecieverNames(senderUser.getFname());
			inMailBase.setRecieverIds(inMailBase.getSender());
			// Clearing cc and bcc keeps the other original recipients out of the reply.
			inMailBase.setCcids(null);
			inMailBase.setCcnames(null);
			inMailBase.setBcids(null);
			inMailBase.setBcnames(null);
			// The new id and reply prefix are applied to the loaded base, which is only placed in
			// the request.
			inMailBase.setFid(UUID.randomUUID().toString());
			inMailBase.setFtitle("回复：" + inMailBase.getFtitle());
			request.setAttribute("inMailBase", inMailBase);
			returnUrl = "toAnswerInMail";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 回复邮件的方法
	 */
	public ActionForward answerInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		//初始化参数
		String fid = request.getParameter("fid");
		// Sends a reply built from the reply form. inMailType and parentId name the record being
		// answered; the rest mirrors the parameters of saveOrSendInMail, except that there is no
		// status and no affixation list.
		String inMailType = request.getParameter("inMailType");
		String isAloneReceiever = request
				.getParameter("isAloneReceiever");
		String isSaveOutVolver = request.getParameter("isSaveOutVolver");
		String isImportant = request.getParameter("isImportant");
		String recieveFlag = request.getParameter("recieveFlag");
		String onTimeSend = request.getParameter("onTimeSend");
		String onTime = request.getParameter("onTime");
		String parentId = request.getParameter("parentId");
		String recieverIds = request.getParameter("recieverIds");
		String recieverNames = request.getParameter("recieverNames");
		String copyRecieverIds = request.getParameter("copyRecieverIds");
		String copyRecieverNames = request.getParameter("copyRecieverNames");
		String secretRecieverIds = request.getParameter("secretRecieverIds");
		String secretRecieverNames = request
				.getParameter("secretRecieverNames");
		// As elsewhere, only "true" in any case turns the SMS flag on.
		Boolean isSendSms = new Boolean(request.getParameter("isSendSms"));
		String ftitle = request.getParameter("ftitle");
		String content = request.getParameter("content");
		// The reply's own text is everything before the "<star>" marker that the quote builders
		// put in front of the quoted original. Example: "Thanks<br/><br/><star>--..." keeps
		// "Thanks<br/><br/>". Without a marker the whole content is kept; a null content stays
		// null.
		String sourceContent = StringUtils.substringBefore(content, "<star>");
		//获取用户id
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		// Unlike saveOrSendInMail, the send time is never null: a blank or unparsable onTime falls
		// back to the current date.
		Date onDateTime;
		try {
			// The value is parsed with "yyyy-MM-dd HH:mm", the same pattern as saveOrSendInMail.
			if (StringUtils.isBlank(onTime)) {
				onDateTime = new Date();
			} else {
				onDateTime = CommonUtils.string2Date(onTime,
						"yyyy-MM-dd HH:mm");
			}
		} catch (Exception e) {
			// Any parse exception is absorbed and replaced by the current date.
			onDateTime = new Date();
		}
		//创建邮件实体
		InMailBase inMailBase = new InMailBase(fid, ftitle, content, userId,
				recieverIds, recieverNames, copyRecieverIds,
				copyRecieverNames, secretRecieverIds, secretRecieverNames,
				null, null, false, new Boolean(isSaveOutVolver),
				new Boolean(isImportant), new Boolean(recieveFlag), new Date(),
				new Boolean(onTimeSend), onDateTime, false,sourceContent);
		// Separate sending moves the To list into acids and clears To, cc and bcc, exactly as in
		// saveOrSendInMail.
		if (new Boolean(isAloneReceiever)) { //单独发送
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
			//获取所有附件
			UploadProxy uploadProxy = new UploadProxy();
			InMailProxy inMailProxy = new InMailProxy();
			// Attachments are looked up under the form's fid, so the reply form must carry the id
			// generated when it was prepared.
			List<AccessoryBase> accessoryList = uploadProxy.getAccessorys(fid);
			if (accessoryList != null && accessoryList.size() > 0) {
				inMailBase.setHasAccessory(true);
			}
			//发送回复邮件
			if (StringUtils.equalsIgnoreCase(inMailType,InMailAction.INMAILTYPE_INVOLVER)) {
				//回复收件为新邮件
				InMailInVolver inVolver = inMailProxy.getInMailInVolverById(parentId);
				// The inbox record being answered is flagged and handed to the proxy together with
				// its sourceId and fid, which links the reply into the original's thread.
				inVolver.setHasAnswer(true);
				// answerInMailByInVolver receives the parent record as well as the new base.
				inMailProxy.answerInMailByInVolver(inVolver, inMailBase,
						inVolver.getSourceId(), inVolver.getFid());
			} else if (StringUtils.equalsIgnoreCase(inMailType,InMailAction.INMAILTYPE_OUTVOLVER)) {
				// 回复发件为新邮件
				InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(parentId);
				// Replying from an outbox record sends a new mail chained to that record's
				// sourceId and fid.
				inMailProxy.sendNewInMail(inMailBase, outVolver.getSourceId(), outVolver.getFid());
			}
			try {
				// Indexing follows the send so the stored recipient records exist; a failure is
				// only logged.
				searchHandler(inMailBase, 1);
			} catch (Exception e) {
				log.error("邮件建立索引失败!");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			// Every successful reply notifies recipients, with SMS as requested; there is no
			// status check as in saveOrSendInMail.
			inMailProxy.sendAttention(inMailBase, isSendSms);
			OperateLogManager.addOperation(request, new StringBuilder("回复邮件：").append(ftitle).toString(), true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request,new StringBuilder("回复邮件：").append(ftitle).toString(), false, 7);
		}
		return mapping.findForward(null);
	}
	/**
	 * 进入发件箱
	 */
	public ActionForward toInMailOutVolverList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Shows the outbox with 20 rows per page. Paging and sorting go to the proxy through the
		// Sort object, as in the inbox list, not through Sort.sort in memory.
		String returnUrl = "error";
		// 查询参数
		RequestUtil.findPresistParam(request);
		String searchName = StringUtils.trimToEmpty(request.getParameter("___searchName"));
		String startDate = request.getParameter("___startTime");
		String endDate = request.getParameter("___endTime");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		// 页码
		String page = request.getParameter("page");
		// Outbox entries default to "sendDate" in descending order.
		Sort sort = new Sort(request);
		// 对排序进行重新设定
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("sendDate");
			sort.setSortType("desc");
		}
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();

		// Page "2" gives startRow 20.
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			// 页面开始条数
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// 发件箱数量
			int resultCount = inMailProxy.getInMailOutVolverCount(userId, 
					searchName, false, null, null, startDate, endDate);
			// The PaginationInfo object is not kept.
			new PaginationInfo(request, 
					resultCount, page);	
			// The split by date applies only when search text, both dates and the sort name are
			// empty.
			if (StringUtils.isEmpty(searchName) 
					&& StringUtils.isEmpty(startDate) 
					&& StringUtils.isEmpty(endDate) 
					&& StringUtils.isEmpty(sortName)) { // 当前日期页面
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
				// 近期发件箱邮件的数量查询
				int inMailInVolver_nowCount = inMailProxy.getInMailOutVolverCount(	userId, 
						searchName, false, null, null, fmt.format(new Date()),
						fmt.format(new Date()));
				request.setAttribute("inMailInVolver_nowCount",
						inMailInVolver_nowCount);
				// 之前发件箱邮件的数量查询
				int inMailInVolver_oldCount = inMailProxy.getInMailOutVolverCount(userId, 
						searchName, false, null, null, null, fmt.format(new Date()));
				request.setAttribute("inMailInVolver_oldCount",
						inMailInVolver_oldCount);
				// 近期发件箱的邮件列表
				List inMailOutVolverList_Now = inMailProxy.getInMailOutVolverList(userId, 
						searchName, false, null, null,
						fmt.format(new Date()), fmt.format(new Date()), sort, startRow, 20);
				// Today's list is stored before it is measured, so the view gets it even when it
				// is empty.
				request.setAttribute("inMailOutVolverList_Now", inMailOutVolverList_Now);
				int newCount = 0;
				if (inMailOutVolverList_Now != null) {
					newCount = inMailOutVolverList_Now.size();
				}
				// 之前发件箱的邮件列表
				List inMailOutVolverList_Old = inMailProxy
						.getInMailOutVolverList(userId, searchName,false,
								null, null, null, fmt.format(new Date()), sort,
								startRow, 20 - newCount);
				// The earlier list starts at the same startRow and takes 20 minus today's row
				// count.
				request.setAttribute("inMailOutVolverList_Old",
						inMailOutVolverList_Old);
				// With both lists empty the "noInMail" view is returned before any tag data is
				// loaded.
				if ((inMailOutVolverList_Now == null || inMailOutVolverList_Now
						.size() <= 0)
						&& (inMailOutVolverList_Old == null || inMailOutVolverList_Old
								.size() <= 0)) {
					// Only reached in unfiltered mode; a filtered search with no results shows the
					// normal outbox page.
					return mapping.findForward("noInMail");
				}

			} else {
				// 发件箱的邮件列表
				List inMailDarftList = inMailProxy.getInMailOutVolverList(
						userId, searchName, false, null, null, startDate,
						endDate, sort, startRow, 20);
				// The filtered list is stored under "inMailOutVolverList" whatever the local
				// variable is called.
				request.setAttribute("inMailOutVolverList", inMailDarftList);
			}
			// 获取标签信息
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			// Tag list and tag map are loaded for both display modes.
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			request.setAttribute("tagVolverMap", tagVolverMap);
			request.setAttribute("tagList", tagList);
			returnUrl = "toInMailOutVolver";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 撤回邮件
	 */
	public ActionForward reCallInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Recalls a sent mail: the inbox copies created from this outbox record are split into
		// read and unread. Only unread copies are passed to the proxy for recall; recipients who
		// already read the mail are reported back by display name.
		String fid = request.getParameter("fid");
		InMailProxy inMailProxy = new InMailProxy();
		InMailOutVolver outVolver = null;
		try {
			List reCallInMail = new ArrayList();
			HrUser user = null;
			StringBuffer cannotReCallName = new StringBuffer();
			// The outbox record is kept outside the try so the failure log can still show its
			// title.
			outVolver = inMailProxy.getInMailOutVolverById(fid);
			// The inbox copies are looked up by the outbox record's fid.
			List<InMailInVolver> inVolverSet = inMailProxy.getInMailInVolverByOutVolver(outVolver.getFid());
			Iterator<InMailInVolver> inVolvers = inVolverSet.iterator();
			while (inVolvers.hasNext()) {
				InMailInVolver inVolver = inVolvers.next();
				// A copy that is already read cannot be recalled; its recipient's name is
				// collected instead.
				if (inVolver.getHasRead()) {
					String userId = inVolver.getRecieverId();
					user = HrCache.getInstance().getUser(userId);
					cannotReCallName.append(user.getFname()).append(",");
				} else {
					// Unread copies are gathered and recalled together in one proxy call below.
					reCallInMail.add(inVolver);
				}
			}
			// The recall runs even when the list is empty, for example when every recipient has
			// already read the mail.
			inMailProxy.reCallInMail(reCallInMail);
			// Success is logged even when some recipients could not be recalled.
			OperateLogManager.addOperation(request, new StringBuilder("撤回邮件：").append(outVolver.getInMailBase().getFtitle()).toString(), true, 7);
			// The response body is either the names that could not be recalled, joined with a
			// trailing comma such as "NameA,NameB,", or the usual success body. The client tells
			// partial recall from full recall by this body.
			if (StringUtils.isNotEmpty(cannotReCallName.toString())) {
				ResponseUtil.write(response, cannotReCallName.toString());
			} else {
				ResponseUtil.writeSuccess(response);
			}
		} catch (Exception e) {
			if (outVolver != null) {
				OperateLogManager.addOperation(request, new StringBuilder("撤回邮件：").append(outVolver.getInMailBase().getFtitle()).toString(), false, 7);
			}
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 进入发件箱查看页面方法
	 */
	public ActionForward seeInMailOutVolver(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Shows one outbox record together with its previous and next records, found by send time.
		// The send date is formatted to the second so the proxy can compare neighbours by time and
		// fall back to the record id.
		String returnUrl = "error";
		String fid = request.getParameter("fid");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(	session).getUserId();
		// The pattern "yyyy-MM-dd HH:mm:ss" keeps seconds, unlike the date-only formats used for
		// the list splits.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// A missing record makes the date formatting throw, and the catch keeps the "error"
			// forward.
			InMailOutVolver outVolver = inMailProxy
					.getInMailOutVolverById(fid);
			//向后翻阅邮件
			Object backwardinMail = inMailProxy
					.getBackwardMailByOutVolver(userId, fmt.format(outVolver
							.getSendDate()), fid);
			if (backwardinMail != null) {
				request.setAttribute("backwardInMail", backwardinMail);
			}
			//向前翻阅邮件
			Object forwardinMail = inMailProxy
					.getForwardMailByOutVolver(userId, fmt.format(outVolver
							.getSendDate()), fid);
			if (forwardinMail != null) {
				request.setAttribute("forwardInMail", forwardinMail);
			}
			// The record itself is shown; outbox views do not change any read state.
			request.setAttribute("inMailOutVolver", outVolver);
			// 标签信息
			List tagList = inMailProxy.getInMailTagList(userId, null, null,
					null);			
			request.setAttribute("tagList", tagList);
			returnUrl = "toSeeInMailOutVolver";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 进入收件箱首页
	 */
	public ActionForward toInMailInVolverList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		// Shows the inbox with 20 rows per page, with an optional filter by sender in addition to
		// the search text and dates. Sorting and paging go to the proxy through the Sort object.
		String returnUrl = "error";
		// 查询参数重新获取
		RequestUtil.findPresistParam(request);
		String searchName = StringUtils.trimToEmpty(request.getParameter("___searchName"));
		String startDate = request.getParameter("___startTime");
		String endDate = request.getParameter("___endTime");
		// The sender filter id and name are echoed back to the view so the filter box keeps its
		// value.
		String sendUserId = request.getParameter("___sendUserId");
		String sendUserName = request.getParameter("___sendUserName");
		// 排序和页码参数
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		Sort sort = new Sort(request);
		// 对排序进行重新的设定
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("recieveDate");
			sort.setSortType("desc");
		}
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		// startRow counts from 0, so page "1" starts at row 0.
		int startRow = 0;//获取页面开始行数
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			//收件箱的邮件总数
			InMailProxy inMailProxy = new InMailProxy();
			// The sender filter applies to the total count and to every list below.
			int resultCount = inMailProxy.getInMailInVolverCount(userId, sendUserId, searchName, false,
					null, null, startDate, endDate);
			new PaginationInfo(request,
					resultCount, page);
			// The sender filter is not part of this check, so filtering by sender alone still
			// shows the split into today and earlier, each limited to that sender.
			if (StringUtils.isEmpty(searchName) && StringUtils.isEmpty(startDate)
					&& StringUtils.isEmpty(endDate)	&& StringUtils.isEmpty(sortName)) { 
				//当前日期页面
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
				// 近期收件箱邮件的数量查询
				int inMailInVolver_nowCount = inMailProxy
						.getInMailInVolverCount(userId, sendUserId, searchName, false,
								null,null, fmt.format(new Date()), fmt.format(new Date()));
				request.setAttribute("inMailInVolver_nowCount",
						inMailInVolver_nowCount);
				// 之前收件箱邮件的总数
				int inMailInVolver_oldCount = inMailProxy
						.getInMailInVolverCount(userId, sendUserId, searchName,
								false, null, null, null, fmt.format(new Date()));
				request.setAttribute("inMailInVolver_oldCount",
						inMailInVolver_oldCount);
				// 近期收件箱的邮件列表
				List inMailInVolverList_Now = inMailProxy.getInMailInVolverList(
						userId, sendUserId,searchName, false, null, null, fmt
								.format(new Date()),
						fmt.format(new Date()), sort, startRow, 20);
				request.setAttribute("inMailInVolverList_Now",
						inMailInVolverList_Now);
				// The earlier query below takes 20 minus today's row count, starting at the same
				// startRow.
				int newCount = 0;
				if (inMailInVolverList_Now != null) {
					newCount = inMailInVolverList_Now.size();
				}
				// 之前的收件箱邮件列表
				List inMailInVolverList_Old = inMailProxy
						.getInMailInVolverList(userId,sendUserId, searchName,
								false, null, null, null, fmt
								.format(new Date()), sort, startRow, 20 - newCount);
				// Both lists are stored; this page has no separate empty view, unlike the outbox
				// and draft pages.
				request.setAttribute("inMailInVolverList_Old",
						inMailInVolverList_Old);
			} else {
				// 收件箱的邮件列表
				List inMailInVolverList = inMailProxy.getInMailInVolverList(
						userId, sendUserId, searchName, false, null, null,
						startDate, endDate, sort, startRow, 20);
				request.setAttribute("inMailInVolverList", inMailInVolverList);
			}
			// 获取标签情况
			List tagList = inMailProxy.getInMailTagList(userId, null, null,
					null);
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			request.setAttribute("tagVolverMap", tagVolverMap);
			request.setAttribute("tagList", tagList);
			// The sender filter values are set after the lists so the view can show them in both
			// modes.
			request.setAttribute("sendMailUserId", sendUserId);
			request.setAttribute("sendMailUserName", sendUserName);
			returnUrl = "toInMailInVolver";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 收件箱查看邮件方法
	 */
	public ActionForward seeInMailInVolver(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Shows one inbox mail with its previous and next mail by receive time. The first time an
		// unread mail is opened, it is marked read and the original sender gets a read notice
		// through AttentionProxy.
		String returnUrl = "error";
		String fid = request.getParameter("fid");//获取邮件收件箱id
		// fromurl defaults to the text "false" and is stored after the try, so the view receives
		// it even when loading fails.
		String fromurl=request.getParameter("fromurl");
		if(StringUtils.isEmpty(fromurl)){
			fromurl = "false";
		}
		request.getSession();
		String userId = RequestUtil.getUserId(request);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			InMailProxy inMailProxy = new InMailProxy();
			AttentionProxy attentionProxy=new AttentionProxy();
			// A missing record makes the receive-date formatting throw, and the catch keeps the
			// "error" forward.
			InMailInVolver inVolver = inMailProxy.getInMailInVolverById(fid);
			// Neighbours are found by the receive time formatted to the second plus the record id.
			InMailInVolver backwardinMail = inMailProxy
					.getBackwardMailByInVolver(userId, fmt.format(inVolver
							.getRecieveDate()), fid);
			if (backwardinMail != null) {
				request.setAttribute("backwardInMail", backwardinMail);
			}
			InMailInVolver forwardinMail = inMailProxy.getForwardMailByInVolver(
					userId, fmt.format(inVolver.getRecieveDate()), fid);
			if (forwardinMail != null) {
				request.setAttribute("forwardInMail", forwardinMail);
			}
			// The notice is sent only when the mail was unread, so opening it again sends nothing.
			if (!inVolver.getHasRead()) {
				//获取用LIST集合
				List inVolverList = new ArrayList();
				inVolverList.add(inVolver);
				//设置已读
				inMailProxy.setHasRead(inVolverList, true, userId);
				//当前阅读人姓名
				String sender=HrCache.getInstance().getUser(userId).getFname();
				// The notice title has the read prefix plus the mail title; the memo names the
				// reader from HrCache.
				String title="邮件已读："+inVolver.getInMailBase().getFtitle();
				String memo=sender+"查看了您发送的邮件";
				String content="";
				AttentionBase attentionBase = new AttentionBase();
				attentionBase.setFid(UUID.randomUUID().toString());
				attentionBase.setSenddate(new Date());
				attentionBase.setUserid(inVolver.getInMailBase().getSender());
				attentionBase.setSenderid(userId);
				attentionBase.setTitle(title);
				attentionBase.setMemo(memo);
				attentionBase.setContent(content);
				attentionBase.setUrl("");
				// The notice goes to the original sender, with the reader as sender, message type
				// "5" and the mail base id as relative id.
				attentionBase.setMessagetype("5");
				attentionBase.setRelativeId(inVolver.getInMailBase().getFid());
				//消息推送
				attentionProxy.sendAttention(attentionBase);
			}
			// The record is stored after it has been marked read, so the view shows it as read.
			request.setAttribute("inMailInVolver", inVolver);
			// 标签信息
			List tagList = inMailProxy.getInMailTagList(userId, null, null,
					null);
			request.setAttribute("tagList", tagList);
			returnUrl = "toSeeInMailInVolver";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// Set outside the try so the view receives it on both success and error.
		request.setAttribute("fromurl", fromurl);
		return mapping.findForward(returnUrl);
	}

	/**
	 * 搜索页面查看邮件的方法
	 */
	public ActionForward seeInMailBySearch(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Shows a mail opened from search results, by mail base id, but only to its sender or to a
		// user who holds an inbox or outbox copy of it.
		String returnUrl = "error";
		// 获取邮件基础id
		String fid = request.getParameter("fid");
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// The lookup is by base id, because search documents are keyed by the base fid.
			InMailBase inMailBase = inMailProxy.getInMailBaseById(fid);
			String userId = RequestUtil.getUserId(request);
			// A base that is not found is not refused: the condition needs a non-null base, so the
			// view receives a null "inMailBase".
			if (inMailBase != null && !StringUtils.equals(inMailBase.getSender(), userId)
					&& !getMailUserIds(inMailBase).contains(userId)) {
				return mapping.findForward(returnUrl);
			}
			// Only after the access check passes is the base exposed and the search view chosen.
			request.setAttribute("inMailBase", inMailBase);
			returnUrl = "seeInMailBySearch";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 重新编辑邮件
	 */
	public ActionForward toReEditInMail(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Prepares an edit of a sent mail as a new mail: attachments are copied under a new id,
		// and the loaded base gets that id, keeping title, body and recipients.
		String returnUrl = "error";
		String fid = request.getParameter("fid");// 发件箱邮件id
		try {
			InMailProxy inMailProxy = new InMailProxy();
			UploadProxy uploadProxy = new UploadProxy();
			// The fid parameter is an outbox record id, not a base id.
			InMailOutVolver outVolver = inMailProxy.getInMailOutVolverById(fid);
			InMailBase inMailBase = outVolver.getInMailBase();
			// The new id is created before the attachment copy because the copies are stored under
			// it.
			String newInmailId = UUID.randomUUID().toString();
			// 复制附件到新邮件
			uploadProxy.copyAccessory(inMailBase.getFid(),newInmailId);
			// 创建新邮件附件信息
			List<AccessoryBase> accList = uploadProxy.getAccessorys(newInmailId);
			if (accList != null && accList.size() > 0) {
				Set<AccessoryBase> accSet = new HashSet<AccessoryBase>();
				for (AccessoryBase accessory : accList) {
					accSet.add(accessory);
				}
				inMailBase.setInMailAccessorySet(accSet);
			}

			// Changing the fid on the loaded base turns it into a new mail when the form is saved.
			inMailBase.setFid(newInmailId);// 设置新Id
			request.setAttribute("inMailBase", inMailBase);
			returnUrl = "toReEditInMail";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 删除相关邮件附文
	 */
	public ActionForward deleteInMailAffixation(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Removes one affixation from a mail; fid is the mail and affixationId the link to delete.
		// The proxy call decides what is removed.
		String fid = request.getParameter("fid");
		String affixationId = request.getParameter("affixationId");
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// Any proxy failure is logged and answered with the failure body.
			inMailProxy.deleteInMailAffixation(fid, affixationId);
			OperateLogManager.addOperation(request, "删除相关邮件的附文",true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "删除相关邮件的附文", false, 7);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	/**
	 * 获取个人标签设定
	 */
	public ActionForward toInMailTagList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Returns the user's tags as JSON rather than a page: a table dataset "inMailTagList" with
		// paging and sort, plus form values for page navigation and the total tag count.
		String searchName = StringUtils
				.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		Sort sort = new Sort(request);
		// 排序设定
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			// Tags default to sorting by name in descending order.
			sort.setSortName("fname");
			sort.setSortType("desc");
		}

		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// The total tag count for this user and search text drives pagination and the
			// "inMailTagCount" form value.
			int resultCount = inMailProxy.getInMailTagCount(userId, searchName);
			// json化使用
			String[] propertyNames = new String[] { "fid", "fname",
					"unHasRead", "inMailCount" };
			// As in the view beans, the type array is read by position, so the four entries must
			// stay aligned with the four property names.
			int[] propertyTypes = new int[] { 1, 1, 2, 2 };
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
					propertyNames, propertyTypes);
			// 获取标签列表
			List inMailTagList = inMailProxy.getInMailTagDataList(userId,	searchName, startRow, sort, beanWrapper);
			// Unlike the page views, this PaginationInfo is kept, because its page index values go
			// into the JSON.
			PaginationInfo pageInfo = new PaginationInfo(request, resultCount, page);
			// The table value carries the rows, page info and sort; the client reads it under the
			// dataset name "inMailTagList".
			TableValue tableValue = new TableValue();
			tableValue.setDatasetName("inMailTagList");
			tableValue.setPageInfos(pageInfo);
			tableValue.setSort(sort);
			tableValue.setTableDatas(inMailTagList);
			FormValue formValue = new FormValue();
			formValue.addValue("sortName", sort.getSortName());
			formValue.addValue("sortType", sort.getSortType());
			formValue.addValue("page", pageInfo.getPageIndex());
			formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
			formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
			formValue.addValue("inMailTagCount", pageInfo.getResultCount());
			// The JSON is serialised with the same bean wrapper used to build the rows.
			JsonResult jr = new JsonResult();
			jr.addTableValue(tableValue);
			jr.setFormValue(formValue);
			// On error nothing is written to the response body; the exception is only logged.
			ResponseUtil.write(response, jr.toJsonString(beanWrapper));
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(null);
	}
	/**
	 * 进入邮件标签
	 */
	public ActionForward toInMailTagMenu(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Shows the tag menu: all of the user's tags and, when a tag id is given in fid, the mail
		// under that tag. Without a sort, that mail is split into today and earlier; with a sort,
		// one list is shown.
		String returnUrl = "error";
		// A missing fid becomes an empty string, so only the tag list is shown and resultCount
		// stays 0.
		String fid = StringUtils.trimToEmpty(request.getParameter("fid"));
		// 排序参数
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		// 获取页码
		String page = request.getParameter("page");
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		try {
			Sort sort = new Sort(request);
			// 对排序进行重新的设定
			if (StringUtils.isEmpty(sortName)) {
				// Tagged mail defaults to "dateTime" in descending order.
				sort.setSortName("dateTime");
				sort.setSortType("desc");
			} else {
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			}
			// The list of all tags is loaded in every mode, because the menu always shows it.
			InMailProxy inMailProxy = new InMailProxy();
			// 获取所有标签列表
			List inMailTagList = inMailProxy.getInMailTagList(userId, null,
					null, null);
			int resultCount = 0;
			// Mail lookups run only for a non-empty tag id.
			if (StringUtils.isNotEmpty(fid)) {
				// Without a sort name the total is the sum of the count for today and the earlier
				// count; for example 3 today and 17 earlier give resultCount 20.
				if (StringUtils.isEmpty(sortName)) {
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
					// 今天的标签邮件数量
					int inMailInVolver_nowCount = inMailProxy
							.getTagInMailListCount(fid, fmt.format(new Date()),
									fmt.format(new Date()));
					// The counts look up only by tag id, while the lists below also pass the user
					// id.
					resultCount += inMailInVolver_nowCount;
					request.setAttribute("inMailInVolver_nowCount",
							inMailInVolver_nowCount);
					// 之前的标签邮件数量
					int inMailInVolver_oldCount = inMailProxy
							.getTagInMailListCount(fid, null,
									fmt.format(new Date()));
					resultCount += inMailInVolver_oldCount;
					request.setAttribute("inMailInVolver_oldCount",
							inMailInVolver_oldCount);
					// 获取到当前今天日期的标签邮件
					List tagInMailList_Now = inMailProxy.getTagInMailList(
							userId, fid, null, fmt.format(new Date()),
							fmt.format(new Date()));
					// Lists are fetched whole and Sort.sort orders and slices them, 20 rows per
					// page.
					tagInMailList_Now = Sort.sort(tagInMailList_Now, sort
							.getSortName(), sort.getSortType(), startRow, 20);
					request.setAttribute("tagInMailList_Now", tagInMailList_Now);
					int newCount = 0;
					if (tagInMailList_Now != null) {
						newCount = tagInMailList_Now.size();
					}
					// 获取之前的标签邮件
					List tagInMailList_Old = inMailProxy.getTagInMailList(
							userId, fid, null, null, fmt.format(new Date()));
					// The earlier slice fills 20 minus the row count for today, starting at the
					// same startRow.
					tagInMailList_Old = Sort.sort(tagInMailList_Old, sort
							.getSortName(), sort.getSortType(), startRow,
							20 - newCount);
					request.setAttribute("tagInMailList_Old", tagInMailList_Old);
				} else {
					// 获得标签邮件总数
					resultCount = inMailProxy.getTagInMailListCount(fid, null,
							null);
					// 分页信息
					new PaginationInfo(request,
							resultCount, page);
					// 获取当前标签下的所有邮件列表
					List tagInMailList = inMailProxy.getTagInMailList(userId,
							fid, null, null, null);
					tagInMailList = Sort.sort(tagInMailList, sort.getSortName(),
							sort.getSortType(), startRow, 20);
					request.setAttribute("tagInMailList", tagInMailList);
				}
			}
			// Pagination is built again here for every mode, so the sorted branch builds it twice
			// with the same total.
			new PaginationInfo(request,
					resultCount, page);
			// 获取标签情况
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			request.setAttribute("tagId", fid);
			request.setAttribute("inMailTagList", inMailTagList);
			request.setAttribute("tagVolverMap", tagVolverMap);
			returnUrl = "toTagInMailMenu";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * 保存标签
	 */
	public ActionForward saveTag(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Creates a new tag with the given name and colour for the current user and writes the new
		// tag id as the response body, so the client can use it without reloading.
		String fname = request.getParameter("fname");
		String color = request.getParameter("color");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		try {
			//生成UUID
			String tagId = UUID.randomUUID().toString();
			//创建标签实例
			InMailTag tag = new InMailTag(tagId, fname, userId, color);
			InMailProxy inMailProxy = new InMailProxy();
			//保存或更新
			inMailProxy.saveOrUpdateObject(tag);
			OperateLogManager.addOperation(request, new StringBuilder("添加标签标签：").append(fname).toString(), true, 7);
			// On success the body is the new tag id instead of the usual success body.
			ResponseUtil.write(response, tagId);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, new StringBuilder("添加标签标签：").append(fname).toString(), false, 7);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	/**
	 * 删除标签
	 */
	public ActionForward deleteInMailTag(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Deletes the user's tags whose ids are given, comma separated. Tags owned by another user
		// are skipped, and all remaining tags are deleted in one call.
		String fid = request.getParameter("fid");
		String userId = RequestUtil.getUserId(request);
		try {
			StringBuffer title = new StringBuffer();
			List tagList = new ArrayList(0);
			InMailProxy inMailProxy = new InMailProxy();
			// A null parameter makes fids null; the loop then throws and the catch answers with
			// failure.
			String[] fids = StringUtils.split(fid, ",");
			for (int i = 0; i < fids.length; i++) {
				// A missing tag id yields null, and reading its owner throws, which fails the
				// whole request before anything is deleted.
				InMailTag tag = (InMailTag) inMailProxy.getObject(InMailTag.class,fids[i]);
				// Tags of other users are skipped without error.
				if (!StringUtils.equals(tag.getUserId(), userId)) {
					continue;
				}
				title.append(tag.getFname()).append(",");
				tagList.add(tag);
			}
			// 删除这个标签
			inMailProxy.deleteObject(tagList);// 批量删除
			// Titles are logged with a trailing comma, for example "Work,Home,".
			OperateLogManager.addOperation(request, new StringBuilder("删除标签标签：").append(title.toString()).toString(), true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "删除标签标签", false, 7);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	/**
	 * 修改标签名称
	 */
	public ActionForward reNameTag(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Renames one tag owned by the current user. When the tag is missing or belongs to someone
		// else, nothing is saved: tag stays null, the log call throws, and the catch answers with
		// failure.
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		try {
			InMailProxy inMailProxy = new InMailProxy();
			// 获取本标签信息
			Object obj = inMailProxy.getObject(InMailTag.class, fid);
			// tag is assigned only after both the null check and the owner check pass.
			InMailTag tag = null;
			// The owner check compares the tag's userId with the session user.
			if (obj != null && StringUtils.equals(((InMailTag) obj).getUserId(), userId)) {
				tag = (InMailTag) obj;
				tag.setFname(fname);
				// 回写更新
				inMailProxy.saveOrUpdateObject(tag);
			}
			// This call is also how the missing and foreign cases reach the failure response,
			// because tag is null there.
			OperateLogManager.addOperation(request, new StringBuilder("添加标签标签：").append(tag.getFname()).toString(), true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "添加标签标签", false, 7);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	/**
	 * 添加标签邮件
	 */
	public ActionForward addTagInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// Attaches one tag to each selected record. fid holds "recordId:type" pairs separated by
		// ";"; only the record id is used, and each link is created with a new id, the tag id and
		// 2 as its fourth argument.
		String fid = request.getParameter("fid");
		String tagId = request.getParameter("tagId");
		// 获取当前用户信息
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		try {
			InMailProxy inMailProxy = new InMailProxy();
			//标签邮件实例
			List tagList = new ArrayList();
			// A null fid makes fids null and the loop throws inside the try, ending in the failure
			// response.
			String[] fids = StringUtils.split(fid, ";");
			for (int i = 0; i < fids.length; i++) {
				String[] result = StringUtils.split(fids[i], ":");
				// The type part of the entry is ignored; inbox and outbox records get the same
				// link value.
				InMailTagVolver tagVolver = new InMailTagVolver(UUID.randomUUID().toString(), result[0], tagId, 2);
				tagList.add(tagVolver);
			}
			//添加标签邮件到标签邮件表
			inMailProxy.addInMailTagVolver(tagList, userId);
			// All links are passed together with the user id in one proxy call before success is
			// logged.
			OperateLogManager.addOperation(request, "添加邮件到标记", true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "添加邮件到标记", false, 7);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	/**
	 * 取消标签
	 */
	public ActionForward cancelTagInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,	HttpServletResponse response) {
		// Removes tags from the selected records. For each "recordId:type" entry the current
		// user's tag link is looked up by record id; records without one are skipped, and the
		// found links are deleted in one call.
		String fid = request.getParameter("fid");
		// 获取当前用户信息
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		String infoMessage = "";

		try {
			InMailProxy inMailProxy = new InMailProxy();
			List tagList = new ArrayList();
			// Entries are split the same way as in addTagInMail; only the record id is used.
			String[] fids = StringUtils.split(fid, ";");
			for (int i = 0; i < fids.length; i++) {
				String[] param = StringUtils.split(fids[i], ":");
				// The link is found by record and user, so another user's tag on the same record
				// is not affected.
				InMailTagVolver tagVolver = inMailProxy.getInMailTagVolver(
						param[0], userId);
				// Records without a tag link are skipped, so the deletion list may be empty.
				if (tagVolver != null) {
					tagList.add(tagVolver);
				}
			}
			//批量删除标签邮件关联
			inMailProxy.deleteObject(tagList);
			// Success is logged once for the whole batch after the deletion.
			OperateLogManager.addOperation(request, "取消邮件标记", true, 7);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "取消邮件标记", false, 7);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
}
