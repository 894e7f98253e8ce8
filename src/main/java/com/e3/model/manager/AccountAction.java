/*
 * Serves the Struts dispatch requests behind the account and permission-group admin screens. Page
 * actions load data through AccountProxy and LogProxy, turn each row into a DynaBean through a
 * BeanWrapper, set request attributes and forward to a named mapping, or to "error" when the try
 * block fails. AJAX-style actions write a marker, a message or JSON through ResponseUtil and
 * return null, so Struts performs no forward. Most actions that change data record an entry
 * through OperateLogManager with a success flag. In "e3" registration mode, several actions ask
 * the server's Register before they enable clients or accounts.
 */
package com.e3.model.manager;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.AuthorGroup;
import com.e3.orm.e3.AuthorGroupMoudle;
import com.e3.orm.e3.AuthorGroupUser;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.LogUserIo;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Menu;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.regist.Register;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.EncodeUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * 账号与权限组管理
 */
public class AccountAction extends DispatchAction {

	/**
	 * Exception stack traces from every action are written into this logger through
	 * LogUtil.getErrorStream.
	 */
	private static final Log log = LogFactory.getLog(AccountAction.class);

	/**
	 * 账号管理列表页面
	 */
	public ActionForward showAccountAuthorize(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Stays "error" unless every step of the try block completes, so any exception forwards to
		// the error mapping.
		String returnUrl = "error";

		// Both maps are keyed by the account's userId, which is how the loop below reads them.
		Map<String, LogUserIo> logUserIos = new HashMap<String, LogUserIo>();
		Map<String, Integer> logonCountMap = new HashMap<String, Integer>();
		List<AuthorGroup> authorList = new ArrayList<AuthorGroup>();
		// 排序相关信息
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		// 分页相关信息
		String page = request.getParameter("page");
		// Rows are paged 20 at a time: page "3" gives startRow (3 - 1) * 20 = 40, and a blank page
		// gives row 0. A non-numeric page throws NumberFormatException here, before the try block.
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			AccountProxy accountProxy = new AccountProxy();
			LogProxy logProxy = new LogProxy();
			int resultCount = 0;

			// The total account count drives pagination whatever the sort key is.
			resultCount = accountProxy.getAccoutCount();

			// The PaginationInfo is built only for its effect on the request; the reference is not
			// kept.
			new PaginationInfo(request, resultCount, page);
			Sort sort = new Sort(request);

			// When no sortName is given, the list is sorted by account name in ascending order.
			if (StringUtils.isNotBlank(sortName)) {
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			} else {
				sort.setSortName("userAccount");
				sort.setSortType("asc");
			}

			int mobileCount = accountProxy.getMobileAuthorizeCount();
			int sparkCount = accountProxy.getSparkAuthorizeCount();

			List<AccountBase> accounts = new ArrayList<AccountBase>();

			// The proxy handles three sort keys and returns only the page that starts at startRow;
			// "userAccount" is passed to it as the column name "account". Any other key loads
			// every account, and the page is cut out in memory after the beans are built.
			if (StringUtils.equalsIgnoreCase(sort.getSortName(), "userAccount")) {
				accounts = accountProxy.getAccountList(startRow, "account",
						sort.getSortType());
			} else if (StringUtils.equalsIgnoreCase(sort.getSortName(),
					"useMobile")) {
				accounts = accountProxy.getAccountList(startRow, "useMobile",
						sort.getSortType());
			} else if (StringUtils.equalsIgnoreCase(sort.getSortName(),
					"useSpark")) {
				accounts = accountProxy.getAccountList(startRow, "useSpark",
						sort.getSortType());
			} else {
				accounts = accountProxy.getAllAccountList();
			}

			// Last-logon records and logon counts are fetched once for the whole list, not once
			// per row.
			logUserIos = logProxy.getAllAccountLastLogon(accounts);
			logonCountMap = logProxy.getAllAccountLogonCount(accounts);

			// The property names declared here must match the setX calls in the loop below.
			BeanWrapper beanWrapper = new BeanWrapper();

			beanWrapper.addStringProperty("fid");
			beanWrapper.addStringProperty("account");
			beanWrapper.addDateProperty("logonTime");
			beanWrapper.addIntegerProperty("logonCount");
			beanWrapper.addIntegerProperty("state");
			beanWrapper.addStringProperty("userName");
			beanWrapper.addBooleanProperty("useMobile");
			beanWrapper.addBooleanProperty("useSpark");

			List<DynaBean> _accounts = new ArrayList<DynaBean>();

			for (AccountBase account : accounts) {
				// The wrapper builds a fresh bean for each account, and getEntity adds it to the
				// list the page reads.
				Bean _account = beanWrapper.getBean("account");

				_account.setString("fid", account.getFid());
				_account.setString("account", account.getAccount());
				_account.setInteger("state", account.getState());
				// logonTime is left null when the account has no last-logon record.
				_account
						.setDate(
								"logonTime",
								logUserIos.get(account.getUserId()) == null ? null
										: logUserIos.get(account.getUserId())
												.getInTime());
				// The Integer from the map goes in unchanged, so an account with no logon entry
				// gets a null count.
				_account
						.setInteger("logonCount", logonCountMap.get(account
								.getUserId()));

				// The account whose fid is "admin" gets a fixed display name and skips the HR
				// lookup. Every other account relies on HrCache returning a user for its userId.
				if ("admin".equals(account.getFid())) {
					_account.setString("userName", "admin");
				} else {
					_account.setString("userName", 
						HrCache.getInstance().getUser(account.getUserId()).getFname());
				}
				_account.setBoolean("useMobile", account.getUseMobile());
				_account.setBoolean("useSpark", account.getUseSpark());

				_accounts.add(_account.getEntity());
			}

			// Sort keys the proxy did not handle are sorted here over the full list. Sort.sort
			// also receives startRow and 20, so page 2 keeps the 20 rows that start at row 20.
			if (!StringUtils.equalsIgnoreCase(sort.getSortName(), "userAccount")
					&& !StringUtils.equalsIgnoreCase(sort.getSortName(),
							"useMobile")
					&& !StringUtils.equalsIgnoreCase(sort.getSortName(),
							"useSpark")) {
				_accounts = Sort.sort(_accounts, sort.getSortName(), sort
						.getSortType(), startRow, 20);
			}

			// Starts as true and is cleared only in "e3" mode when the Register reports that it is
			// not checked.
			boolean isRegister = true;

			if (ServerConfig.REG_MODE.toLowerCase().equals("e3")) {
				Register register = E3Server.getInstance().getRegister();

				if (!register.checked()) {
					isRegister = false;
				}
			}

			request.setAttribute("isRegister", isRegister);
			request.setAttribute("accounts", _accounts);
			// "page" is set to the constant 5 whatever page was requested.
			request.setAttribute("page", 5);
			
			// The permission-group list is loaded for the same page.
			authorList = accountProxy.getAllAccountGroup();
			request.setAttribute("accountgroup", authorList);
			request.setAttribute("accountCount", resultCount);
			request.setAttribute("mobileCount", mobileCount);
			request.setAttribute("sparkCount", sparkCount);
			// The success forward is set only after every attribute is in place.
			returnUrl = "showAccountAuthorize";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(returnUrl);
	}

