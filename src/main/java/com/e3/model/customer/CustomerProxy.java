/*
 * Offers customer and customer-type operations, each opening its own Hibernate session and closing
 * it before returning, so returned entities are detached. Queries go through CustomerDao, and the
 * generic object methods go through E3CommonDao. Batch changes take comma-separated ids, split
 * them and check ownership with CustomerDao.countCustomersNotOf before any bulk update, all in one
 * transaction, so a failed check leaves every row unchanged. Type membership is kept in the
 * customerSet collections of CustomerTypeBase; the code changes these on persistent objects, and
 * the changes are written at commit.
 */
package com.e3.model.customer;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.CustomerBase;
import com.e3.orm.e3.CustomerNearPlan;
import com.e3.orm.e3.CustomerShare;
import com.e3.orm.e3.CustomerTypeBase;
import com.e3.pubsub.Sort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.Session;

/**
 * 客户管理。每个方法从E3HibernateUtil取session并在finally中关闭；写操作在一个事务中完成，未提交的事务在关闭时回滚。
 * 客户编号串以逗号分隔
 */
public class CustomerProxy {

	public Object getObjectById(Class clazz, String id) throws Exception {
		// Generic lookup by id for any mapped class; session handling is left to E3CommonDao.
		return new E3CommonDao<Object>().getObjectById(clazz, id);
	}

	public void saveObj(Object obj) throws Exception {
		new E3CommonDao<Object>().saveObject(obj);
	}

	public void updateObj(Object obj) throws Exception {
		new E3CommonDao<Object>().updateObject(obj);
	}

	public void deleteObj(Object obj) throws Exception {
		new E3CommonDao<Object>().deleteObject(obj);
	}

