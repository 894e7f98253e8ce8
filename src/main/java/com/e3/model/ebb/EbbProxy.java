/*
 * Wraps EbbDao and E3CommonDao to publish, soft-delete, list and count notice records (EbbBase)
 * and their receiver rows (EbbReciever). Each EbbDao-backed method opens a Hibernate session
 * through E3HibernateUtil, builds an EbbDao on it and closes the session in finally. The two write
 * methods use a transactional session: they commit on success, or roll back and rethrow. List
 * methods let the DAO page and sort, except when sortName is "issueUnitName": then they fetch
 * unpaged, add unit names from HrCache to wrapper beans, and page and sort those in memory with
 * Sort.sort.
 */
package com.e3.model.ebb;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.EbbBase;
import com.e3.orm.e3.EbbReciever;
import com.e3.orm.e3.HrUnit;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class EbbProxy {
	public EbbProxy() {

	}

	// 发布通知公告
	public void saveEbb(EbbBase ebbBase, String inceptUserIds) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			EbbDao ebbDao = new EbbDao(session);
			// Receiver rows for this notice's fid are deleted before the base row is saved, in one
			// transaction, so a failure in either step rolls back both.
			ebbDao.deleteEbbRecieverByEbbId(ebbBase.getFid());
			ebbDao.saveOrUpdateEbbBase(ebbBase);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Calls E3CommonDao directly, with no session or transaction handling here, unlike the
	 * EbbDao-backed methods.
	 */
	public void updateObject(Object obj) throws Exception {
		E3CommonDao commonDao = new E3CommonDao();
		commonDao.updateObject(obj);
	}

	public List getEbbDraftList(String userId, int startRow, String sortName, String sortType, String fname,
			String startDate, String endDate) throws Exception {
		List ebbDraftList = null;
		try {
			Session session = E3HibernateUtil.getSession();
			EbbDao ebbDao = new EbbDao(session);
			// Any sortName other than "issueUnitName" (compared ignoring case) is handed to the
			// DAO, which receives startRow for paging.
			if (!StringUtils.equalsIgnoreCase(sortName, "issueUnitName")) {
				ebbDraftList = ebbDao.getEbbDraftList(userId, startRow, sortName, sortType, fname, startDate, endDate);

			} else {
				// This overload takes no startRow or sort arguments, so it is called to get every
				// matching draft before the in-memory sort.
				ebbDraftList = ebbDao.getEbbDraftList(userId, fname, startDate, endDate);
				// Sorts the full list and cuts the page here, with startRow and a fixed 20 as the
				// paging arguments.
				ebbDraftList = Sort.sort(ebbDraftList, sortName, sortType, startRow, 20);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return ebbDraftList;
	}

	public int getEbbDraftCount(String userId, String ftitle, String startDate, String endDate) throws Exception {
		int resultCount = 0;
		try {
			Session session = E3HibernateUtil.getSession();
			EbbDao ebbDao = new EbbDao(session);
			resultCount = ebbDao.getEbbDraftListCount(userId, ftitle, startDate, endDate);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return resultCount;
	}

	// 删除公告
	public void deleteEbbBase(String fid) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			EbbDao ebbDao = new EbbDao(session);

			EbbBase ebbBase = ebbDao.getEbbBaseById(fid);
			// Marks the row deleted rather than removing it, and clears the receiver set before
			// the update, so the receiver rows can be deleted next in the same transaction.
			ebbBase.setIsDel(true);
			ebbBase.setEbbRecieverSet(null);
			ebbDao.updateEbbBase(ebbBase);

			ebbDao.deleteEbbRecieverByEbbId(fid);

			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}

	}

	public EbbBase getEbbById(String fid) throws Exception {
		E3CommonDao commonDao = new E3CommonDao();
		return (EbbBase) commonDao.getObjectById(EbbBase.class, fid);
	}

	public List getEbbBaseByUserId(String userId, int startRow, String sortName, String sortType, String ftitle,
			String issueUnitId, String startDate, String endDate) throws Exception {
		Session session = E3HibernateUtil.getSession();
		List ebbList = new ArrayList();
		try {
			EbbDao ebbDao = new EbbDao(session);
			List resultList = null;
			userId = StringUtils.equalsIgnoreCase(userId, "admin") ? null : userId;
			if (!StringUtils.equalsIgnoreCase(sortName, "issueUnitName")) {
				resultList = ebbDao.searchEbbBase(userId, startRow, sortName, sortType, ftitle, issueUnitId, startDate,
						endDate, 2);
			} else {
				resultList = ebbDao.searchEbbBase(userId, null, null, sortType, ftitle, issueUnitId, startDate, endDate,
						2);
			}

			// 构建bean Wrapper 对象
			String[] propertyNames = { "fid", "fname", "content", "ftype", "issueUnit", "hasAccessory", "isDel",
					"issueUserId", "issueDate", "hasRead", "issueUnitName" };
			// Each entry pairs with the name at the same index in propertyNames, so both arrays
			// must keep the same length and order.
			int[] propertyTypes = { 1, 1, 1, 2, 1, 5, 5, 1, 4, 5, 1 };
			BeanWrapper ebbBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);
			HrCache hrCache = HrCache.getInstance();
			EbbBase ebbBase;
			for (int i = 0; i < resultList.size(); i++) {
				ebbBase = (EbbBase) resultList.get(i);
				HrUnit issueUnit = hrCache.getUnit(ebbBase.getIssueUnit());
				Bean bean = ebbBeanWrapper.getBean("ebbBase");
				bean.setString("fid", ebbBase.getFid());
				bean.setString("fname", ebbBase.getFname());
				bean.setString("content", ebbBase.getContent());
				bean.setInteger("ftype", ebbBase.getFtype());
				bean.setString("issueUnit", ebbBase.getIssueUnit());
				bean.setBoolean("hasAccessory", ebbBase.getHasAccessory());
				bean.setBoolean("isDel", ebbBase.getIsDel());
				bean.setString("issueUserId", ebbBase.getIssueUserId());
				bean.setDate("issueDate", ebbBase.getIssueDate());

				// Unread state comes from this user's receiver row for the notice. A user with no
				// receiver row, or the admin, sees the notice as read.
				if (userId != null) {
					// Calls the two-argument getEbbReciever below, which gets and closes its own
					// session while this method's loop is still running.
					EbbReciever ebbReciever = this.getEbbReciever(userId, ebbBase.getFid());
					if (ebbReciever != null) {
						bean.setBoolean("hasRead", ebbReciever.getHasRead());
					} else {
						bean.setBoolean("hasRead", true);
					}
				} else {
					bean.setBoolean("hasRead", true);
				}

				// "无" is shown when the unit id is not found in HrCache.
				bean.setString("issueUnitName", issueUnit == null ? "无" : issueUnit.getFname());
				ebbList.add(bean.getEntity());
			}
			// The sort runs only after the beans exist, because issueUnitName is set on the beans,
			// not on EbbBase.
			if (StringUtils.equalsIgnoreCase(sortName, "issueUnitName")) {
				ebbList = Sort.sort(ebbList, "issueUnitName", sortType, startRow, 20);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return ebbList;
	}

	/**
	 * userId is passed as given here. The admin-to-null mapping used by the list methods is not
	 * applied.
	 */
	public int getEbbBaseCountByUserId(String userId, String ftitle, String issueUnitId, String startDate,
			String endDate) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao ebbDao = new EbbDao(session);
			return ebbDao.getEbbBaseCountByUserId(userId, ftitle, issueUnitId, startDate, endDate);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	// 判断用户是否有权限处理该公告
	public EbbReciever getEbbReciever(String userId, String ebbId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao ebbDao = new EbbDao(session);
			return ebbDao.getEbbReciever(userId, ebbId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * This method has no catch. A DAO exception still reaches the caller after finally closes the
	 * session, and the empty list starts out only as a placeholder.
	 */
	public List<EbbBase> findHasnotReadEbbs(String userId) throws Exception {
		List<EbbBase> result = new ArrayList<EbbBase>();
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao dao = new EbbDao(session);
			result = dao.findHasnotReadEbbs(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return result;
	}

	public List<EbbBase> findEbbs(String userId) throws Exception {
		List<EbbBase> result = new ArrayList<EbbBase>();
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao dao = new EbbDao(session);
			result = dao.findEbbs(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		return result;
	}

	/**
	 * Forwards all four filters unchanged to the DAO in one session.
	 */
	public List getNotReadEbbBase(String userId, String fid, String startDate, String endDate) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao ebbDao = new EbbDao(session);
			return ebbDao.getNotReadEbbBase(userId, fid, startDate, endDate);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * The returned element type depends on the branch: raw EbbBase rows from the DAO, or bean
	 * entities with issueUnitName when sorting by unit name.
	 */
	public List getEbbBaseListByUserIdToCoor(String userId, int startRow, String sortName, String sortType,
			String ftitle, String issueUnit, String startDate, String endDate) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao ebbDao = new EbbDao(session);
			userId = StringUtils.equalsIgnoreCase(userId, "admin") ? null : userId;
			List resultList = null;
			if (!StringUtils.equalsIgnoreCase(sortName, "issueUnitName")) {
				resultList = ebbDao.getEbbBaseListByUserIdToCoor(userId, startRow, sortName, sortType, ftitle, issueUnit,
						startDate, endDate);
			} else {
				List ebbList = new ArrayList();
				resultList = ebbDao.getEbbBaseListByUserIdToCoor(userId, null, null, null, ftitle, issueUnit, startDate,
						endDate);
				// 构建bean Wrapper 对象
				String[] propertyNames = { "fid", "fname", "content", "ftype", "issueUnit", "hasAccessory", "isDel",
						"issueUserId", "issueDate", "issueUnitName" };
				int[] propertyTypes = { 1, 1, 1, 2, 1, 5, 5, 1, 4, 1 };
				BeanWrapper ebbBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);
				HrCache hrCache = HrCache.getInstance();
				EbbBase ebbBase;
				for (int i = 0; i < resultList.size(); i++) {
					ebbBase = (EbbBase) resultList.get(i);
					HrUnit _issueUnit = hrCache.getUnit(ebbBase.getIssueUnit());
					Bean bean = ebbBeanWrapper.getBean("ebbBase");
					bean.setString("fid", ebbBase.getFid());
					bean.setString("fname", ebbBase.getFname());
					bean.setString("content", ebbBase.getContent());
					bean.setInteger("ftype", ebbBase.getFtype());
					bean.setString("issueUnit", ebbBase.getIssueUnit());
					bean.setBoolean("hasAccessory", ebbBase.getHasAccessory());
					bean.setBoolean("isDel", ebbBase.getIsDel());
					bean.setString("issueUserId", ebbBase.getIssueUserId());
					bean.setDate("issueDate", ebbBase.getIssueDate());
					bean.setString("issueUnitName", _issueUnit == null ? "无" : _issueUnit.getFname());
					ebbList.add(bean.getEntity());
				}
				// Inside this branch sortName already equals "issueUnitName", so the sort always
				// runs.
				if (StringUtils.equalsIgnoreCase(sortName, "issueUnitName")) {
					ebbList = Sort.sort(ebbList, "issueUnitName", sortType, startRow, 20);
				}
				return ebbList;
			}
			return resultList;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 通知公告-浏览通知公告所有
	 */
	public List getEbbBaseListByUserId(String userId, int startRow, String sortName, String sortType, String ftitle,
			String issueUnit, String startDate, String endDate) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao ebbDao = new EbbDao(session);
			// Same admin-to-null mapping as getEbbBaseListCountByUserId, so a page and its total
			// count use the same filter.
			userId = StringUtils.equalsIgnoreCase(userId, "admin") ? null : userId;
			List resultList = null;
			if (!StringUtils.equalsIgnoreCase(sortName, "issueUnitName")) {
				resultList = ebbDao.getEbbBaseListByUserId(userId, startRow, sortName, sortType, ftitle, issueUnit,
						startDate, endDate);
			} else {
				List ebbList = new ArrayList();
				resultList = ebbDao.getEbbBaseListByUserId(userId, null, null, null, ftitle, issueUnit, startDate,
						endDate);
				// 构建bean Wrapper 对象
				String[] propertyNames = { "fid", "fname", "content", "ftype", "issueUnit", "hasAccessory", "isDel",
						"issueUserId", "issueDate", "issueUnitName" };
				int[] propertyTypes = { 1, 1, 1, 2, 1, 5, 5, 1, 4, 1 };
				BeanWrapper ebbBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);
				HrCache hrCache = HrCache.getInstance();
				EbbBase ebbBase;
				for (int i = 0; i < resultList.size(); i++) {
					ebbBase = (EbbBase) resultList.get(i);
					HrUnit _issueUnit = hrCache.getUnit(ebbBase.getIssueUnit());
					Bean bean = ebbBeanWrapper.getBean("ebbBase");
					bean.setString("fid", ebbBase.getFid());
					bean.setString("fname", ebbBase.getFname());
					bean.setString("content", ebbBase.getContent());
					bean.setInteger("ftype", ebbBase.getFtype());
					bean.setString("issueUnit", ebbBase.getIssueUnit());
					bean.setBoolean("hasAccessory", ebbBase.getHasAccessory());
					bean.setBoolean("isDel", ebbBase.getIsDel());
					bean.setString("issueUserId", ebbBase.getIssueUserId());
					bean.setDate("issueDate", ebbBase.getIssueDate());
					bean.setString("issueUnitName", _issueUnit == null ? "无" : _issueUnit.getFname());
					ebbList.add(bean.getEntity());
				}
				resultList = Sort.sort(ebbList, "issueUnitName", sortType, startRow, 20);
			}
			return resultList;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getEbbBaseListCountByUserId(String userId, String ftitle, String issueUnit, String startDate,
			String endDate) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao ebbDao = new EbbDao(session);
			// Mapping "admin" to null keeps this count consistent with getEbbBaseListByUserId.
			// Callers pass the same ftitle, issueUnit and date filters to both.
			userId = StringUtils.equalsIgnoreCase(userId, "admin") ? null : userId;
			return ebbDao.getEbbBaseListCountByUserId(userId, ftitle, issueUnit, startDate, endDate);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List getEbbAccessorys(String fid) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao ebbDao = new EbbDao(session);
			return ebbDao.getEbbAccessorys(fid);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * An overload of getEbbReciever that pages the receiver rows of one notice by startRow and
	 * orders them with the given Sort object.
	 */
	public List<EbbReciever> getEbbReciever(String ebbId, int startRow, Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao ebbDao = new EbbDao(session);
			return ebbDao.getEbbReciever(ebbId, startRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Counts a notice's receivers filtered by hasRead. Calling it with true and with false gives
	 * the read and unread totals.
	 */
	public int getEbbRecieverCount(String ebbId, boolean hasRead) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			EbbDao ebbDao = new EbbDao(session);
			return ebbDao.getEbbRecieverCount(ebbId, hasRead);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