	/**
	 * 修改可使用移动端
	 */
	public ActionForward updateUseMobile(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Any updateStatus other than "forbidden", compared case-insensitively, means grant. A
		// missing parameter also counts as grant.
		String fid = request.getParameter("fid");
		String updateStatus = request.getParameter("updateStatus");
		AccountProxy proxy = new AccountProxy();
		AccountBase account = null;

		try {
			// In "e3" mode an unchecked registration replies "e3NoRegister" before the account is
			// loaded.
			if (ServerConfig.REG_MODE.toLowerCase().equals("e3")) {
				Register register = E3Server.getInstance().getRegister();

				if (!register.checked()) {
					ResponseUtil.write(response, "e3NoRegister");

					return null;
				}
			}

			// The account is loaded before the branch so that every log message can name it.
			account = proxy.getAccount(fid);

			if (!StringUtils.equalsIgnoreCase(updateStatus, "forbidden")) {
				// A grant is refused when the Register's mobile limit check fails. The refusal is
				// logged as a failed operation and the message text is written instead of the
				// success marker, with the account left unchanged.
				boolean permit = E3Server.getInstance().getRegister()
						.checkMobileLimit();

				if (!permit) {
					OperateLogManager
							.addOperation(
									request,
									"授权移动客户端，因授权已用完，授权失败，账号为："
											+ account.getAccount(), false,
									3);

					ResponseUtil.write(response, "移动客户端授权已用完，无法继续授权。");

					return null;
				} else {
					account.setUseMobile(true);

					OperateLogManager.addOperation(request, "授权移动客户端，账号为："
							+ account.getAccount(), true,
							3);
				}
			} else {
				// Revoking needs no limit check.
				OperateLogManager.addOperation(request, "取消移动客户端授权，账号为："
						+ account.getAccount(), true,
						3);

				account.setUseMobile(false);
			}

			// One update persists either the grant or the revoke.
			proxy.updateAccount(account);

			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));

			// If the exception came before the account loaded, the log names the raw fid instead.
			OperateLogManager.addOperation(request, "移动客户端授权失败，账号为："
					+ (account == null ? fid : account.getAccount()), false,
					3);

