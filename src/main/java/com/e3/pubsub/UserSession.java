/*
 * Holds one logged-on user's state as plain fields that the caller sets: his ids, where and when
 * he logged on, the servlet session, activity times, the I/O id, the lock flag and his UserConfig.
 * Only getUserName works anything out, and it looks the name up in HrCache on every call instead
 * of storing it.
 */
package com.e3.pubsub;

import com.e3.model.hr.HrCache;
import com.e3.orm.e3.HrUser;

import java.util.Date;

import javax.servlet.http.HttpSession;

/**
 * A logged-on user, kept by SessionManager under his id: where and when he logged on, his last
 * action and keepalive (ms), whether his screen is locked (needProtected), and his UserConfig.
 */
public class UserSession {

	private String userId;

	private String account;

	private String logonIp;

	private Date logonTime;

	private HttpSession session;

	private long lastAction;

	private long aliveTime;

	private boolean isWap;

	private String ioId;

	/**
	 * When true, the user's screen counts as locked. Nothing here clears it; only
	 * setNeedProtected(false) does.
	 */
	private boolean needProtected;

	private UserConfig userConfig;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The user's name, from HrCache.
	 */
	public String getUserName() {
		// Because the name is looked up on every call, a name changed in HrCache shows at once. An
		// id that HrCache does not know (getUser gives null) is shown as the id itself.
		HrUser user = HrCache.getInstance().getUser(userId);
		return user == null ? userId : user.getFname();
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getLogonIp() {
		return logonIp;
	}

	public void setLogonIp(String logonIp) {
		this.logonIp = logonIp;
	}

	public void setLogonTime(Date logonTime) {
		this.logonTime = logonTime;
	}

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	public long getLastAction() {
		return lastAction;
	}

	public void setLastAction(long lastAction) {
		this.lastAction = lastAction;
	}

	public long getAliveTime() {
		return aliveTime;
	}

	public void setAliveTime(long aliveTime) {
		this.aliveTime = aliveTime;
	}

	public void setIsWap(boolean isWap) {
		this.isWap = isWap;
	}

	public String getIoId() {
		return ioId;
	}

	public void setIoId(String ioId) {
		this.ioId = ioId;
	}

	public boolean isNeedProtected() {
		return needProtected;
	}

	public void setNeedProtected(boolean needProtected) {
		this.needProtected = needProtected;
	}

	public UserConfig getUserConfig() {
		return userConfig;
	}

	public void setUserConfig(UserConfig userConfig) {
		this.userConfig = userConfig;
	}
}
