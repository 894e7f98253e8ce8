/*
 * Runs HQL reads, counts, inserts, updates and bulk deletes for accounts, permission groups,
 * group-module links and group-member links, all on the Session given to the constructor. No
 * method here opens, commits or closes that session, so the caller owns transactions and cleanup;
 * AccountProxy opens a transaction before each write or bulk delete. Password lookups
 * Base64-encode the plain password with EncodeUtil before comparing, so stored passwd values must
 * be in that encoded form. Permission queries join the member links to the module links and drop
 * groups whose isForbid is not 0.
 */
package com.e3.model.manager;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.AuthorGroup;
import com.e3.orm.e3.AuthorGroupMoudle;
import com.e3.orm.e3.AuthorGroupUser;
import com.e3.utils.EncodeUtil;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Holds no state of its own; every query runs on the session field inherited from ProxyDao, which
 * the constructor sets.
 */
public class AccountDao extends ProxyDao {// 权限管理组数据类
	public AccountDao(Session session) {
		super(session);
	}

	/**
	 * 保存账户方法
	 * 
	 * @param account
	 *            void
	 */
	public void saveAccount(AccountBase account) throws HibernateException {
		session.save(account);
	}

	/**
	 * 账号和密码验证（状态为1或2）
	 * 
	 * @param account
	 * @param password
	 * @return
	 * @throws HibernateException
	 *             AccountBase
	 */
	public AccountBase getAccountE3(String account, String password)
			throws HibernateException {
		// The query compares encoded strings, so the plain password is Base64-encoded first to
		// match the stored passwd column.
		String passwd = EncodeUtil.encodeBase64(password);
		// Accepts state 1 or 2, unlike getAccount (state 1 only) and getAccountByTrial (any
		// state).
		String hql = "from AccountBase as a where a.account=:account and a.passwd=:passwd and (a.state=1 or a.state=2)";
		Query query = session.createQuery(hql);
		query.setString("account", account);
		query.setString("passwd", passwd);
		List list = query.list();
		// Exactly one match is required; zero rows, or two rows sharing the same account and
		// password, both give null instead of picking one.
		if (list.size() == 1) {
			return (AccountBase) list.get(0);
		}
		return null;
	}

	/**
	 * 账号和密码判断
	 * 
	 * @param account
	 * @param password
	 * @return AccountBase
	 */
	public AccountBase getAccount(String account, String password)
			throws HibernateException {
		String passwd = EncodeUtil.encodeBase64(password);
		// Only state 1 passes here.
		String hql = "from AccountBase as a where a.account=:account and a.passwd=:passwd and a.state=1";
		Query query = session.createQuery(hql);
		query.setString("account", account);
		query.setString("passwd", passwd);
		List list = query.list();
		if (list.size() == 1) {
			return (AccountBase) list.get(0);
		}
		return null;
	}

	/**
	 * 账号和密码判断（不限状态）
	 * 
	 * @param account
	 * @param password
	 * @return AccountBase
	 */
	public AccountBase getAccountByTrial(String account, String password)
			throws HibernateException {
		String passwd = EncodeUtil.encodeBase64(password);
		// No state filter, so an account in any state still matches on account and password.
		String hql = "from AccountBase as a where a.account=:account and a.passwd=:passwd ";
		Query query = session.createQuery(hql);
		query.setString("account", account);
		query.setString("passwd", passwd);
		List list = query.list();
		if (list.size() == 1) {
			return (AccountBase) list.get(0);
		}
		return null;
	}

	/**
	 * 用户列表
	 * 
	 * @return List<AccountBase>
	 */
	@SuppressWarnings("unchecked")
	public List<AccountBase> getAccountList(int startRow, String sortName,
			String sortType) throws HibernateException {
		// Both values are concatenated into the HQL rather than bound, so this check is what
		// limits them. sortName must start with a letter or underscore and continue with letters,
		// digits, underscores or dots, e.g. "account" or "a.fid". sortType may be blank or
		// asc/desc in any case. A null sortName throws.
		if (sortName == null
				|| !sortName.matches("[A-Za-z_][A-Za-z0-9_.]*")
				|| (StringUtils.isNotBlank(sortType) && !sortType.trim()
						.matches("(?i)asc|desc"))) {
			throw new HibernateException("invalid sort parameter");
		}
		// With sortType "" the text ends in a space and ordering takes the default direction;
		// "DESC " passes because it is trimmed before matching, and the extra space is harmless.
		String hql = new StringBuilder("from AccountBase order by ").append(
				sortName).append(" ").append(sortType).toString();
		Query query = session.createQuery(hql);
		// Pages are a zero-based offset plus at most 20 rows, e.g. startRow 40 returns rows 41 to
		// 60.
		query.setFirstResult(startRow);
		query.setMaxResults(20);
		return query.list();
	}

