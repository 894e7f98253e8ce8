/*
 * Struts dispatch handlers for the mail module. Each handler method reads request parameters,
 * works through MailProxy, InMailProxy and UploadProxy, and then does one of two things: it fills
 * request attributes and forwards to a named view, or it writes a success or failure body through
 * ResponseUtil and forwards to null. Sent mail and drafts are MailOutbox rows and received mail is
 * MailInbox rows, each keyed by a fid string. Several handlers take a semicolon-separated fid list
 * and look for the inbox row before the outbox row. saveMail stores recipient lists in an
 * "addr:addr" pair form through formatOutMail, and editMail undoes that with unFormatOutMail
 * before showing a stored mail for editing.
 */
package com.e3.model.mail;

import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.inmail.InMailProxy;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.InMailBase;
import com.e3.orm.e3.InMailTagVolver;
import com.e3.orm.e3.MailConfig;
import com.e3.orm.e3.MailInbox;
import com.e3.orm.e3.MailOutbox;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.SearchDocInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction chooses which of these methods to run from a request parameter set in the Struts
 * mapping. Every handler therefore shares the four-argument signature and returns the
 * ActionForward to follow. The class holds only static final fields, so handlers share no mutable
 * state between requests.
 */
public class MailAction extends DispatchAction {
	/**
	 * Handlers print caught stack traces into LogUtil's error stream built over this log, so
	 * failures end up in the same log as the debug and error lines.
	 */
	private static final Log log = LogFactory.getLog(MailAction.class);
	/**
	 * Values of the status parameter that saveMail compares against. "0" and "1" both store the
	 * outbox row as a draft. Any other value, including "2" or a missing status, stores it as a
	 * non-draft row. Only an exact "2" triggers delivery of the internal-mail copy.
	 */
	private static final String MAIL_SAVE = "0";
	private static final String MAIL_AUTOSAVE = "1";
	private static final String MAIL_SEND = "2";

	/**
	 * 写邮件
	 */
	public ActionForward newMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Users with no mail account configuration get the nomailconfig view. Everyone else gets
		// the compose page with their account list and a fresh UUID as fid. saveMail later uses
		// that fid as the outbox row id, and other handlers look up attachments under it through
		// UploadProxy.
		int mailcount = 0;
		String returnUrl = "error";
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		String mailaccount = request.getParameter("mailaccount");
		request.setAttribute("account", mailaccount);
		MailProxy mailproxy = new MailProxy();
		try {
			mailcount = mailproxy.getMailConfigCountByUserId(userId, true);
			if (mailcount == 0) {
				returnUrl = "nomailconfig";
				return mapping.findForward(returnUrl);
			}
			List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId, true);
			String fid = UUID.randomUUID().toString();
			request.setAttribute("fid", fid);
			request.setAttribute("mailConfigList", mailconfiglist);
			OperateLogManager.addOperation(request, "写邮件：", true, 13);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "写邮件：", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		returnUrl = "newmail";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 直接跳到客户发邮件对话框
	 */
	public ActionForward newCustomerMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Same flow as newMail, but it forwards to the customermail dialog and also hands the page
		// a preset recipient string.
		int mailcount = 0;
		String returnUrl = "error";
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		String mailaccount = request.getParameter("mailaccount");
		String toMailList = request.getParameter("toMailList");
		request.setAttribute("account", mailaccount);
		MailProxy mailproxy = new MailProxy();
		try {
			mailcount = mailproxy.getMailConfigCountByUserId(userId, true);
			if (mailcount == 0) {
				returnUrl = "nomailconfig";
				return mapping.findForward(returnUrl);
			}
			List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId, true);
			String fid = UUID.randomUUID().toString();
			request.setAttribute("fid", fid);
			request.setAttribute("mailConfigList", mailconfiglist);
			// toMailList is passed on unchanged under the slightly different key toMailLists, so
			// the dialog can prefill the recipient field.
			request.setAttribute("toMailLists", toMailList);
			OperateLogManager.addOperation(request, "写邮件：", true, 13);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "写邮件：", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		returnUrl = "customermail";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 编辑邮件
	 */
	public ActionForward editMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Prepares the compose form in one of four modes chosen by the from parameter: draftbox,
		// outbox, reSend or answer. Every mode first checks that the stored row belongs to the
		// session user and shows the error view if it does not. The mode then publishes an outbox
		// object as mailoutbox for the editmail view.
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		String fid = request.getParameter("fid");
		String from = request.getParameter("from");
		String mailaccount = request.getParameter("mailaccount");
		request.setAttribute("account", mailaccount);
		request.setAttribute("from", from);
		String returnUrl = null;
		MailProxy mailproxy = new MailProxy();
		try {
			// The account check runs before any mode is handled, so a user with no configuration
			// never reaches the row lookups below.
			int mailcount = mailproxy.getMailConfigCountByUserId(userId, true);
			if (mailcount == 0) {
				returnUrl = "nomailconfig";
				return mapping.findForward(returnUrl);
			} else {
				List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId, true);
				request.setAttribute("mailConfigList", mailconfiglist);
				OperateLogManager.addOperation(request, "编辑邮件：", true, 13);
			}
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "编辑邮件：", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		// An empty attachment list is published before the branches, so the view finds attachList
		// even when the chosen mode loads no attachments.
		List<AccessoryBase> attachList = new ArrayList<AccessoryBase>();
		request.setAttribute("attachList", attachList);

