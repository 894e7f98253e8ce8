/*
 * Builds the HTML fragments for the home-page work panels (news, notices, internal and external
 * mail, meetings, polls, knowledge articles, week plans) and writes them straight into the HTTP
 * response. Struts' DispatchAction picks one public method per request from the configured
 * dispatch parameter. Most panel methods follow the same path: take the user id from the server
 * session manager, fix a sort, ask a module proxy for rows, append markup to a StringBuffer, write
 * it with ResponseUtil.write, and return mapping.findForward(null). Any exception inside the try
 * writes ResponseUtil.writeFailed instead of the partial markup. getMyWork routes by a workType
 * parameter to LayoutWorkProxy strings or to WorkflowAction methods that write the response
 * themselves.
 */
package com.e3.model.userset;

import com.e3.E3Server;
import com.e3.model.ebb.EbbProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.inmail.InMailProxy;
import com.e3.model.knowledge.KnowledgeProxy;
import com.e3.model.mail.MailProxy;
import com.e3.model.meet.MeetProxy;
import com.e3.model.news.NewsProxy;
import com.e3.model.poll.PollProxy;
import com.e3.model.weekplan.WeekPlanProxy;
import com.e3.model.workflow.WorkflowAction;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.MailInbox;
import com.e3.orm.e3.MeetBase;
import com.e3.orm.e3.NewBase;
import com.e3.orm.e3.PollBase;
import com.e3.orm.e3.PollUser;
import com.e3.orm.e3.WeekPlanBase;
import com.e3.orm.e3.WeekPlanList;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.util.ResponseUtils;

/**
 * Methods share no instance state; every proxy and buffer is created per call, so the entry points
 * can be invoked in any order.
 */
