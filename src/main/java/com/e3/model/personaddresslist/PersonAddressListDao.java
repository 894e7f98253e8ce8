/*
 * Queries and deletes personal address-book data (contacts, groups and group memberships) in the
 * caller's Hibernate session. getAddressList and getAddressListCount share addressListQuery, so
 * the list and its count apply the same owner, group and name filters. The list then adds an order
 * clause checked against the entity's mapped property names. Membership rows hold the contact's
 * fid in userId, which is why the group filter and the delete methods match contact ids against
 * that column.
 */
package com.e3.model.personaddresslist;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.PersonAddressListBase;
import com.e3.orm.e3.PersonAddressListGroupBase;
import com.e3.pubsub.Sort;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 个人通讯录：联系人属于一个用户，分组成员记录(PersonAddressListGroupUser)的userId是联系人的fid
 */
public class PersonAddressListDao extends ProxyDao {

	public PersonAddressListDao(Session session) {
		super(session);
	}

	/**
	 * 用户自己的分组
	 */
	public List<PersonAddressListGroupBase> getAddressListGroup(String userId) {
		// Oldest group first, by createDate.
		Query query = session.createQuery("from PersonAddressListGroupBase where userId = :userId order by createDate");
		query.setString("userId", userId);
		return query.list();
	}

	/**
	 * 不属于任何用户的默认分组
	 */
	public List<PersonAddressListGroupBase> getDefaultAddressListGroup() {
		return session.createQuery(
				"from PersonAddressListGroupBase where userId is null or userId = '' order by createDate").list();
	}

	public PersonAddressListGroupBase getAddressListGroupByName(String userId, String fname) {
		Query query = session.createQuery("from PersonAddressListGroupBase where userId = :userId and fname = :fname");
		query.setString("userId", userId);
		query.setString("fname", fname);
		List list = query.list();
		// Returns the first match if the user has several groups with the same name, and null if
		// there are none.
		return list.isEmpty() ? null : (PersonAddressListGroupBase) list.get(0);
	}

	/**
	 * 用户的联系人，groupId不为空时只取该组的，searchName不为空时只取姓名中含有它的
	 */
	public List<PersonAddressListBase> getAddressList(String userId, String groupId, String searchName, Sort sort,
			int startRow, int maxRow) {
		String[] names = session.getSessionFactory().getClassMetadata(PersonAddressListBase.class).getPropertyNames();
		String sortName = sort == null ? null : sort.getSortName();
		// sortName goes into the HQL text, so only a real mapped property is accepted; null or
		// anything else sorts by fname.
		if (!ArrayUtils.contains(names, sortName)) {
			sortName = "fname";
		}
		// desc in any case reverses the order; otherwise, including when sort is null, the order
		// is ascending.
		String direction = sort != null && StringUtils.equalsIgnoreCase(sort.getSortType(), "desc") ? " desc" : " asc";
		Query query = addressListQuery("from PersonAddressListBase a", userId, groupId, searchName, " order by a."
				+ sortName + direction);
		// A maxRow of 0 returns every row from startRow on.
		query.setFirstResult(startRow);
		if (maxRow > 0) {
			query.setMaxResults(maxRow);
		}
		return query.list();
	}

	public int getAddressListCount(String userId, String groupId, String searchName) {
		Query query = addressListQuery("select count(*) from PersonAddressListBase a", userId, groupId, searchName, "");
		return ((Number) query.uniqueResult()).intValue();
	}

	private Query addressListQuery(String select, String userId, String groupId, String searchName, String order) {
		StringBuffer hql = new StringBuffer(select).append(" where a.userId = :userId");
		if (StringUtils.isNotBlank(groupId)) {
			hql.append(" and a.fid in (select g.userId from PersonAddressListGroupUser g where g.groupId = :groupId)");
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
		}
		Query query = session.createQuery(hql.append(order).toString());
		query.setString("userId", userId);
		// Each parameter is bound under the same condition that added its clause. Binding a name
		// the HQL lacks, or leaving one unbound, makes Hibernate fail.
		if (StringUtils.isNotBlank(groupId)) {
			query.setString("groupId", groupId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			query.setString("searchName", "%" + searchName + "%");
		}
		return query;
	}

	public boolean isInGroup(String groupId, String personId) {
		Query query = session.createQuery("select count(*) from PersonAddressListGroupUser"
				+ " where groupId = :groupId and userId = :userId");
		query.setString("groupId", groupId);
		query.setString("userId", personId);
		// True when at least one membership row links the contact to the group; duplicate rows
		// still count.
		return ((Number) query.uniqueResult()).intValue() > 0;
	}

	/**
	 * 从分组中移出联系人；groupId为null时从所有分组中移出
	 */
	public void deleteGroupUser(String[] personIds, String groupId) {
		Query query = session.createQuery("delete from PersonAddressListGroupUser where userId in (:ids)"
				+ (groupId == null ? "" : " and groupId = :groupId"));
		query.setParameterList("ids", personIds);
		if (groupId != null) {
			query.setString("groupId", groupId);
		}
		query.executeUpdate();
	}

	/**
	 * Removes only the contact rows and leaves group membership rows untouched; deleteGroupUser
	 * with a null groupId clears those.
	 */
	public void deletePersons(String[] personIds) {
		Query query = session.createQuery("delete from PersonAddressListBase where fid in (:ids)");
		query.setParameterList("ids", personIds);
		query.executeUpdate();
	}
}
