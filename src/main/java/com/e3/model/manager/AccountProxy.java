/*
 * Wraps each AccountDao call in its own Hibernate session from E3HibernateUtil and closes it in a
 * finally block, so callers never handle sessions. Writes begin a transaction on that session and
 * commit; some catch failures, call E3HibernateUtil.rollbackTransaction and rethrow. Most reads
 * run without a transaction. A few methods bypass AccountDao and use E3CommonDao to save, load or
 * update one account. Entities are returned after the session closes, so callers get objects no
 * longer attached to a session.
 */
package com.e3.model.manager;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.AuthorGroup;
import com.e3.orm.e3.AuthorGroupMoudle;
import com.e3.orm.e3.AuthorGroupUser;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

/**
 * Has no fields; each method gets its session from E3HibernateUtil.getSession and releases it
 * through closeSession, so calls need no particular order.
 */
public class AccountProxy {// AccountDao的代理类
	/**
	 * 取账号列表
	 * 
	 * @return List<AccountBase>
	 */
	public List<AccountBase> getAccountList(int startRow, String sortName,
			String sortType) {
		List<AccountBase> accountList = new ArrayList<AccountBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			// An invalid sortName or sortType surfaces here as a HibernateException, thrown after
			// the finally block closes the session.
			accountList = accountDao.getAccountList(startRow, sortName, sortType);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountList;
	}

	/**
	 * 取账号列表
	 * 
	 * @return List<AccountBase>
	 */
	public List<AccountBase> getAllAccountList() {
		List<AccountBase> accountList = new ArrayList<AccountBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountList = accountDao.getAllAccount();
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountList;
	}

	/**
	 * 取账号
	 * 
	 * @param accountId
	 * @return AccountBase
	 */
	public AccountBase getAccount(String accountId) throws Exception {
		List<AccountBase> accountList = new ArrayList<AccountBase>();
		// When zero or several rows match, this new empty AccountBase is returned instead of null,
		// so callers must check its fields rather than test for null.
		AccountBase accountBase = new AccountBase();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountList = accountDao.getAccountById(accountId);
			if (accountList.size() == 1) {
				accountBase = accountList.get(0);
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountBase;
	}

	/**
	 * 通过用户名取用户
	 * 
	 * @param account
	 * @return AccountBase
	 * @throws Exception
	 */
	public AccountBase getAccountByName(String account) throws Exception {
		// Stays null when no account has that name.
		AccountBase accountBase = null;
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountBase = accountDao.getAccountByName(account);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountBase;
	}

	/**
	 * 设置账号状态
	 * 
	 * @param accountId
	 * @param accountState
	 * @throws Exception
	 *             void
	 */
	public void setAccountState(String accountId, int accountState)
			throws Exception {
		// No AccountDao or session is used here; loading and saving go through E3CommonDao.
		E3CommonDao commonDao = new E3CommonDao();
		AccountBase accountBase = (AccountBase) commonDao.getObjectById(
				AccountBase.class, accountId);
		// In the DAO lookups, state 1 passes getAccount and counts as used, and state 1 or 2
		// passes getAccountE3.
		accountBase.setState(accountState);
		commonDao.updateObject(accountBase);
	}

	/**
	 * 根据用户编号取账号
	 * 
	 * @param userId
	 * @return List<AccountBase>
	 * @throws Exception
	 */
	public List<AccountBase> getAccountByUserId(String userId) throws Exception {
		List<AccountBase> accountBases = new ArrayList<AccountBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountBases = accountDao.getAccountByUserId(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountBases;
	}

	/**
	 * 恢复账号密码
	 * 
	 * @param accountId
	 * @throws Exception
	 *             void
	 */
	public void resumePassword(String accountId) throws Exception {
		E3CommonDao commonDao = new E3CommonDao();
		AccountBase accountBase = (AccountBase) commonDao.getObjectById(
				AccountBase.class, accountId);
		// Stores a fixed value that is already in the encoded form the DAO login queries compare
		// against, so no call to EncodeUtil is needed.
		accountBase.setPasswd("MDAwMDAw");
		commonDao.updateObject(accountBase);
	}

	/**
	 * 取账号总数
	 * 
	 * @return int
	 */
	public int getAccoutCount() throws Exception {
		int accountCount = 0;
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountCount = accountDao.getAccountCount();
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountCount;
	}

	/**
	 * 取到已经使用的用户 数
	 * 
	 * @return int
	 */
	public int getUsedAccountCount() throws Exception {
		int accountCount = 0;
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountCount = accountDao.getUsedAccountCount();
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountCount;
	}

	/**
	 * 取到授权使用手机数
	 * 
	 * @return int
	 */
	public int getMobileAuthorizeCount() throws Exception {
		int mobileCount = 0;
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao dao = new AccountDao(session);
			// Counts accounts whose useMobile is true.
			mobileCount = dao.getMoblieAuthorizedCount();
		} finally {
			E3HibernateUtil.closeSession();
		}
		return mobileCount;
	}

	/**
	 * 取到授权使用Spark数
	 * 
	 * @return int
	 */
	public int getSparkAuthorizeCount() throws Exception {
		int sparkCount = 0;
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao dao = new AccountDao(session);
			sparkCount = dao.getSparkAuthorizedCount();
		} finally {
			E3HibernateUtil.closeSession();
		}
		return sparkCount;
	}

