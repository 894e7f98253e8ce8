/*
 * Lists every role ordered by name, using a session that the caller supplies and closes.
 */
package com.e3.model.hr;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.HrRoler;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class HrRolerDao extends ProxyDao {

	public HrRolerDao(Session session) {
		super(session);
	}

	public List<HrRoler> getAllRoler() throws HibernateException {
		return this.session.createQuery("from HrRoler order by fname").list();
	}
}
