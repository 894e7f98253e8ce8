/*
 * Role lookups: the full list runs through HrRolerDao in a session closed in finally, while a
 * lookup by id is delegated to E3CommonDao.getObjectById.
 */
package com.e3.model.hr;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.HrRoler;

import java.util.List;

import org.hibernate.Session;

/**
 * 角色代理类
 */
public class HrRolerProxy {

	public List<HrRoler> getAllRoler() throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrRolerDao dao = new HrRolerDao(session);
			return dao.getAllRoler();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public HrRoler getHrRolerById(String rolerId) throws Exception {
		E3CommonDao<HrRoler> dao = new E3CommonDao<HrRoler>();
		return (HrRoler) dao.getObjectById(HrRoler.class, rolerId);
	}
}