	/**
	 * 取指定账号名的账号数
	 * 
	 * @return int
	 */
	public int getAccountCount(String accountCode) throws Exception {
		int accountCount = 0;
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			// A result above 1 means the account name is shared by several rows, which makes the
			// DAO's two-argument lookups return null.
			accountCount = accountDao.getAccountCount(accountCode);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountCount;
	}

	/**
	 * 获得已经使用即state状态等于1的人数
	 * 
	 * @return
	 * @throws Exception
	 *             int
	 */
	public int getAccountCountForUsed() throws Exception {
		int accountCount = 0;
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountCount = accountDao.getAccountCountForUsed();
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountCount;
	}

	/**
	 * 取所有权限组
	 * 
	 * @return List<AuthorGroup>
	 */
	public List<AuthorGroup> getAllAccountGroup() throws Exception {
		List<AuthorGroup> accountGroups = new ArrayList<AuthorGroup>();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountGroups = accountDao.getAllAccountGroup();
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountGroups;
	}

	/**
	 * 取权限组
	 * 
	 * @param groupId
	 * @return AuthorGroup
	 * @throws Exception
	 */
	public AuthorGroup getAuthorGroup(String groupId) throws Exception {
		// Returned empty, not null, unless exactly one group has the id.
		AuthorGroup authorGroup = new AuthorGroup();
		List<AuthorGroup> list = new ArrayList<AuthorGroup>();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			list = accountDao.getAuthorGroup(groupId);
			if (list.size() == 1) {
				authorGroup = list.get(0);
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		return authorGroup;
	}

	/**
	 * 取得分组用户
	 * 
	 * @param groupId
	 * @return List
	 * @throws Exception
	 */
	public List getGroupUser(String groupId) throws Exception {
		List userList = new ArrayList();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			userList = accountDao.getGroupUser(groupId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return userList;
	}

	/**
	 * 显示用户的权限组
	 * 
	 * @param userId
	 * @return List<AuthorGroup>
	 * @throws Exception
	 */
	public List<AuthorGroup> getAuthorGroupByUserId(String userId)
			throws Exception {
		List<AuthorGroup> groupList = new ArrayList<AuthorGroup>();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			groupList = accountDao.getGroupByUserId(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return groupList;
	}

	/**
	 * 保存权限组及其模块
	 * 
	 * @throws Exception
	 *             void
	 */
	public void saveGroup(AuthorGroup authorGroup, List<AuthorGroupMoudle> list)
			throws Exception {
		Session session = E3HibernateUtil.getSession();
		AccountDao accountDao = new AccountDao(session);
		try {
			// The group and its modules are saved in one transaction; any failure rolls back and
			// rethrows, so no group is left without its modules. An empty list saves just the
			// group.
			session.beginTransaction();
			accountDao.saveAuthorGroup(authorGroup);
			for (AuthorGroupMoudle authorGroupMoudle : list) {
				accountDao.saveAuthorGroupMoudle(authorGroupMoudle);
			}
			session.getTransaction().commit();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 删除权限组成员
	 * 
	 * @throws Exception
	 *             void
	 */
	public boolean delAuthorGroupUser(String groupId) throws Exception {
		// Returns true after commit; any failure rolls back and rethrows the original exception.
		boolean result = true;
		Session session = E3HibernateUtil.getSession();
		AccountDao accountDao = new AccountDao(session);
		try {
			session.beginTransaction();
			accountDao.delAuthorGroupUser(groupId);
			session.getTransaction().commit();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			result = false;
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return result;
	}

	/**
	 * 用户删除时，删除权限组和成员的关系
	 * 
	 * @param userId
	 * @return boolean
	 * @throws Exception
	 */
	public boolean delAuthorGroupUserByAccount(String userId) throws Exception {
		boolean result = true;
		Session session = E3HibernateUtil.getSession();
		AccountDao accountDao = new AccountDao(session);
		try {
			session.beginTransaction();
			accountDao.delAuthorGroupUserByAccount(userId);
			session.getTransaction().commit();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			result = false;
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return result;
	}

	/**
	 * 权限分配
	 * 
	 * @param list
	 * @throws Exception
	 *             void
	 */
	public void saveAuthorGroupPower(List<AuthorGroupUser> list, String groupId)
			throws Exception {
		Session session = E3HibernateUtil.getSession();
		AccountDao accountDao = new AccountDao(session);
		try {
			session.beginTransaction();
			// Deleting the old members and inserting the new ones share one transaction, so
			// membership is replaced as a whole; an empty list leaves the group with no members.
			accountDao.delAuthorGroupUser(groupId);
			for (AuthorGroupUser authorGroupUser : list) {
				accountDao.saveAuthorGroupPower(authorGroupUser);
			}
			// This method has no catch block, so on failure control goes straight to closeSession
			// without calling rollbackTransaction.
			session.getTransaction().commit();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 权限分配,不需要先删权限组成员
	 * 
	 * @param list
	 * @throws Exception
	 *             void
	 */
	public void saveAuthorGroupPower(List<AuthorGroupUser> list)
			throws Exception {
		Session session = E3HibernateUtil.getSession();
		AccountDao accountDao = new AccountDao(session);
		try {
			session.beginTransaction();
			// Adds links next to the existing ones without deleting anything first.
			for (AuthorGroupUser authorGroupUser : list) {
				accountDao.saveAuthorGroupPower(authorGroupUser);
			}
			session.getTransaction().commit();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 更新权限组
	 * 
	 * @param authorGroup
	 * @throws Exception
	 *             void
	 */
	public void updateAuthorGroup(AuthorGroup authorGroup) throws Exception {
		Session session = E3HibernateUtil.getSession();
		AccountDao accountDao = new AccountDao(session);
		try {
			session.beginTransaction();
			accountDao.updateAuthorGroup(authorGroup);
			session.getTransaction().commit();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 修改权限
	 * 
	 * @param authorGroup
	 * @param list
	 * @throws Exception
	 *             void
	 */
	public void updateAuthorGroup(AuthorGroup authorGroup,
			List<AuthorGroupMoudle> list) throws Exception {
		Session session = E3HibernateUtil.getSession();
		AccountDao accountDao = new AccountDao(session);
		try {
			session.beginTransaction();
			accountDao.updateAuthorGroup(authorGroup);
			// Module links are only added here; a caller that wants to replace them calls
			// delAuthorGroupMoudle first.
			for (AuthorGroupMoudle authorGroupMoudle : list) {
				accountDao.saveAuthorGroupMoudle(authorGroupMoudle);
			}
			session.getTransaction().commit();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 取模块
	 * 
	 * @param groupId
	 * @return List<AuthorGroupMoudle>
	 * @throws Exception
	 */
	public List<AuthorGroupMoudle> getGroupMoudle(String groupId)
			throws Exception {
		Session session = E3HibernateUtil.getSession();
		AccountDao accountDao = new AccountDao(session);
		List<AuthorGroupMoudle> list = new ArrayList<AuthorGroupMoudle>();
		try {
			// Only a read runs inside this transaction, and it is not committed before
			// closeSession.
			session.beginTransaction();
			list = accountDao.getGroupMoudle(groupId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * 删除模块
	 * 
	 * @param groupId
	 * @return boolean
	 * @throws Exception
	 */
	public boolean delAuthorGroupMoudle(String groupId) throws Exception {
		boolean result = true;
		Session session = E3HibernateUtil.getSession();
		AccountDao accountDao = new AccountDao(session);
		try {
			session.beginTransaction();
			accountDao.delAuthorGroupMoudle(groupId);
			session.getTransaction().commit();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			result = false;
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return result;
	}

	/**
	 * 保存账户
	 * 
	 * @param accountBase
	 * @throws Exception
	 *             void
	 */
	public void saveAccount(AccountBase accountBase) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		// No password encoding happens on this path, so passwd must already be Base64-encoded for
		// the DAO login queries to match it.
		dao.saveObject(accountBase);
	}

	/**
	 * 更新用户
	 * 
	 * @param accountBase
	 * @throws Exception
	 *             void
	 */
	public void updateAccount(AccountBase accountBase) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.updateObject(accountBase);
	}

	/**
	 * 批量删除用户
	 * 
	 * @param accountIds
	 *            void
	 * @throws Exception
	 */
	public void deleteAccounts(String accountIds) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			session.beginTransaction();
			AccountDao accountDao = new AccountDao(session);
			// Passes the comma-separated id string through unchanged; the DAO splits it.
			accountDao.deleteAccounts(accountIds);
			session.getTransaction().commit();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 删除权限组
	 * 
	 * @param groupId
	 *            void
	 * @throws Exception
	 */
	public void deleteGroup(String groupId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			session.beginTransaction();
			AccountDao accountDao = new AccountDao(session);
			// Removes only the group row; its module and member links need separate calls.
			accountDao.deleteGroup(groupId);
			session.getTransaction().commit();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 查找用户
	 * 
	 * @param searchname
	 * @return List<AccountBase>
	 */
	public List<AccountBase> searchAccount(String searchname) throws Exception {
		List<AccountBase> accountlist = new ArrayList<AccountBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			// Matches either the account name or the linked HrUser fname.
			accountlist = accountDao.searchAccount(searchname);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountlist;
	}

	/**
	 * 取用户帐号,通过userId
	 * 
	 * @param userId
	 * @return List<AccountBase>
	 */
	public List<AccountBase> getUserAccounts(String userId) throws Exception {
		List<AccountBase> list = new ArrayList<AccountBase>();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			// Returns only state 1 accounts, unlike getAccountByUserId, which returns accounts in
			// every state.
			list = accountDao.getUserAccounts(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * 禁用账号
	 * 
	 * @param list
	 * @return boolean
	 * @throws Exception
	 */
	public boolean forbidAccounts(List<AccountBase> list) throws Exception {
		boolean result = true;
		Session session = E3HibernateUtil.getSession();
		try {
			session.beginTransaction();
			for (AccountBase accountBase : list) {
				// Writes whatever field values the caller set on each account; all updates share
				// one transaction, so one failure rolls back the whole list.
				session.update(accountBase);
			}
			session.getTransaction().commit();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			result = false;
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return result;
	}

	public AuthorGroup getAuthorGroupByName(String name, String filterId) {
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			// The value is computed before the finally block runs, so the query finishes before
			// closeSession; the result is the first group with that name other than filterId, or
			// null.
			return accountDao.getAuthorGroupByName(name, filterId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public AuthorGroup getAuthorGroupByCode(String code, String filterId){
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			// Same as getAuthorGroupByName, but checks fcode for a clash.
			return accountDao.getAuthorGroupByCode(code, filterId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
