/*
 * Wraps each HrPositionDao call in its own Hibernate session. Each method opens a session from
 * E3HibernateUtil, runs one DAO query and closes the session in finally, even when the query
 * throws. Lookup of a position by id is delegated to HrProxy instead.
 */
package com.e3.model.hr;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.HrPosition;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;

import java.util.List;

import org.hibernate.Session;

/**
 * 职务代理类
 */
public class HrPositionProxy {

	public List<HrPosition> getAllPosition() throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrPositionDao dao = new HrPositionDao(session);
			return dao.getAllPosition();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public HrPosition getPositionById(String positionId) throws Exception {
		return new HrProxy().getPosition(positionId);
	}

	public List<HrUser> getUserByPosition(String positionId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrPositionDao dao = new HrPositionDao(session);
			return dao.getUserByPosition(positionId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 工作经历：人员在各部门的任职记录
	 */
	public List<HrUnitUser> getUserWorkExperience(HrUser user) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			HrPositionDao dao = new HrPositionDao(session);
			// user must be non-null; its fid is read inside the try, so a null user still reaches
			// closeSession.
			return dao.getUnitUserByUserId(user.getFid());
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
