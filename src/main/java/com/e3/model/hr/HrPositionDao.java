/*
 * Reads positions and position assignments through a session passed in by the caller, which opens
 * and closes it.
 */
package com.e3.model.hr;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.HrPosition;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class HrPositionDao extends ProxyDao {

	public HrPositionDao(Session session) {
		super(session);
	}

	public List<HrPosition> getAllPosition() throws HibernateException {
		return this.session.createQuery("from HrPosition order by fname").list();
	}

	/**
	 * 在职(当前任职有效)且担任该职务的人员
	 */
	public List<HrUser> getUserByPosition(String positionId) throws HibernateException {
		// distinct keeps a user who holds this position actively in several units from appearing
		// once per assignment row.
		String hql = "select distinct a from HrUser as a,HrUnitUser as unit where unit.userId=a.fid and unit.isUsed=1 and unit.positionId=:positionId";
		Query query = this.session.createQuery(hql);
		query.setString("positionId", positionId);
		return query.list();
	}

	/**
	 * 人员的全部任职记录（含已失效的），按开始时间先后
	 */
	public List<HrUnitUser> getUnitUserByUserId(String userId) throws HibernateException {
		String hql = "from HrUnitUser where userId=:userId order by startDate asc";
		Query query = this.session.createQuery(hql);
		query.setString("userId", userId);
		return query.list();
	}
}