		// Editing a draft keeps its fid. Attachments are read under that same fid, and the stored
		// pair-form addresses are turned back into plain ones for the form.
		if (StringUtils.equals(from, "draftbox")) {// 草稿箱
			MailOutbox mob = mailproxy.getMailOutboxByfId(fid);
			if (!StringUtils.equals(mob.getUserid(), userId)) {
				return mapping.findForward("error");
			}
			request.setAttribute("attachList", attachList);
			if (mob.getAttachflag()) {
				UploadProxy ulp = new UploadProxy();
				attachList = ulp.getAccessorys(fid);
				request.setAttribute("attachList", attachList);
			}
			// Drafts were saved through formatOutMail. For example, "a@x:a@x;b@y:b@y" becomes
			// "a@x;b@y" here, so the user sees the addresses as typed.
			mob = unFormatOutMail(mob);
			request.setAttribute("mailoutbox", mob);
			returnUrl = "editmail";
		} else if (StringUtils.equals(from, "outbox")) {// 重发
			String newfid = UUID.randomUUID().toString();
			request.setAttribute("fid", newfid);
			MailOutbox mob = mailproxy.getMailOutboxByfId(fid);
			if (!StringUtils.equals(mob.getUserid(), userId)) {
				return mapping.findForward("error");
			}
			mob.setFid(newfid);
			mob.setMailtitle("重发:" + mob.getMailtitle());
			StringBuffer content = new StringBuffer();
			content.append("<div class='tit_bg' style='margin-bottom:0'>");
			content.append("<br/><br/>------------------- 原始邮件 ------------------<br /><br />");
			content.append(mob.getMailcontent());
			content.append("<br/>-----------------------------</div>");
			mob.setMailcontent(content.toString());
			// Attachments must be copied from the old fid to the new one before
			// getAccessorys(newfid) runs, because that call looks only under the new id. A copy
			// failure is printed and the list is still read.
			if (mob.getAttachflag()) {
				UploadProxy uploadProxy = new UploadProxy();
				try {
					uploadProxy.copyAccessory(fid, newfid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (mob.getAttachflag()) {
				UploadProxy ulp = new UploadProxy();
				attachList = ulp.getAccessorys(newfid);
				request.setAttribute("attachList", attachList);
			}
			OperateLogManager.addOperation(request, "重发邮件：" + mob.getMailtitle(), true, 13);
			// The resent row carries the stored pair-form addresses, so they are converted back
			// before the form shows them.
			mob = unFormatOutMail(mob);
			request.setAttribute("mailoutbox", mob);
			returnUrl = "editmail";
		} else if (StringUtils.equals(from, "reSend")) {// 转发
			MailInbox mib = mailproxy.getMailInboxByfId(fid);
			if (!StringUtils.equals(mib.getUserid(), userId)) {
				return mapping.findForward("error");
			}
			// 设转发标志
			mib.setIsresend(true);
			try {
				mailproxy.saveInMail(mib);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String newfid = UUID.randomUUID().toString();
			request.setAttribute("fid", newfid);
			MailOutbox mob = new MailOutbox();
			mob.setFid(newfid);
			mob.setMailtitle("转发:" + mib.getMailtitle());
			// As with resend, attachments of the inbox mail are copied under the new fid first, so
			// the list read afterwards finds them.
			if (mib.getAttachflag()) {
				UploadProxy uploadProxy = new UploadProxy();
				try {
					uploadProxy.copyAccessory(fid, newfid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (mib.getAttachflag()) {
				UploadProxy ulp = new UploadProxy();
				attachList = ulp.getAccessorys(newfid);
				request.setAttribute("attachList", attachList);
			}
			// The original body is embedded unchanged inside a div with the tit_bg class, between
			// separator lines. The editor then shows it as a quoted block below the new text.
			StringBuffer content = new StringBuffer();
			content.append("<div class=\"tit_bg\" style=\"margin-bottom:0\">");
			content.append("<br/><br/>------------------ 原始邮件 ------------------<br />");
			content.append(mib.getMailcontent());
			content.append("<br/>-----------------------------</div>");
			mob.setMailcontent(content.toString());
			OperateLogManager.addOperation(request, "转发邮件：" + mob.getMailtitle(), true, 13);
			request.setAttribute("mailoutbox", mob);
			returnUrl = "editmail";
		} else if (StringUtils.equals(from, "answer")) {// 回复
			MailInbox mib = mailproxy.getMailInboxByfId(fid);
			if (!StringUtils.equals(mib.getUserid(), userId)) {
				return mapping.findForward("error");
			}
			// The answered flag is saved before the reply exists. If that save fails, only a
			// failed operation is logged, and the reply form is still prepared.
			mib.setIsanswer(true);
			try {
				mailproxy.saveInMail(mib);
			} catch (Exception e) {
				OperateLogManager.addOperation(request, "回复邮件：" + mib.getMailtitle(), false, 13);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			String newfid = UUID.randomUUID().toString();
			request.setAttribute("fid", newfid);
			MailOutbox mob = new MailOutbox();
			mob.setFid(newfid);
			mob.setTomail(mib.getFrommail() + ";");
			mob.setFrommail(mib.getTomail());
			mob.setMailuid(mib.getMailuid());//回复，设置父邮件的uid
			mob.setMessageid(mib.getMessageid());//回复，设置父邮件的MessageId
			mob.setMailtitle("回复:" + mib.getMailtitle());
			StringBuffer content = new StringBuffer();
			content.append("<div class=\"tit_bg\" style=\"margin-bottom:0\">");
			content.append("<br/><br/>------------------ 原始邮件 ------------------<br />");
			content.append(mib.getMailcontent());
			content.append("<br/>-----------------------------</div>");
			mob.setMailcontent(content.toString());
			OperateLogManager.addOperation(request, "回复邮件：" + mob.getMailtitle(), true, 13);
			request.setAttribute("mailoutbox", mob);
			returnUrl = "editmail";
		}

		return mapping.findForward(returnUrl);
	}

	/**
	 * 邮件保存或者发送
	 */
	public ActionForward saveMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Builds an outbox row entirely from request parameters. If isic is set it may deliver an
		// internal-mail copy, and it then saves the row as a draft or a sent mail depending on
		// status. The answer is always a success or failure body, never a view.
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		String fid = request.getParameter("fid");
		String status = request.getParameter("status");
		String bcMail = request.getParameter("bcmail");
		String ccMail = request.getParameter("ccmail");
		String fromMail = request.getParameter("frommail");
		String inMail = request.getParameter("inmail");
		// new Boolean(String) is true only for a case-insensitive "true". A missing parameter or
		// any other text gives false, so every flag here defaults to false.
		Boolean isIc = new Boolean(request.getParameter("isic"));
		Boolean isBc = new Boolean(request.getParameter("isbc"));
		Boolean isCc = new Boolean(request.getParameter("iscc"));
		Boolean attachFlag = new Boolean(request.getParameter("attachflag"));
		Boolean isSendSms = new Boolean(request.getParameter("isSendSms"));
		String recieverIds = request.getParameter("inmailids");
		String recieverNames = request.getParameter("inmailnames");
		// The sending account stored on the row is simply the from address submitted with the
		// form.
		String mailAccount = fromMail;
		String mailContent = request.getParameter("mailcontent");
		String mailTitle = request.getParameter("mailtitle");
		String stronTime = request.getParameter("ontime");
		Boolean ontimeSend = new Boolean(request.getParameter("ontimesend"));
		String toMail = request.getParameter("tomail");

		MailOutbox mob = new MailOutbox();
		mob.setAttachflag(attachFlag);
		mob.setBcmail(bcMail);
		mob.setCcmail(ccMail);
		mob.setFid(fid);
		mob.setFrommail(fromMail);
		mob.setInmail(inMail);
		mob.setIsbc(isBc);
		mob.setIscc(isCc);
		mob.setIsdel(false);
		mob.setIsic(isIc);
		mob.setIsrealdel(false);
		mob.setIsstar(false);
		mob.setMailaccount(mailAccount);
		mob.setMailcontent(mailContent);
		mob.setMailtitle(mailTitle);
		mob.setSendflag(false);
		// A scheduled time is needed only when ontimesend is true. It must parse with the
		// yyyy-MM-dd HH:mm:ss pattern, and a value that cannot be parsed answers failure and saves
		// nothing.
		if (ontimeSend) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date ontime = df.parse(stronTime);
				mob.setOntime(ontime);
			} catch (ParseException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
		}
		mob.setOntimesend(ontimeSend);
		mob.setSavedate(new Date());
		mob.setTomail(toMail);
		mob.setUserid(userId);
		// Recipient fields are rewritten to pair form before any save. For example, "a@x;b@y"
		// becomes "a@x:a@x;b@y:b@y". editMail reverses this when a draft or sent mail is opened
		// again.
		mob = formatOutMail(mob);
		// 发消息内部邮件
		if (isIc) {
			mob.setInmail(recieverIds);
			mob.setInmailnames(recieverNames);
			InMailBase inMailBase = new InMailBase();
			inMailBase.setFid(fid);
			inMailBase.setFtitle(mailTitle);
			inMailBase.setContent(mailContent);
			inMailBase.setSender(userId);
			inMailBase.setRecieverIds(recieverIds);
			inMailBase.setRecieverNames(recieverNames);
			inMailBase.setCcids(null);
			inMailBase.setCcnames(null);
			inMailBase.setBcids(null);
			inMailBase.setBcnames(null);
			inMailBase.setAcids(null);
			inMailBase.setAcnames(null);
			inMailBase.setHasAccessory(mob.getAttachflag());
			inMailBase.setIsSaveOutVolver(true);
			inMailBase.setIsImportant(false);
			inMailBase.setSaveTime(mob.getSavedate());
			inMailBase.setIsDraft(false);
			inMailBase.setRecieveFlag(false);
			inMailBase.setIsSaveOutVolver(true);
			inMailBase.setOnTimeSend(false);
			inMailBase.setRealContent(null);

			InMailProxy imProxy = new InMailProxy();
			// Internal delivery happens only on a real send. A draft with isic true builds the
			// InMailBase but sends nothing. If delivery or the attention notice throws, the
			// handler answers failure and returns before the outbox row is written.
			try {
				if (StringUtils.equals(status, MAIL_SEND)) {
					// The same fid is passed in both id positions, so the internal mail and its
					// attachments stay linked to the outbox row's id.
					imProxy.sendNewInMail(inMailBase, fid, fid);
					imProxy.sendAttention(inMailBase, isSendSms);
				}
			} catch (Exception e) {
				OperateLogManager.addOperation(request, new StringBuilder("发送内部邮件：").append(mailTitle).toString(), false,
						13);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
		}

		try {
			MailProxy mailProxy = new MailProxy();
			// Status "0" or "1" keeps the row as a draft. Any other value, including null, goes
			// down the send path below.
			if (StringUtils.equalsIgnoreCase(status, MAIL_SAVE) || StringUtils.equalsIgnoreCase(status, MAIL_AUTOSAVE)) {
				mob.setIsdraft(true);
				mailProxy.saveOutMail(mob);
				OperateLogManager.addOperation(request, new StringBuilder("保存邮箱到草稿箱：").append(mailTitle).toString(), true,
						13);
				ResponseUtil.writeSuccess(response);
			} else {
				mob.setIsdraft(false);
				// The row is saved before the search document is submitted, so an indexing problem
				// cannot stop the mail from being stored.
				mailProxy.saveOutMail(mob);
				// 放入全文检索msg for publish
				log.debug("准备提交全文检索内容：");
				log.debug(new StringBuilder("mailId :").append(mob.getFid()).toString());
				log.debug(new StringBuilder("mailName : ").append(mob.getMailtitle()).toString());
				// Indexing errors are caught here, so a saved send still answers success when the
				// search submission fails.
				try {
					// The search entry is keyed by the outbox fid and uses the sender's display
					// name from HrCache. delOutMail submits a removal keyed by the same fid.
					SearchDocInfo docInfo = new SearchDocInfo("mail", mob.getFid(), false, 1,
							mob.getMailtitle(), HrCache.getInstance().getUser(mob.getUserid()).getFname(),
							mob.getSenddate(), mob.getMailcontent(), new String[0]);
					docInfo.submit();
				} catch (Exception e) {
					log.error("协作检索建立错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				ResponseUtil.writeSuccess(response);
				OperateLogManager.addOperation(request, new StringBuilder("发送邮箱到发件箱：").append(mailTitle).toString(), true,
						13);
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, new StringBuilder("发送邮箱到发件箱：").append(mailTitle).toString(), false,
					13);
		}
		return mapping.findForward(null);
	}

	/**
	 * 快速回复
	 */
	public ActionForward answerMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Quick reply writes the reply straight to the outbox without opening the editor. The body
		// comes from the request, and the title, addresses and thread ids come from the inbox row.
		String fid = request.getParameter("fid");

		String mailcontent = request.getParameter("mailcontent");
		mailcontent = CommonUtils.operationChar(mailcontent);
		MailProxy mailproxy = new MailProxy();
		// The inbox row is loaded before the ownership check because the check compares its userid
		// with the session user.
		MailInbox mib = mailproxy.getMailInboxByfId(fid);
		String newfid = UUID.randomUUID().toString();
		MailOutbox mob = new MailOutbox();
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		// A mail owned by someone else answers failure before anything is changed.
		if (!StringUtils.equals(mib.getUserid(), userId)) {
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		// The original is flagged as answered before the reply is stored. If that flag save fails,
		// it is only printed and the reply is still saved.
		mib.setIsanswer(true);
		try {
			mailproxy.saveInMail(mib);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mob.setFid(newfid);
		mob.setFrommail(mib.getTomail());
		mob.setMailcontent(mailcontent);
		mob.setMailtitle("快速回复:" + mib.getMailtitle());
		// Unlike saveMail, this reply is not passed through formatOutMail, so its recipient stays
		// in plain form, for example "a@x;".
		mob.setTomail(mib.getFrommail() + ";");
		mob.setSavedate(new Date());//设置当前时间
		mob.setUserid(userId);
		// Both the from address and the sending account are the address the original mail was
		// received on.
		mob.setMailaccount(mib.getTomail());
		mob.setMailuid(mib.getMailuid());//回复，设置父邮件的uid
		mob.setMessageid(mib.getMessageid());//回复，设置父邮件的MessageId
		try {
			mailproxy.saveOutMail(mob);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "回复：" + mob.getMailtitle(), true, 13);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "回复：" + mob.getMailtitle(), false, 13);
		}
		return mapping.findForward(null);
	}

	/**
	 * 发件箱
	 */
	public ActionForward mailOutBox(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Outbox list. With no sortName, the first view shows today's sent mail and fills the rest
		// of a 20-row page with older mail. With a sortName, it reads one flat 20-row page from
		// startRow.
		int mailcount = 0;
		String returnUrl = "error";
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		RequestUtil.findPresistParam(request);
		String mailtitle = request.getParameter("mailtitle");
		String page = request.getParameter("page");
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			// Pages are 1-based with 20 rows each, so page "3" gives startRow 40. Non-numeric text
			// makes Integer.parseInt throw outside any try block.
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		MailProxy mailproxy = new MailProxy();
		try {
			mailcount = mailproxy.getMailConfigCountByUserId(userId, true);
			if (mailcount == 0) {
				returnUrl = "nomailconfig";
				return mapping.findForward(returnUrl);
			}
			List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId, true);
			request.setAttribute("mailConfigList", mailconfiglist);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			InMailProxy inMailProxy = new InMailProxy();
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		String mailaccount = request.getParameter("mailaccount");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		Boolean isStar = null;
		request.setAttribute("account", mailaccount);
		// With no sortName, the sort shown defaults to senddate descending. The proxy queries
		// below still receive the raw sortName and sortType parameters.
		Sort sort = new Sort(request);
		if (!StringUtils.isEmpty(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("senddate");
			sort.setSortType("desc");
		}

		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		int itodaycount = 0;
		int ioldcount = 0;
		List<MailOutbox> oldList = null;
		int icount = 20;
		int iallcount = 0;
		try {
			InMailProxy inMailProxy = new InMailProxy();
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			request.setAttribute("tagVolverMap", tagVolverMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The total across all dates drives PaginationInfo, whichever layout is chosen below.
			iallcount = mailproxy.getMailOutboxCount(userId, mailaccount, mailtitle, null, null, isStar, false);
			new PaginationInfo(request, iallcount, page);
			// Today/older split mode. It always reads from row 0, so the page parameter affects
			// only the pagination info here.
			if (StringUtils.isEmpty(sortName)) {
				request.setAttribute("iallcount", iallcount);
				// Today's date is formatted as yyyy-MM-dd. Passed as the fourth argument it
				// selects today's rows, and passed as the fifth argument in the older-mail query
				// below it selects earlier rows.
				itodaycount = mailproxy.getMailOutboxCount(userId, mailaccount, mailtitle, fmt.format(new Date()), null,
						isStar, false);
				// The real count of today's mail is published before it is capped at 20, so the
				// view can show the true number.
				request.setAttribute("itodaycount", itodaycount);
				if (itodaycount > 20) {
					itodaycount = 20;
				}
				List<MailOutbox> todayList = mailproxy.getMailOutBoxListByUserId(userId, mailaccount, mailtitle,
						fmt.format(new Date()), null, isStar, false, sortName, sortType, 0, itodaycount);
				request.setAttribute("todayList", todayList);
				// icount is the room left on the page. For example, 7 mails today leave 13 slots
				// for older mail, and 25 mails today are capped to 20 and leave none.
				icount = icount - itodaycount;
				// A full page of today's mail ends the request here without reading any older
				// mail.
				if (itodaycount >= 20) {
					returnUrl = "mailoutboxlist";
					if (StringUtils.isNotEmpty(mailtitle) && StringUtils.isNotBlank(mailtitle)) {
						request.setAttribute("mailtitle", mailtitle);
					} else {
						request.setAttribute("mailtitle", "");
					}
					return mapping.findForward(returnUrl);
				}

				ioldcount = mailproxy.getMailOutboxCount(userId, mailaccount, mailtitle, null, fmt.format(new Date()),
						isStar, false);
				// Older mail is limited to the remaining room. With 13 slots and 50 older mails
				// only 13 are read, and with 5 older mails all 5 are read. ioldcount always
				// publishes the full older count.
				if (ioldcount > icount) {
					oldList = mailproxy.getMailOutBoxListByUserId(userId, mailaccount, mailtitle, null,
							fmt.format(new Date()), isStar, false, sortName, sortType, 0, icount);
					request.setAttribute("ioldcount", ioldcount);
					request.setAttribute("oldList", oldList);
				} else {
					oldList = mailproxy.getMailOutBoxListByUserId(userId, mailaccount, mailtitle, null,
							fmt.format(new Date()), isStar, false, sortName, sortType, 0, ioldcount);
					request.setAttribute("ioldcount", ioldcount);
					request.setAttribute("oldList", oldList);
				}
			} else {
				// Sorted mode ignores the date split and reads a single page of 20 from startRow.
				ioldcount = iallcount;
				request.setAttribute("iallcount", iallcount);
				oldList = mailproxy.getMailOutBoxListByUserId(userId, mailaccount, mailtitle, null, null, isStar, false,
						sortName, sortType, startRow, 20);
				request.setAttribute("ioldcount", iallcount);
				request.setAttribute("oldList", oldList);
			}
			OperateLogManager.addOperation(request, "取发件箱：", true, 13);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "取发件箱：", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		if (StringUtils.isNotEmpty(mailtitle) && StringUtils.isNotBlank(mailtitle)) {
			request.setAttribute("mailtitle", mailtitle);
		} else {
			request.setAttribute("mailtitle", "");
		}
		returnUrl = "mailoutboxlist";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 已删除的邮件
	 */
	public ActionForward mailTrashBox(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Trash list for the session user. A failed configuration check leaves mailcount at 0 and
		// so also leads to the nomailconfig view.
		int mailcount = 0;
		String returnUrl = "error";
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		List trashList = new ArrayList();
		MailProxy mailproxy = new MailProxy();
		InMailProxy inMailProxy = new InMailProxy();
		try {
			mailcount = mailproxy.getMailConfigCountByUserId(userId, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mailcount == 0) {
			returnUrl = "nomailconfig";
			return mapping.findForward(returnUrl);

		}
		String mailTitle = request.getParameter("mailtitle");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String mailAccount = request.getParameter("mailaccount");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		request.setAttribute("account", mailAccount);

		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		Sort sort = new Sort(request);
		if (StringUtils.isEmpty(sortName)) {
			// Sort defaults to mailTime descending when no sortName is given. That name is then
			// used for the in-memory sort below.
			sort.setSortName("mailTime");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}

		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			// The whole filtered trash list is fetched and its size becomes the total. Sort.sort
			// then orders it and cuts the 20-row window starting at startRow, so sorting runs in
			// memory over all matches.
			trashList = mailproxy.getMailTrashList(userId, mailAccount, mailTitle, startDate, endDate);
			mailcount = trashList.size();
			trashList = Sort.sort(trashList, sort.getSortName(), sort.getSortType(), startRow, 20);
			new PaginationInfo(request, mailcount, page);
			List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId, true);
			request.setAttribute("mailConfigList", mailconfiglist);
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			request.setAttribute("tagVolverMap", tagVolverMap);
			OperateLogManager.addOperation(request, "废件箱列表", true, 13);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "废件箱列表", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// The list and total are published after the try, so the view gets an empty list and a
		// count of 0 or the configuration count if fetching failed.
		request.setAttribute("trashList", trashList);
		request.setAttribute("iallcount", mailcount);
		if (StringUtils.isNotEmpty(mailTitle) && StringUtils.isNotBlank(mailTitle)) {
			request.setAttribute("mailtitle", mailTitle);
		} else {
			request.setAttribute("mailtitle", "");
		}
		returnUrl = "mailtrashboxlist";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 设置星标
	 */
	public ActionForward setMailStar(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// The isstar parameter carries the mail's current state, and the row gets its opposite. A
		// page that sends "true" unstars the mail, and any other value stars it. mailtype picks
		// the table, and an unrecognised value changes nothing and writes no body.
		MailProxy mailproxy = new MailProxy();
		String fid = request.getParameter("fid");
		Boolean isstar = new Boolean(request.getParameter("isstar"));
		String mailtype = request.getParameter("mailtype");
		if (StringUtils.equals(mailtype, "mailoutbox")) {
			try {
				MailOutbox mob = mailproxy.getMailOutboxByfId(fid);
				mob.setIsstar(!isstar);
				mailproxy.saveOutMail(mob);
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				OperateLogManager.addOperation(request, "星标邮件：", false, 13);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		} else if (StringUtils.equals(mailtype, "mailinbox")) {
			try {
				MailInbox mib = mailproxy.getMailInboxByfId(fid);
				mib.setIsstar(!isstar);
				mailproxy.saveInMail(mib);
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				OperateLogManager.addOperation(request, "星标邮件：", false, 13);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

		}

		return mapping.findForward(null);
	}

	/**
	 * 设置星标组
	 */
	public ActionForward setMailsStar(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Unlike setMailStar, isstar here is the value to set, not the current one, and it applies
		// to every fid in the semicolon-separated list.
		MailProxy mailproxy = new MailProxy();
		String fidParam = request.getParameter("fid");
		// StringUtils.split drops empty tokens, so "a;;b;" gives two ids. A null parameter gives a
		// null array, which fails inside the try and answers failure.
		String[] fids = StringUtils.split(fidParam, ";");
		Boolean isstar = new Boolean(request.getParameter("isstar"));
		String mailtype = request.getParameter("mailtype");
		if (StringUtils.equals(mailtype, "mailoutbox")) {
			try {
				// Rows are saved one by one, so a failure partway through leaves the earlier ones
				// changed while the response reports failure.
				for (int i = 0; i < fids.length; i++) {
					MailOutbox mob = mailproxy.getMailOutboxByfId(fids[i]);
					mob.setIsstar(isstar);
					mailproxy.saveOutMail(mob);
				}
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				OperateLogManager.addOperation(request, "星标邮件组：", false, 13);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		} else if (StringUtils.equals(mailtype, "mailinbox")) {
			try {
				for (int i = 0; i < fids.length; i++) {
					MailInbox mib = mailproxy.getMailInboxByfId(fids[i]);
					mib.setIsstar(isstar);
					mailproxy.saveInMail(mib);
				}
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				OperateLogManager.addOperation(request, "星标邮件组：", false, 13);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		} else {
			try {
				for (int i = 0; i < fids.length; i++) {
					MailInbox mib = mailproxy.getMailInboxByfId(fids[i]);
					if (mib != null) {
						mib.setIsstar(isstar);
						mailproxy.saveInMail(mib);
					} else {
						MailOutbox mob = mailproxy.getMailOutboxByfId(fids[i]);
						mob.setIsstar(isstar);
						mailproxy.saveOutMail(mob);
					}
				}
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				OperateLogManager.addOperation(request, "星标邮件组：", false, 13);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return mapping.findForward(null);
	}

	/**
	 * 标签邮件列表
	 */
	public ActionForward mailTag(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Tagged-mail list, built like the trash list but from getMailTagList. It passes null to
		// the configuration count and list where the compose and outbox handlers pass true.
		int mailcount = 0;
		String returnUrl = "error";
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		List tagmailList = new ArrayList();
		MailProxy mailproxy = new MailProxy();
		InMailProxy inMailProxy = new InMailProxy();
		try {
			mailcount = mailproxy.getMailConfigCountByUserId(userId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mailcount == 0) {
			returnUrl = "nomailconfig";
			return mapping.findForward(returnUrl);
		}
		String mailTitle = request.getParameter("mailtitle");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String mailAccount = request.getParameter("mailaccount");
		request.setAttribute("account", mailAccount);
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			// Same 1-based paging as the other lists: page "2" starts at row 20.
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		Sort sort = new Sort(request);
		if (StringUtils.isEmpty(sortName)) {
			sort.setSortName("mailTime");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}

		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		// The account is published twice, as account and as mailaccount, so both names are
		// available to the tag view.
		request.setAttribute("mailaccount", mailAccount);
		try {
			// As in the trash list, all matches are fetched, counted, then sorted and cut to 20
			// rows in memory.
			tagmailList = mailproxy.getMailTagList(userId, mailAccount, mailTitle, startDate, endDate);
			mailcount = tagmailList.size();
			tagmailList = Sort.sort(tagmailList, sort.getSortName(), sort.getSortType(), startRow, 20);
			new PaginationInfo(request, mailcount, page);
			List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId, null);
			request.setAttribute("mailConfigList", mailconfiglist);
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			request.setAttribute("tagVolverMap", tagVolverMap);
			OperateLogManager.addOperation(request, "标签邮件列表", true, 13);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "标签邮件列表", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		request.setAttribute("tagmailList", tagmailList);
		request.setAttribute("iallcount", mailcount);
		if (StringUtils.isNotEmpty(mailTitle) && StringUtils.isNotBlank(mailTitle)) {
			request.setAttribute("mailtitle", mailTitle);
		} else {
			request.setAttribute("mailtitle", "");
		}
		returnUrl = "mailtaglist";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 删除发件箱内邮件
	 */
	public ActionForward delOutMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Soft delete for outbox mail: rows are kept but isdel is set. Ids owned by another user
		// are skipped silently, so the response is success even when every id was skipped.
		String fidParam = request.getParameter("fid");
		String[] fids = StringUtils.split(fidParam, ";");
		MailProxy mailproxy = new MailProxy();
		String userId = RequestUtil.getUserId(request);
		try {
			for (int i = 0; i < fids.length; i++) {
				MailOutbox mob = mailproxy.getMailOutboxByfId(fids[i]);
				if (!StringUtils.equals(mob.getUserid(), userId)) {
					continue;
				}
				mob.setIsdel(true);
				mailproxy.saveOutMail(mob);
				// 发件箱删除邮件需要删除相关全文检索
				try {
					log.debug("准备删除协作全文检索内容：");
					log.debug(new StringBuilder("mailid :").append(mob.getFid()).toString());
					// The removal request uses the outbox fid as its document key, the same key
					// saveMail used when indexing. It passes nulls where the send path filled in
					// title, author, date and content.
					SearchDocInfo docInfo = new SearchDocInfo("mail", mob.getFid(), false, 3, null,
							null, null, null, new String[0]);
					docInfo.submit();
				} catch (Exception e) {
					log.error("协作检索删除错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 彻底删除发件箱邮件
	 */
	public ActionForward realDelOutMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Sets isrealdel together with isdel for each owned row. Unlike delOutMail, it submits no
		// search-index removal.
		String fidParam = request.getParameter("fid");
		String[] fids = StringUtils.split(fidParam, ";");
		MailProxy mailproxy = new MailProxy();
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			for (int i = 0; i < fids.length; i++) {
				MailOutbox mob = mailproxy.getMailOutboxByfId(fids[i]);
				if (!StringUtils.equals(mob.getUserid(), userId)) {
					continue;
				}
				mob.setIsdel(true);
				mob.setIsrealdel(true);
				mailproxy.saveOutMail(mob);
			}
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 邮件标记
	 */
	public ActionForward addTagMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Each fid entry may carry a suffix after ':', and only the part before it is used, so
		// "abc:x" tags mail abc. Each entry gets its own tag link with a random UUID id, and all
		// links are added in one call for the session user.
		String fid = request.getParameter("fid");
		String tagId = request.getParameter("tagId");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			InMailProxy inMailProxy = new InMailProxy();
			List<InMailTagVolver> tagList = new ArrayList<InMailTagVolver>();
			String[] fids = StringUtils.split(fid, ";");
			for (int i = 0; i < fids.length; i++) {
				String[] result = StringUtils.split(fids[i], ":");
				InMailTagVolver tagVolver = new InMailTagVolver(UUID.randomUUID().toString(), result[0], tagId, 2);
				tagList.add(tagVolver);
			}
			inMailProxy.addInMailTagVolver(tagList, userId);
			OperateLogManager.addOperation(request, "添加邮件到标记", true, 13);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "添加邮件到标记", false, 13);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 取消邮件标记
	 */
	public ActionForward cancelTagMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Same id parsing as addTagMail: the text before ':' in each entry is passed to
		// delMailTag. The response is success only if every removal completed.
		String fid = request.getParameter("fid");
		try {
			MailProxy mailproxy = new MailProxy();
			String[] fids = StringUtils.split(fid, ";");
			for (int i = 0; i < fids.length; i++) {
				String[] param = StringUtils.split(fids[i], ":");
				mailproxy.delMailTag(param[0]);
			}
			OperateLogManager.addOperation(request, "取消邮件标记", true, 13);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "取消邮件标记", false, 13);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 草稿箱列表
	 */
	public ActionForward mailDraftBox(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Draft list. The count and one page of drafts are read from the proxy, and no in-memory
		// sorting is done.
		int mailcount = 0;
		String returnUrl = "error";
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		RequestUtil.findPresistParam(request);
		String mailtitle = request.getParameter("mailtitle");
		String page = request.getParameter("page");
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		MailProxy mailproxy = new MailProxy();
		try {
			mailcount = mailproxy.getMailConfigCountByUserId(userId, true);
			if (mailcount == 0) {
				returnUrl = "nomailconfig";
				return mapping.findForward(returnUrl);
			}
			List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId, true);
			request.setAttribute("mailConfigList", mailconfiglist);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String mailaccount = request.getParameter("mailaccount");
		request.setAttribute("account", mailaccount);
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		Sort sort = new Sort(request);
		if (StringUtils.isEmpty(sortName)) {
			// With no sortName the displayed sort defaults to savedate descending.
			sort.setSortName("savedate");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}

		int idraftcount = 0;

		List<MailOutbox> draftList = null;
		try {
			// The draft query receives startRow but no row limit, so the page size is whatever
			// getMailOutboxDraft applies.
			idraftcount = mailproxy.getMailOutboxDraftCount(userId, mailaccount, mailtitle, null, null);
			new PaginationInfo(request, idraftcount, page);
			draftList = mailproxy.getMailOutboxDraft(userId, mailaccount, mailtitle, null, null, sortName, sortType,
					startRow);
			request.setAttribute("idraftcount", idraftcount);
			request.setAttribute("draftList", draftList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StringUtils.isNotEmpty(mailtitle) && StringUtils.isNotBlank(mailtitle)) {
			request.setAttribute("mailtitle", mailtitle);
		} else {
			request.setAttribute("mailtitle", "");
		}
		returnUrl = "maildraftboxlist";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 删除草稿
	 */
	public ActionForward delMailDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Deletes a single draft by setting both isdel and isrealdel. A missing draft or one owned
		// by someone else still answers success, so the caller cannot tell it from a real
		// deletion.
		String fid = request.getParameter("fid");
		String userId = RequestUtil.getUserId(request);
		try {
			MailProxy mailproxy = new MailProxy();
			MailOutbox mob = mailproxy.getMailOutboxByfId(fid);
			if (mob == null || !StringUtils.equals(mob.getUserid(), userId)) {
				ResponseUtil.writeSuccess(response);
			} else {
				mob.setFid(fid);
				mob.setIsdel(true);
				mob.setIsrealdel(true);
				mailproxy.saveOutMail(mob);
				ResponseUtil.writeSuccess(response);
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 收邮件箱
	 */
	public ActionForward mailInBox(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Inbox list, built like the outbox list. It also publishes inoread, and its configuration
		// count and list use null where the outbox handler passes true.
		int mailcount = 0;
		String returnUrl = "error";
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		StringUtils.trimToEmpty(request.getParameter("___searchName"));
		request.getParameter("___startTime");
		request.getParameter("___endTime");
		String page = request.getParameter("page");
		String mailtitle = request.getParameter("mailtitle");
		String mailaccount = request.getParameter("mailaccount");
		// An empty account parameter is normalised to null before it is used as a filter and
		// published as account.
		if (StringUtils.isEmpty(mailaccount)) {
			mailaccount = null;
		}
		request.setAttribute("account", mailaccount);
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		MailProxy mailproxy = new MailProxy();
		try {
			mailcount = mailproxy.getMailConfigCountByUserId(userId, null);
			if (mailcount == 0) {
				returnUrl = "nomailconfig";
				return mapping.findForward(returnUrl);
			}
			List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId, null);
			request.setAttribute("mailConfigList", mailconfiglist);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			InMailProxy inMailProxy = new InMailProxy();
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		Boolean isStar = null;
		Sort sort = new Sort(request);
		if (StringUtils.isEmpty(sortName)) {
			sort.setSortName("receivedate");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		int itodaycount = 0;
		int ioldcount = 0;
		List<MailInbox> oldList = null;
		int icount = 20;
		int iallcount = 0;
		int inoread = 0;
		try {
			InMailProxy inMailProxy = new InMailProxy();
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			request.setAttribute("tagVolverMap", tagVolverMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Two totals are taken over the same filters. They differ only in the last argument,
			// null or false, and the second is published as inoread.
			iallcount = mailproxy.getMailInboxCount(userId, mailaccount, mailtitle, null, null, isStar, false, null);
			inoread = mailproxy.getMailInboxCount(userId, mailaccount, mailtitle, null, null, isStar, false, false);
			new PaginationInfo(request, iallcount, page);
			if (StringUtils.isEmpty(sortName)) {
				request.setAttribute("iallcount", iallcount);
				request.setAttribute("inoread", inoread);
				itodaycount = mailproxy.getMailInboxCount(userId, mailaccount, mailtitle, fmt.format(new Date()), null,
						isStar, false, null);
				request.setAttribute("itodaycount", itodaycount);

				// The uncapped today count is published first, but it is overwritten with the
				// capped value after the list is read, so the view sees at most 20.
				if (itodaycount > 20) {
					itodaycount = 20;
				}
				List<MailInbox> todayList = mailproxy.getMailInBoxListByUserId(userId, mailaccount, null, mailtitle,
						fmt.format(new Date()), null, isStar, false, sortName, sortType, 0, itodaycount);
				request.setAttribute("todayList", todayList);
				request.setAttribute("itodaycount", itodaycount);
				// Remaining room works as in the outbox list. For example, 12 mails today leave 8
				// slots for older mail.
				icount = icount - itodaycount;
				// When today's mail fills the page, the handler returns with oldList still null
				// and ioldcount set to the overall total.
				if (itodaycount >= 20) {
					returnUrl = "mailinboxlist";
					request.setAttribute("iallcount", iallcount);
					request.setAttribute("inoread", inoread);
					request.setAttribute("ioldcount", iallcount);
					request.setAttribute("oldList", oldList);
					if (StringUtils.isNotEmpty(mailtitle) && StringUtils.isNotBlank(mailtitle)) {
						request.setAttribute("mailtitle", mailtitle);
					} else {
						request.setAttribute("mailtitle", "");
					}
					return mapping.findForward(returnUrl);
				}

				ioldcount = mailproxy.getMailInboxCount(userId, mailaccount, mailtitle, null, fmt.format(new Date()),
						isStar, false, null);
				if (ioldcount > icount) {
					oldList = mailproxy.getMailInBoxListByUserId(userId, mailaccount, null, mailtitle, null,
							fmt.format(new Date()), isStar, false, sortName, sortType, 0, icount);
					request.setAttribute("ioldcount", ioldcount);
					request.setAttribute("oldList", oldList);
				} else {
					oldList = mailproxy.getMailInBoxListByUserId(userId, mailaccount, null, mailtitle, null,
							fmt.format(new Date()), isStar, false, sortName, sortType, 0, ioldcount);
					request.setAttribute("ioldcount", ioldcount);
					request.setAttribute("oldList", oldList);
				}
			} else {
				// Sorted mode reads one flat page of 20 from startRow across all dates.
				ioldcount = iallcount;
				oldList = mailproxy.getMailInBoxListByUserId(userId, mailaccount, null, mailtitle, null, null, isStar,
						false, sortName, sortType, startRow, 20);
				request.setAttribute("iallcount", iallcount);
				request.setAttribute("inoread", inoread);
				request.setAttribute("ioldcount", iallcount);
				request.setAttribute("oldList", oldList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StringUtils.isNotEmpty(mailtitle) && StringUtils.isNotBlank(mailtitle)) {
			request.setAttribute("mailtitle", mailtitle);
		} else {
			request.setAttribute("mailtitle", "");
		}
		returnUrl = "mailinboxlist";
		return mapping.findForward(returnUrl);
	}

	/**
	 * Restores soft-deleted mail by clearing isdel. It tries the inbox row first and the outbox
	 * row when none is found, and it leaves isrealdel unchanged.
	 */
	public ActionForward unDelMail(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fidParam = request.getParameter("fid");
		String[] fids = StringUtils.split(fidParam, ";");
		MailProxy mailproxy = new MailProxy();
		try {
			for (int i = 0; i < fids.length; i++) {
				MailInbox mib = mailproxy.getMailInboxByfId(fids[i]);
				if (mib != null) {
					// 判断收件箱
					mib.setIsdel(false);
					mailproxy.saveInMail(mib);
				} else {
					// 否则从发件箱恢复
					MailOutbox mob = mailproxy.getMailOutboxByfId(fids[i]);
					mob.setIsdel(false);
					mailproxy.saveOutMail(mob);
				}

			}
			OperateLogManager.addOperation(request, "恢复邮件", true, 13);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "恢复邮件", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 收邮件删除
	 */
	public ActionForward delInMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Soft-deletes inbox rows owned by the session user and skips the others silently. It
		// reports success once the loop finishes.
		String fidParam = request.getParameter("fid");
		String[] fids = StringUtils.split(fidParam, ";");
		MailProxy mailproxy = new MailProxy();
		String userId = RequestUtil.getUserId(request);
		try {
			for (int i = 0; i < fids.length; i++) {
				MailInbox mib = mailproxy.getMailInboxByfId(fids[i]);
				if (!StringUtils.equals(mib.getUserid(), userId)) {
					continue;
				}
				mib.setIsdel(true);
				mailproxy.saveInMail(mib);
			}
			OperateLogManager.addOperation(request, "删除邮件", true, 13);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "删除邮件", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 收件箱里彻底删除邮件
	 */
	public ActionForward realDelInMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Sets both isdel and isrealdel on each owned inbox row. Rows of other users are skipped
		// without an error.
		String fidParam = request.getParameter("fid");
		String[] fids = StringUtils.split(fidParam, ";");
		MailProxy mailproxy = new MailProxy();
		String userId = RequestUtil.getUserId(request);
		try {
			for (int i = 0; i < fids.length; i++) {
				MailInbox mob = mailproxy.getMailInboxByfId(fids[i]);
				if (!StringUtils.equals(mob.getUserid(), userId)) {
					continue;
				}
				mob.setIsdel(true);
				mob.setIsrealdel(true);
				mailproxy.saveInMail(mob);
			}
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 查看邮件
	 */
	public ActionForward showMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Shows one mail from the outbox or inbox, with links to its neighbours. trashflag counts
		// only by being present: any value, even an empty one, makes the neighbour lookups search
		// deleted mail.
		String fid = request.getParameter("fid");
		String mailType = request.getParameter("mailtype");
		String mailTag = request.getParameter("mailtag");
		String trashflag = request.getParameter("trashflag");
		request.setAttribute("trashflag", trashflag);
		String returnUrl = "error";
		Boolean isStar = null;
		Boolean isDel = false;
		if (trashflag != null)
			isDel = true;
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			InMailProxy inMailProxy = new InMailProxy();
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		MailProxy mailproxy = new MailProxy();
		try {
			List<AccessoryBase> attachList = new ArrayList<AccessoryBase>();
			// mailtype must be exactly "mailoutbox" or "mailinbox". Any other value leaves
			// returnUrl as error, with only tagList and trashflag published.
			if (StringUtils.equals(mailType, "mailoutbox")) {

				MailOutbox mob = mailproxy.getMailOutboxByfId(fid);
				if (!StringUtils.equals(mob.getUserid(), userId)) {
					return mapping.findForward(returnUrl);
				}
				request.setAttribute("attachList", attachList);
				if (mob.getAttachflag()) {
					UploadProxy ulp = new UploadProxy();
					attachList = ulp.getAccessorys(fid);
					request.setAttribute("attachList", attachList);
				}
				// Newlines become <br> only on the object handed to the view. The outbox row is
				// not saved afterwards, so stored content is unchanged.
				mob.setMailcontent(mob.getMailcontent().replace("\n", "<br>"));
				request.setAttribute("mailtype", mailType);
				request.setAttribute("mailoutbox", mob);
				// Neighbour mails are looked up within the viewed mail's own account, the same
				// mail type, the deletion state and the tag. Each is published only when one is
				// found.
				Object backwardMail = mailproxy.getBackwardMail(userId, mob.getMailaccount(), mailType, isStar,
						isDel, mailTag, fid);
				if (backwardMail != null) {
					request.setAttribute("backwardMail", backwardMail);
				}
				Object forwardMail = mailproxy.getForwardMail(userId, mob.getMailaccount(), mailType, isStar, isDel,
						mailTag, fid);
				if (forwardMail != null) {
					request.setAttribute("forwardMail", forwardMail);
				}
				returnUrl = "showoutboxmail";
			} else if (StringUtils.equals(mailType, "mailinbox")) {

				MailInbox mib = mailproxy.getMailInboxByfId(fid);
				if (!StringUtils.equals(mib.getUserid(), userId)) {
					return mapping.findForward(returnUrl);
				}
				// Opening an inbox mail marks it read and saves that first, so the mail counts as
				// read even if a later step fails.
				mib.setIsread(true);
				mailproxy.saveInMail(mib);
				request.setAttribute("attachList", attachList);
				if (mib.getAttachflag()) {
					UploadProxy ulp = new UploadProxy();
					attachList = ulp.getAccessorys(fid);
					request.setAttribute("attachList", attachList);
				}

				Object backwardMail = mailproxy.getBackwardMail(userId, mib.getMailaccount(), mailType, isStar,
						isDel, mailTag, fid);
				if (backwardMail != null) {
					request.setAttribute("backwardMail", backwardMail);
				}
				Object forwardMail = mailproxy.getForwardMail(userId, mib.getMailaccount(), mailType, isStar, isDel,
						mailTag, fid);
				if (forwardMail != null) {
					request.setAttribute("forwardMail", forwardMail);
				}
				// The <br> conversion runs after the save, so it changes only what the view shows,
				// not the stored content.
				mib.setMailcontent(StringUtils.replace(mib.getMailcontent(), "\n", "<br>"));
				request.setAttribute("mailtype", mailType);
				request.setAttribute("mailinbox", mib);
				returnUrl = "showinboxmail";
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "查看邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 查看废邮件
	 */
	public ActionForward showTrashMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Trash viewer. It reads mailType and mailAccount with capital letters, unlike showMail.
		// Any mailType other than "mailoutbox" is treated as inbox mail, and the mail is published
		// as mailtrash.
		String fid = request.getParameter("fid");
		String mailType = request.getParameter("mailType");
		String mailTag = request.getParameter("mailtag");
		String maillAccount = request.getParameter("mailAccount");
		String returnUrl = "error";
		Boolean isStar = null;
		Boolean isDel = true;
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			InMailProxy inMailProxy = new InMailProxy();
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		MailProxy mailproxy = new MailProxy();
		try {
			List<AccessoryBase> attachList = new ArrayList<AccessoryBase>();
			if (StringUtils.equals(mailType, "mailoutbox")) {

				MailOutbox mob = mailproxy.getMailOutboxByfId(fid);
				if (!StringUtils.equals(mob.getUserid(), userId)) {
					return mapping.findForward(returnUrl);
				}

				request.setAttribute("attachList", attachList);
				if (mob.getAttachflag()) {
					UploadProxy ulp = new UploadProxy();
					attachList = ulp.getAccessorys(fid);
					request.setAttribute("attachList", attachList);
				}
				mob.setMailcontent(mob.getMailcontent().replace("\n", "<br>"));
				request.setAttribute("mailtype", mailType);
				request.setAttribute("mailtrash", mob);
			} else {

				MailInbox mib = mailproxy.getMailInboxByfId(fid);
				if (!StringUtils.equals(mib.getUserid(), userId)) {
					return mapping.findForward(returnUrl);
				}
				mib.setIsread(true);
				mailproxy.saveInMail(mib);
				request.setAttribute("attachList", attachList);
				if (mib.getAttachflag()) {
					UploadProxy ulp = new UploadProxy();
					attachList = ulp.getAccessorys(fid);
					request.setAttribute("attachList", attachList);
				}
				mib.setMailcontent(StringUtils.replace(mib.getMailcontent(), "\n", "<br>"));
				request.setAttribute("mailtype", mailType);
				request.setAttribute("mailtrash", mib);
			}
			// Neighbours come from the trash-specific lookups. They use the account from the
			// request instead of the mail's own account and pass null as the mail type.
			Object backwardMail = mailproxy.getBackwardTrashMail(userId, maillAccount, null, isStar, isDel, mailTag,
					fid);
			if (backwardMail != null) {
				request.setAttribute("backwardMail", backwardMail);
			}
			Object forwardMail = mailproxy.getForwardTrashMail(userId, maillAccount, null, isStar, isDel, mailTag,
					fid);
			if (forwardMail != null) {
				request.setAttribute("forwardMail", forwardMail);
			}
			// The account is published under the key maillAccount, and the view must read it with
			// that spelling.
			request.setAttribute("maillAccount", maillAccount);
			returnUrl = "showtrashmail";
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "查看邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 查看有星标邮件
	 */
	public ActionForward showStarMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Starred-mail viewer. It shares the showtagstarmail view with showTagMail. It passes
		// isStar true and the flag pair (true, false) to the neighbour lookups, and it marks the
		// view with flagTagStar "star".
		String fid = request.getParameter("fid");
		String mailType = request.getParameter("mailType");
		String mailTag = request.getParameter("mailtag");
		String maillAccount = request.getParameter("mailAccount");
		String returnUrl = "error";
		Boolean isStar = true;
		Boolean isDel = true;
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			InMailProxy inMailProxy = new InMailProxy();
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		MailProxy mailproxy = new MailProxy();
		try {
			List<AccessoryBase> attachList = new ArrayList<AccessoryBase>();
			if (StringUtils.equals(mailType, "mailoutbox")) {

				MailOutbox mob = mailproxy.getMailOutboxByfId(fid);
				if (!StringUtils.equals(mob.getUserid(), userId)) {
					return mapping.findForward(returnUrl);
				}
				request.setAttribute("attachList", attachList);
				if (mob.getAttachflag()) {
					UploadProxy ulp = new UploadProxy();
					attachList = ulp.getAccessorys(fid);
					request.setAttribute("attachList", attachList);
				}
				mob.setMailcontent(mob.getMailcontent().replace("\n", "<br>"));
				request.setAttribute("mailtype", mailType);
				request.setAttribute("mailTagStar", mob);
			} else {

				MailInbox mib = mailproxy.getMailInboxByfId(fid);
				if (!StringUtils.equals(mib.getUserid(), userId)) {
					return mapping.findForward(returnUrl);
				}
				// As in showMail, viewing an inbox mail saves it as read before the content is
				// converted for display.
				mib.setIsread(true);
				mailproxy.saveInMail(mib);
				request.setAttribute("attachList", attachList);
				if (mib.getAttachflag()) {
					UploadProxy ulp = new UploadProxy();
					attachList = ulp.getAccessorys(fid);
					request.setAttribute("attachList", attachList);
				}
				mib.setMailcontent(StringUtils.replace(mib.getMailcontent(), "\n", "<br>"));
				request.setAttribute("mailtype", mailType);
				request.setAttribute("mailTagStar", mib);
			}
			// The last two arguments select the starred mode. showTagMail passes them the other
			// way round, (false, true), for tagged mail.
			Object backwardMail = mailproxy.getBackwardTagStarMail(userId, maillAccount, null, isStar, isDel,
					mailTag, fid, true, false);
			if (backwardMail != null) {
				request.setAttribute("backwardMail", backwardMail);
			}
			Object forwardMail = mailproxy.getForwardTagStarMail(userId, maillAccount, null, isStar, isDel, mailTag,
					fid, true, false);
			if (forwardMail != null) {
				request.setAttribute("forwardMail", forwardMail);
			}
			request.setAttribute("maillAccount", maillAccount);
			request.setAttribute("flagTagStar", "star");
			returnUrl = "showtagstarmail";
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "查看邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 查看标签邮件
	 */
	public ActionForward showTagMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Tagged-mail viewer. It differs from showStarMail in three ways: isStar is null, the flag
		// pair is (false, true), and flagTagStar is "tag".
		String fid = request.getParameter("fid");
		String mailType = request.getParameter("mailType");
		String mailTag = request.getParameter("mailtag");
		String maillAccount = request.getParameter("mailAccount");
		String returnUrl = "error";
		Boolean isStar = null;
		Boolean isDel = true;
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			InMailProxy inMailProxy = new InMailProxy();
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		MailProxy mailproxy = new MailProxy();
		try {
			List<AccessoryBase> attachList = new ArrayList<AccessoryBase>();
			if (StringUtils.equals(mailType, "mailoutbox")) {

				MailOutbox mob = mailproxy.getMailOutboxByfId(fid);
				if (!StringUtils.equals(mob.getUserid(), userId)) {
					return mapping.findForward(returnUrl);
				}
				request.setAttribute("attachList", attachList);
				if (mob.getAttachflag()) {
					UploadProxy ulp = new UploadProxy();
					attachList = ulp.getAccessorys(fid);
					request.setAttribute("attachList", attachList);
				}
				mob.setMailcontent(mob.getMailcontent().replace("\n", "<br>"));
				request.setAttribute("mailtype", mailType);
				request.setAttribute("mailTagStar", mob);
			} else {

				MailInbox mib = mailproxy.getMailInboxByfId(fid);
				if (!StringUtils.equals(mib.getUserid(), userId)) {
					return mapping.findForward(returnUrl);
				}
				mib.setIsread(true);
				mailproxy.saveInMail(mib);
				request.setAttribute("attachList", attachList);
				if (mib.getAttachflag()) {
					UploadProxy ulp = new UploadProxy();
					attachList = ulp.getAccessorys(fid);
					request.setAttribute("attachList", attachList);
				}
				mib.setMailcontent(StringUtils.replace(mib.getMailcontent(), "\n", "<br>"));
				request.setAttribute("mailtype", mailType);
				request.setAttribute("mailTagStar", mib);
			}
			Object backwardMail = mailproxy.getBackwardTagStarMail(userId, maillAccount, null, isStar, isDel,
					mailTag, fid, false, true);
			if (backwardMail != null) {
				request.setAttribute("backwardMail", backwardMail);
			}
			Object forwardMail = mailproxy.getForwardTagStarMail(userId, maillAccount, null, isStar, isDel, mailTag,
					fid, false, true);
			if (forwardMail != null) {
				request.setAttribute("forwardMail", forwardMail);
			}
			request.setAttribute("maillAccount", maillAccount);
			returnUrl = "showtagstarmail";
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "查看邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// Unlike in showStarMail, the flag is set after the try, so it is also published when
		// loading failed.
		request.setAttribute("flagTagStar", "tag");
		return mapping.findForward(returnUrl);
	}

	/**
	 * 设置收信箱邮件的已读或未读状态
	 */
	public ActionForward setHasRead(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Sets the read flag on inbox rows to the mailstatus parameter, so "true" means read and
		// anything else means unread. Ids not found in the inbox are collected and written back
		// instead of success. For example, with "a;b;c" where only b is missing, the body is "b;".
		String fidParams = request.getParameter("fid");
		String mailstatus = request.getParameter("mailstatus");
		request.getParameter("mailtype");
		try {
			String[] fids = StringUtils.split(fidParams, ";");
			StringBuffer mailOutBox = new StringBuffer();
			MailProxy mailproxy = new MailProxy();
			for (int i = 0; i < fids.length; i++) {
				MailInbox mib = mailproxy.getMailInboxByfId(fids[i]);// 先收信箱找
				if (mib == null) {
					mailOutBox.append(fids[i]).append(";");
				} else {
					mib.setIsread(new Boolean(mailstatus));
					mailproxy.saveInMail(mib);
				}

			}
			if (mailOutBox.toString().equals("")) {
				ResponseUtil.writeSuccess(response);
			} else {
				ResponseUtil.write(response, mailOutBox.toString());
			}

		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			// The failure log line is chosen by the requested status, which is compared
			// case-insensitively like the Boolean parsing above.
			if (StringUtils.equalsIgnoreCase(mailstatus, "true")) {
				OperateLogManager.addOperation(request, "将邮件变为已读", false, 13);
			} else {
				OperateLogManager.addOperation(request, "将邮件变为未读", false, 13);
			}

		}
		return mapping.findForward(null);
	}

	/**
	 * 星标邮件
	 */
	public ActionForward mailStar(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Starred-mail list. Unlike the trash and tag lists, its total comes from a separate
		// getMailStarCount query rather than the size of the fetched list.
		int mailcount = 0;
		String returnUrl = "error";
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		List starList = new ArrayList();
		MailProxy mailproxy = new MailProxy();
		InMailProxy inMailProxy = new InMailProxy();
		try {
			mailcount = mailproxy.getMailConfigCountByUserId(userId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mailcount == 0) {
			returnUrl = "nomailconfig";
			return mapping.findForward(returnUrl);
		}
		String mailTitle = request.getParameter("mailtitle");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String mailAccount = request.getParameter("mailaccount");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		Sort sort = new Sort(request);
		if (StringUtils.isEmpty(sortName)) {
			sort.setSortName("mailTime");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}

		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		request.setAttribute("account", mailAccount);
		try {
			starList = mailproxy.getMailStarList(userId, mailAccount, mailTitle, startDate, endDate);
			// The full starred list is sorted and cut in memory to the 20 rows starting at
			// startRow, before the total is counted.
			starList = Sort.sort(starList, sort.getSortName(), sort.getSortType(), startRow, 20);
			mailcount = mailproxy.getMailStarCount(userId, mailAccount, mailTitle, startDate, endDate);
			new PaginationInfo(request, mailcount, page);
			List<MailConfig> mailconfiglist = mailproxy.getMailConfigListByUserId(userId, null);
			request.setAttribute("mailConfigList", mailconfiglist);
			List tagList = inMailProxy.getInMailTagList(userId, null, null, null);
			request.setAttribute("tagList", tagList);
			Map tagVolverMap = inMailProxy.getInMailTagVolverMap(userId);
			request.setAttribute("tagVolverMap", tagVolverMap);
			OperateLogManager.addOperation(request, "星标邮件列表", true, 13);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "星标邮件列表", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		request.setAttribute("starList", starList);
		request.setAttribute("iallcount", mailcount);
		if (StringUtils.isNotEmpty(mailTitle) && StringUtils.isNotBlank(mailTitle)) {
			request.setAttribute("mailtitle", mailTitle);
		} else {
			request.setAttribute("mailtitle", "");
		}
		returnUrl = "mailstarlist";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 删除邮件
	 */
	public ActionForward delMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Soft delete for a mixed list of ids. Each id is tried in the inbox first, then in the
		// outbox, and rows owned by another user are skipped. The response is success when the
		// loop completes.
		String fidParam = request.getParameter("fid");
		String[] fids = StringUtils.split(fidParam, ";");
		MailProxy mailproxy = new MailProxy();
		String userId = RequestUtil.getUserId(request);
		try {
			for (int i = 0; i < fids.length; i++) {
				MailInbox mib = mailproxy.getMailInboxByfId(fids[i]);
				if (mib != null) {
					if (!StringUtils.equals(mib.getUserid(), userId)) {
						continue;
					}
					mib.setIsdel(true);
					mailproxy.saveInMail(mib);
				} else {
					MailOutbox mob = mailproxy.getMailOutboxByfId(fids[i]);
					if (!StringUtils.equals(mob.getUserid(), userId)) {
						continue;
					}
					mob.setIsdel(true);
					mailproxy.saveOutMail(mob);
				}
			}
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * Same lookup order and ownership skip as delMail, but it also sets isrealdel on each row it
	 * changes.
	 */
	public ActionForward realDelMail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fidParam = request.getParameter("fid");
		String[] fids = StringUtils.split(fidParam, ";");
		MailProxy mailproxy = new MailProxy();
		String userId = RequestUtil.getUserId(request);
		try {
			for (int i = 0; i < fids.length; i++) {
				MailInbox mib = mailproxy.getMailInboxByfId(fids[i]);
				if (mib != null) {
					if (!StringUtils.equals(mib.getUserid(), userId)) {
						continue;
					}
					mib.setIsdel(true);
					mib.setIsrealdel(true);// 设置真正删除标记
					mailproxy.saveInMail(mib);
				} else {
					MailOutbox mob = mailproxy.getMailOutboxByfId(fids[i]);
					if (!StringUtils.equals(mob.getUserid(), userId)) {
						continue;
					}
					mob.setIsdel(true);
					mob.setIsrealdel(true);
					mailproxy.saveOutMail(mob);
				}
			}
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除邮件失败", false, 13);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * Forwards straight to the mailreceivelist view without loading any data.
	 */
	public ActionForward receiveLog(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		request.getParameter("mailaccount");
		return mapping.findForward("mailreceivelist");
	}

	public ActionForward keyPressHint(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		request.getParameter("key");
		new MailProxy();
		try {
			ResponseUtil.write(response, "");
		} catch (Exception e) {

		}
		return mapping.findForward(null);
	}

	/**
	 * 有未读邮件
	 */
	public ActionForward getNoReadMailList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		MailProxy mailproxy = new MailProxy();
		StringBuffer sb = new StringBuffer();
		int mailcount = 0;
		try {
			mailcount = mailproxy.getMailConfigCountByUserId(userId, null);
			if (mailcount != 0) {
				mailproxy.getMailInBoxListByUserId(userId, null, false, null, null, null, null, false, "receivedate", "desc", 0, 10);
			}
			ResponseUtil.write(response, sb.toString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Rewrites the to, bcc and cc fields in place through formatMailAdd and leaves null or empty
	 * fields as they are. It returns the same object, so saveMail can assign it back.
	 */
	public MailOutbox formatOutMail(MailOutbox mob) {
		if (StringUtils.isNotEmpty(mob.getTomail()))
			mob.setTomail(formatMailAdd(mob.getTomail()));
		if (StringUtils.isNotEmpty(mob.getBcmail()))
			mob.setBcmail(formatMailAdd(mob.getBcmail()));
		if (StringUtils.isNotEmpty(mob.getCcmail()))
			mob.setCcmail(formatMailAdd(mob.getCcmail()));
		return mob;
	}

	/**
	 * Reverses formatOutMail on the same three fields, in place. editMail applies it to stored
	 * drafts and sent mails before editing.
	 */
	public MailOutbox unFormatOutMail(MailOutbox mob) {
		if (StringUtils.isNotEmpty(mob.getTomail()))
			mob.setTomail(unFormatMailAdd(mob.getTomail()));
		if (StringUtils.isNotEmpty(mob.getBcmail()))
			mob.setBcmail(unFormatMailAdd(mob.getBcmail()));
		if (StringUtils.isNotEmpty(mob.getCcmail()))
			mob.setCcmail(unFormatMailAdd(mob.getCcmail()));
		return mob;
	}

	/**
	 * Turns each semicolon-separated address into an "addr:addr" pair, so "a@x;b@y" becomes
	 * "a@x:a@x;b@y:b@y". String.split drops trailing empty entries, so "a@x;" becomes "a@x:a@x".
	 * An empty middle entry becomes ":", so "a;;b" gives "a:a;:;b:b".
	 */
	public String formatMailAdd(String mailAdd) {
		String[] adds = mailAdd.split(";");
		for (int i = 0; i < adds.length; i++) {
			adds[i] = adds[i] + ":" + adds[i];
		}
		String ss = StringUtils.join(adds, ";");
		return ss;
	}

	/**
	 * Keeps the part after ':' in each entry, so "a@x:a@x;b@y" becomes "a@x;b@y".
	 * StringUtils.split drops empty pieces, so "n::a@x" yields "a@x". An entry without ':' is kept
	 * unchanged, and an entry that is only ':' splits into nothing and is kept too.
	 */
	public String unFormatMailAdd(String mailAdd) {
		String[] adds = mailAdd.split(";");
		for (int i = 0; i < adds.length; i++) {
			String[] parts = StringUtils.split(adds[i], ":");
			adds[i] = parts.length > 1 ? parts[1] : adds[i];
		}
		String ss = StringUtils.join(adds, ";");
		return ss;
	}

}