	/**
	 * 通过用户名取用户
	 * 
	 * @param account
	 * @return AccountBase
	 */
	public AccountBase getAccountByName(String account)
			throws HibernateException {
		String hql = "from AccountBase where account =:account";
		Query query = session.createQuery(hql);
		query.setString("account", account);
		@SuppressWarnings("unchecked")
		List<AccountBase> l = query.list();
		// When several accounts share the name, the first row returned wins; the query has no
		// order by.
		if (l.size() > 0) {
			return l.get(0);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<AccountBase> getAllAccount() throws HibernateException {
		String hql = "from AccountBase";
		Query query = session.createQuery(hql);
		return query.list();
	}

	/**
	 * 取用户,通过账号ID
	 * 
	 * @param accountid
	 * @return List<AccountBase>
	 */
	public List<AccountBase> getAccountById(String accountid)
			throws HibernateException {
		// Returns the raw list; AccountProxy.getAccount treats only a single row as found.
		String hql = "from AccountBase where fid =:accountid";
		Query query = session.createQuery(hql);
		query.setString("accountid", accountid);
		@SuppressWarnings("unchecked")
		List<AccountBase> l = query.list();
		return l;
	}

	/**
	 * 取用户帐号,通过userId
	 * 
	 * @param userId
	 * @return List<AccountBase>
	 */
	@SuppressWarnings("unchecked")
	public List<AccountBase> getUserAccounts(String userId)
			throws HibernateException {
		String hql = "from AccountBase where userId =:userId and state =1";
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		return query.list();
	}

	/**
	 * 取账号总数
	 * 
	 * @return int
	 */
	public int getAccountCount() throws HibernateException {
		String hql = "select count(*) from AccountBase";
		Query query = session.createQuery(hql);
		// count(*) is read through Number so the numeric type Hibernate returns does not matter;
		// intValue narrows it to int.
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 获得已经使用的人数
	 * 
	 * @return
	 * @throws HibernateException
	 *             int
	 */
	public int getUsedAccountCount() throws HibernateException {
		// Same query as getAccountCountForUsed, so the two methods return the same number.
		String hql = "select count(*) from AccountBase where state = 1";
		Query query = session.createQuery(hql);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 取出已授权手机数量
	 * 
	 * @return int
	 */
	public int getMoblieAuthorizedCount() throws HibernateException {
		String hql = "select count(*) from AccountBase where useMobile=true";
		Query query = session.createQuery(hql);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 取出已授权使用Spark数量
	 * 
	 * @return int
	 */
	public int getSparkAuthorizedCount() throws HibernateException {
		String hql = "select count(*) from AccountBase where useSpark=true";
		Query query = session.createQuery(hql);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 取出已经使用的用户数
	 * 
	 * @return int
	 */
	public int getAccountCountForUsed() throws HibernateException {
		String hql = "select count(*) from AccountBase where state = 1";
		Query query = session.createQuery(hql);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 取指定账号名的账号数
	 * 
	 * @return int
	 */
	public int getAccountCount(String account) throws HibernateException {
		// Uses a positional parameter, bound by index 0 below.
		String hql = "select count(*) from AccountBase where account=?";
		Query query = session.createQuery(hql);
		query.setString(0, account);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 取所有权限组
	 * 
	 * @return List<AuthorGroup>
	 */
	@SuppressWarnings("unchecked")
	public List<AuthorGroup> getAllAccountGroup() throws HibernateException {
		String hql = "from AuthorGroup order by fcode desc";
		Query query = session.createQuery(hql);
		return query.list();
	}

	/**
	 * 取权限组
	 * 
	 * @return List<AuthorGroup>
	 */
	@SuppressWarnings("unchecked")
	public List<AuthorGroup> getAuthorGroup(String fid)
			throws HibernateException {
		String hql = "from AuthorGroup where fid=:fid";
		Query query = session.createQuery(hql);
		query.setString("fid", fid);
		return query.list();
	}

	/**
	 * 取得权限组的用户
	 * 
	 * @param groupId
	 * @return List
	 */
	@SuppressWarnings("unchecked")
	public List getGroupUser(String groupId) throws HibernateException {
		// Members are HrUser rows whose fid appears among the group's AuthorGroupUser.userId
		// values, sorted by fname descending; the list is untyped, so callers cast its elements.
		String hql = new StringBuilder(
				"select a from HrUser as a where a.fid in ").append(
				"(select distinct userId as fid  from AuthorGroupUser where groupId=:groupId) ")
				.append("order by a.fname desc").toString();
		Query query = session.createQuery(hql);
		query.setString("groupId", groupId);
		return query.list();
	}

	/**
	 * 用户的权限模块
	 * 
	 * @param userId
	 * @return List
	 */
	@SuppressWarnings("unchecked")
	public List getUserAuthor(String userId) throws HibernateException {
		// Collects module ids from every group the user belongs to, keeping only groups with
		// isForbid 0; distinct makes a module granted by two groups appear once, e.g. groups
		// G1{M1,M2} and G2{M2} give [M1,M2].
		String hql = "select distinct a.moudleId from AuthorGroupMoudle as a where a.groupId in "
				+ "(select b.groupId from AuthorGroupUser as b where b.userId=:userId)"
				+ " and a.groupId in (select c.fid from AuthorGroup c where c.isForbid = 0)";
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		return query.list();
	}

	/**
	 * 用户的权限组(显示)
	 * 
	 * @param userId
	 * @return List
	 */
	@SuppressWarnings("unchecked")
	public List getGroupByUserId(String userId) {
		// Returns the groups themselves rather than their modules, again skipping groups with
		// isForbid other than 0, ordered by fcode descending.
		String hql = new StringBuilder(
				"select a from AuthorGroup as a where a.fid in ").append(
				"(select distinct b.groupId from AuthorGroupUser as b where b.userId =:userId) ")
				.append("and a.isForbid =0 order by a.fcode desc ").toString();
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		return query.list();
	}

	/**
	 * 保存权限组
	 * 
	 * @param authorGroup
	 *            void
	 */
	public void saveAuthorGroup(AuthorGroup authorGroup) {
		session.save(authorGroup);
	}

	/**
	 * 保存权限组模块
	 * 
	 * @param authorGroupMoudle
	 *            void
	 */
	public void saveAuthorGroupMoudle(AuthorGroupMoudle authorGroupMoudle) {
		session.save(authorGroupMoudle);
	}

	/**
	 * 保存权限组成员
	 * 
	 * @param authorGroupUser
	 *            void
	 */
	public void saveAuthorGroupPower(AuthorGroupUser authorGroupUser) {
		session.save(authorGroupUser);
	}

	/**
	 * 删除权限组成员
	 * 
	 * @param groupId
	 *            void
	 * @throws SQLException
	 */
	public void delAuthorGroupUser(String groupId) throws HibernateException,
			SQLException {
		// Removes every member link of the group; AccountProxy.saveAuthorGroupPower calls this
		// before inserting the new member list.
		String hql = "delete from AuthorGroupUser where groupId=:groupId";
		Query query = session.createQuery(hql);
		query.setString("groupId", groupId);
		query.executeUpdate();
	}

	/**
	 * 用户删除时,删除权限组和成员的关系
	 * 
	 * @param userId
	 * @throws HibernateException
	 * @throws SQLException
	 *             void
	 */
	public void delAuthorGroupUserByAccount(String userId)
			throws HibernateException, SQLException {
		String hql = "delete from AuthorGroupUser where userId = :userId";
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		query.executeUpdate();
	}

	/**
	 * 更新权限组
	 * 
	 * @param authorGroup
	 *            void
	 */
	public void updateAuthorGroup(AuthorGroup authorGroup) {
		session.update(authorGroup);
	}

	/**
	 * 取模块
	 * 
	 * @param groupId
	 * @return List<AuthorGroupMoudle>
	 */
	@SuppressWarnings("unchecked")
	public List<AuthorGroupMoudle> getGroupMoudle(String groupId) {
		String hql = " from AuthorGroupMoudle where groupId =:groupId";
		Query query = session.createQuery(hql);
		query.setString("groupId", groupId);
		return query.list();
	}

	/**
	 * 删除模块
	 * 
	 * @param groupId
	 * @throws Exception
	 *             void
	 */
	public void delAuthorGroupMoudle(String groupId) throws Exception {
		// Removes only the module links; the AuthorGroup row stays until deleteGroup runs.
		String hql = "delete from AuthorGroupMoudle where groupId=:groupId";
		Query query = session.createQuery(hql);
		query.setString("groupId", groupId);
		query.executeUpdate();
	}

	public void deleteAccounts(String accountIds) throws Exception {
		// accountIds is comma-separated; StringUtils.split drops empty tokens, so "a1,,a2" binds
		// the two ids a1 and a2 into the in list.
		String hql = "delete from AccountBase where fid in (:ids)";
		Query query = session.createQuery(hql);
		query.setParameterList("ids", StringUtils.split(accountIds, ","));
		query.executeUpdate();
	}

	/**
	 * 根据用户编号取账号
	 * 
	 * @param userId
	 * @return List<AccountBase>
	 */
	@SuppressWarnings("unchecked")
	public List<AccountBase> getAccountByUserId(String userId) throws Exception {
		String hql = "from AccountBase where userId = :userId";
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		return query.list();
	}

	/**
	 * 删除权限组
	 * 
	 * @param groupId
	 *            void
	 */
	public void deleteGroup(String groupId) throws Exception {
		// Deletes only the group row; its module and member links are removed by
		// delAuthorGroupMoudle and delAuthorGroupUser.
		String hql = "delete from AuthorGroup where fid =:groupId";
		Query query = session.createQuery(hql);
		query.setString("groupId", groupId);
		query.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	public List<AccountBase> searchAccount(String searchname) {
		// The same named parameter is used in both like clauses, so one binding covers the account
		// name and the HrUser name.
		String hql = new StringBuilder(
				"select a from AccountBase as a where a.account like :searchname ")
				.append("or a.userId in (select fid from HrUser as b where b.fname like :searchname) ")
				.toString();
		Query query = session.createQuery(hql);
		// Wrapping in % matches the text anywhere, e.g. "li" matches account "oliver" or any
		// account whose user's fname contains "li".
		query.setString("searchname", "%" + searchname + "%");
		return query.list();
	}

	/**
	 * 通过名称获取某一条权限组信息
	 * 
	 * @param name
	 * @param filterId
	 * @return
	 */
	public AuthorGroup getAuthorGroupByName(String name, String filterId) {
		// filterId excludes one group id, so an edited group is not reported as a clash with
		// itself; a blank filterId checks all groups.
		StringBuffer hql = new StringBuffer("");
		hql.append("from AuthorGroup where fname=:name");
		if (StringUtils.isNotBlank(filterId)) {
			hql.append(" and fid<>:filterId");
		}
		Query query = session.createQuery(hql.toString());
		query.setString("name", name);
		// Uses the same isNotBlank test as the clause above, so the parameter is bound exactly
		// when the query contains it; binding a name that is absent from the query would fail.
		if (StringUtils.isNotBlank(filterId)) {
			query.setString("filterId", filterId);
		}
		List list = query.list();
		// Returns the first clashing group, or null when the name is free.
		if (list != null && list.size() > 0) {
			return (AuthorGroup) list.get(0);
		}
		return null;
	}

	/**
	 * 通过编号获取某一条权限组信息
	 * 
	 * @param code
	 * @param filterId
	 * @return
	 */
	public AuthorGroup getAuthorGroupByCode(String code, String filterId) {
		StringBuffer hql = new StringBuffer("");
		// Same pattern as getAuthorGroupByName, applied to fcode.
		hql.append("from AuthorGroup where fcode=:code");
		if (StringUtils.isNotBlank(filterId)) {
			hql.append(" and fid<>:filterId");
		}
		Query query = session.createQuery(hql.toString());
		query.setString("code", code);
		if (StringUtils.isNotBlank(filterId)) {
			query.setString("filterId", filterId);
		}
		List list = query.list();
		if (list != null && list.size() > 0) {
			return (AuthorGroup) list.get(0);
		}
		return null;
	}
}