			ResponseUtil.writeFailed(response);
		}

		return null;
	}

	/**
	 * 修改可使用spark
	 */
	public ActionForward updateUseSpark(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Follows the same flow as updateUseMobile for the PC-client flag, using checkSparkLimit
		// and with no registration-mode check.
		String fid = request.getParameter("fid");
		String updateStatus = request.getParameter("updateStatus");
		AccountProxy proxy = new AccountProxy();
		AccountBase account = null;

		try {
			account = proxy.getAccount(fid);

			if (!StringUtils.equalsIgnoreCase(updateStatus, "forbidden")) {
				boolean permit = E3Server.getInstance().getRegister()
						.checkSparkLimit();

				if (!permit) {
					OperateLogManager
							.addOperation(
									request,
									"授权pc客户端，因授权已用完，授权失败，账号为："
											+ account.getAccount(), false,
									3);
					ResponseUtil.write(response, "pc客户端授权已用完，无法继续授权。");

					return null;
				} else {
					account.setUseSpark(true);

					OperateLogManager.addOperation(request, "授权pc客户端，账号为："
							+ account.getAccount(), true,
							3);
				}
			} else {
				OperateLogManager.addOperation(request, "取消pc客户端授权，账号为："
						+ account.getAccount(), true,
						3);

				account.setUseSpark(false);
			}

			// One update persists either the grant or the revoke.
			proxy.updateAccount(account);

			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// If the account never loaded, the raw fid is logged instead of the account name.
			OperateLogManager.addOperation(request, "授权pc客户端操作失败，账号为："
					+ (account == null ? fid : account.getAccount()), false,
					3);

			ResponseUtil.writeFailed(response);
		}

		return null;
	}

	/**
	 * 系统管理--账号列表
	 */
	public ActionForward showAccountList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Uses the same flow as showAccountAuthorize but without the client-authorization columns,
		// counts or registration flag.
		String returnUrl = "error";

		Map<String, LogUserIo> logUserIos = new HashMap<String, LogUserIo>();
		Map<String, Integer> logonCountMap = new HashMap<String, Integer>();
		List<AuthorGroup> authorList = new ArrayList<AuthorGroup>();
		// 排序相关信息
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		// 分页相关信息
		String page = request.getParameter("page");
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			// Uses the same 20-row paging: page "1" gives startRow 0.
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			AccountProxy accountProxy = new AccountProxy();
			LogProxy logProxy = new LogProxy();
			int resultCount = 0;
			resultCount = accountProxy.getAccoutCount();
			new PaginationInfo(request, resultCount, page);
			Sort sort = new Sort(request);
			if (StringUtils.isNotBlank(sortName)) {
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			} else {
				sort.setSortName("userAccount");
				sort.setSortType("asc");
			}
			List<AccountBase> accounts = new ArrayList<AccountBase>();
			// Only "userAccount" is paged by the proxy here; every other key loads all accounts.
			if (StringUtils.equalsIgnoreCase(sort.getSortName(), "userAccount")) {
				accounts = accountProxy.getAccountList(startRow, "account",
						sort.getSortType());
			} else {
				accounts = accountProxy.getAllAccountList();
			}
			logUserIos = logProxy.getAllAccountLastLogon(accounts);
			logonCountMap = logProxy.getAllAccountLogonCount(accounts);
			BeanWrapper beanWrapper = new BeanWrapper();
			beanWrapper.addStringProperty("fid");
			beanWrapper.addStringProperty("account");
			beanWrapper.addDateProperty("logonTime");
			beanWrapper.addIntegerProperty("logonCount");
			beanWrapper.addIntegerProperty("state");
			beanWrapper.addStringProperty("userName");
			List<DynaBean> _accounts = new ArrayList<DynaBean>();

			for (AccountBase account : accounts) {
				Bean _account = beanWrapper.getBean("account");

				_account.setString("fid", account.getFid());
				_account.setString("account", account.getAccount());
				_account.setInteger("state", account.getState());
				_account
						.setDate(
								"logonTime",
								logUserIos.get(account.getUserId()) == null ? null
										: logUserIos.get(account.getUserId())
												.getInTime());
				_account
						.setInteger("logonCount", logonCountMap.get(account
								.getUserId()));

				if ("admin".equals(account.getFid())) {
					_account.setString("userName", "admin");
				} else {
					_account.setString("userName", 
						HrCache.getInstance().getUser(account.getUserId()).getFname());
				}

				_accounts.add(_account.getEntity());
			}
			// Keys other than "userAccount" are sorted in memory and cut to 20 rows from startRow.
			if (!StringUtils.equalsIgnoreCase(sort.getSortName(), "userAccount")) {
				_accounts = Sort.sort(_accounts, sort.getSortName(), sort
						.getSortType(), startRow, 20);
			}
			request.setAttribute("accounts", _accounts);
			request.setAttribute("page", 5);
			authorList = accountProxy.getAllAccountGroup();
			request.setAttribute("accountgroup", authorList);

			// The forward is set only when the whole try block succeeds.
			returnUrl = "showAccountList";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(returnUrl);
	}

	/**
	 * 设置账号禁用
	 */
	public ActionForward setAccountForbidden(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// The "admin" account is refused with a message before any lookup. accountFid must be
		// present, because equals is called on it outside the try block.
		String accountId = request.getParameter("accountFid");
		if(accountId.equals("admin")){
			ResponseUtil.write(response, "admin为系统默认帐户,不允许禁用!");

			return null;
		}
		AccountProxy accountProxy = new AccountProxy();
		String accountName = "";
		try {
			AccountBase account = accountProxy.getAccount(accountId);
			accountName = account.getAccount();
			// Disabling writes state 2 and also clears both client flags, so a disabled account
			// keeps no mobile or PC grant.
			account.setState(2);
			account.setUseMobile(false);
			account.setUseSpark(false);
			accountProxy.updateAccount(account);

			OperateLogManager.addOperation(request, "设置账号禁用，账号为："
					+ accountName, true,
					3);

			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			// accountName is still "" if the lookup itself failed, and the log text then names no
			// account.
			OperateLogManager.addOperation(request, "设置账号禁用，账号Id为："
					+ accountName, false,
					3);

			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 设置账号可重新启用
	 */
	public ActionForward setAccountRestart(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// isRestarted records whether the state change ran, and it selects the reply and the log
		// flag below.
		String accountId = request.getParameter("accountFid");
		AccountProxy accountProxy = new AccountProxy();
		String accountName = "";
		boolean isRestarted = false;
		try {

			// In "e3" mode an unchecked registration replies "e3NoRegister" before any change is
			// made.
			if (ServerConfig.REG_MODE.toLowerCase().equals("e3")) {
				Register register = E3Server.getInstance().getRegister();

				if (!register.checked()) {
					ResponseUtil.write(response, "e3NoRegister");

					return null;
				}
			}

			// When the Register's account limit check fails, the reply is "noAuthorized" and the
			// account state is not touched.
			if (!E3Server.getInstance().getRegister().checkAccountsLimit()) {
				ResponseUtil.write(response, "noAuthorized");

				return null;
			}
			// The state is set to 1 by id through the proxy, without loading the entity first.
			if (E3Server.getInstance().getRegister().checkAccountsLimit()) {
				accountProxy.setAccountState(accountId, 1);
				isRestarted = true;
			}
			// The name is looked up only for the log. A failure here is logged but does not undo
			// the state change or turn the reply into a failure.
			try {
				AccountBase account = accountProxy.getAccount(accountId);
				accountName = account.getAccount();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			// A true isRestarted gives the success marker. Otherwise the reply is "limit create"
			// and the log records a failure.
			if (isRestarted) {
				OperateLogManager.addOperation(request, "设置账号启用，账号为："
						+ accountName, true,
						3);
				ResponseUtil.writeSuccess(response);

			} else {
				OperateLogManager.addOperation(request, "设置账号启用，账号为："
						+ accountName, false,
						3);
				ResponseUtil.write(response, "limit create");
			}
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "设置账号启用，账号为："
					+ accountName, false,
					3);

			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 重置密码
	 */
	public ActionForward resumeAccount(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The password is reset by id through the proxy. The name lookup afterwards only supplies
		// the log text, and its failure still leaves a success reply.
		String accountId = request.getParameter("accountFid");
		AccountProxy accountProxy = new AccountProxy();
		String accountName = "";
		try {
			accountProxy.resumePassword(accountId);
			try {
				AccountBase account = accountProxy.getAccount(accountId);
				accountName = account.getAccount();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			OperateLogManager.addOperation(request, "设置账号密码还原，账号为："
					+ accountName, true,
					3);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "设置账号密码还原，账号为："
					+ accountName, false,
					3);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * 检验账号是否存在
	 */
	public ActionForward checkAccount(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The success marker means no account has this name, which is a count of 0. An existing
		// match and a lookup error both write the failure marker.
		String account = request.getParameter("account");
		AccountProxy accountProxy = new AccountProxy();

		try {
			int count = accountProxy.getAccountCount(account);

			if (count == 0) {
				ResponseUtil.writeSuccess(response);
			} else {
				ResponseUtil.writeFailed(response);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));

			ResponseUtil.writeFailed(response);
		}

		return null;
	}

	/**
	 * 权限组列表
	 */
	public ActionForward showAccoutGroup(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Falls back to the "error" forward when loading the groups throws.
		String returnUrl = "error";
		AccountProxy accountProxy = new AccountProxy();
		try {
			List<AuthorGroup> groups = accountProxy.getAllAccountGroup();
			request.setAttribute("groups", groups);
			returnUrl = "showAuthorGroupList"; 
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 新建权限组
	 */
	public ActionForward newAuthorGroup(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		// The top-level children of the root menu are handed to the page as the menus a new group
		// can be given.
		Menu rootMenu = E3Server.getInstance().getMenuManager().getRootMenu();
		List<Menu> menus = rootMenu.getChildrenMenu();
		request.setAttribute("menus", menus);
		returnUrl = "newAuthorGroup";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 查看账号所属的分组
	 */
	public ActionForward showGroupByAccount(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// A blank accountid keeps the empty AccountBase created below, so the group lookup runs
		// with that object's userId.
		String accountid = request.getParameter("accountid");
		List<AuthorGroup> list = new ArrayList<AuthorGroup>();
		AccountProxy accountProxy = new AccountProxy();
		AccountBase accountBase = new AccountBase();
		try {
			if(StringUtils.isNotBlank(accountid))
				accountBase = accountProxy.getAccount(accountid);
			// A null result from getAccount skips the group lookup, and the reply then holds no
			// rows.
			if(accountBase!=null)
				list  = accountProxy.getAuthorGroupByUserId(accountBase.getUserId());
			List<DynaBean> listbean = new ArrayList<DynaBean>(list.size());
			BeanWrapper wrapper = new BeanWrapper();
			wrapper.addStringProperty("fid");
			wrapper.addStringProperty("fname");
			wrapper.addStringProperty("fcode");
			wrapper.addStringProperty("finfo");
			for(AuthorGroup authorGroup:list){
				Bean bean = wrapper.getBean("authorgroup");
				bean.setString("fid", authorGroup.getFid());
				bean.setString("fname", authorGroup.getFname());
				bean.setString("fcode", authorGroup.getFcode());
				bean.setString("finfo", authorGroup.getFinfo());
				listbean.add(bean.getEntity());
			}
			
			// Rows are sorted by group code, then serialized with the same wrapper so the JSON
			// property names match the beans.
			listbean = Sort.sort(listbean, "fcode");
			ResponseUtil.write(response,BeanWrapperUtil.bean2Json(listbean,wrapper));
		} catch(Exception e){
			ResponseUtil.writeFailed(response);
			// This stack trace goes to standard error, not through the class logger.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 保存新建权限组
	 */
	public ActionForward saveAuthorGroup(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String groupName = request.getParameter("groupName");
		String groupCode = request.getParameter("groupCode");
		String finfo = request.getParameter("finfo");
		String moduleids = request.getParameter("moduleids");
		AuthorGroup authorGroup = new AuthorGroup();
		// The new group gets a random UUID key. The same key becomes the groupId of each module
		// link, so the links point at this group before anything is saved.
		String fid = UUID.randomUUID().toString();
		authorGroup.setFid(fid);
		authorGroup.setFcode(groupCode);
		authorGroup.setFinfo(finfo);
		authorGroup.setIsForbid(false);
		authorGroup.setFname(groupName);
		List<AuthorGroupMoudle> list = new ArrayList<AuthorGroupMoudle>();
		// moduleids is expected as a comma-terminated list. chop removes the last character, so
		// "a,b," becomes "a,b" and then ["a","b"], and StringUtils.split drops empty tokens. A
		// missing parameter yields a null array here, before the try block.
		String[] array = StringUtils.split(StringUtils.chop(moduleids), ",");
		for (int i = 0; i < array.length; i++) {
			AuthorGroupMoudle authorGroupMoudle = new AuthorGroupMoudle();
			authorGroupMoudle.setFid(UUID.randomUUID().toString());
			authorGroupMoudle.setGroupId(fid);
			authorGroupMoudle.setMoudleId(array[i]);
			list.add(authorGroupMoudle);
		}
		try {
			AccountProxy accountProxy = new AccountProxy();
			// The group and its module links are handed to the proxy in a single call.
			accountProxy.saveGroup(authorGroup, list);

			OperateLogManager.addOperation(request, "新建权限组：" + groupName, true,
					3);

			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "新建权限组：" + groupName,
					false, 3);

			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	/**
	 * 权限组授权页面
	 */
	public ActionForward authorGroupPower(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		// groupId is used for both the member lookup and the group lookup.
		String groupId = request.getParameter("groupId");// 权限组主键
		AuthorGroup authorGroup = new AuthorGroup();
		AccountProxy accountProxy = new AccountProxy();
		BeanWrapper beanWrapper = new BeanWrapper();
		beanWrapper.addStringProperty("userid");
		beanWrapper.addStringProperty("username");
		beanWrapper.addStringProperty("userinfo");
		beanWrapper.addStringProperty("unitname");
		List list = new ArrayList();
		List<HrUser> groupUser = new ArrayList<HrUser>();
		try {

			// The group's member users are loaded, and one row is built for each non-null entry.
			groupUser = accountProxy.getGroupUser(groupId);
			authorGroup = accountProxy.getAuthorGroup(groupId);

			for (HrUser user : groupUser) {
				if (user != null) {
					Bean bean = beanWrapper.getBean("GroupUser");
					bean.setString("userid", user.getFid());
					bean.setString("username", user.getFname());
					// Unit names come from HrCache's copy of the user, looked up by fid, not from
					// the HrUser the proxy returned.
					bean.setString("unitname", getUnitName(HrCache.getInstance().getUser(user.getFid())));
					// userinfo combines the name, tab padding and the unit list in one display
					// string built by getUserInfo.
					bean
							.setString(
									"userinfo",
									getUserInfo(
											user.getFname(),
											getUnitName(HrCache.getInstance().getUser(
													user.getFid()))));
					list.add(bean.getEntity());
				} else
					continue;

			}
			// The group itself and its member rows go to the page as separate attributes.
			request.setAttribute("group", authorGroup);
			request.setAttribute("groupuser", list);
			returnUrl = "authorGroupPower";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * Joins each unit name with a trailing ";", so units A and B give "A;B;", in the Set's
	 * iteration order. A null or empty unit set gives "". hrUser itself must not be null.
	 */
	private String getUnitName(HrUser hrUser) {
		String unitname = "";
		Set<HrUnit> units = hrUser.getUnits();
		if (units == null || units.size() == 0)
			return unitname;
		for (HrUnit unit : units) {
			unitname += unit.getFname() + ";";
		}
		return unitname;
	}

	/**
	 * Pads the name with tabs up to a name length of 12. A 2-character name gets 10 tabs, and a
	 * name of 12 or more characters gets none. Then "<部门：", the unit names when not blank, and ">"
	 * are appended.
	 */
	private String getUserInfo(String username, String unitname) {
		StringBuffer userinfo = new StringBuffer("");
		userinfo.append(username);
		for (int i = username.length(); i < 12; i++) {
			userinfo.append("\t");
		}
		userinfo.append("<部门：");
		if (StringUtils.isNotBlank(unitname))
			userinfo.append(unitname);
		userinfo.append(">");
		return userinfo.toString();
	}

	/**
	 * 保存权限组授权
	 */
	public ActionForward saveAuthorGroupPower(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// userIds is a comma-terminated list of user ids for the group.
		String groupId = request.getParameter("groupId");
		String userIds = request.getParameter("userIds");
		AccountProxy accountProxy = new AccountProxy();
		List<AuthorGroupUser> list = new ArrayList<AuthorGroupUser>();
		AuthorGroup authorGroup = new AuthorGroup();
		try {
			// The group is loaded only to name it in the log. If this fails, the empty AuthorGroup
			// stays and the log uses its default name.
			authorGroup = accountProxy.getAuthorGroup(groupId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			if (StringUtils.isNotBlank(userIds) 
					&& StringUtils.isNotEmpty(userIds)) {
				// The last character is dropped before splitting, so "u1,u2," gives ["u1","u2"],
				// and each id becomes a link with a random UUID key.
				String[] ids = userIds.substring(0, userIds.length() - 1)
						.split(",");
				for (int i = 0; i < ids.length; i++) {
					AuthorGroupUser authorGroupUser = new AuthorGroupUser();
					authorGroupUser.setFid(UUID.randomUUID() + ""); // fid
					authorGroupUser.setGroupId(groupId);
					authorGroupUser.setUserId(ids[i]);
					list.add(authorGroupUser);
				}
			}
			// The proxy is called with an empty list when userIds is blank.
			accountProxy.saveAuthorGroupPower(list, groupId);

			OperateLogManager.addOperation(request, "为权限组授权："
					+ authorGroup.getFname(), true,
					3);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "为权限组授权："
					+ authorGroup.getFname(), false,
					3);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 禁用权限组
	 */
	public ActionForward forbidAuthorGroup(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String groupId = request.getParameter("groupId");
		AuthorGroup authorGroup = new AuthorGroup();
		AccountProxy accountProxy = new AccountProxy();
		try {
			// When no group is found, the failure marker is written and nothing is logged.
			authorGroup = accountProxy.getAuthorGroup(groupId);
			if (authorGroup == null) {
				ResponseUtil.writeFailed(response);
				return null;
			}
			if (authorGroup != null)
				authorGroup.setIsForbid(true);
			// The group is re-saved with isForbid set to true.
			accountProxy.updateAuthorGroup(authorGroup);

			OperateLogManager.addOperation(request, "禁用权限组:"
					+ authorGroup.getFname(), true,
					3);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "禁用权限组:"
					+ authorGroup.getFname(), false,
					3);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 恢复权限组
	 */
	public ActionForward restartAuthorGroup(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String groupId = request.getParameter("groupId");
		AuthorGroup authorGroup = new AuthorGroup();
		AccountProxy accountProxy = new AccountProxy();
		try {
			// Clearing isForbid re-enables the group, and the changed entity is written back.
			authorGroup = accountProxy.getAuthorGroup(groupId);
			if (authorGroup != null)
				authorGroup.setIsForbid(false);
			accountProxy.updateAuthorGroup(authorGroup);

			OperateLogManager.addOperation(request, "恢复权限组:"
					+ authorGroup.getFname(), true,
					3);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "恢复权限组:"
					+ authorGroup.getFname(), false,
					3);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 跳转到编辑权限组页面
	 */
	public ActionForward editAuthorGroup(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String groupId = request.getParameter("groupId");
		List<AuthorGroupMoudle> groupmoudlelist = new ArrayList<AuthorGroupMoudle>();
		AccountProxy accountProxy = new AccountProxy();

		// The same top-level menus as newAuthorGroup are offered, with the group's current choices
		// passed alongside.
		Menu rootMenu = E3Server.getInstance().getMenuManager().getRootMenu();
		List<Menu> menus = rootMenu.getChildrenMenu();
		AuthorGroup authorGroup = new AuthorGroup();
		// This is built as a comma-terminated id list, so modules m1 and m2 give "m1,m2,". That
		// matches the moduleids shape saveAuthorGroup and updateAuthorGroup read back, where the
		// trailing comma is chopped.
		String hasChoicedModule = "";
		try {
			// A blank groupId skips both lookups, leaving an empty group and no chosen modules.
			if(StringUtils.isNotBlank(groupId))
				authorGroup = accountProxy.getAuthorGroup(groupId);
			if(StringUtils.isNotBlank(groupId))
				groupmoudlelist = accountProxy.getGroupMoudle(groupId);
			for (AuthorGroupMoudle authorGroupMoudle : groupmoudlelist) {
				hasChoicedModule += authorGroupMoudle.getMoudleId() + ",";
			}
			request.setAttribute("authorgroup", authorGroup);
			request.setAttribute("hasChoicedmodule", hasChoicedModule);
			request.setAttribute("menus", menus);
			returnUrl = "editAuthorGroup";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 保存修改权限组
	 */
	public ActionForward updateAuthorGroup(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String groupId = request.getParameter("groupId");
		String groupName = request.getParameter("groupName");
		String groupCode = request.getParameter("groupCode");
		String finfo = request.getParameter("finfo");
		String moduleids = request.getParameter("moduleids");
		AuthorGroup authorGroup = new AuthorGroup();
		AccountProxy accountProxy = new AccountProxy();
		try {
			// The stored group is loaded and edited in place, so fields not set here keep their
			// stored values.
			authorGroup = accountProxy.getAuthorGroup(groupId);

			authorGroup.setFcode(groupCode);
			authorGroup.setFinfo(finfo);
			// Saving an edit always re-enables the group.
			authorGroup.setIsForbid(false);
			authorGroup.setFname(groupName);

			// The group's existing module links are deleted first. New links are built and saved
			// only when the delete reports true; otherwise nothing is saved and no reply is
			// written.
			boolean result = accountProxy.delAuthorGroupMoudle(groupId);
			if (result) {
				List<AuthorGroupMoudle> list = new ArrayList<AuthorGroupMoudle>();
				// moduleids is read the same way as in saveAuthorGroup: "a,b," becomes ["a","b"].
				String[] array = StringUtils.split(StringUtils.chop(moduleids), ",");
				for (int i = 0; i < array.length; i++) {
					AuthorGroupMoudle authorGroupMoudle = new AuthorGroupMoudle();
					authorGroupMoudle.setFid(UUID.randomUUID().toString());
					authorGroupMoudle.setGroupId(groupId);
					authorGroupMoudle.setMoudleId(array[i]);
					list.add(authorGroupMoudle);
				}
				// The edited group and its rebuilt links are handed to the proxy together.
				accountProxy.updateAuthorGroup(authorGroup, list);
				OperateLogManager.addOperation(request, "更新权限组:"
						+ authorGroup.getFname(), true,
						3);
				ResponseUtil.writeSuccess(response);
			}
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "更新权限组:"
					+ authorGroup.getFname(), false,
					3);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 为账号分配权限组
	 */
	public ActionForward saveAccountPower(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String accountId = request.getParameter("accountId");
		String groupIds = request.getParameter("groupIds");
		AccountProxy accountProxy = new AccountProxy();
		AccountBase accountBase = new AccountBase();
		try {
			// Group links are stored against the account's userId, not its fid.
			accountBase = accountProxy.getAccount(accountId);
			// The user's previous group links are cleared first, and the new ones are built only
			// when the delete reports true.
			boolean result = accountProxy.delAuthorGroupUserByAccount(accountBase
					.getUserId());
			if (result) {
				// groupIds is split as it is, with no last character removed. String.split drops
				// trailing empty strings, so both "g1,g2" and "g1,g2," give two links.
				String[] ids = groupIds.split(",");
				List<AuthorGroupUser> list = new ArrayList<AuthorGroupUser>();
				for (int i = 0; i < ids.length; i++) {
					AuthorGroupUser authorGroupUser = new AuthorGroupUser();
					authorGroupUser.setFid(UUID.randomUUID() + "");
					authorGroupUser.setUserId(accountBase
							.getUserId());
					authorGroupUser.setGroupId(ids[i]);
					list.add(authorGroupUser);
				}
				// The user's links are cleared again right before the new list is saved.
				accountProxy.delAuthorGroupUserByAccount(accountBase
						.getUserId());
				accountProxy.saveAuthorGroupPower(list);
				OperateLogManager.addOperation(request, "为账号分配权限:"
						+ accountBase.getAccount(), true,
						3);
				ResponseUtil.writeSuccess(response);
			}
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "为账号分配权限:"
					+ accountBase.getAccount(), false,
					3);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 跳转到新建账号页面
	 */
	public ActionForward newAccount(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The forward is "newAccount" even when the group lookup throws, and the page then gets no
		// grouplist attribute.
		String returnUrl = "error";
		List<AuthorGroup> list = new ArrayList<AuthorGroup>();
		try {
			AccountProxy accountProxy = new AccountProxy();
			list = accountProxy.getAllAccountGroup();
			request.setAttribute("grouplist", list);
			returnUrl = "newAccount";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		returnUrl = "newAccount";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 保存新建的账号
	 */
	public ActionForward saveAccount(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String accountname = request.getParameter("accountname");
		String accountpasswd = request.getParameter("accountpasswd");
		String userid = request.getParameter("userid");
		String groupids = request.getParameter("groupIds");

		AccountBase accountBase = new AccountBase();
		List<AuthorGroupUser> list = new ArrayList<AuthorGroupUser>();
		AccountProxy accountProxy = new AccountProxy();
		try {
			// The new account's fid is a random UUID.
			String accountId = UUID.randomUUID() + "";
			accountBase.setAccount(accountname);
			accountBase.setFid(accountId);
			// A given password is stored Base64-encoded through EncodeUtil. A blank password
			// stores a fixed encoded default.
			if (StringUtils.isNotBlank(accountpasswd)) {
				accountBase.setPasswd(EncodeUtil.encodeBase64(accountpasswd));
			} else {
				accountBase.setPasswd("MDAwMDAw");
			}
			// In "e3" mode a new account always starts in state 2, the value setAccountForbidden
			// writes, and must be enabled through setAccountRestart. In other modes it starts in
			// state 1 only when the account limit check passes.
			if (ServerConfig.REG_MODE.toLowerCase().equals("e3")) {
				accountBase.setState(2);
			} else {
				if (E3Server.getInstance().getRegister().checkAccountsLimit()) {
					accountBase.setState(1);
				} else {
					accountBase.setState(2);
				}
			}
			// Commas are stripped from userid, so "u1," becomes "u1".
			accountBase.setUserId(userid.replace(",", ""));

			// groupids must be present. A length of 0 or 1 skips group assignment; "g1,g2," loses
			// its last character and gives two links for the user.
			if (groupids.length() > 1) {
				String[] ids = groupids
						.substring(0, groupids.length() - 1).split(",");
				for (int i = 0; i < ids.length; i++) {
					AuthorGroupUser authorGroupUser = new AuthorGroupUser();
					authorGroupUser.setFid(UUID.randomUUID() + "");
					authorGroupUser.setGroupId(ids[i]);
					authorGroupUser.setUserId(userid.replace(",", ""));
					list.add(authorGroupUser);
				}
				// Group links are saved in their own call, before the account row is saved.
				accountProxy.saveAuthorGroupPower(list);
			}

			accountProxy.saveAccount(accountBase);
			OperateLogManager.addOperation(request, "新建账号:"
					+ accountBase.getAccount(), true,
					3);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "新建账号:"
					+ accountBase.getAccount(), false,
					3);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 删除账号
	 */
	public ActionForward deleteAccounts(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		// 要删除的账号
		String accountIds = request.getParameter("accountIds");
		
		boolean hasAdmin = false;
		try {
			// Ids other than "admin" are rebuilt into a new comma list: "a,admin,b," becomes
			// ["a","admin","b"], then "a,b,", and is passed to the proxy as "a,b".
			if (StringUtils.isNotBlank(accountIds) && accountIds.length() > 1) {
				String[] array = accountIds.substring(0,
						accountIds.length() - 1).split(",");
				String _accountIds = "";
				for (int i = 0; i < array.length; i++) {
					if(!array[i].equals("admin"))
						_accountIds = _accountIds + array[i] + ",";
					else
						hasAdmin = true;
				}
				AccountProxy accountProxy = new AccountProxy();
				// When only "admin" was listed, nothing is deleted or logged, and only the refusal
				// message is written.
				if (_accountIds.length() > 0) {
					accountProxy.deleteAccounts(_accountIds.substring(0, _accountIds
							.length() - 1));
					// 记录日志
					OperateLogManager.addOperation(request, "删除账号", true,
							3);
				}
				// The refusal message replaces the success marker whenever "admin" was among the
				// ids, even if other accounts were deleted.
				if(hasAdmin)
					ResponseUtil.write(response, "admin为系统默认帐户,不允许删除!");
				else
					ResponseUtil.writeSuccess(response);
			}

		} catch (Exception e) {
			OperateLogManager.addOperation(request, "删除账号", false,
					3);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 删除权限组
	 */
	public ActionForward deleteGroup(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		// A blank groupId writes no reply at all.
		String groupId = request.getParameter("groupId");
		if (StringUtils.isNotBlank(groupId)) {
			AccountProxy accountProxy = new AccountProxy();
			AuthorGroup authorGroup = new AuthorGroup();
			try {
				// The group is loaded first only to name it in the log. If that load fails, the
				// empty AuthorGroup supplies the name.
				authorGroup = accountProxy.getAuthorGroup(groupId);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				accountProxy.deleteGroup(groupId);
				OperateLogManager.addOperation(request, "删除权限组:"
						+ authorGroup.getFname(), true,
						3);
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				OperateLogManager.addOperation(request, "删除权限组:"
						+ authorGroup.getFname(), false,
						3);
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return mapping.findForward(null);

	}

	/**
	 * 根据条件搜索账号
	 */
	public ActionForward searchAccount(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// A missing searchname becomes "" after trimming, and that is passed to the proxy search.
		String searchname = StringUtils.trimToEmpty(request
				.getParameter("searchname"));

		Map<String, LogUserIo> logUserIos = new HashMap<String, LogUserIo>();
		Map<String, Integer> logonCountMap = new HashMap<String, Integer>();

		// 排序相关信息
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");

		List<AccountBase> accountList = new ArrayList<AccountBase>();

		try {
			AccountProxy accountProxy = new AccountProxy();
			LogProxy logProxy = new LogProxy();

			// The search result is returned whole, with no paging.
			accountList = accountProxy.searchAccount(searchname);

			Sort sort = new Sort(request);

			if (StringUtils.isNotBlank(sortName)) {
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			} else {
				sort.setSortName("userAccount");
				sort.setSortType("asc");
			}

			// Logon data is fetched in bulk for the matched accounts, keyed by userId as in the
			// list pages.
			logUserIos = logProxy.getAllAccountLastLogon(accountList);
			logonCountMap = logProxy.getAllAccountLogonCount(accountList);

			BeanWrapper beanWrapper = new BeanWrapper();

			beanWrapper.addStringProperty("fid");
			beanWrapper.addStringProperty("account");
			beanWrapper.addDateProperty("logonTime");
			beanWrapper.addIntegerProperty("logonCount");
			beanWrapper.addIntegerProperty("state");
			beanWrapper.addStringProperty("userName");
			beanWrapper.addBooleanProperty("useMobile");
			beanWrapper.addBooleanProperty("useSpark");

			List<DynaBean> _accounts = new ArrayList<DynaBean>();

			for (AccountBase account : accountList) {
				Bean _account = beanWrapper.getBean("account");
				log.debug("account is ------ " + account.getAccount());
				_account.setString("fid", account.getFid());
				_account.setString("account", account.getAccount());
				_account.setInteger("state", account.getState());
				_account
						.setDate(
								"logonTime",
								logUserIos.get(account.getUserId()) == null ? null
										: logUserIos.get(account.getUserId())
												.getInTime());
				_account
						.setInteger("logonCount", logonCountMap.get(account
								.getUserId()));

				// Display names follow the same rule as the list pages: "admin" is fixed, and
				// every other name comes from HrCache.
				if ("admin".equals(account.getFid())) {
					_account.setString("userName", "admin");
				} else {
					_account.setString("userName", 
						HrCache.getInstance().getUser(account.getUserId()).getFname());
				}
				_account.setBoolean("useMobile", account.getUseMobile());
				_account.setBoolean("useSpark", account.getUseSpark());

				_accounts.add(_account.getEntity());
			}
			// The rows are serialized with the same wrapper, so the JSON carries exactly the
			// declared properties.
			ResponseUtil.write(response, BeanWrapperUtil.bean2Json(_accounts, beanWrapper));
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 校验权限组编号是否存在
	 */
	public ActionForward checkGroupCode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// filterId is passed to the proxy unchanged, together with the code.
		String filterId = request.getParameter("filterId");
		String code = request.getParameter("code");
		AccountProxy proxy = new AccountProxy();
		
		AuthorGroup authorGroup = null;
		try {
			// A lookup error writes the failure marker and returns before the "have"/"noHave"
			// reply.
			authorGroup = proxy.getAuthorGroupByCode(code,filterId);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);

			return null;
		}

		// "noHave" means no group matched and "have" means one did.
		if (authorGroup == null) {
			ResponseUtil.write(response, "noHave");
		} else {
			ResponseUtil.write(response, "have");
		}

		return null;
	}

	/**
	 * 校验权限组名称是否存在
	 */
	public ActionForward checkGroupName(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Follows the same reply protocol as checkGroupCode, with the group name as the key.
		String filterId = request.getParameter("filterId");
		String name = request.getParameter("name");
		AccountProxy proxy = new AccountProxy();
		
		AuthorGroup authorGroup = null;
		try {
			// A lookup error writes the failure marker and returns early, so no "have"/"noHave"
			// reply is sent.
			authorGroup = proxy.getAuthorGroupByName(name,filterId);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);

			return null;
		}

		if (authorGroup == null) {
			ResponseUtil.write(response, "noHave");
		} else {
			ResponseUtil.write(response, "have");
		}

		return null;
	}

}