	public List<CustomerTypeBase> getCustomerTypeByUserId(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).getCustomerTypeByUserId(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public CustomerTypeBase getCustomerTypeByCustomerId(String customerId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).getCustomerTypeByCustomerId(customerId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * userId的名称为name的客户类型(带其客户，可以再加入客户)，没有时返回null
	 */
	public CustomerTypeBase getCustomerTypeByName(String name, String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			CustomerTypeBase typeBase = new CustomerDao(session).getCustomerTypeByName(name, userId);
			if (typeBase != null) {
				// The session closes in finally, so customerSet is loaded here while the session
				// is still open; if the set is lazy, reading or extending it after return would
				// otherwise fail.
				Hibernate.initialize(typeBase.getCustomerSet());
			}
			return typeBase;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CustomerTypeBase> getDimissionPersonCustomerType() throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).getDimissionPersonCustomerType();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CustomerTypeBase> searchCustomerType(String userId, String searchName, int startRow, int maxRow,
			Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchCustomerType(userId, searchName, startRow, maxRow, sort);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int searchCustomerTypeCount(String userId, String searchName) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchCustomerTypeCount(userId, searchName);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getCustomerCount(String typeId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).getCustomerCount(typeId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 保存客户并把它归入typeId类型(从原类型中移出)
	 */
	public void saveOrUpdateCustomer(CustomerBase customer, String typeId) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			// saveOrUpdate runs first, so the customer is persistent and carries its fid before
			// its current type is looked up.
			session.saveOrUpdate(customer);
			CustomerTypeBase oldType = new CustomerDao(session).getCustomerTypeByCustomerId(customer.getFid());
			if (oldType != null && !StringUtils.equals(oldType.getFid(), typeId)) {
				// Membership is found by comparing fids, since the set may hold a different
				// instance than the one passed in; removing through the iterator avoids a
				// ConcurrentModificationException during the loop.
				for (Iterator<CustomerBase> it = oldType.getCustomerSet().iterator(); it.hasNext();) {
					if (StringUtils.equals(it.next().getFid(), customer.getFid())) {
						it.remove();
					}
				}
			}
			// A type is joined only when typeId is not blank and differs from the old one. If
			// typeId is the same as the old type, nothing changes. If typeId is blank, or no type
			// with that id exists, the customer leaves its old type and joins none.
			if (StringUtils.isNotBlank(typeId) && (oldType == null || !StringUtils.equals(oldType.getFid(), typeId))) {
				CustomerTypeBase typeBase = (CustomerTypeBase) session.get(CustomerTypeBase.class, typeId);
				if (typeBase != null) {
					typeBase.addCustomer(customer);
				}
			}
			// Changes made to the loaded types' sets are flushed on this commit.
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CustomerBase> searchCustomer(String userId, String filterType, String customerType,
			String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchCustomer(userId, filterType, customerType, searchName, startRow,
					maxRow, sort);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int searchCustomerCount(String userId, String filterType, String customerType, String searchName)
			throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchCustomerCount(userId, filterType, customerType, searchName);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CustomerBase> searchCustomerByPinyin(String userId, String pinyinChar, int startRow, int maxRow,
			Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchCustomerByPinyin(userId, pinyinChar, startRow, maxRow, sort);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int searchCustomerCountByPinyin(String userId, String pinyinChar) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchCustomerCountByPinyin(userId, pinyinChar);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 离职人员的客户
	 */
	public List<CustomerBase> searchDimissionPersonCustomer(String userId, String filterType, String customerType,
			String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchDimissionPersonCustomer(filterType, customerType, searchName,
					startRow, maxRow, sort);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int searchDimissionPersonCustomerCount(String userId, String filterType, String customerType,
			String searchName) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchDimissionPersonCustomerCount(filterType, customerType, searchName);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CustomerBase> searchDimissionPersonCustomerByPinyin(String pinyinChar, int startRow, int maxRow,
			Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchDimissionPersonCustomerByPinyin(pinyinChar, startRow, maxRow, sort);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int searchDimissionPersonCustomerCountByPinyin(String pinyinChar) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).searchDimissionPersonCustomerCountByPinyin(pinyinChar);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * userId删除自己的或离职人员的客户(置删除标志)
	 */
	public void batchDeleteCustomer(String ids, String userId) throws Exception {
		// userId is passed, so the ownership check applies; rows are only flagged isDel, not
		// removed.
		updateCustomers(ids, "isDel", Boolean.TRUE, userId);
	}

	/**
	 * 设为公共客户
	 */
	public void batchSettingPublicCustomer(String ids) throws Exception {
		// A null userId skips the ownership check, so every listed customer is made public.
		updateCustomers(ids, "isPublic", Boolean.TRUE, null);
	}

	/**
	 * 设为热点客户
	 */
	public void batchSettingHotCustomer(String ids) throws Exception {
		updateCustomers(ids, "isHot", Boolean.TRUE, null);
	}

	/**
	 * userId把自己的或离职人员的客户转给toUserId
	 */
	public void transferCustomer(String ids, String toUserId, String userId) throws Exception {
		// The new owner is a String value and is bound through setString in the bulk update.
		updateCustomers(ids, "userId", toUserId, userId);
	}

	/**
	 * userId不为null时，ids中有不是userId的、也不是离职人员的客户则不改
	 */
	private void updateCustomers(String ids, String property, Object value, String userId) throws Exception {
		String[] idArray = StringUtils.split(ids, ",");
		// Null, empty or comma-only input returns before a session is opened, which also keeps an
		// empty in list out of the HQL.
		if (idArray == null || idArray.length == 0) {
			return;
		}
		Session session = E3HibernateUtil.getTransactSession();
		try {
			CustomerDao dao = new CustomerDao(session);
			// The check runs before the update in the same transaction: with ids "a,b" where b
			// belongs to an active other user, the exception is thrown and neither a nor b
			// changes.
			if (userId != null && dao.countCustomersNotOf(idArray, userId, false) > 0) {
				throw new Exception("不是自己的或离职人员的客户");
			}
			dao.updateCustomers(idArray, property, value);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * userId把自己的或离职人员的客户共享给toUserIds(逗号分隔)中的人员，替换原有的共享
	 */
	public void shareCustomer(String customerId, String toUserIds, String userId) throws Exception {
		// Null or blank toUserIds gives null or an empty array, which removes all shares and sets
		// isShare to false.
		String[] userIds = StringUtils.split(toUserIds, ",");
		Session session = E3HibernateUtil.getTransactSession();
		try {
			CustomerDao dao = new CustomerDao(session);
			// withShared is false, so a customer that is only public or only shared to userId
			// cannot be reshared by that user.
			if (dao.countCustomersNotOf(new String[] { customerId }, userId, false) > 0) {
				throw new Exception("不是自己的或离职人员的客户");
			}
			// Old shares are deleted first so that the rows saved below replace them completely.
			dao.deleteCustomerShare(customerId);
			for (int i = 0; userIds != null && i < userIds.length; i++) {
				CustomerShare share = new CustomerShare();
				// Each sharing row gets a random UUID as its fid.
				share.setFid(UUID.randomUUID().toString());
				share.setCustomerId(customerId);
				share.setUserId(userIds[i]);
				session.save(share);
			}
			// isShare is true exactly when at least one user id was given.
			dao.updateCustomers(new String[] { customerId }, "isShare", Boolean.valueOf(userIds != null
					&& userIds.length > 0));
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 客户不是userId的、不是离职人员的、不是公共的、也不是共享给userId的时返回true
	 */
	public boolean isCustomerNotOf(String customerId, String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			// withShared is true here; a customerId with no row counts as 0, so the result for it
			// is false.
			return new CustomerDao(session).countCustomersNotOf(new String[] { customerId }, userId, true) > 0;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CustomerShare> getCustomerShare(String customerId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).getCustomerShare(customerId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public CustomerNearPlan getLastNearPlanByCustomer(String customerId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).getLastNearPlanByCustomer(customerId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 新的进展计划成为客户的当前计划
	 */
	public void addNearPlan(CustomerNearPlan nearPlan) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			// Clearing runs before the save, so the bulk update touches only the older plans and
			// leaves the new plan as the caller set it.
			new CustomerDao(session).clearCurrentNearPlan(nearPlan.getCustomerId());
			session.save(nearPlan);
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<CustomerBase> getCustomers(String ids) throws Exception {
		String[] idArray = StringUtils.split(ids, ",");
		if (idArray == null || idArray.length == 0) {
			// Null or empty ids give a new empty list without opening a session.
			return new ArrayList<CustomerBase>();
		}
		Session session = E3HibernateUtil.getSession();
		try {
			return new CustomerDao(session).getCustomers(idArray);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 在一个事务中保存导入的客户类型及其客户
	 */
	public void importCustomer(Map<String, CustomerTypeBase> typeMap) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			// One transaction covers all types, and each type's customers are saved before the
			// type itself; an exception from any save propagates before the commit.
			for (CustomerTypeBase typeBase : typeMap.values()) {
				for (CustomerBase customer : typeBase.getCustomerSet()) {
					session.saveOrUpdate(customer);
				}
				session.saveOrUpdate(typeBase);
			}
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