public class LayoutWorkAction extends DispatchAction {
	/**
	 * 首页新闻列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getNewsList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The user lookup sits outside the try, so if the session manager has no entry for this
		// HTTP session the exception escapes to Struts instead of producing the failure reply.
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		Sort sort = new Sort(request);
		// The setters fix the column and direction after construction, and these two values are
		// the ones handed to the proxy.
		sort.setSortName("issueDate");
		sort.setSortType("desc");
		NewsProxy newProxy = new NewsProxy();
		StringBuffer sb = new StringBuffer();
		try {
			List<NewBase> newBaseList = newProxy.getNewList(userId, 0, sort
					.getSortName(), sort.getSortType(), null, null, null, null,
					null, null);
			if (newBaseList.size() > 0) {
				for (int i = 0; i < newBaseList.size(); i++) {
					// i <= 10 admits indexes 0 through 10, so at most eleven links are built; a
					// null entry is skipped but still uses up its index, e.g. with a null at index
					// 3 only ten links appear.
					if (newBaseList.get(i) != null && i <= 10) {
						sb.append("<a href='#' onclick=showNews('"
								+ newBaseList.get(i).getFid() + "')>");
						if (newBaseList.get(i).isHasAccessory()) {
							sb
									.append("<img src='../images/columns/mail/accessories.png'/>");
						}
						// The title goes through the Struts filter so HTML special characters in
						// it are escaped; the fid is placed unescaped inside the onclick call.
						sb.append(ResponseUtils.filter(newBaseList.get(i).getFname())).append("(");
						sb.append(
								CommonUtils.format(newBaseList.get(i)
										.getIssueDate(), "yyyy-MM-dd HH:mm:ss"))
								.append(")");
						sb.append("</a>");
					}
				}
			} else {
				// An empty list yields only this placeholder text, still written as a normal
				// response; a null list would throw on size() and end in the failure reply.
				sb.append("暂无新闻");
			}
			ResponseUtil.write(response, sb.toString());
		} catch (Exception e) {
			// The catch discards whatever was already appended; the client receives only the
			// failure reply.
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 首页公告列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getEbbList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		EbbProxy ebbProxy = new EbbProxy();
		Sort sort = new Sort(request);
		sort.setSortName("issueDate");
		sort.setSortType("desc");
		List ebbBaseList = null;
		StringBuffer sb = new StringBuffer();
		try {
			// Rows come back as DynaBeans, so the fields below are read by property name and cast;
			// a row of another type fails the cast and the whole panel becomes the failure reply.
			ebbBaseList = ebbProxy.getEbbBaseByUserId(userId, 0, sort
					.getSortName(), sort.getSortType(), null, null, null, null);
			// Both a null list and an empty list fall through to the placeholder text.
			if (ebbBaseList != null && ebbBaseList.size() > 0) {
				for (int i = 0; i < ebbBaseList.size(); i++) {
					if (ebbBaseList.get(i) != null && i <= 10) {
						DynaBean bean = (DynaBean) ebbBaseList.get(i);
						sb.append("<a href='#' onclick=showEbb('").append(
								bean.get("fid") + "')>");
						// The Boolean is unboxed here, so a row whose hasAccessory is null throws
						// and the panel fails.
						if (new Boolean(((Boolean) bean.get("hasAccessory"))
								.booleanValue())) {
							sb
									.append("<img src='../images/columns/mail/accessories.png'/>");
						}
						// String.valueOf turns a missing title or unit name into the text null
						// before escaping, so the link shows it literally instead of failing.
						sb.append(ResponseUtils.filter(String.valueOf(bean.get("fname")))).append("[").append(
								ResponseUtils.filter(String.valueOf(bean.get("issueUnitName"))));
						Date issueDate = (Date) bean.get("issueDate");
						sb.append("](").append(
								CommonUtils.format(issueDate,
										"yyyy-MM-dd HH:mm:ss")).append(")");
						sb.append("</a>");
					}
				}
			} else {
				sb.append("暂无公告");
			}
			ResponseUtil.write(response, sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 首页内部邮件列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getinMailList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		InMailProxy inMailProxy = new InMailProxy();
		Sort sort = new Sort(request);
		sort.setSortName("recieveDate");
		sort.setSortType("desc");
		StringBuffer sb = new StringBuffer();
		try {
			
			// The whole Sort object (receive date, descending) is passed together with 0 and 20 to
			// the proxy.
			List<InMailInVolver> inMailInVolverList = inMailProxy
					.getInMailInVolverList(userId, null, null, false, null,
							null, null, null, sort, 0, 20);
			// The header is written before the list is checked, so an empty inbox still shows the
			// four-column header plus one placeholder row spanning all columns.
			sb.append("<table width='100%' border='0'")
					.append("cellpadding='0' cellspacing='0'").append(
							"class='search_tab'>");
			sb
					.append("<thead><tr style='background-color:#EBEEF0;font-weight:bold; height:20px; line-height:20px'>")
					.append("<th>").append("</th><th>").append("标题").append(
							"</th>");
			sb.append("<th>发送人</th>").append("<th>接收时间</th>").append(
					"</tr></thead>");
			sb.append("<tbody hover='true'>");

			if (inMailInVolverList != null && inMailInVolverList.size() > 0) {

				for (int i = 0; i < inMailInVolverList.size(); i++) {
					// The row tags are appended for every list element, while cells are filled
					// only for indexes 0 to 10, so elements beyond that produce empty rows.
					sb.append("<tr align='center'>");
					if (inMailInVolverList.get(i) != null && i <= 10) {
						InMailInVolver bean = inMailInVolverList
								.get(i);
						sb.append("<td align='left'>");
						// The first cell carries status icons: the unopened icon when the message
						// is unread, then the attachment icon when the mail body has attachments.
						if (bean.getHasRead() == false) {
							sb
									.append("<img src='../images/columns/mail/unopen.png'/>");
						}
						if (bean.getInMailBase().getHasAccessory()) {
							sb
									.append("<img src='../images/columns/mail/accessories.png'/>");
						}
						sb.append("</td><td align='left'>");
						sb.append(
								"<a href='#' onclick=showInmail('"
										+ bean.getFid() + "')>");
						sb.append(ResponseUtils.filter(bean.getInMailBase().getFtitle()));
						sb.append("</a></td><td>");
						// The sender id is resolved to a display name through HrCache; the
						// returned user is dereferenced directly, so an unknown sender throws and
						// the panel fails.
						sb.append(HrCache.getInstance().getUser(
								bean.getInMailBase().getSender())
								.getFname());
						sb.append("</td><td>");
						Date recieveDate = bean.getRecieveDate();
						sb.append(CommonUtils.format(recieveDate,
								"yyyy-MM-dd HH:mm"));
						sb.append("</td>");
					}
					sb.append("</tr>");
				}
			} else {
				sb.append(
						"<tr align='center'><td align='center' colspan='4'>暂无邮件!</td></tr>");
			}
			sb.append("</tbody>");
			sb.append("</table>");
			ResponseUtil.write(response, sb.toString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * 首页外部邮件列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getMailList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		MailProxy mailproxy = new MailProxy();
		int mailcount = 0;
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("<table width='100%' border='0'")
					.append("cellpadding='0' cellspacing='0'").append(
							"class='search_tab'>");
			sb
					.append("<thead><tr style='background-color:#EBEEF0;font-weight:bold; height:20px;line-height:20px'>")
					.append("<th>").append("</th><th>").append("标题").append(
							"</th>");
			sb.append("<th>发送人</th>").append("<th>接收时间</th>").append(
					"</tr></thead>");
			sb.append("<tbody hover='true'>");
			// External mail is shown only if the user has at least one mail configuration; with a
			// count of zero the inbox is never queried and a not-configured row is written
			// instead.
			mailcount = mailproxy.getMailConfigCountByUserId(userId, null);
			if (mailcount == 0) {
				sb
						.append(
								"<tr align='center'><td align='center' colspan='4'>未设置外部邮件!</td></tr>");
			} else {

				// The inbox is requested ordered by receivedate descending, with 0 and 10 as the
				// last two arguments.
				List<MailInbox> mailList = mailproxy
						.getMailInBoxListByUserId(userId, null, null, null,
								null, null, null, false, "receivedate",
								"desc", 0, 10);
				if (mailList != null && mailList.size() > 0) {

					for (int i = 0; i < mailList.size(); i++) {
						sb.append("<tr align='center'>");
						if (mailList.get(i) != null && i <= 10) {
							MailInbox bean = mailList.get(i);
							sb.append("<td align='left'>");
							// Same icon rule as the internal mail panel, using isread and
							// attachflag from the inbox row.
							if (bean.getIsread() == false) {
								sb
										.append("<img src='../images/columns/mail/unopen.png'/>");
							}
							if (bean.getAttachflag()) {
								sb
										.append("<img src='../images/columns/mail/accessories.png'/>");
							}
							sb.append("</td><td align='left'>");
							sb.append(
									"<a href='#' onclick=showMail('"
											+ bean.getFid() + "')>");
							// Title and sender address are escaped with commons-lang escapeHtml
							// before they enter the cell.
							sb.append(StringEscapeUtils.escapeHtml(bean.getMailtitle()));
							sb.append("</a></td><td>");
							sb.append(StringEscapeUtils.escapeHtml(bean.getFrommail()));
							sb.append("</td><td>");
							Date recieveDate = bean.getReceivedate();
							sb.append(CommonUtils.format(recieveDate,
									"yyyy-MM-dd HH:mm"));
							sb.append("</td>");
						}
						sb.append("</tr>");
					}
				} else {
					sb
							.append(
									"<tr align='center'><td align='center' colspan='4'>暂无邮件!</td></tr>");
				}
			}
			sb.append("</tbody>");
			sb.append("</table>");
			ResponseUtil.write(response, sb.toString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * 首页会议列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */

