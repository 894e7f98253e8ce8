/*
 * Reads and wipes the directory tables for units, users and unit-user links, and records a new
 * directory version in the SparkSys table. Bulk deletes run at once on the session; save, update
 * and delete only register objects with it.
 */
package com.renvefen.dao;

import com.e3.db.ProxyDao;
import com.renvefen.hbm.HrUnit;
import com.renvefen.hbm.HrUnitUser;
import com.renvefen.hbm.HrUser;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 匹配的通讯录Dao，这里的增，删，改操作最后都需要commit，不然无效
 * 
 */
public class MatchRosterDao extends ProxyDao {

	public MatchRosterDao(Session session) {
		super(session);
	}

	/**
	 * Units come back sorted by fname, while the user and link queries set no order.
	 */
	public List<HrUnit> getAllUnits() {
		String hql = "from HrUnit order by fname";
		Query query = session.createQuery(hql);
		return query.list();
	}

	public List<HrUser> getAllUsers() {
		String hql = "from HrUser";
		Query query = session.createQuery(hql);
		return query.list();
	}

	public List<HrUnitUser> getAllUnitUsers() {
		String hql = "from HrUnitUser";
		Query query = session.createQuery(hql);
		return query.list();
	}

	public void deleteAllUser() {
		String hql = "delete from HrUser";
		Query query = session.createQuery(hql);
		query.executeUpdate();
	}

	public void deleteAllUnit() {
		String hql = "delete from HrUnit";
		Query query = session.createQuery(hql);
		query.executeUpdate();
	}

	public void deleteAllUnitUser() {
		String hql = "delete from HrUnitUser";
		Query query = session.createQuery(hql);
		query.executeUpdate();
	}

	/**
	 * Writes newVersion into fvalue of the SparkSys row whose fid is '3'; if no such row exists,
	 * nothing changes.
	 */
	public void updateHrVersion(String newVersion) {
		String hql = "update SparkSys set fvalue=:newVersion where fid='3'";
		Query query = session.createQuery(hql);
		query.setString("newVersion", newVersion);
		query.executeUpdate();
	}

	public void save(Object object) {
		session.save(object);
	}

	public void update(Object object) {
		session.update(object);
	}

	public void delete(Object object) {
		session.delete(object);
	}

}
