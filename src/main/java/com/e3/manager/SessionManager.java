/*
 * Holds logged-in users in a concurrent map keyed by user id. It also starts a SessionMonitor on a
 * single-thread scheduler that runs immediately, then again 60 seconds after each previous run
 * ends. addHttpUserSession checks the registration limits, builds the user's config, attaches the
 * detected browser and stores the session. deleteUserSession records the logout, removes the entry
 * and clears the HTTP session's userId. setUserActiveTime separates keep-alive polls from real
 * user actions, and shutDown stops the scheduler.
 */
package com.e3.manager;

import com.e3.E3Server;
import com.e3.httpbrowser.Http360Browser;
import com.e3.httpbrowser.Http360EEBrowser;
import com.e3.httpbrowser.HttpBrowser;
import com.e3.httpbrowser.HttpIe7Browser;
import com.e3.httpbrowser.HttpIe8Browser;
import com.e3.httpbrowser.HttpIe9Browser;
import com.e3.manager.monitor.SessionMonitor;
import com.e3.model.hr.HrCache;
import com.e3.model.manager.LogProxy;
import com.e3.model.manager.UserConfigProxy;
import com.e3.pubsub.UserConfig;
import com.e3.pubsub.UserSession;
import com.e3.regist.Register;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * session 管理类
 * 负责用户登录，退出登录和登录session的检查控制
 * */
public class SessionManager {
	private static final Log log = LogFactory.getLog(SessionManager.class);
	private Map<String, UserSession> sessionMap;
	// 定时监控线程
	private SessionMonitor sessionMonitor;
	// 管理监控线程的executor对象
	private static ScheduledExecutorService excutor;

	/**
	 * Each construction reassigns the static executor, so shutDown stops the executor of the most
	 * recently created instance.
	 */
	public SessionManager() {
		sessionMap = new ConcurrentHashMap<String, UserSession>();
		sessionMonitor = new SessionMonitor(this);
		// 轮询调度池大小为1
		excutor = new ScheduledThreadPoolExecutor(1);
		// 由系统调度，每60s执行一次
		excutor.scheduleWithFixedDelay(sessionMonitor, 0, 60, TimeUnit.SECONDS);
	}

	/*
	 * 检查注册限制，根据用户取得功能配置，根据HttpServletRequest请求取得浏览器信息，
	 * 并将用户session加入缓存；超出注册限制时返回false
	 */
	public boolean addHttpUserSession(UserSession userSession, HttpServletRequest request) throws Exception {
		Register register = E3Server.getInstance().getRegister();
		// When canUsed is true only the session-count limit is checked, otherwise only the time
		// limit. A failed check returns false before any session state changes.
		if (register.canUsed()) {
			if (!register.checkSessionsLimit()) {
				return false;
			}
		} else {
			if (!register.checkTimeLimit()) {
				return false;
			}
		}
		HttpBrowser browser = checkHttpBrowser(request);
		UserConfig userConfig = new UserConfig();
		{
			// The match ignores case, so "ADMIN" also gets topic 1 and the root menu instead of a
			// stored config.
			if (StringUtils.equalsIgnoreCase(userSession.getUserId(), "admin")) {
				userConfig.setTopic(1);
				userConfig.setMenu(E3Server.getInstance().getMenuManager().getRootMenu());
			} else {
				UserConfigProxy configProxy = new UserConfigProxy();
				userConfig = configProxy.getUserConfig(userSession.getUserId());
			}
			userConfig.setBrowser(browser);
		}
		userSession.setUserConfig(userConfig);
		// A second logon with the same user id replaces the earlier entry.
		sessionMap.put(userSession.getUserId(), userSession);
		return true;
	}

	/*
	 * 根据userAgent判断不同的浏览器
	 */

