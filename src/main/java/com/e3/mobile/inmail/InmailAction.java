/*
 * Struts dispatch action with mail handlers for mobile clients and one for the web form. The
 * mobile handlers (mailsend, mailinbox, mailoutbox, maildetail) take the caller's user id from the
 * server_nonce parameter, check it with MobileUtils, write an opSuccess or opFailed payload
 * straight to the response and return null. saveOrSendInMail takes the user from the server
 * session and builds an InMailBase. It attaches references to earlier mails, then either stores a
 * draft or sends the mail and indexes it through searchHandler, which gathers the involved user
 * ids with getMailUserIds. The list and detail handlers fill beans from a BeanWrapper with fixed
 * property names and serialize them with JsonUtil.
 */
package com.e3.mobile.inmail;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.mobile.MobileUtils;
import com.e3.model.hr.HrCache;
import com.e3.model.inmail.InMailProxy;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.InMailAffixation;
import com.e3.orm.e3.InMailBase;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.InMailOutVolver;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.SearchDocInfo;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;
import com.e3.utils.SysUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class InmailAction extends DispatchAction {
	/**
	 * Type codes inside affixationIds entries: "1" means the id names an outbox row
	 * (InMailOutVolver) and "2" means an inbox row (InMailInVolver).
	 */
	public static final String INMAILTYPE_OUTVOLVER = "1";
	public static final String INMAILTYPE_INVOLVER = "2";
	/**
	 * Status codes for saveOrSendInMail: "0" and "1" both store a draft, and any other value
	 * sends; only "2" also calls sendAttention.
	 */
	private static final String INMAIL_SAVE = "0";
	private static final String INMAIL_AUTOSAVE = "1";
	private static final String INMAIL_SEND = "2";
	private static final String INMAIL_TIMESEND = "3";

	/**
	 * Sends a new mail for a mobile user; the sender is the user id carried in server_nonce.
	 */
	public ActionForward mailsend(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		String server_nonce = request.getParameter("server_nonce");
		// Only a missing subject gets the default title; an empty subject string is kept as sent.
		String subject = request.getParameter("subject") == null ? "无标题"
				: request.getParameter("subject");
		String body = request.getParameter("body");
		String receivers = request.getParameter("receivers");
		String cc = request.getParameter("cc");
		String bcc = request.getParameter("bcc");
		// These flags depend only on whether the parameter is present, so any value, even an empty
		// one, makes them true.
		boolean important = request.getParameter("important") != null;
		boolean save_outbox = request.getParameter("save_outbox") != null;
		boolean read = request.getParameter("read") != null;
		// The nonce is checked only after the parameters are read; when the check fails the method
		// returns null without sending.
		if (!MobileUtils.checkServerNonce(server_nonce, response)) return null;
		// A fresh random id serves as the mail id and is also passed to sendNewInMail as both the
		// source id and the parent id.
		String fid = UUID.randomUUID().toString();
		String recieverNames = MobileUtils.getNames(receivers);
		String ccNames = MobileUtils.getNames(cc);
		String bccNames = MobileUtils.getNames(bcc);
		// The nonce value itself is the sender's user id for this mail.
		String userId = server_nonce;
		InMailBase inMailBase = new InMailBase(fid, subject, body, userId,
				receivers, recieverNames, cc, ccNames, bcc, bccNames, null,
				null, false, save_outbox, important, read, new Date(), false,
				null, true, body);
		try {
			InMailProxy inMailProxy = new InMailProxy();
			inMailProxy.sendNewInMail(inMailBase, fid, fid);
			ResponseUtil.write(response, MobileUtils.opSuccess("mail_send", ""));
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.write(response,
					MobileUtils.opFailed("mail_send", "发送邮件失败"));
		}
		return null;
	}

	/**
	 * Saves or sends a mail from the web form; the sender is the user bound to the current server
	 * session, not a request parameter.
	 */
	public ActionForward saveOrSendInMail(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String status = request.getParameter("status");
		String isAloneReceiever = request.getParameter("isAloneReceiever");
		String isSaveOutVolver = request.getParameter("isSaveOutVolver");
		String isImportant = request.getParameter("isImportant");
		String recieveFlag = request.getParameter("recieveFlag");
		String onTimeSend = request.getParameter("onTimeSend");
		String onTime = request.getParameter("onTime");
		String affixationIds = request.getParameter("affixationIds");
		String parentId = request.getParameter("parentId");
		String sourceId = request.getParameter("sourceId");
		String recieverIds = request.getParameter("recieverIds");
		String recieverNames = request.getParameter("recieverNames");
		String copyRecieverIds = request.getParameter("copyRecieverIds");
		String copyRecieverNames = request.getParameter("copyRecieverNames");
		String secretRecieverIds = request.getParameter("secretRecieverIds");
		String secretRecieverNames = request.getParameter("secretRecieverNames");
		String ftitle = request.getParameter("ftitle");
		String content = request.getParameter("content");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		// dOnTime stays null unless onTimeSend is "true" in any letter case, for example
		// onTimeSend=TRUE makes onTime parse with Constants.simpleDateFormate[1].
		Date dOnTime = new Date();
		// new Boolean(String) is true only for "true" ignoring case, so a missing or other value
		// means no timed send.
		if (!new Boolean(onTimeSend)) {
			dOnTime = null;
		} else {
			dOnTime = CommonUtils
					.string2Date(onTime, Constants.simpleDateFormate[1]);
		}
		InMailBase inMailBase = new InMailBase(fid, ftitle, content, userId,
				recieverIds, recieverNames, copyRecieverIds,
				copyRecieverNames, secretRecieverIds, secretRecieverNames,
				null, null, false, new Boolean(isSaveOutVolver),
				new Boolean(isImportant), new Boolean(recieveFlag), new Date(),
				new Boolean(onTimeSend), dOnTime, false, content);
		// When each receiver gets a separate copy, the given recipients move into acids and
		// acnames and the to, cc and bcc fields are cleared, so the copy and blind-copy lists from
		// the request are dropped.
		if (new Boolean(isAloneReceiever)) {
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
			// hasAccessory is set only when uploads are already stored under this mail's fid.
			List<AccessoryBase> accessoryList = uploadProxy
					.getAccessorys(fid);
			if (accessoryList != null && accessoryList.size() > 0) {
				inMailBase.setHasAccessory(true);
			}
			if (StringUtils.isNotEmpty(affixationIds)) {
				// each entry is "<volverId>:<volverType>", entries separated by ';'
				String[] affixArray = StringUtils.split(affixationIds, ';');
				for (int i = 0; i < affixArray.length; i++) {
					// Splits one entry at ':', for example "abc:2" gives id abc with type "2",
					// read as an inbox row; the type is compared ignoring case.
					String[] affixParam = StringUtils.split(affixArray[i], ':');
					if (StringUtils.equalsIgnoreCase(affixParam[1],
							INMAILTYPE_OUTVOLVER)) {
						InMailOutVolver outVolver = inMailProxy
								.getInMailOutVolverById(affixParam[0]);
						// Outbox rows count only when the current user sent them; anything else is
						// skipped without error.
						if (!StringUtils.equals(userId, outVolver.getUserId())) {
							continue;
						}
						// The reference keeps the referenced mail's title and the row's fid, with
						// kind 1 for an outbox source.
						InMailAffixation inMailAffix = new InMailAffixation(
								UUID.randomUUID().toString(), fid, outVolver
										.getInMailBase().getFtitle(),
								outVolver.getFid(), 1, false);
						inMailBase.addInMailAffixationSet(inMailAffix);
					} else if (StringUtils.equalsIgnoreCase(affixParam[1],
							INMAILTYPE_INVOLVER)) {
						InMailInVolver inVolver = inMailProxy
								.getInMailInVolverById(affixParam[0]);
						// Inbox rows count only when the current user is the receiver.
						if (!StringUtils.equals(userId, inVolver.getRecieverId())) {
							continue;
						}
						// Same as the outbox case, but with kind 2 to mark an inbox source.
						InMailAffixation inMailAffix = new InMailAffixation(
								UUID.randomUUID().toString(), fid, inVolver
										.getInMailBase().getFtitle(), inVolver
										.getFid(), 2, false);
						inMailBase.addInMailAffixationSet(inMailAffix);
					}
				}
			}
			// Both save codes store the mail as a draft and log the save; there is no indexing or
			// notice on this path.
			if (StringUtils.equalsIgnoreCase(status, INMAIL_SAVE)
					|| StringUtils.equalsIgnoreCase(status, INMAIL_AUTOSAVE)) {
				inMailBase.setIsDraft(true);
				inMailProxy.saveInMail(inMailBase);
				OperateLogManager.addOperation(request, "保存邮件到草稿箱：" + ftitle,
						true, 7);
			} else {
				inMailBase.setIsDraft(false);
				// sourceId and parentId come straight from the request here, unlike mailsend,
				// which uses the new mail id for both.
				inMailProxy.sendNewInMail(inMailBase, sourceId, parentId);
				OperateLogManager.addOperation(request, "发送邮件到收件箱：" + ftitle,
						true, 7);
				// Indexing has its own try, so an index failure is only logged and the send still
				// reports success.
				try {
					searchHandler(inMailBase, 1);
				} catch (Exception e) {
					log.error("邮件建立索引失败!");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				// Only status "2" sends the attention notice, so status "3" sends the mail without
				// one.
				if (StringUtils.equalsIgnoreCase(status, INMAIL_SEND)) {
					inMailProxy.sendAttention(inMailBase, true);
				}
			}
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			// Any failure before this point, on the draft path too, writes a failed response and
			// logs a failed "send" operation with the title.
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "发送邮件到收件箱：" + ftitle,
					false, 7);
		}
		return mapping.findForward(null);
	}

	/**
	 * Builds a search document of kind "inmail" keyed by the mail fid, with the title, the
	 * sender's name from HrCache, the save time, the content and the ids of users allowed to see
	 * it. operate is passed through unchanged, and the caller shown uses 1. Accessories stored
	 * under the fid are added when hasAccessory is set. Errors from adding accessories or
	 * submitting are logged and then rethrown to the caller.
	 */
	private void searchHandler(InMailBase inMailBase, int operate)
			throws Exception {
		log.debug("process userIds");
		// The ids are read from the stored inbox and outbox rows, so this runs after sendNewInMail
		// has stored the mail.
		List<String> userIds = getMailUserIds(inMailBase);

		SearchDocInfo docInfo = new SearchDocInfo("inmail",
				inMailBase.getFid(), false, operate, inMailBase.getFtitle(),
				HrCache.getInstance().getUser(inMailBase.getSender())
						.getFname(), inMailBase.getSaveTime(), inMailBase
						.getContent(), userIds);

		if (inMailBase.getHasAccessory()) {
			try {
				docInfo.addAccessory(inMailBase.getFid());
			} catch (Exception e) {
				log.error("邮件附件保存错误");
				throw e;
			}
		}

		try {
			docInfo.submit();
		} catch (Exception e) {
			log.error("邮件检索建立错误");
			throw e;
		}
	}

	/**
	 * Returns the receiver id of each inbox row for the mail, followed by the user id of each
	 * outbox row. Duplicates are kept, so a sender who also received the mail appears twice.
	 */
	private List<String> getMailUserIds(InMailBase inMailBase) throws Exception {
		List<String> userIds = new ArrayList<String>();
		List<InMailInVolver> inMailInVolverList;
		List<InMailOutVolver> inMailOutVolverList;
		InMailProxy proxy = new InMailProxy();
		try {
			inMailInVolverList = proxy.getInMailInVolverByMailId(inMailBase
					.getFid());
			for (InMailInVolver inVolver : inMailInVolverList) {
				userIds.add(inVolver.getRecieverId());
			}
			inMailOutVolverList = proxy.getInMailOutVolverByMailId(inMailBase
					.getFid());
			for (InMailOutVolver outVolver : inMailOutVolverList) {
				userIds.add(outVolver.getUserId());
			}
			return userIds;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns one page of the user's unread inbox rows, newest first; start and number are read
	 * inside MobInmailProxy.
	 */
	public ActionForward mailinbox(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		MobInmailProxy inmailProxy = new MobInmailProxy();
		String server_nonce = request.getParameter("server_nonce");
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(server_nonce, response)) return null;
		List<InMailInVolver> inMailList = inmailProxy
				.getInMailNotReadInVolver(server_nonce, request);
		// The same names drive both the bean fields set below and the JSON produced by listToJson.
		String[] propertyNames = { "fid", "ftitle", "sender", "sendname", "dateTime",
				"state"};
		BeanWrapper mailBeanWrapper = BeanWrapperUtil
				.buildBeanWrapper(propertyNames);
		List resultList = new ArrayList();
		for (InMailInVolver inmailInVolver : inMailList) {
			Bean inmailBean = null;
			try {
				inmailBean = mailBeanWrapper.getBean("inmail");
			} catch (Exception e) {
				ResponseUtil.write(response, MobileUtils.opFailed("mail_inbox",
						"取收件箱列表失败"));
			}
			inmailBean.setString("fid", inmailInVolver.getFid());
			inmailBean.setString("ftitle", inmailInVolver.getInMailBase()
					.getFtitle());
			inmailBean.setString("sender", inmailInVolver.getUserId());
			// The sender's display name comes from HrCache, looked up by the row's sender user id.
			inmailBean.setString("sendname", HrCache.getInstance()
					.getUser(inmailInVolver.getUserId()).getFname());
			inmailBean.setString("dateTime", CommonUtils.format(
					inmailInVolver.getRecieveDate(), "yyyy-MM-dd HH:mm:ss"));
			// Each row reports state "0".
			inmailBean.setString("state", "0");
			resultList.add(inmailBean.getEntity());
		}
		try {
			String strBody = JsonUtil.listToJson(resultList, null,
					mailBeanWrapper);
			ResponseUtil.write(response,
					MobileUtils.opSuccess("mail_inbox", "", strBody));
		} catch (Exception e) {
			ResponseUtil.write(response,
					MobileUtils.opFailed("mail_inbox", "取收件箱列表失败"));
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns one page of the user's outbox rows, newest sent first.
	 */
	public ActionForward mailoutbox(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		MobInmailProxy inmailProxy = new MobInmailProxy();
		String userId = request.getParameter("server_nonce");
		String start = request.getParameter("start");
		String number = request.getParameter("number");
		int istart = 0;
		int inumber = 10;
		// Both values reset together when either fails to parse, for example start=20 with
		// number=abc gives 0 and 10.
		try {
			istart = Integer.parseInt(start);
			inumber = Integer.parseInt(number);
		} catch (Exception e) {
			istart = 0;
			inumber = 10;
		}
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(userId, response)) return null;
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The current time, formatted as text, is passed as the end date, and rows are sorted by
		// sendDate descending.
		List<InMailOutVolver> InMailOutVolverList = inmailProxy
				.getInMailOutVolver(userId, null, false, null, null, null,
						fmt.format(new Date()), "sendDate", "desc", istart,
						inumber, null);
		String[] propertyNames = { "fid", "ftitle", "receivernames", "dateTime","state" };

		BeanWrapper mailBeanWrapper = BeanWrapperUtil
				.buildBeanWrapper(propertyNames);
		List resultList = new ArrayList();
		for (InMailOutVolver inMailOutVolver : InMailOutVolverList) {
			Bean inmailBean = null;
			try {
				inmailBean = mailBeanWrapper.getBean("inmail");
			} catch (Exception e) {
				ResponseUtil.write(response, MobileUtils.opFailed("mail_oubox",
						"取发件箱列表失败"));
			}
			inmailBean.setString("fid", inMailOutVolver.getFid());
			inmailBean.setString("ftitle", inMailOutVolver.getInMailBase()
					.getFtitle());
			// The receiver column shows the mail's recieverNames string as stored.
			inmailBean.setString("receivernames", inMailOutVolver
					.getInMailBase().getRecieverNames());
			inmailBean.setString("dateTime", CommonUtils.format(
					inMailOutVolver.getSendDate(), "yyyy-MM-dd HH:mm:ss"));
			inmailBean.setString("state", "0");
			resultList.add(inmailBean.getEntity());
		}
		try {
			String strBody = JsonUtil.listToJson(resultList, null,
					mailBeanWrapper);
			ResponseUtil.write(response,
					MobileUtils.opSuccess("mail_oubox", "", strBody));
		} catch (Exception e) {
			ResponseUtil.write(response,
					MobileUtils.opFailed("mail_oubox", "发件箱列表失败"));
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shows one mail: mail_type "0" means fid is an inbox row id, and any other value, or none,
	 * means an outbox row id. Only the row's owner gets the detail, and an inbox view also marks
	 * the row as read.
	 */
	public ActionForward maildetail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String server_nonce = request.getParameter("server_nonce");
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(server_nonce, response)) return null;
		String mail_type = request.getParameter("mail_type");
		String fid = request.getParameter("fid");
		// Rejects a missing, empty or whitespace-only fid before any lookup.
		if (StringUtils.isEmpty(fid) || StringUtils.isBlank(fid)) {
			ResponseUtil.write(response,
					MobileUtils.opFailed("mail_detail", "查看邮件详细失败"));
			return null;
		}
		boolean checkMail = false;
		InMailProxy mailProxy = new InMailProxy();
		String[] propertyNames = { "fid", "ftitle", "content", "dateTime",
				"sender", "receivers", "cc", "bcc", "attach" };
		BeanWrapper mailBeanWrapper = BeanWrapperUtil
				.buildBeanWrapper(propertyNames);
		Bean mailBean = null;
		try {
			mailBean = mailBeanWrapper.getBean("inmail");
		} catch (Exception e) {
			ResponseUtil.write(response,
					MobileUtils.opFailed("mail_detail", "查看邮件详细失败"));
		}
		List resultList = new ArrayList();
		UploadProxy proxy = new UploadProxy();
		if ("0".equals(mail_type)) {
			InMailInVolver mailInVolver = mailProxy.getInMailInVolverById(fid);
			if (mailInVolver != null
					&& StringUtils.equals(server_nonce,
							mailInVolver.getRecieverId())) {
				checkMail = true;
				String strAttach = "";
				// Inbox accessories are looked up by the underlying mail's fid.
				List<AccessoryBase> accessorys = proxy
						.getAccessorys(mailInVolver.getInMailBase().getFid());
				if (accessorys != null) {
					strAttach = MobileUtils.buildAttachString(accessorys);
				}
				mailBean.setString("fid", mailInVolver.getFid());
				mailBean.setString("ftitle", mailInVolver.getInMailBase()
						.getFtitle());
				// Only the inbox view passes the content through SysUtil.formatString.
				mailBean.setString("content", SysUtil.formatString(mailInVolver
						.getInMailBase().getContent()));
				mailBean.setString(
						"dateTime",
						CommonUtils.format(mailInVolver.getRecieveDate(),
								"yyyy-MM-dd HH:mm:ss"));
				mailBean.setString("sender", HrCache.getInstance()
						.getUser(mailInVolver.getInMailBase().getSender())
						.getFname());
				// When recieverNames is null, for example a mail sent with isAloneReceiever whose
				// names moved to acnames, the viewer's own name is shown.
				if (mailInVolver.getInMailBase().getRecieverNames() != null) {
					mailBean.setString("receivers", mailInVolver
							.getInMailBase().getRecieverNames());
				} else {
					mailBean.setString("receivers", HrCache.getInstance()
							.getUser(server_nonce).getFname());
				}
				mailBean.setString("cc", mailInVolver.getInMailBase()
						.getCcnames());
				// only show the blind-copy name belonging to the current user
				if (mailInVolver.getInMailBase().getBcids() != null) {
					// bcids and bcnames are comma lists matched by position, for example bcids
					// "u1,u2" and bcnames "A,B" give "B" to viewer u2.
					String[] bs = mailInVolver.getInMailBase().getBcids()
							.split(",");
					String[] bcc = mailInVolver.getInMailBase().getBcnames()
							.split(",");
					for (int i = 0; i < bs.length; i++) {
						if (server_nonce.equals(bs[i])) {
							mailBean.setString("bcc", bcc[i]);
							break;
						}
					}
				}
				mailBean.setString("attach", strAttach);
				resultList.add(mailBean.getEntity());
				List inVolverList = new ArrayList();
				inVolverList.add(mailInVolver);
				InMailProxy inMailProxy = new InMailProxy();
				try {
					// A failure in setHasRead is only printed; the row's own flag is still set and
					// saved just below.
					inMailProxy.setHasRead(inVolverList, true, server_nonce);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mailInVolver.setHasRead(true);
				mailProxy.saveOrUpdateObject(mailInVolver);
			}
		} else {
			InMailOutVolver mailOutVolver = mailProxy
					.getInMailOutVolverById(fid);
			proxy.getAccessorys(fid);
			if (mailOutVolver != null
					&& StringUtils.equals(server_nonce,
							mailOutVolver.getUserId())) {
				checkMail = true;
				String strAttach = "";
				List<AccessoryBase> attachs = proxy.getAccessorys(fid);
				if (attachs != null) {
					strAttach = MobileUtils.buildAttachString(attachs);
				}
				mailBean.setString("fid", mailOutVolver.getFid());
				mailBean.setString("ftitle", mailOutVolver.getInMailBase()
						.getFtitle());
				mailBean.setString("content", mailOutVolver.getInMailBase()
						.getContent());
				mailBean.setString(
						"dateTime",
						CommonUtils.format(mailOutVolver.getSendDate(),
								"yyyy-MM-dd HH:mm:ss"));
				mailBean.setString("sender", HrCache.getInstance()
						.getUser(mailOutVolver.getInMailBase().getSender())
						.getFname());
				// The sender's view shows the full receiver, copy and blind-copy name lists.
				mailBean.setString("receivers", mailOutVolver.getInMailBase()
						.getRecieverNames());
				mailBean.setString("cc", mailOutVolver.getInMailBase()
						.getCcnames());
				mailBean.setString("bcc", mailOutVolver.getInMailBase()
						.getBcnames());
				mailBean.setString("attach", strAttach);
				resultList.add(mailBean.getEntity());
			}
		}
		// A missing row and a row owned by someone else both give the same failure message.
		if (checkMail == false) {
			ResponseUtil.write(response,
					MobileUtils.opFailed("mail_detail", "查看邮件详细失败"));
		} else {
			try {
				String strBody = JsonUtil.listToJson(resultList, null,
						mailBeanWrapper);
				ResponseUtil.write(response,
						MobileUtils.opSuccess("mail_detail", "", strBody));
			} catch (Exception e) {
				ResponseUtil.write(response,
						MobileUtils.opFailed("mail_detail", "查看邮件详细失败"));
			}
		}
		return null;
	}
}