	public ActionForward getMeetList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		Sort sort = new Sort(request);
		sort.setSortName("startDate");
		sort.setSortType("desc");
		List<MeetBase> meetList = new ArrayList<MeetBase>();
		MeetProxy proxy = new MeetProxy();
		try {
			// Meetings are fetched by start date descending; the list initialised above is
			// replaced by this result.
			meetList = proxy.getMyMeetBase(userId, null, null, null, 0, sort
					.getSortName(), sort.getSortType());
			StringBuffer sb = new StringBuffer();
			sb.append("<table width='100%' border='0'").append(
					" cellpadding='0' cellspacing='0'").append(
					" class='search_tab'>");
			sb
					.append("<thead><tr style='background-color:#EBEEF0;font-weight:bold; height:20px; line-height:20px'>")
					.append("<th>").append("</th><th>").append("标题").append(
							"</th>");
			sb.append("<th>会议时间</th>").append("<th>会议状态</th>").append(
					"<th>操作</th>").append("</tr></thead>");
			sb.append("<tbody hover='true'>");
			// Five columns are built per row (icon, title, time, status, actions), which is why
			// the empty placeholder spans five.
			if (meetList != null && meetList.size() > 0) {
				for (int i = 0; i < meetList.size(); i++) {
					sb.append("<tr align='center'>");
					if (meetList.get(i) != null && i <= 10) {
						MeetBase bean = meetList.get(i);
						sb.append("<td>");
						if (bean.isHasAccessory()) {
							sb
									.append("<img src='../images/columns/mail/accessories.png'/>");
						}
						sb.append("</td><td>");
						sb.append(
								"<a href='#' onclick=lookMeetDetail('"
										+ bean.getFid() + "')>");
						sb.append(ResponseUtils.filter(bean.getFname())).append("</a>");
						sb.append("</td><td>");
						sb.append(CommonUtils.format(bean.getStartDate(),
								"yyyy-MM-dd HH:mm"));
						sb.append("</td><td>");

						// The status comes from three independent comparisons against a fresh
						// clock read each; e.g. for 09:00 to 10:00, at 08:59 it shows not yet
						// held, at 09:30 in progress, at 10:01 ended, and exactly at 10:00 in
						// progress because the end test uses <=.
						if ((Calendar.getInstance().getTime().getTime()) > (bean
								.getEndDate().getTime())) {
							sb.append("已结束");
						}
						if ((Calendar.getInstance().getTime().getTime()) >= (bean
								.getStartDate().getTime())
								&& (Calendar.getInstance().getTime().getTime()) <= (bean
										.getEndDate().getTime())) {
							sb.append("正在进行");
						}
						if ((Calendar.getInstance().getTime().getTime()) < (bean
								.getStartDate().getTime())) {
							sb.append("未召开");
						}
						sb.append("</td><td>");
						sb.append(
								"<button class='btn_xxi' onclick=lookMeetDetail('"
										+ bean.getFid() + "')>");
						sb.append("查看").append("</button>");
						// The reply button is added only while the meeting has not started; the
						// view button is always present.
						if ((Calendar.getInstance().getTime().getTime()) < (bean
								.getStartDate().getTime())) {
							sb.append(
									"<button class='btn_edit' onclick=replyMeet('"
											+ bean.getFid() + "')>");
							sb.append("批复").append("</button>");
						}
						sb.append("</td>");
					}
					sb.append("</tr>");
				}
			} else {
				sb.append("<tr><td colspan='5' align='center'>暂无会议!</td></tr>");
			}
			sb.append("</tbody>");
			sb.append("</table>");
			ResponseUtil.write(response, sb.toString());
		} catch (Exception e) {
			// The trace goes to the error stream that LogUtil builds from the log field inherited
			// from the Struts base class.
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 首页问卷列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getPollList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		Sort sort = new Sort(request);
		sort.setSortName("issueDate");
		sort.setSortType("desc");
		List<PollBase> pollList = new ArrayList<PollBase>();
		PollProxy proxy = new PollProxy();
		StringBuffer sb = new StringBuffer();
		Map<String, PollUser> map = new HashMap<String, PollUser>();
		try {
			// The poll user map is keyed by poll fid and supplies the per-user read, voted and
			// abstained flags for each poll.
			pollList = proxy.getMyPolls(userId,null,null,null,null);
			map = proxy.getAllPollUsers(userId);
			// The wrapper defines twelve string properties; each poll is copied into a fresh
			// mypolls bean and its entity is collected, so the later sort and rendering read only
			// strings.
			BeanWrapper beanWrapper = BeanWrapperUtil
					.buildBeanWrapper(new String[] { "pollId", "pollName",
							"userName", "unitName", "isOver", "issueDate",
							"autoEnd", "pollType", "ftype", "isRead",
							"isPolled", "isAbstain" });
			List _list = new ArrayList();
			for (PollBase pollBase : pollList) {
				Bean bean = beanWrapper.getBean("mypolls");
				bean.setString("pollId", pollBase.getFid());
				bean.setString("pollName", pollBase.getFname());
				String isSueUserId = pollBase.getUserId();
				String isSueUserName = "";
				// A blank issuer gives an empty name, the literal admin id is shown as admin
				// without an HrCache lookup, and any other id is resolved through HrCache.
				if (StringUtils.isNotBlank(isSueUserId)) {
					isSueUserName = "admin".equals(isSueUserId) ? "admin"
							: HrCache.getInstance().getUser(isSueUserId)
									.getFname();
				}
				bean.setString("userName", isSueUserName);
				String isSueUnitId = pollBase.getUnitId();
				String isSueUnitName = "";
				if (StringUtils.isNotBlank(isSueUnitId)) {
					isSueUnitName = HrCache.getInstance().getUnit(isSueUnitId).getFname();
				}
				bean.setString("unitName", isSueUnitName);
				// Only ftype 4 maps to the ended label; every other value maps to not ended.
				if (pollBase.getFtype() == 4) {
					bean.setString("isOver", "已结束");
				} else {
					bean.setString("isOver", "未结束");
				}
				// Issue dates are stored as yyyy-MM-dd text, and a poll with no issue date gets an
				// empty string instead.
				if (pollBase.getIssueDate() != null) {
					bean.setString("issueDate", CommonUtils.format(pollBase
							.getIssueDate(), "yyyy-MM-dd"));
				} else {
					bean.setString("issueDate", "");
				}
				// autoEnd, pollType and ftype are converted with toString, so a null in any of
				// them throws and the panel fails.
				bean.setString("autoEnd", pollBase.getAutoEnd().toString());
				bean.setString("pollType", pollBase.getPollType().toString());
				bean.setString("ftype", pollBase.getFtype().toString());
				// Each poll fid needs an entry in the user map; a missing entry makes get return
				// null, the call throws, and the whole panel becomes the failure reply.
				bean.setString("isRead",
						map.get(pollBase.getFid()).getIsRead().toString());
				bean.setString("isPolled", map.get(pollBase.getFid())
						.getIsPolled().toString());
				bean.setString("isAbstain", map.get(pollBase.getFid())
						.getIsAbstain().toString());
				_list.add(bean.getEntity());
			}
			// The collected entities are reordered by their issueDate text using the descending
			// type fixed above, with 0 and 10 passed as the last two arguments.
			_list = Sort.sort(_list, "issueDate", sort.getSortType(), 0, 10);
			sb.append("<table width='100%' border='0'").append(
					"cellpadding='0' cellspacing='0'")
					.append("class='search_tab'>");
			// This panel writes no header row; each row holds the poll name, the issuing unit and
			// three buttons.
			sb.append("<tbody hover='true'>");

			if (_list != null && _list.size() > 0) {
				for (int i = 0; i < _list.size(); i++) {
					
					sb.append("<tr align='center'>");
					DynaBean bean = (DynaBean) _list.get(i);
					// The poll name is escaped with the Struts filter before it is written into
					// the first cell.
					sb.append("<td align='left'>").append(ResponseUtils.filter(String.valueOf(bean.get("pollName"))))
							.append("</td><td>").append(
									bean.get("unitName")).append("</td>");
					sb.append("<td align='center'>");

					// All three buttons pass the same pollId to their client handlers and are
					// written for every row.
					sb
							.append("<button class='btn_xxi'").append(
									"onclick=lookPollDetail('").append(
									bean.get("pollId")).append("')>");
					sb.append("结果查看").append("</button>");

					sb.append(
							"<button class='btn_vote'").append(
							"onclick=votePoll('").append(
							bean.get("pollId")).append("')>");
					sb.append("投票").append("</button>");

					sb.append(
							"<button class='btn_nochar'").append(
							"onclick=abstainPoll('").append(
							bean.get("pollId")).append("')>");
					sb.append("弃权").append("</button>");
					sb.append("</td>");
					sb.append("</tr>");
				}
			} else {
				sb.append("<tr><td>暂无问卷!</td></tr>");
			}
			sb.append("</tbody>");
			sb.append("</table>");
			ResponseUtil.write(response, sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 首页知识库列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getKnowledgeList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		Sort sort = new Sort(request);
		// Recommended articles are ordered by average score, highest first.
		sort.setSortName("averagescore");
		sort.setSortType("desc");
		KnowledgeProxy proxy = new KnowledgeProxy();
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		List<ArticleBase> articlesList = new ArrayList<ArticleBase>();
		StringBuffer sb = new StringBuffer();
		try {
			articlesList = proxy.getRecommenedArticles(null, userId, null, 0,
					10, sort);
			if (articlesList != null && articlesList.size() > 0) {
				for (int i = 0; i < articlesList.size(); i++) {
					// i < 6 limits the panel to indexes 0 to 5, at most six entries, even though
					// the query above passes 10.
					if(articlesList.get(i) != null && i < 6){
						ArticleBase bean = articlesList.get(i);
						// The attachment icon is floated left ahead of the link so it lines up
						// with the entry text.
						if(bean.getHasAccessory()){
							sb.append("<img src='../images/columns/mail/accessories.png' style=\"margin-left:6px;float:left;\"/>");
						}
						sb.append("<a href='#' onclick=showKnowledge('").append(bean.getFid()).append("')>");
						// The author name comes from HrCache by the article's user id; an unknown
						// user throws and the panel fails.
						sb.append(ResponseUtils.filter(bean.getFname())).append("[").append(HrCache.getInstance().getUser(bean.getUserId()).getFname());
						sb.append("](").append(CommonUtils.format(bean.getDeployDate(),"yyyy-MM-dd HH:mm")).append(")");
						sb.append("</a>");
					}
				}
			}else {
				sb.append("暂无知识库");
			}
			ResponseUtil.write(response, sb.toString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * 首页帮办代办列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getCoordinatorList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Writes nothing to the response and only returns the unnamed forward.
		return mapping.findForward(null);
	}

	/**
	 * 首页周计划列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getWeekPlanList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		WeekPlanProxy proxy = new WeekPlanProxy();
		// The current week's first and last days come back as strings from CommonUtils and bound
		// the plan search.
		String startDate = CommonUtils.getFirstDayOfWeek();
		String endDate = CommonUtils.getLastDayOfWeek();
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		StringBuffer sb = new StringBuffer();
		List<WeekPlanBase> weekPlanBaseList = null;
		// This first query has its own try: on failure the failure reply is written and the method
		// returns before any markup is built.
		try {
			weekPlanBaseList = proxy.searchWeekPlanBase(userId, startDate,
					endDate);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		sb.append("<table width='100%' border='0'")
				.append("cellpadding='0' cellspacing='0'").append(
						"class='search_tab'>");
		sb
				.append("<thead><tr style='background-color:#EBEEF0;font-weight:bold; height:20px; line-height:20px'>");
		sb.append("<th>").append("工作内容").append("</th>");
		sb.append("<th>工作结果</th>").append("<th>协助人</th>").append(
				"<th>完成时间</th>");
		sb.append("</tr></thead>");
		// Only the first plan returned for the week is used; its fid selects the work items listed
		// below.
		if (weekPlanBaseList != null && weekPlanBaseList.size() > 0) {
			WeekPlanBase weekPlanBase = weekPlanBaseList.get(0);
			// A failure while loading the items also writes the failure reply and returns,
			// dropping the header already appended.
			try {
				List<WeekPlanList> weekPlanList = proxy
						.searchMyWeekPlanList(weekPlanBase.getFid());
				sb.append("<tbody>");
				if (weekPlanList != null && weekPlanList.size() > 0) {
					for (int i = 0; i < weekPlanList.size(); i++) {
						WeekPlanList planList = weekPlanList.get(i);
						sb.append("<tr><td>").append(
								planList.getWorkContent()).append("</td>");
						sb.append("<td>").append(planList.getWorkResult())
								.append("</td><td>");
						// An empty or null assistant list leaves the third cell blank instead of
						// printing a null value.
						if (StringUtils.isEmpty(planList.getMinistrantNames())) {
							sb.append("</td>");
						} else {
							sb.append(planList.getMinistrantNames()).append(
									"</td>");
						}

						sb
								.append("<td>").append(
										CommonUtils.format(planList.getEndDate(),
												"yyyy-MM-dd HH:mm")).append(
										"</td>");
						sb.append("</tr>");
					}
				} else {
					sb
							.append(
									"<tr><td colspan='4' align='center'>暂无周计划!</td></tr>");
				}
				sb.append("</tbody>");
			} catch (Exception e) {
				e.printStackTrace();
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
		} else {
			// With no plan for the week the header is still shown, followed by a body holding one
			// placeholder row across the four columns.
			sb
					.append("<tbody><tr><td colspan='4' align='center'>暂无周计划!</td></tr></tbody>");
		}
		sb.append("</table>");
		// The final write sits outside any try, reached only when both queries succeeded or no
		// plan exists.
		ResponseUtil.write(response, sb.toString());
		return mapping.findForward(null);
	}

	/**
	 * 首页日程安排列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getSchedule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward(null);
	}

	public ActionForward toMyWork(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Renders no data; it only sends the request on to the mywork forward.
		return mapping.findForward("mywork");
	}

	public ActionForward getMyWork(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// A missing or empty workType writes nothing and falls through to the unnamed forward.
		String workType = request.getParameter("workType");
		if (StringUtils.isNotEmpty(workType)) {
			LayoutWorkProxy workProxy = new LayoutWorkProxy();
			// The user id here comes from RequestUtil rather than from the session manager used by
			// the panel methods above.
			String userId = RequestUtil.getUserId(request);
			// workType is matched exactly and case-sensitively; a value that matches no branch
			// writes nothing.
			if (workType.equals("t6msg")) {
				ResponseUtil.write(response, workProxy.getT6Msg(userId, request));
			} else if (workType.equals("inmail")) {
				ResponseUtil.write(response, workProxy
						.getInMail(userId, request));
			} else if (workType.equals("mail")) {
				ResponseUtil.write(response, workProxy.getMailTitle(userId));
			} else if (workType.equals("meet")) {
				ResponseUtil.write(response, workProxy.getMeet(userId, request));
			} else if (workType.equals("joinmeet")) {
				ResponseUtil.write(response, workProxy.getJoinMeet(userId));
			} else if (workType.equals("meetreport")) {
				ResponseUtil.write(response, workProxy.getMeetReport(userId));
			} else if (workType.equals("news")) {
				ResponseUtil.write(response, workProxy.getNews(userId));
			} else if (workType.equals("note")) {
				ResponseUtil.write(response, workProxy.getNote(userId));
			} else if (workType.equals("poll")) {
				ResponseUtil.write(response, workProxy.getPoll(userId, request));
			} else if (workType.equals("ebb")) {
				ResponseUtil.write(response, workProxy.getEbb(userId, request));
			} else if (workType.equals("knowledge")) {
				ResponseUtil.write(response, workProxy.getKnowledge(userId, request));
			} else if (workType.equals("coordinator")) {
				ResponseUtil.write(response, workProxy.getCoordinator(userId, request));
			} else if (workType.equals("schedule")) {
				ResponseUtil.write(response, workProxy.getSchedule(userId));
			} else if (workType.equals("weekplan")) {
				ResponseUtil.write(response, workProxy.getWeekPlan(userId));
			} else if (workType.equals("taskflow")) {
				// The workflow branches hand the same mapping, form, request and response to a new
				// WorkflowAction, which writes the response itself; the rowCount attribute must be
				// set before the call so that action can read it.
				WorkflowAction workflowAction=new WorkflowAction();
				request.setAttribute("rowCount", "-100");
				workflowAction.showTaskWorkflow(mapping, form, request, response);
			} else if (workType.equals("noendflow")) {
				WorkflowAction workflowAction=new WorkflowAction();
				request.setAttribute("rowCount", "-100");
				workflowAction.showNoEndWorkflow(mapping, form, request, response);
			} else if (workType.equals("resetflow")) {
				WorkflowAction workflowAction=new WorkflowAction();
				request.setAttribute("rowCount", "-100");
				workflowAction.showNeedRestartWorkflow(mapping, form, request, response);
			} else if (workType.equals("answernotify")) {
				WorkflowAction workflowAction=new WorkflowAction();
				// Unlike the three branches above, this one sets no rowCount attribute before
				// delegating.
				workflowAction.showAnswerNotifyByIndex(mapping, form, request, response);
			}
		}
		return mapping.findForward(null);
	}
}
