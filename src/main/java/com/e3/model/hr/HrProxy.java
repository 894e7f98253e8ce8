/*
 * Serves HR data to callers: unit, user, position and unit-user link lookups, and the writes that
 * change them. initHrCache loads every unit and user through one HrDao session, fills the caller's
 * maps, and links units into two trees: one by report unit and one by display parent. Each write
 * opens a transactional session, commits or rolls back and rethrows, always closes the session,
 * and then rebuilds HrCache through init. Methods such as checkReportId, getNoDistributeUser and
 * getSubUnitUser read from HrCache instead of the database, so they only see state as of the last
 * init.
 */
package com.e3.model.hr;

import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.manager.AccountDao;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.HrPosition;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserT6;
import com.e3.orm.e3.HrVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Hr代理类, 派发任务到具体DAO
 * 
 */
public class HrProxy {
	private static final Log log = LogFactory.getLog(HrProxy.class);

	/**
	 * 初始化mapcache
	 */
	public void initHrCache(Map<String, HrUser> userMap,
			Map<String, HrUnit> unitMap, HrUnit rootUnit, HrUnit showUnit)
			throws Exception {
		// Declared outside the try because the tree building after the finally block still needs
		// the loaded list.
		List<HrUnit> units = null;
		try {
			// A single session serves all queries below, and the finally block closes it even when
			// a query throws.
			Session session = E3HibernateUtil.getSession();
			HrDao hrDao = new HrDao(session);

			// 加载所有单位
			units = hrDao.getAllUnit();

			// 给用户加载主任信息，可以在userMap加载完以后，再进行单位加载
			List<HrUser> users = hrDao.getAllUser();
			// Each user is keyed by fid, and the units where it is the master user are attached to
			// it. This costs one extra query per user.
			for (HrUser user : users) {
				userMap.put(user.getFid(), user);

				List<HrUnit> masterUnits = hrDao.getUnitByMasterUserId(user
						.getFid());
				if (masterUnits != null && masterUnits.size() > 0) {
					for (HrUnit hrUnit : masterUnits) {
						user.addUnit(hrUnit);
					}
				}
			}

			// Second pass: the map is keyed by unit fid and each unit gets its member users, so
			// these queries run once per unit.
			for (HrUnit unit : units) {
				// 构造unitMap
				unitMap.put(unit.getFid(), unit);
				// The unit whose fid is "0" becomes the starting point of both trees. If no unit
				// has that fid, the rootUnit and showUnit passed in are used unchanged.
				if (unit.getFid().equals("0")) {
					rootUnit = unit;
					showUnit = unit;
				}
				List<HrUser> unitUsers = hrDao.getUnitUser(unit.getFid());
				unit.setUsers(unitUsers);
				// Any entry with the same fid is overwritten by the instance from the unit's list,
				// so the map and the unit's users share objects.
				replaceUnitUser(userMap, unitUsers);

			}

		} finally {
			E3HibernateUtil.closeSession();
		}

		// 构造子单位关系
		contructUnit(rootUnit, units, true);
		contructUnit(showUnit, units, false);

	}

