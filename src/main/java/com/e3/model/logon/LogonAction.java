/*
 * Handles logging users on and off a Struts web application. It also handles unlocking a locked
 * screen, keep-alive pings and the admin pages for the operation and visit logs. Every logon path
 * (plain form, ajax or JSONP, forwarded single sign-on, and the timed T6 token) follows the same
 * order. It checks the identity, replaces the HTTP session, builds a UserSession, and asks the
 * server's SessionManager to register it, which that manager may refuse. It then records a
 * LogUserIo row and an operation log entry. Later calls such as firstLogon, reLogon, keepalive,
 * lockScreen, index and logout read the UserSession registered by one of those logons through the
 * current HTTP session.
 */
package com.e3.model.logon;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.manager.OperateLogManager;
import com.e3.manager.SessionManager;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.model.manager.AccountProxy;
import com.e3.model.manager.LogProxy;
import com.e3.model.userset.LayoutSetProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserCRM;
import com.e3.orm.e3.HrUserExt;
import com.e3.orm.e3.HrUserT6;
import com.e3.orm.e3.LayoutBase;
import com.e3.orm.e3.LogUserIo;
import com.e3.orm.e3.LogUserOperate;
import com.e3.orm.e3.T6Param;
import com.e3.orm.e3.WfAuthorize;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Menu;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.pubsub.UserSession;
import com.e3.regist.Register;
import com.e3.utils.EncodeUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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

import java.util.Base64;

/**
 * Struts DispatchAction calls the public method whose name matches the request parameter set in
 * the action mapping, so each public method here shares the execute signature and is a separate
 * endpoint.
 */
public class LogonAction extends DispatchAction {

	/**
	 * Shared by all handlers: exceptions are printed to the error stream that LogUtil builds from
	 * this logger.
	 */
	private static final Log log = LogFactory.getLog(LogonAction.class);

	/**
	 * Ends the session that the request came with, if any, and gives a new one for the user
	 * who logs on.
	 */
	private static HttpSession newSession(HttpServletRequest request) {
		// getSession(false) returns null when the request has no session, so there is nothing to
		// invalidate on a first visit; invalidating an existing one drops every attribute set
		// before the logon.
		HttpSession oldSession = request.getSession(false);
		if (oldSession != null) {
			oldSession.invalidate();
		}
		// The container creates a new session with a new id, and later getSession calls in the
		// same request return this same object.
		return request.getSession(true);
	}