	public static HttpBrowser checkHttpBrowser(HttpServletRequest request) {
		// Kept when no marker matches, including a null user-agent, since StringUtils returns
		// false for null. The checks run in the order 7.0, 8.0, 9.0 and then the
		// Chrome/Safari/360EE case, and the first match wins. Example: a user-agent with "MSIE
		// 8.0" and "360SE" yields Http360Browser with default_ie8.css.
		HttpBrowser browser = new HttpIe8Browser();
		String userAgent = request.getHeader("user-agent");
		log.debug("userAgent : " + userAgent);
		// a.根据userAgent可知,ie版本为7.0
		if (StringUtils.containsIgnoreCase(userAgent, "MSIE 7.0")) {
			// b.如果是360浏览器或360美化版
			if (StringUtils.containsIgnoreCase(userAgent, "360SE") || StringUtils.containsIgnoreCase(userAgent, "360EE")) {
				browser = new Http360Browser();
				browser.addCssPath("images/skin/default/default_ie7.css");
			} else {
				browser = new HttpIe7Browser();
			}
		}
		// a.根据userAgent可知,ie版本为8.0
		else if (StringUtils.containsIgnoreCase(userAgent, "MSIE 8.0")) {
			// b.如果是360浏览器或360美化版
			if (StringUtils.containsIgnoreCase(userAgent, "360SE") || StringUtils.containsIgnoreCase(userAgent, "360EE")) {
				browser = new Http360Browser();
				browser.addCssPath("images/skin/default/default_ie8.css");
			} else {
				browser = new HttpIe8Browser();
			}
		}
		// a.根据userAgent可知,ie版本为9.0
		else if (StringUtils.containsIgnoreCase(userAgent, "MSIE 9.0")) {
			// b.如果是360浏览器或360美化版
			if (StringUtils.containsIgnoreCase(userAgent, "360SE") || StringUtils.containsIgnoreCase(userAgent, "360EE")) {
				browser = new Http360Browser();
				browser.addCssPath("images/skin/default/default_ie9.css");
			} else {
				browser = new HttpIe9Browser();
			}
		}
		// a.根据userAgent可知,chrome内核的360美化版
		else if (StringUtils.containsIgnoreCase(userAgent, "Chrome") && StringUtils.containsIgnoreCase(userAgent, "Safari")
				&& StringUtils.containsIgnoreCase(userAgent, "360EE")) {
			browser = new Http360EEBrowser();
			// 设置所使用css的路径
			browser.addCssPath("images/skin/default/default_ie8.css");
		}
		return browser;
	}

	/*
	 * 删除用户，（断开该用户链接）
	 * 需要记录，用户退出记录
	 * */
	public void deleteUserSession(String userId, int outReason) throws Exception {
		log.debug("准备从数据库中删除用户session:" + HrCache.getInstance().getUser(userId));
		UserSession userSession = sessionMap.get(userId);
		LogProxy logProxy = new LogProxy();
		// The logout is recorded before the entry is removed. The session must exist, since its io
		// id and HTTP session are read here.
		logProxy.logout(userSession.getIoId(), outReason);
		log.debug("准备从缓存中删除用户");
		sessionMap.remove(userId);
		// After this, getSession(HttpSession) returns null for this HTTP session.
		userSession.getSession().removeAttribute("userId");
		log.debug("用户删除成功");
		userSession = null;
	}

	public boolean hasOtherSession(String userId, HttpServletRequest request) {
		UserSession userSession = userId == null ? null : sessionMap.get(userId);
		if (userSession != null) {
			// Returns true only when an entry exists and its logon IP differs from the request's
			// remote address.
			if (!request.getRemoteAddr().equals(userSession.getLogonIp())) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	public boolean hasSession(String userId) {
		return userId != null && sessionMap.containsKey(userId);
	}

	public UserSession getSession(String userId) {
		return userId == null ? null : sessionMap.get(userId);
	}

	public UserSession getSession(HttpSession session) {
		String userId = (String) session.getAttribute("userId");
		return this.getSession(userId);
	}

	/*
	 * 更新上一次用户动作时间
	 * 区分心跳请求和用户动作
	 */
	public void setUserActiveTime(HttpServletRequest request) throws Exception {
		String userId = request.getSession().getAttribute("userId").toString();
		String op = request.getParameter("op");
		UserSession session = sessionMap.get(userId);
		if (session == null) {
			throw new Exception("未找到" + HrCache.getInstance().getUser(userId).getFname() + "的session.");
		}
		log.debug("uri:" + request.getRequestURI());
		log.debug("op : " + op);
		// Any op containing "keepalive" only refreshes the alive time. "getCurAttention", in any
		// case, changes nothing. Every other op, including null, clears needProtected and updates
		// the last action time.
		if (StringUtils.contains(op, "keepalive")) {
			session.setAliveTime(new Date().getTime());
			log.debug(session.getUserName() + "用户的自动存活联系：" + new Date());
		} else if (!StringUtils.equalsIgnoreCase(op, "getCurAttention")) {
			log.debug(session.getUserName() + "用户的动作联系：" + new Date());
			session.setNeedProtected(false);
			session.setLastAction(new Date().getTime());
		}
	}

	// 获取当前在线人数
	public int getOnlineCount() {
		return sessionMap.size();
	}

	// 获取所有session列表
	public Collection<UserSession> getAllSession() {
		// Live view of the map, so later logons and removals show up in it.
		return sessionMap.values();
	}

	// 获取所有session id的列表
	public Collection<String> getAllSessionIds() {
		return sessionMap.keySet();
	}

	// 关闭用户session监控
	public static void shutDown() {
		excutor.shutdown();
	}

}
