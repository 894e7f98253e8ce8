/*
 * Queries for the internal directory. Employee rows come back as Object[] projections of
 * EMPLOYEE_HQL plus an optional name or id filter. Group queries read group rows or bulk-delete
 * group-member rows. The caller supplies the session, including the transactional one that
 * deleteGroupUser needs for its executeUpdate.
 */
package com.e3.model.inneraddresslist;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.InnerAddressListGroupBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 内部通讯录：在职人员的任职信息和个人的通讯组
 */
public class InnerAddressListDao extends ProxyDao {

	/**
	 * 每行依次为：部门id、人员id、部门名称、上级部门名称、姓名、职位名称、手机、电子邮件
	 */
	private static final String EMPLOYEE_HQL = "select uu.unitId, u.fid, un.fname,"
			+ " (select p.fname from HrUnit p where p.fid = un.reportUnitId), u.fname,"
			+ " (select pos.fname from HrPosition pos where pos.fid = uu.positionId), u.mobilePhone, u.email"
			+ " from HrUnitUser uu, HrUser u, HrUnit un"
			+ " where uu.userId = u.fid and uu.unitId = un.fid and uu.isUsed = 1 and u.state = 1 and un.isDel = 0";

	public InnerAddressListDao(Session session) {
		super(session);
	}

	/**
	 * 姓名或拼音中含有name的人员
	 */
	public List<Object[]> searchEmployee(String name) {
		Query query = session.createQuery(EMPLOYEE_HQL + " and (u.fname like :name or u.pinyin like :name)"
				+ " order by u.fname");
		// A null or blank name becomes "%%", which matches every listed employee; the same
		// parameter serves both the name and the pinyin test.
		query.setString("name", "%" + StringUtils.trimToEmpty(name) + "%");
		return query.list();
	}

	/**
	 * userIds为null时为全部人员
	 */
	public List<Object[]> getEmployees(String[] userIds) {
		// A null userIds adds no id clause; InnerAddressListProxy passes either null or a
		// non-empty array here.
		String hql = EMPLOYEE_HQL + (userIds == null ? "" : " and u.fid in (:userIds)") + " order by un.fcode, u.fname";
		Query query = session.createQuery(hql);
		if (userIds != null) {
			query.setParameterList("userIds", userIds);
		}
		return query.list();
	}

	public List<InnerAddressListGroupBase> getAddressGroupList(String userId) {
		Query query = session.createQuery("from InnerAddressListGroupBase where userId = :userId order by findex");
		query.setString("userId", userId);
		return query.list();
	}

	/**
	 * 所有通讯组中最大的序号，没有通讯组时为0
	 */
	public int getGroupMaxIndex() {
		// The maximum is taken over the groups of all users, not one user; with no rows the result
		// is null, mapped to 0.
		Number max = (Number) session.createQuery("select max(findex) from InnerAddressListGroupBase").uniqueResult();
		return max == null ? 0 : max.intValue();
	}

	public void deleteGroupUser(String groupId, String[] userIds) {
		String hql = "delete from InnerAddressListGroupUser where groupId = :groupId"
				+ (userIds == null ? "" : " and userId in (:userIds)");
		Query query = session.createQuery(hql);
		query.setString("groupId", groupId);
		if (userIds != null) {
			query.setParameterList("userIds", userIds);
		}
		query.executeUpdate();
	}
}