	/**
	 * Logs on from an ajax or JSONP call and writes the outcome straight into the response body.
	 * On success the body is the next page key ("logonSuccess" or "firstlogon"), otherwise a
	 * message. Returning null tells Struts not to forward anywhere.
	 */
	public ActionForward e3logonAjax(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String account = request.getParameter("account");
		String password = request.getParameter("password");
		String isWap = request.getParameter("isWap");
		String logonModel = request.getParameter("logonModel");
		String jsonpcallback = request.getParameter("jsonpcallback");
		if (jsonpcallback != null) {
			// 只保留合法的回调函数名字符
			jsonpcallback = jsonpcallback.replaceAll("[^\\w.$]", "");
		}
		
		// When logonModel is "true" every reply is wrapped as JSONP; for example callback "cb" and
		// key "firstlogon" give cb({"info":"firstlogon"}).
		boolean isLogonModel = StringUtils.equals(logonModel, "true") ;
		String returnUrl = "error";
		boolean userState = false;
		LogonProxy proxy = new LogonProxy();
		LogProxy logProxy = new LogProxy();
		LogUserIo logUserIo = new LogUserIo();
		// Starts as "logonSuccess" so that the admin user, who skips the HrUserExt lookup below,
		// still reports success.
		returnUrl = "logonSuccess";
		try {
			AccountBase accountBase = null;
			// In e3 registration mode the registration state chooses the check: a registered
			// install uses checkLogon, an install inside its trial time uses checkLogonByTrial
			// plus the user's enabled state, and any other state refuses every logon.
			if (StringUtils.equalsIgnoreCase(ServerConfig.REG_MODE
					.toLowerCase(), "e3")) {
				// 验证注册信息
				Register register = E3Server.getInstance().getRegister();
				if (register.checked()) {
					accountBase = proxy.checkLogon(account, password);
				} else if (register.checkTimeLimit()) {
					// 用户是否启用
					accountBase = proxy.checkLogonByTrial(account, password);
					// For trial logons other than admin, the HrCache user must be enabled. Any
					// exception here, including a null accountBase from a failed password check,
					// counts as disabled, and clearing accountBase sends the attempt to the
					// wrong-credentials branch.
					if (!StringUtils.equals(account, "admin")) {
						try {
							userState = HrCache.getInstance().getUser(
									accountBase.getUserId()).getState();
						} catch (Exception e) {
							userState = false;
						}
						if (!userState) {
							accountBase = null;
						}
					}
				} else {
					if (isLogonModel) {
						ResponseUtil.write(response, jsonpcallback
								+ "({\"info\":\"已超过试用期，登录失败。\"})");
					} else {
						ResponseUtil.write(response, "已超过试用期，登录失败。");
					}
					// Returns before any LogUserIo row is built, so an expired trial leaves no
					// visit log entry.
					return null;
				}
			} else {
				accountBase = proxy.checkLogon(account, password);
			}

			if (accountBase != null) {
				SessionManager sessionManager = E3Server.getInstance()
						.getSessionManager();
				// 用户登录
				String ioId = UUID.randomUUID().toString();
				UserSession userSession = new UserSession();
				userSession.setLogonIp(request.getRemoteAddr());
				userSession.setLogonTime(new Date());
				// The old session is replaced before the userId attribute is written, so that
				// attribute lands in the new session returned again by getSession(true).
				userSession.setSession(newSession(request));
				userSession.setLastAction(new Date().getTime());
				// Alive time starts equal to the last action time, both in milliseconds since the
				// epoch.
				userSession.setAliveTime(userSession.getLastAction());
				userSession.setAccount(account);
				userSession.setIsWap(StringUtils.equalsIgnoreCase(isWap, "true"));
				userSession.setUserId(accountBase.getUserId());

				userSession.setIoId(ioId);
				// 给session中写值
				request.getSession(true).setAttribute("userId",
						accountBase.getUserId());
				// 设置日志登陆信息
				logUserIo.setFid(ioId);
				logUserIo.setInTime(new Date());
				logUserIo.setIp(request.getRemoteAddr());
				logUserIo.setAccount(accountBase.getAccount());
				logUserIo.setUserId(accountBase.getUserId());
				logUserIo.setIoClient(1);
				// A false result means SessionManager did not register the session; the reply says
				// the number of logged-on users exceeds the registered count. The log row gets its
				// out time at once, out reason 3 and a failed state.
				if (!sessionManager.addHttpUserSession(userSession, request)) {
					// 登录用户数量超限
					if (isLogonModel) {
						ResponseUtil.write(response, jsonpcallback
								+ "({\"info\":\"用户登录数量已超过注册数量，登录失败。\"})");
					} else {
						ResponseUtil.write(response, "用户登录数量已超过注册数量，登录失败。");
					}
					logUserIo.setOutTime(new Date());
					logUserIo.setOutReason(3);
					logUserIo.setIoState(false);
					OperateLogManager.addOperation(accountBase.getUserId(),
							"登录平台", false, 1);
				} else {
					HrUserExt hrUserExt = new HrUserExt();
					UserSetProxy userSetProxy = new UserSetProxy();

					// Only non-admin users are checked for a first logon: no HrUserExt row or one
					// with isfirst set yields "firstlogon". A lookup exception is logged and
					// leaves "logonSuccess".
					if(!StringUtils.equals(accountBase.getUserId(), "admin")) {
						try {
							hrUserExt = userSetProxy.getHrUserExtById(accountBase.getUserId());
							if (hrUserExt == null)
								returnUrl = "firstlogon";
							else if (hrUserExt.isIsfirst())
								returnUrl = "firstlogon";
							else {
								returnUrl = "logonSuccess";
							}
						} catch (Exception e) {
							e.printStackTrace(LogUtil.getErrorStream(log));
						}
					}

					logUserIo.setIoState(true);
					OperateLogManager.addOperation(accountBase.getUserId(),
							"登录平台", true, 1);

					if (isLogonModel) {
						ResponseUtil.write(response, jsonpcallback
								+ "({\"info\":\"" + returnUrl + "\"})");
					} else {
						ResponseUtil.write(response, returnUrl);
					}
				}
			} else {
				// Wrong credentials: there is no session, so the row gets a fresh id, the account
				// exactly as typed, no user id, out reason 4 and a failed state.
				logUserIo.setFid(UUID.randomUUID().toString());
				logUserIo.setInTime(new Date());
				logUserIo.setIp(request.getRemoteAddr());
				logUserIo.setAccount(account);
				logUserIo.setIoClient(1);
				logUserIo.setOutTime(new Date());
				logUserIo.setOutReason(4);
				logUserIo.setIoState(false);
				if (isLogonModel) {
					ResponseUtil.write(response, jsonpcallback
							+ "({\"info\":\"用户名或密码错误，请重新登录。\"})");
				} else {
					ResponseUtil.write(response, "用户名或密码错误，请重新登录。");
				}
			}

			// Reached by both the refused and the accepted branch as well as the wrong-credentials
			// branch; an exception earlier in the try skips this write.
			logProxy.addLogUserIo(logUserIo);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			if (isLogonModel) {
				ResponseUtil.write(response, jsonpcallback
						+ "({\"info\":\"登录发生错误，请重新登录。\"})");
			} else {
				ResponseUtil.write(response, "用登录发生错误，请重新登录。");
			}
		}

		// The response has already been written on every path, so no forward is returned.
		return null;
	}