	/**
	 * 判断汇报关系是否死循环
	 * 
	 * @param newReportId
	 *            汇报单位id
	 * @param unitId
	 *            当前单位id
	 * @return 如果死循环，则返回false;
	 */
	public boolean checkReportId(String newReportId, String unitId) {
		// An empty candidate means the unit reports to nobody, so no loop can form.
		if (StringUtils.isEmpty(newReportId)) {
			return true;
		}
		HrCache cache = HrCache.getInstance();
		// A unit that reports to itself is the shortest loop.
		if (StringUtils.equals(newReportId, unitId)) {
			return false;
		}
		// Walks the report chain upward from the candidate and fails as soon as it reaches unitId.
		// Example: unitId U, candidate A, A reports to B, B reports to U: the recursion visits A,
		// then B, finds U and returns false. If the chain ends at a unit with no report id, the
		// result is true.
		HrUnit unit = cache.getUnit(newReportId);
		if (StringUtils.isEmpty(unit.getReportUnitId())) {
			return true;
		} else {
			if (!StringUtils.equals(unit.getReportUnitId(), unitId)) {
				if (StringUtils.isNotEmpty(unit.getReportUnitId())) {
					return checkReportId(unit.getReportUnitId(), unitId);
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * 取得是否调动用户
	 * 
	 * @return
	 */
	public List<HrUser> getNoDistributeUser() {
		// Collects cached users that are disabled (state false) or that have a null or empty unit
		// list.
		Map<String, HrUser> userMap = HrCache.getInstance().getUserMap();

		List<HrUser> users = new ArrayList<HrUser>();
		for (HrUser user : userMap.values()) {
			if (!user.getState() || user.getUnits() == null
					|| user.getUnits().size() == 0) {
				users.add(user);
			}
		}
		return users;
	}

	/**
	 * 递归产生子单位
	 * 
	 * @param parentUnit
	 * @param units
	 * @param isReport
	 *            true,生成用于取得汇报关系的子单位,反之，生成用于显示的子单位
	 */
	private void contructUnit(HrUnit parentUnit, List<HrUnit> units,
			boolean isReport) {
		// Each call scans the whole list, so building a tree of n units takes about n squared
		// comparisons. A cycle in reportUnitId or showUpperId would recurse without end.
		// checkReportId detects such cycles for report links.
		List<HrUnit> childrenUnit = new ArrayList<HrUnit>();
		for (HrUnit unit : units) {
			if (isReport) {
				if (StringUtils
						.equals(parentUnit.getFid(), unit.getReportUnitId())) {
					childrenUnit.add(unit);
					contructUnit(unit, units, isReport);
				}
			} else {
				if (StringUtils.equals(parentUnit.getFid(), unit
						.getShowUpperId())) {
					childrenUnit.add(unit);
					contructUnit(unit, units, isReport);
				}
			}
		}

		// Children are ordered by their "fcode" bean property, which BeanComparator reads by
		// reflection.
		Collections.sort(childrenUnit, new BeanComparator("fcode"));

		if (isReport)
			parentUnit.setReportChildrenUnits(childrenUnit);
		else
			parentUnit.setShowChildrenUnits(childrenUnit);
	}

	private void replaceUnitUser(Map<String, HrUser> users,
			List<HrUser> unitUsers) {
		// Later units win when one user appears in several unit lists, because map entries are
		// replaced by fid.
		for (HrUser user : unitUsers) {
			users.put(user.getFid(), user);
		}
	}

	/**
	 * 取得用户对象,用于修改用户信息
	 * 
	 * @param userId
	 * @return
	 */
	public HrUser getUser(String userId) throws Exception {
		E3CommonDao<HrUser> dao = new E3CommonDao<HrUser>();
		HrUser hrUser = (HrUser) dao.getObjectById(HrUser.class, userId);
		return hrUser;
	}

	/**
	 * 读取职务信息
	 * 
	 * @param positionId
	 * @return
	 * @throws Exception
	 */
	public HrPosition getPosition(String positionId) throws Exception {
		E3CommonDao<HrPosition> dao = new E3CommonDao<HrPosition>();
		HrPosition position = (HrPosition) dao.getObjectById(HrPosition.class,
				positionId);
		return position;
	}

	/**
	 * 修改部门
	 * 
	 * @param unit
	 * @throws Exception
	 */
	public void saveUnit(HrUnit unit) throws Exception {
		// The cache is rebuilt only after the save returns. If the save throws, init is skipped.
		E3CommonDao<HrUnit> dao = new E3CommonDao<HrUnit>();
		dao.saveObject(unit);
		HrCache.getInstance().init();
	}

	/**
	 * 保存新的用户
	 * 
	 * @param user
	 * @param unitUser
	 * @throws Exception
	 */
	public void saveNewUser(HrUser user, HrUnitUser unitUser,
			AccountBase account, HrUnit unit) throws Exception {

		// The user, its unit link, the optional unit update and the account are written in one
		// transaction. A failure rolls all of them back and is rethrown, so the cache refresh
		// below runs only after a commit.
		try {
			Session session = E3HibernateUtil.getTransactSession();
			HrDao hrDao = new HrDao(session);
			AccountDao accountDao = new AccountDao(session);

			// All DAOs here share the transactional session, which keeps their writes in one
			// commit.
			hrDao.saveUser(user);
			hrDao.saveUnitUser(unitUser);
			if (unit != null) {
				hrDao.updateUnit(unit);
			}
			accountDao.saveAccount(account);

			E3HibernateUtil.commitTransaction();

		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		// Runs after the session is closed, so init reads committed data.
		HrCache.getInstance().init();

	}

	public void updateUser(HrUser user) throws Exception {

		try {
			// Same commit, rollback and rethrow pattern as saveNewUser, for a single user update.
			Session session = E3HibernateUtil.getTransactSession();
			HrDao hrDao = new HrDao(session);

			hrDao.updateUser(user);

			E3HibernateUtil.commitTransaction();

		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		HrCache.getInstance().init();

	}

	/**
	 * 取得指定单位及其所有汇报子单位的用户
	 * 
	 * @param unitId
	 * @return
	 */
	public List<HrUser> getSubUnitUser(String unitId) {
		// Depends on the report tree that init built. A user who belongs to several units in the
		// subtree is added once per unit.
		List<HrUser> users = new ArrayList<HrUser>();
		HrCache cache = HrCache.getInstance();
		HrUnit unit = cache.getUnit(unitId);
		addSubUnitUser(unit, users);
		return users;
	}

	private void addSubUnitUser(HrUnit unit, List<HrUser> users) {
		// Adds the unit's own users first, then descends depth-first through its report children.
		users.addAll(unit.getUsers());
		for (HrUnit childUnit : unit.getReportChildrenUnits()) {
			addSubUnitUser(childUnit, users);
		}
	}

	/**
	 * 保存用户和部门对应关系
	 * 
	 * @param unitUser
	 * @throws Exception
	 */
	public void saveUnitUser(HrUnitUser unitUser) throws Exception {
		// A null argument returns without writing or refreshing the cache.
		if (unitUser == null) {
			return;
		}

		try {
			Session session = E3HibernateUtil.getTransactSession();
			HrDao hrDao = new HrDao(session);

			hrDao.saveUnitUser(unitUser);

			E3HibernateUtil.commitTransaction();

		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		HrCache.getInstance().init();
	}

	/**
	 * 保存多条用户和部门对应关系
	 * 
	 * @param unitUserList
	 * @throws Exception
	 */
	public void saveUnitUser(List<HrUnitUser> unitUserList) throws Exception {
		// An empty or null list does nothing. Otherwise every link is saved in one transaction, so
		// one failing save rolls back the whole batch.
		if (unitUserList == null || unitUserList.size() <= 0) {
			return;
		}
		try {
			Session session = E3HibernateUtil.getTransactSession();
			HrDao hrDao = new HrDao(session);
			for (HrUnitUser unitUser : unitUserList) {
				hrDao.saveUnitUser(unitUser);
			}

			E3HibernateUtil.commitTransaction();

		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		HrCache.getInstance().init();
	}

	/**
	 * 修改多条用户和部门对应关系
	 * 
	 * @param unitUserList
	 * @throws Exception
	 */
	public void updateUnitUser(List<HrUnitUser> unitUserList) throws Exception {
		if (unitUserList == null || unitUserList.size() <= 0) {
			return;
		}
		// Batch counterpart of updateUnitUser(HrUnitUser): all updates commit together or none do.
		try {
			Session session = E3HibernateUtil.getTransactSession();
			HrDao hrDao = new HrDao(session);
			for (HrUnitUser unitUser : unitUserList) {
				hrDao.upDateUnitUser(unitUser);
			}

			E3HibernateUtil.commitTransaction();

		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		HrCache.getInstance().init();
	}

	/**
	 * 取HRUnitUser
	 * 
	 * @param unitUserId
	 * @return
	 * @throws Exception
	 */
	public HrUnitUser getHrUnitUser(String unitUserId) throws Exception {
		// Unless the query returns exactly one row, the result is this empty new object, never
		// null. The two-id overload below returns null in that case.
		HrUnitUser unitUser = new HrUnitUser();
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao hrDao = new HrDao(session);
			List<HrUnitUser> list = hrDao.getUnitUserById(unitUserId);
			if (list != null && list.size() == 1) {
				unitUser = list.get(0);
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		return unitUser;
	}

	/**
	 * 取HRUnitUser
	 * 
	 * @param unitId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public HrUnitUser getHrUnitUser(String unitId, String userId)
			throws Exception {
		// Returns null when the query matches zero rows or more than one row.
		HrUnitUser unitUser = null;
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao hrDao = new HrDao(session);
			List<HrUnitUser> list = hrDao.getUnitUserById(unitId, userId);
			if (list != null && list.size() == 1) {
				unitUser = list.get(0);
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
		return unitUser;
	}

	/**
	 * 取HRUnitUser according unitId
	 * 
	 * @param unitId
	 * @return
	 * @throws Exception
	 */
	public List<HrUnitUser> getHrUnitUserByUnitId(String unitId)
			throws Exception {
		List<HrUnitUser> list = new ArrayList<HrUnitUser>();
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao hrDao = new HrDao(session);
			// Passes null for userId. How that filters is decided inside HrDao.
			list = hrDao.getUnitUserById(unitId, null);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * 取HRUnitUser according userId
	 * 
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<HrUnitUser> getHrUnitUserByUserId(String userId)
			throws Exception {
		List<HrUnitUser> list = new ArrayList<HrUnitUser>();
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao hrDao = new HrDao(session);
			list = hrDao.getUnitUserById(null, userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * 修改用户和部门对应关系
	 * 
	 * @param unitUser
	 * @throws Exception
	 */
	public void updateUnitUser(HrUnitUser unitUser) throws Exception {
		// A null link returns without touching the database or the cache.
		if (unitUser == null) {
			return;
		}
		try {
			Session session = E3HibernateUtil.getTransactSession();
			HrDao hrDao = new HrDao(session);
			hrDao.upDateUnitUser(unitUser);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		HrCache.getInstance().init();
	}

	/**
	 * 保存部门
	 * 
	 * @param unit
	 * @throws Exception
	 */
	public void updateUnit(HrUnit unit) throws Exception {
		if (unit == null) {
			return;
		}
		try {
			// Same transactional pattern. The stack trace is printed before rollback and the
			// exception is rethrown to the caller.
			Session session = E3HibernateUtil.getTransactSession();
			HrDao hrDao = new HrDao(session);
			hrDao.updateUnit(unit);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		HrCache.getInstance().init();
	}

	/**
	 * 修改对应关系
	 * 
	 * @param list
	 * @param hrList
	 * @return
	 * @throws Exception
	 */
	public boolean delUnits(List<HrUnit> list, List<HrUnitUser> hrList)
			throws Exception {
		// Stays false for a null unit list. It becomes true only after the commit succeeds, and
		// failures surface as exceptions rather than false.
		boolean result = false;
		if (list == null) {
			return result;
		}
		try {
			// The unit updates, the account updates and the link updates all share this session
			// and commit as one.
			Session session = E3HibernateUtil.getTransactSession();
			HrDao dao = new HrDao(session);
			AccountDao accountDao = new AccountDao(session);
			CommonDao<AccountBase> commonDao = new E3CommonDao<AccountBase>();

			for (HrUnit hrUnit : list) {
				dao.updateUnit(hrUnit);
			}

			for (HrUnitUser hrUnitUser : hrList) {

				// 如果该用户只剩这一个部门关系，则账号设置为失效
				HrUser hrUser = HrCache.getInstance().getUser(
						hrUnitUser.getUserId());
				// The units that remain are the user's units less those deleted here.
				int remain = 0;
				// Counts the user's cached units that are not in the list being changed. Example:
				// a user in units A and B, with list [A]: remain is 1 and the accounts stay as
				// they are. With list [A, B], remain is 0 and the accounts are updated.
				for (HrUnit unit : hrUser.getUnits()) {
					boolean deleted = false;
					for (HrUnit hrUnit : list) {
						deleted = deleted || StringUtils.equals(hrUnit.getFid(), unit.getFid());
					}
					remain += deleted ? 0 : 1;
				}
				if (remain == 0) {
					// Every account of that user is changed in the same session, so these edits
					// roll back with the rest on failure.
					List<AccountBase> accounts = accountDao
							.getAccountByUserId(hrUser.getFid());
					for (AccountBase accountBase : accounts) {
						accountBase.setState(0);
						accountBase.setState(2);
						commonDao.updateObjectForTranscation(accountBase, session);
					}
				}

				// The link is updated whether or not the user's accounts were changed.
				dao.upDateUnitUser(hrUnitUser);
			}
			E3HibernateUtil.commitTransaction();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		// Refreshes the cache only on success, because exceptions are rethrown before this point.
		HrCache.getInstance().init();
		return result;
	}

	/**
	 * 获取工号数量
	 * 
	 * @param userNo
	 * @return
	 * @throws Exception
	 */
	public int getUserCount(String userNo) throws Exception {
		int count = 0;
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			count = dao.getUserCount(userNo);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return count;
	}

	/**
	 * 根据主管用户id取部门
	 * 
	 * @param masterUserId
	 * @return
	 * @throws Exception
	 */
	public List<HrUnit> getUnitByMasterUserId(String masterUserId)
			throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			// The finally block closes the session after the DAO result is obtained, so the
			// returned units belong to a closed session.
			return dao.getUnitByMasterUserId(masterUserId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();

		}
	}

	/**
	 * 取下级部门--汇报
	 * 
	 * @param parentId
	 * @return
	 * @throws Exception
	 */
	public List<HrUnit> getChildUnitByParentId(String parentId)
			throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.getChildUnitByParentId(parentId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();

		}
	}

	/**
	 * 取下级部门--人事
	 * 
	 * @param parentId
	 * @return
	 * @throws Exception
	 */
	public List<HrUnit> getAvailabilityChildUnitByParentId(String parentId)
			throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.getAvailabilityChildUnitByParentId(parentId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();

		}
	}

	/**
	 * 根据单位ID取单位
	 * 
	 * @param unitId
	 * @return
	 * @throws Exception
	 */
	public HrUnit getHrUnitById(String unitId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.getHrUnitById(unitId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();

		}
	}

	/**
	 * 根据userid和unitid获取职称
	 * 
	 * @param userId
	 * @param unitId
	 * @return
	 */
	public String getUnitUserByUserIdUnitid(String userId, String unitId) {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			// Looks up the link for this user and unit, then the position it points to, and
			// returns that position's name.
			HrUnitUser huu = dao.getUnitUserByUserIdUnitid(userId, unitId);
			HrPositionProxy hpp = new HrPositionProxy();
			return hpp.getPositionById(huu.getPositionId()).getFname();
		} catch (Exception e) {
		} finally {
			E3HibernateUtil.closeSession();

		}
		return null;
	}

	/**
	 * 当前部门是否存在
	 * 
	 * @param fcode
	 * @return
	 * @throws Exception
	 */
	public boolean isUnitOfExist(String fcode) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.isUnitOfExist(fcode);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 当前部门是否存在
	 * 
	 * @param fcode
	 * @param fid
	 * @return
	 * @throws Exception
	 */
	public boolean isUnitOfExist(String fcode, String fid) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.isUnitOfExist(fcode, fid);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 取人力资源版本状态
	 * 
	 * @return
	 * @throws Exception
	 */
	public HrVersion getHrVersion() throws Exception {
		E3CommonDao<HrVersion> dao = new E3CommonDao<HrVersion>();
		HrVersion version = (HrVersion) dao
				.getObjectById(HrVersion.class, "1");
		return version;
	}

	/**
	 * 根据userId取一对一用户表
	 * 
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public HrUserT6 getHrUserT6ById(String userId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.getHrUserT6ById(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 根据T6Id取对应的用户id
	 * 
	 * @param T6Id
	 * @return
	 * @throws Exception
	 */
	public String getHrUserByT6Id(String T6Id) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.getHrUserT6ById(T6Id).getUserId();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 保存权限用户一对一对象
	 * 
	 * @param hrUserT6
	 */
	public void saveHrUserT6(HrUserT6 hrUserT6) {
		E3CommonDao<HrUserT6> dao = new E3CommonDao<HrUserT6>();
		// Unlike saveHrUnitUser below, this save does not rebuild HrCache.
		dao.saveObject(hrUserT6);
	}
	
	/**
	 * 保存用户和部门对应关系
	 * 
	 * @param unitUser
	 */
	public void saveHrUnitUser(HrUnitUser unitUser) throws Exception{
		E3CommonDao<HrUnitUser> dao = new E3CommonDao<HrUnitUser>();
		dao.saveObject(unitUser);
		// The link changes unit membership, so the cache is rebuilt after the save.
		HrCache.getInstance().init();
	}

	/**
	 * 删除用户一对一对象
	 * 
	 * @param hrUserT6
	 */
	public void delHrUserT6(HrUserT6 hrUserT6) {
		E3CommonDao<HrUserT6> dao = new E3CommonDao<HrUserT6>();
		// Deletion also leaves HrCache untouched.
		dao.deleteObject(hrUserT6);
	}

	/**
	 * 根据登陆账户获取系统账户
	 * 
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public HrUserT6 getHrUserT6ByAccount(String account) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.getHrUserT6ByAccount(account);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 取得该单位下的所有用户
	 * 
	 * @param unitId
	 * @return
	 * @throws Exception
	 */
	public List<HrUser> getAllUnitUser(String unitId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.getAllUnitUser(unitId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}


	/**
	 * 取得该单位下的所有用户和部门对应关系
	 * 
	 * @param unitId
	 * @return
	 * @throws Exception
	 */
	public List<HrUnitUser> getAllUnitUserByUnitId(String unitId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrDao dao = new HrDao(session);
			return dao.getAllUnitUserByUnitId(unitId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

}