	/**
	 * Logs on the user named by the account and userId parameters without a password check. The
	 * results go into request attributes for the forwarded page.
	 */
	public ActionForward sparkLogonForT6(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		// 只受理E3Author从已验证的登陆链接(/l.s)转来的请求
		if (!StringUtils.equals((String) request.getAttribute("javax.servlet.forward.request_uri"), request.getContextPath() + "/l.s")) {
			// The container sets javax.servlet.forward.request_uri only on forwarded requests, so
			// a direct call has no such attribute and gets the "error" forward.
			return mapping.findForward(returnUrl);
		}
		String account = request.getParameter("account");
		String userId = request.getParameter("userId");
		log.debug("acocunt : " + account);
		log.debug("password : " + userId);
		LogUserIo logUserIo = new LogUserIo();
		SessionManager sessionManager = E3Server.getInstance()
				.getSessionManager();
		// 用户登录
		UserSession userSession = new UserSession();
		userSession.setLogonIp(request.getRemoteAddr());
		userSession.setLogonTime(new Date());
		// Same order as the other logons: the session is replaced before the userId attribute and
		// before registration.
		userSession.setSession(newSession(request));
		userSession.setLastAction(new Date().getTime());
		userSession.setAliveTime(userSession.getLastAction());
		userSession.setAccount(account);
		userSession.setIsWap(false);
		userSession.setUserId(userId);
		String ioId = UUID.randomUUID().toString();
		userSession.setIoId(ioId);
		// 给session中写值
		request.getSession(true).setAttribute("userId", userId);
		// 设置日志登陆信息
		logUserIo.setFid(ioId);
		logUserIo.setInTime(new Date());
		logUserIo.setIp(request.getRemoteAddr());
		logUserIo.setAccount(account);
		logUserIo.setUserId(userId);
		logUserIo.setIoClient(1);
		try {
			// A refused registration sends the user to "logonFailed" with the user-count message
			// in the error attribute.
			if (!sessionManager.addHttpUserSession(userSession, request)) {
				logUserIo.setOutTime(new Date());
				logUserIo.setOutReason(3);
				logUserIo.setIoState(false);
				OperateLogManager.addOperation(userId, "登录平台", false, 1);
				request.setAttribute("error", "用户登录数量已超过注册数量，登录失败。");
				returnUrl = "logonFailed";
			} else {
				// The menus are read back through SessionManager with the current session, which
				// works only after addHttpUserSession has accepted it.
				List<Menu> rootMenus = E3Server.getInstance()
						.getSessionManager().getSession(request.getSession())
						.getUserConfig().getMenu().getChildrenMenu();
				HrUserExt hrUserExt = new HrUserExt();
				UserSetProxy userSetProxy = new UserSetProxy();
				HrUserT6 hrUserT6 = new HrUserT6();
				HrProxy hrproxy = new HrProxy();
				// The T6 user is loaded only when getT6Param returns a list; otherwise the
				// hrUserT6 attribute is null. hrUserExt here is always a new, empty object.
				List<T6Param> t6Param = userSetProxy.getT6Param();
				if (t6Param != null) {
					hrUserT6 = hrproxy.getHrUserT6ById(userId);
				} else {
					hrUserT6 = null;
				}

				request.setAttribute("hrUserExt", hrUserExt);
				request.setAttribute("hrUserT6", hrUserT6);
				request.setAttribute("rootMenus", rootMenus);
				logUserIo.setIoState(true);
				OperateLogManager.addOperation(userId, "登录平台", true, 1);
				returnUrl = "logonSuccess";
			}
			// Written for both refused and accepted logons; an exception before this line skips
			// the write and reports a password check error instead.
			new LogProxy().addLogUserIo(logUserIo);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			request.setAttribute("error", "密码验证发生错误");
			returnUrl = "logonFailed";
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * Completes a first logon for the current session's user and then loads the same page data as
	 * a normal logon. It clears the HrUserExt isfirst flag, loads the T6 user and the latest
	 * workflow authorization, and fills the menus.
	 */
	public ActionForward firstLogonAjax(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";

		try {

			List<Menu> rootMenus = E3Server.getInstance().getSessionManager()
					.getSession(request.getSession()).getUserConfig().getMenu()
					.getChildrenMenu();
			HrUserExt hrUserExt = new HrUserExt();
			String userId = E3Server.getInstance().getSessionManager()
					.getSession(request.getSession()).getUserId();
			UserSetProxy userSetProxy = new UserSetProxy();
			try {
				// A failed lookup is logged and leaves hrUserExt as the empty object from above
				// rather than null.
				hrUserExt = userSetProxy.getHrUserExtById(userId);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

			// No stored row: a new one gets a random fid and the session's user id before the flag
			// is cleared.
			if (hrUserExt == null) {
				hrUserExt = new HrUserExt();
				hrUserExt.setFid(UUID.randomUUID().toString());
				hrUserExt.setUserId(userId);
			}
			// Saved on every call, so the next logon by this user checks isfirst as false and goes
			// to "logonSuccess".
			hrUserExt.setIsfirst(false);
			userSetProxy.saveHrUserExt(hrUserExt);
			HrUserT6 hrUserT6 = new HrUserT6();
			HrProxy hrproxy = new HrProxy();
			List<T6Param> t6Param = userSetProxy.getT6Param();
			// Unlike the logon handlers, an empty parameter list also counts as no T6 setup here.
			if (t6Param != null && t6Param.size() > 0) {
				hrUserT6 = hrproxy.getHrUserT6ById(userId);
			} else {
				hrUserT6 = null;
			}

			WfAuthorize authorize = null;
			UserSetProxy proxy = new UserSetProxy();
			authorize = proxy.getLatestWfAuthorize(userId, null, 0, false);
			if (authorize != null) {
				// Before the authorization is put on the request, its userId property is replaced
				// with the full name of the authorized user, taken from HrCache.
				authorize.setUserId(HrCache.getInstance().getUser(
						authorize.getAuthorizedUserId()).getFname());
			}

			request.setAttribute("authorize", authorize);
			request.setAttribute("hrUserT6", hrUserT6);
			request.setAttribute("hrUserExt", hrUserExt);
			request.setAttribute("rootMenus", rootMenus);

			returnUrl = "logonSuccess";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			request.setAttribute("error", "登录发生错误，请重新登录。");
			returnUrl = "logonFailed";
		}

		return mapping.findForward(returnUrl);
	}

	/**
	 * Finishes a T6 token logon for an HrUserT6 found by T6Logon. It resolves the person from
	 * HrCache, uses the first account of that person, then registers a new session as the other
	 * logons do. It returns "logonSuccess", "firstlogon" or, when registration is refused,
	 * "logonFailed". Every other failure sets the error attribute and throws, and T6Logon turns
	 * that into "logonFailed".
	 */
	private String t6LoginHandler(HrUserT6 hrUserT6,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String returnUrl = "logonFailed";
		AccountProxy accountProxy = new AccountProxy();
		LogProxy logProxy = new LogProxy();
		LogUserIo logUserIo = new LogUserIo();
		AccountBase currAccountBase = null;

		// 获取人员
		HrUser hrUser = HrCache.getInstance().getUser(hrUserT6.getUserId());

		if (null == hrUser) {
			request.setAttribute("error", "未发现与该T6用户关联的人员。");
			throw new Exception("未发现与该T6用户关联的人员。");
		}

		// 获取账户
		List<AccountBase> accountBases = null;
		try {
			accountBases = accountProxy.getAccountByUserId(hrUser.getFid());
			// get(0) throws on a null or empty list; the exception is logged, the
			// account-not-found message is set and the exception is rethrown.
			currAccountBase = accountBases.get(0);

		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			request.setAttribute("error", "未发现与该T6用户关联的账号。");
			throw e;
		}

		if (null != accountBases && accountBases.size() > 0) {

			SessionManager sessionManager = E3Server.getInstance()
					.getSessionManager();

			String ioId = UUID.randomUUID().toString();
			// 用户登录
			UserSession userSession = new UserSession();
			userSession.setLogonIp(request.getRemoteAddr());
			userSession.setLogonTime(new Date());
			// Replaces the caller's session before the userId attribute is written, as in the
			// other logons.
			userSession.setSession(newSession(request));
			userSession.setLastAction(new Date().getTime());
			userSession.setAliveTime(userSession.getLastAction());
			// The session account comes from the first stored account of the person, not from the
			// T6 account in the token.
			userSession.setAccount(currAccountBase.getAccount());
			userSession.setIsWap(false);
			userSession.setUserId(hrUser.getFid());
			userSession.setIoId(ioId);
			// 给session中写值
			request.getSession(true).setAttribute("userId", hrUser.getFid());

			// 设置日志登陆信息
			logUserIo.setFid(ioId);
			logUserIo.setInTime(new Date());
			logUserIo.setIp(request.getRemoteAddr());
			logUserIo.setAccount(currAccountBase.getAccount());
			logUserIo.setUserId(currAccountBase.getUserId());
			logUserIo.setIoClient(1);
			boolean isAdd = false;
			try {
				isAdd = sessionManager.addHttpUserSession(userSession, request);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				request.setAttribute("error", "无法创建会话，T6用户登录失败。");
				throw e;
			}

			// A refused registration keeps the "logonFailed" return and sets a message that the
			// licensed user count may be reached.
			if (!isAdd) {

				logUserIo.setOutTime(new Date());
				logUserIo.setOutReason(3);
				logUserIo.setIoState(false);
				OperateLogManager.addOperation(currAccountBase.getUserId(),
						"通过T6账号登录平台", false, 1);
				request.setAttribute("error", "登陆失败，可能是授权用户数达到最大限制");
			} else {
				List<Menu> rootMenus = E3Server.getInstance()
						.getSessionManager().getSession(request.getSession())
						.getUserConfig().getMenu().getChildrenMenu();
				HrUserExt hrUserExt = new HrUserExt();
				UserSetProxy userSetProxy = new UserSetProxy();

				// Default for the accepted branch; admin keeps it because the block below is
				// skipped.
				returnUrl = "logonSuccess";
				if (!hrUser.getFid().equals("admin")) {
					try {
						hrUserExt = userSetProxy.getHrUserExtById(hrUser
								.getFid());
						// A person with no HrUserExt row gets one saved with isfirst false, so the
						// check below yields "logonSuccess" for that first T6 logon.
						if (null == hrUserExt) {
							// 不存在则新建一个
							hrUserExt = new HrUserExt();
							hrUserExt.setFid(UUID.randomUUID().toString());
							hrUserExt.setUserId(hrUser.getFid());
							hrUserExt.setIsfirst(false);
							// 保存
							userSetProxy.saveHrUserExt(hrUserExt);
						}
					} catch (Exception e) {
						e.printStackTrace(LogUtil.getErrorStream(log));
						request.setAttribute("error",
								"查询关联信息错误，T6用户登录失败。");
						throw e;
					}

					if (hrUserExt == null)
						returnUrl = "firstlogon";
					else if (hrUserExt.isIsfirst())
						returnUrl = "firstlogon";
					else {
						returnUrl = "logonSuccess";
					}
				}

				// If a CRM link row exists, its id, URL, user id and the stored password decoded
				// from Base64 are packed into a JsonResult form value. That result goes on the
				// request as a JSON string; otherwise the attribute is null.
				HrUserCRM hrUserCRM = null;
				try {
					hrUserCRM = userSetProxy.getHrUserCRMByUserId(hrUser
							.getFid());
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					request.setAttribute("error", "查询菜单信息错误，T6用户登录失败。");
					throw e;
				}
				if (null != hrUserCRM) {
					FormValue formValue = new FormValue();
					formValue.addValue("crmFid", hrUserCRM.getFid());
					formValue.addValue("crmURL", hrUserCRM.getCrmURL());
					formValue.addValue("crmUserId", hrUserCRM.getCrmUserId());
					formValue.addValue("crmPwd", EncodeUtil
							.decodeBase64(hrUserCRM.getCrmPwd()));
					JsonResult jsResult = new JsonResult();
					jsResult.setFormValue(formValue);
					request.setAttribute("hrUserCRM", jsResult.toJsonString());
				} else {
					request.setAttribute("hrUserCRM", null);
				}

				request.setAttribute("hrUserExt", hrUserExt);
				request.setAttribute("hrUserT6", hrUserT6);
				request.setAttribute("rootMenus", rootMenus);
				logUserIo.setIoState(true);

				// A failed log write sets its own error message and aborts the logon even though
				// the session is already registered; the operation log entry below is then not
				// written.
				try {
					logProxy.addLogUserIo(logUserIo);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					request.setAttribute("error", "登陆日志写入错误，T6用户登录失败。");
					throw e;
				}
				OperateLogManager.addOperation(currAccountBase.getUserId(),
						"通过T6账号登录平台", true, 1);
			}

		} else {
			// Records a failed attempt with the T6 account, out reason 4 and a failed state, and
			// always throws. A failing log write only replaces the error message.
			String msg = "未发现与" + hrUserT6.getAcct_userid() + "人员关联的账号";
			request.setAttribute("error", msg);

			logUserIo.setFid(UUID.randomUUID().toString());
			logUserIo.setInTime(new Date());
			logUserIo.setIp(request.getRemoteAddr());
			logUserIo.setAccount(hrUserT6.getAcct_userid());
			logUserIo.setIoClient(1);
			logUserIo.setOutTime(new Date());
			logUserIo.setOutReason(4);
			logUserIo.setIoState(false);

			try {
				logProxy.addLogUserIo(logUserIo);

			} catch (Exception e) {
				request.setAttribute("error", "无法创建会话，T6用户登录失败。");
			}
			throw new Exception(msg);

		}

		return returnUrl;
	}

	/**
	 * Logs on through parameter "i", a Base64 text of the form "account|milliseconds". A missing,
	 * unparsable or stale token forwards to "logonFailed" with a message; a valid one is handed to
	 * t6LoginHandler.
	 */
	public ActionForward T6Logon(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		String returnUrl = "logonFailed";
		String encodedParam = request.getParameter("i");
		if (StringUtils.isBlank(encodedParam)) {
			request.setAttribute("error", "T6用户登陆参数丢失。");
			return mapping.findForward(returnUrl);
		}

		String param = null;
		String[] params = null;
		String t6Account = null;
		long minute = 0;
		try {

			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet
			// instead of failing; the bytes are read in the platform default charset.
			param = new String(Base64.getMimeDecoder().decode(encodedParam));
			// StringUtils.split merges adjacent separators and drops empty parts, so there must be
			// exactly two non-empty parts; a second part that is not a number fails parseLong and
			// gives the parameter error.
			params = StringUtils.split(param, "|");
			if (null == params || params.length != 2) {
				throw new Exception();
			}
			t6Account = params[0];
			long logonTime = Long.parseLong(params[1]);
			long currTime = new Date().getTime();
			long timeDifference = currTime - logonTime;
			// Integer division truncates: a difference of 359999 ms gives 5 minutes and passes,
			// 360000 ms gives 6 and times out. Math.abs below applies the same limit to timestamps
			// in the future.
			minute = timeDifference / 1000 / 60;
		} catch (Exception e) {
			request.setAttribute("error", "T6用户登陆参数错误。");
			return mapping.findForward(returnUrl);
		}

		// 登陆超时
		if (Math.abs(minute) > 5) {

			request.setAttribute("error", "T6用户登陆超时。");
		} // 执行登陆
		else {

			HrProxy hrProxy = new HrProxy();
			try {
				HrUserT6 hrUserT6 = null;
				// An unknown T6 account leaves "logonFailed" and asks the user to log on by hand.
				hrUserT6 = hrProxy.getHrUserT6ByAccount(t6Account);
				if (null != hrUserT6) {

					returnUrl = t6LoginHandler(hrUserT6, request, response);
				} else {
					request.setAttribute("error",
							"未发现与该T6用户关联的账户,请手动登陆。");
				}

			} catch (Exception e) {
				// Any exception from t6LoginHandler forces "logonFailed"; the error attribute set
				// there before the throw is kept for the page.
				returnUrl = "logonFailed";
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * Form-based logon: it checks the credentials with checkLogon only, with no registration or
	 * trial checks. It puts the menus, HrUserExt and T6 user on the request and forwards to
	 * "logonSuccess", "firstlogon" or "logonFailed".
	 */
	public ActionForward e3logon(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String account = request.getParameter("account");
		String password = request.getParameter("password");
		String isWap = request.getParameter("isWap");
		String returnUrl = "error";
		LogonProxy proxy = new LogonProxy();
		LogProxy logProxy = new LogProxy();
		LogUserIo logUserIo = new LogUserIo();
		// Overwritten so that admin and any lookup failure below end on "logonSuccess".
		returnUrl = "logonSuccess";
		try {
			AccountBase accountBase = proxy.checkLogon(account, password);
			if (accountBase != null) {
				SessionManager sessionManager = E3Server.getInstance()
						.getSessionManager();
				// 用户登录
				String ioId = UUID.randomUUID().toString();
				UserSession userSession = new UserSession();
				userSession.setLogonIp(request.getRemoteAddr());
				userSession.setLogonTime(new Date());
				userSession.setSession(newSession(request));
				userSession.setLastAction(new Date().getTime());
				userSession.setAliveTime(userSession.getLastAction());
				userSession.setAccount(account);
				userSession.setIsWap(StringUtils.equalsIgnoreCase(isWap,
						"true"));
				userSession.setUserId(accountBase.getUserId());

				userSession.setIoId(ioId);
				// 给session中写值
				request.getSession(true).setAttribute("userId",
						accountBase.getUserId());
				// 设置日志登陆信息
				logUserIo.setFid(ioId);
				logUserIo.setInTime(new Date());
				logUserIo.setIp(request.getRemoteAddr());
				logUserIo.setAccount(accountBase.getAccount());
				logUserIo.setUserId(accountBase.getUserId());
				logUserIo.setIoClient(1);
				// A refused registration gives "logonFailed", the user-count message, out reason 3
				// and a failed log row.
				if (!sessionManager.addHttpUserSession(userSession, request)) {
					returnUrl = "logonFailed";
					request.setAttribute("error", "用户登录数量已超过注册数量，登录失败。");

					logUserIo.setOutTime(new Date());
					logUserIo.setOutReason(3);
					logUserIo.setIoState(false);
					OperateLogManager.addOperation(accountBase.getUserId(),
							"登录平台", false, 1);
				} else {
					// Read after registration succeeds, because the menus come from the newly
					// registered UserSession.
					List<Menu> rootMenus = E3Server.getInstance()
							.getSessionManager().getSession(
									request.getSession()).getUserConfig()
							.getMenu().getChildrenMenu();
					HrUserExt hrUserExt = new HrUserExt();
					UserSetProxy userSetProxy = new UserSetProxy();

					// Same first-logon rule as the ajax logon: a missing row or a set isfirst flag
					// means "firstlogon".
					if(!accountBase.getUserId().equals("admin")) {
						try {
							hrUserExt = userSetProxy.getHrUserExtById(accountBase.getUserId());
							if (hrUserExt == null)
								returnUrl = "firstlogon";
							else if (hrUserExt.isIsfirst())
								returnUrl = "firstlogon";
							else {
								returnUrl = "logonSuccess";
							}
						} catch (Exception e) {
							e.printStackTrace(LogUtil.getErrorStream(log));
						}
					}


					HrUserT6 hrUserT6 = new HrUserT6();
					HrProxy hrproxy = new HrProxy();
					List<T6Param> t6Param = userSetProxy.getT6Param();
					// When getT6Param returns null, the hrUserT6 attribute stays the new, empty
					// object instead of null.
					if (t6Param != null) {
						hrUserT6 = hrproxy.getHrUserT6ById(accountBase
								.getUserId());
					}

					request.setAttribute("hrUserExt", hrUserExt);
					request.setAttribute("hrUserT6", hrUserT6);
					request.setAttribute("rootMenus", rootMenus);

					logUserIo.setIoState(true);
					OperateLogManager.addOperation(accountBase.getUserId(),
							"登录平台", true, 1);
				}
			} else {
				// Wrong credentials: the row has a fresh id, the typed account, out reason 4, and
				// the page gets "logonFailed".
				logUserIo.setFid(UUID.randomUUID().toString());
				logUserIo.setInTime(new Date());
				logUserIo.setIp(request.getRemoteAddr());
				logUserIo.setAccount(account);
				logUserIo.setIoClient(1);
				logUserIo.setOutTime(new Date());
				logUserIo.setOutReason(4);
				logUserIo.setIoState(false);
				request.setAttribute("error", "用户名或密码错误，请重新登录");
				returnUrl = "logonFailed";
			}

			// One visit log row per attempt that reaches this line; an earlier exception skips it
			// and shows the generic error.
			logProxy.addLogUserIo(logUserIo);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			request.setAttribute("error", "登录发生错误，请重新登录。");
			returnUrl = "logonFailed";
		}

		return mapping.findForward(returnUrl);
	}

	/**
	 * Non-ajax version of finishing a first logon: it clears and saves the isfirst flag and sets
	 * only the menus and HrUserExt attributes before forwarding to "logonSuccess".
	 */
	public ActionForward firstLogon(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		returnUrl = "logonSuccess";

		try {
			List<Menu> rootMenus = E3Server.getInstance().getSessionManager()
					.getSession(request.getSession()).getUserConfig().getMenu()
					.getChildrenMenu();
			HrUserExt hrUserExt = new HrUserExt();
			String userId = E3Server.getInstance().getSessionManager()
					.getSession(request.getSession()).getUserId();
			UserSetProxy userSetProxy = new UserSetProxy();
			try {
				hrUserExt = userSetProxy.getHrUserExtById(userId);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

			if (hrUserExt == null)
				hrUserExt = new HrUserExt();
			// A null fid marks a row that was never stored, either new or left empty by a failed
			// lookup; it gets a random fid and the session's user id. A stored row only has its
			// flag cleared.
			if (hrUserExt.getFid() == null) {
				hrUserExt.setFid(UUID.randomUUID().toString());
				hrUserExt.setUserId(userId);
				hrUserExt.setIsfirst(false);
			} else {
				hrUserExt.setIsfirst(false);
			}
			userSetProxy.saveHrUserExt(hrUserExt);

			request.setAttribute("hrUserExt", hrUserExt);
			request.setAttribute("rootMenus", rootMenus);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			request.setAttribute("error", "登录发生错误，请重新登录。");
			returnUrl = "logonFailed";
		}

		return mapping.findForward(returnUrl);
	}

	/**
	 * Unlocks a locked screen. The account comes from the current UserSession and only the
	 * password comes from the request, checked with the same registration rules as the ajax logon.
	 * The session is kept: success only writes the success reply and refreshes the user's active
	 * time.
	 */
	public ActionForward reLogon(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String account = E3Server.getInstance().getSessionManager().getSession(
				request.getSession()).getAccount();
		String password = request.getParameter("password");
		boolean userState = false;
		LogonProxy proxy = new LogonProxy();
		try {
			AccountBase accountBase = null;
			if (StringUtils.equalsIgnoreCase(ServerConfig.REG_MODE, "e3")) {
				// 验证注册信息
				Register register = E3Server.getInstance().getRegister();
				if (register.checked()) {
					accountBase = proxy.checkLogon(account, password);
				} else if (register.checkTimeLimit()) {
					// 用户是否启用
					accountBase = proxy.checkLogonByTrial(account, password);
					// Unlike the ajax logon, the admin exemption here ignores case.
					if (!StringUtils.equalsIgnoreCase(account, "admin")) {
						try {
							userState = HrCache.getInstance().getUser(
									accountBase.getUserId()).getState();
						} catch (Exception e) {
							userState = false;
						}
						if (!userState) {
							accountBase = null;
						}
					}
				} else {
					ResponseUtil.write(response, "已超过试用期，登录失败。");
					return null;
				}
			} else {
				accountBase = proxy.checkLogon(account, password);
			}

			if (accountBase != null) {
				OperateLogManager.addOperation(accountBase.getUserId(),
						"解除屏幕锁定，重新登录", true, 1);
				ResponseUtil.writeSuccess(response);
				E3Server.getInstance().getSessionManager().setUserActiveTime(
						request);
			} else {
				// The failed unlock is logged through the request, since there may be no checked
				// account to name.
				OperateLogManager.addOperation(request, "解除屏幕锁定，重新登录",
						false, 1);
				ResponseUtil.writeFailed(response);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * Refreshes the alive time of the current UserSession and the manager's activity time. The
	 * reply reflects the lock flag: success when needProtected is set, failed when it is not or
	 * when the request has no registered session.
	 */
	public ActionForward keepalive(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		UserSession session = E3Server.getInstance().getSessionManager()
				.getSession(request.getSession());
		if (session == null) {
			ResponseUtil.writeFailed(response);
			return null;
		}
		session.setAliveTime(new Date().getTime());
		try {
			E3Server.getInstance().getSessionManager().setUserActiveTime(
					request);
		} catch (Exception e) {
			// A failing activity update is only logged; the alive time above is already set and
			// the reply still goes out.
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		if (session.isNeedProtected()) {
			ResponseUtil.writeSuccess(response);
		} else {
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	public ActionForward lockScreen(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		UserSession session = E3Server.getInstance().getSessionManager()
				.getSession(request.getSession());
		// Marks the session locked, so keepalive replies with success until the flag is cleared;
		// the request must belong to a registered session.
		session.setNeedProtected(true);
		ResponseUtil.writeSuccess(response);
		return null;
	}

	public ActionForward waplogon(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Writes nothing and returns null, so the response body stays empty.
		return null;
	}

	/**
	 * Shows one page of the operation log, 20 rows per page, with filters on name, time range and
	 * type. The default sort is operateTime descending.
	 */
	public ActionForward showHandLog(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";

		// 持续参数
		RequestUtil.findPresistParam(request);
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		request.getParameter("___isExpand");
		String startTime = request.getParameter("___startTime");
		String endTime = request.getParameter("___endTime");
		String handType = request.getParameter("___handType");

		// 排序参数
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");

		// 分页参数
		String page = request.getParameter("page");

		List handLogList = new ArrayList();
		LogProxy logProxy = new LogProxy();

		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sortName = "operateTime";
			sortType = "desc";
			sort.setSortName("operateTime");
			sort.setSortType("desc");
		}
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			// Page numbers start at 1: page "3" gives startRow (3 - 1) * 20 = 40, and no page
			// parameter gives 0.
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			// The full filtered list is fetched first to get the total. For a userName sort that
			// full list is used, because names are filled in from HrCache below; other sorts fetch
			// just the page from getHandLog.
			handLogList = logProxy.getAllHandLog(searchName, startTime, endTime,
					handType);
			int resultCount = handLogList.size();
			// The instance is not stored; its constructor is given the request, the row total and
			// the page.
			new PaginationInfo(request, resultCount, page);
			List<LogUserOperate> resultList = new ArrayList<LogUserOperate>();
			if (StringUtils.equals(sortName, "userName")) {
				resultList = handLogList;
			} else {
				resultList = logProxy.getHandLog(startRow, sortName, sortType,
						searchName, startTime, endTime, handType);
			}
			BeanWrapper beanWrapper = new BeanWrapper();
			beanWrapper.addStringProperty("fid");
			beanWrapper.addStringProperty("userName");
			beanWrapper.addDateProperty("operateTime");
			beanWrapper.addStringProperty("handType");
			beanWrapper.addStringProperty("operateState");
			beanWrapper.addStringProperty("operateDes");
			beanWrapper.addStringProperty("ip");
			List _resuList = new ArrayList();
			for (LogUserOperate logUserIo : resultList) {
				Bean bean = beanWrapper.getBean("userIo");
				bean.setString("fid", logUserIo.getFid());
				// Rows for admin show "admin"; every other row takes the full name of the HrCache
				// user with that id.
				String userName = StringUtils.equals(logUserIo.getUserId(),
						"admin") ? "admin" : HrCache.getInstance()
						.getUser(logUserIo.getUserId()).getFname();
				bean.setString("userName", userName);
				bean.setDate("operateTime", logUserIo.getOperateTime());
				bean.setString("handType", handType(logUserIo.getFtype()));
				bean.setString("operateState", String.valueOf(logUserIo
						.getOperateState()));
				bean.setString("operateDes", logUserIo.getOperateDes());
				bean.setString("ip", logUserIo.getIp());
				_resuList.add(bean.getEntity());
			}

			// Names exist only after mapping, so a userName sort is done in memory here, and
			// Sort.sort also cuts out 20 rows from startRow.
			if (StringUtils.equalsIgnoreCase(sortName, "userName")) {
				_resuList = Sort.sort(_resuList, sort.getSortName(), sort
						.getSortType(), startRow, 20);
			}

			request.setAttribute("userLogs", _resuList);
			returnUrl = "handLog";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * Turns an operation type code into its label: 1 logon, 2 organization and staff, 3 account, 4
	 * announcement, and any other value "other". Null gives an empty string.
	 */
	private String handType(Integer ftype) {

		String type = "";

		if (null == ftype) {
			return type;
		}

		switch (ftype) {

		case 1:
			type = "登录操作";
			break;
		case 2:
			type = "组织人员操作";
			break;
		case 3:
			type = "账号操作";
			break;
		case 4:
			type = "公告操作";
			break;
		default:
			type = "其他操作";
		}

		return type;
	}

	/**
	 * Shows one page of the visit (logon and logoff) log, 20 rows per page, filtered by name and
	 * time range. The total comes from a count query and the page rows from searchVisitLog; the
	 * default sort is inTime descending.
	 */
	public ActionForward showVisitLog(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";

		// 持续参数
		RequestUtil.findPresistParam(request);
		request.getParameter("___isExport");
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String startTime = request.getParameter("___startTime");
		String endTime = request.getParameter("___endTime");

		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");

		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sortName = "inTime";
			sortType = "desc";
			sort.setSortName("inTime");
			sort.setSortType("desc");
		}
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}

		LogProxy logProxy = new LogProxy();
		try {

			int resultCount = logProxy.searchVisitLogCount(searchName,
					startTime, endTime);

			new PaginationInfo(request, resultCount, page);
			List<LogUserIo> resultList = new ArrayList<LogUserIo>();
			resultList = logProxy.searchVisitLog(searchName, startTime, endTime,
					startRow, sortName, sortType);

			BeanWrapper beanWrapper = new BeanWrapper();
			beanWrapper.addStringProperty("fid");
			beanWrapper.addStringProperty("userName");
			beanWrapper.addStringProperty("account");
			beanWrapper.addStringProperty("ioClient");
			beanWrapper.addStringProperty("ip");
			beanWrapper.addDateProperty("inTime");
			beanWrapper.addDateProperty("outTime");
			beanWrapper.addStringProperty("outReason");
			List _resultList = new ArrayList();
			for (LogUserIo logUserIo : resultList) {
				Bean bean = beanWrapper.getBean("userIo");
				bean.setString("fid", logUserIo.getFid());
				// Rows without a user id, such as failed logons recorded with only the typed
				// account, skip the cache lookup. Their name falls back to the account, as it also
				// does when the cache has no such user.
				HrUser logUser = StringUtils.isBlank(logUserIo.getUserId()) ? null
						: HrCache.getInstance().getUser(logUserIo.getUserId());
				String userName = StringUtils.equals(logUserIo.getUserId(),
						"admin") ? "admin" : logUser != null ? logUser
						.getFname() : logUserIo.getAccount();
				bean.setString("userName", userName);

				bean.setString("account", logUserIo.getAccount());
				bean.setString("ioClient", String.valueOf(logUserIo
						.getIoClient()));
				bean.setString("ip", logUserIo.getIp());
				bean.setDate("inTime", logUserIo.getInTime());
				bean.setDate("outTime", logUserIo.getOutTime());
				bean.setString("outReason", String.valueOf(logUserIo
						.getOutReason()));

				_resultList.add(bean.getEntity());
			}

			// User names come from HrCache, so a userName sort is applied in memory to the mapped
			// rows.
			if (StringUtils.equalsIgnoreCase(sortName, "userName")) {
				_resultList = Sort.sort(_resultList, sortName, sort
						.getSortType(), startRow, 20);
			}

			// The time filters are put back on the request next to the rows for the page to show.
			request.setAttribute("startTime", startTime);
			request.setAttribute("endTime", endTime);
			request.setAttribute("userLogs", _resultList);
			returnUrl = "visitLog";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	public ActionForward showVisitHistoryLog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Only forwards to the "showVisitHistoryLog" mapping; nothing is loaded here.
		String returnUrl = "error";
		returnUrl = "showVisitHistoryLog";
		return mapping.findForward(returnUrl);
	}

	public ActionForward showOperateHistoryLog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Only forwards to the "showOperateHistoryLog" mapping; nothing is loaded here.
		String returnUrl = "error";
		returnUrl = "showOperateHistoryLog";
		return mapping.findForward(returnUrl);
	}



	/**
	 * Prepares the home page for the current user. hasSelfIndex is "1" only when the user's stored
	 * LayoutBase has a non-empty portal XML, which is passed on as userLastSavedIndexHtml.
	 * Otherwise the values stay "0" and empty. The method always forwards to "index".
	 */
	public ActionForward index(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String userid = E3Server.getInstance().getSessionManager().getSession(
				request.getSession()).getUserId();
		request.setAttribute("userid", userid);

		// 模板地址
		LayoutSetProxy layoutSetProxy = new LayoutSetProxy();
		String userLastSavedIndexHtml = "";
		String hasSelfIndex = "0";

		try {
			LayoutBase layoutBase = layoutSetProxy.getLayoutBase(userid);
			if (null != layoutBase) {
				userLastSavedIndexHtml = layoutBase.getPortalXml();
				if (StringUtils.isNotEmpty(userLastSavedIndexHtml)) {
					hasSelfIndex = "1";
				}
			}
		} catch (Exception e) {
			// Unlike the other handlers, this one prints the stack trace to standard error, not to
			// the logger's error stream.
			e.printStackTrace();
		}

		request.setAttribute("hasSelfIndex", hasSelfIndex);
		request.setAttribute("userLastSavedIndexHtml", userLastSavedIndexHtml);

		return mapping.findForward("index");
	}

	/**
	 * Removes the current user's session through SessionManager.deleteUserSession. Any failure,
	 * including a request with no registered session, is logged, and the user always lands on the
	 * "logonFailed" forward.
	 */
	public ActionForward logout(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			String userid = E3Server.getInstance().getSessionManager()
					.getSession(request.getSession()).getUserId();
			E3Server.getInstance().getSessionManager().deleteUserSession(
					userid, 0);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward("logonFailed");
	}
}
