/*
 * Read-only access to rules. The list and count calls open a session, delegate to RuleDao and
 * close the session in finally, while the lookup by id goes through E3CommonDao instead.
 */
package com.e3.model.rule;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.RuleBase;

import java.util.List;

import org.hibernate.Session;

/**
 * 制度代理类
 */
public class RuleProxy {

	/**
	 * 名称含fname（为空不限）且属于类别typeId（为空不限）的制度，新建的在前
	 */
	public List<RuleBase> selectRuleByNameOrTypeId(String fname, String typeId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			RuleDao dao = new RuleDao(session);
			return dao.selectRuleByNameOrTypeId(fname, typeId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Takes the same filters as selectRuleByNameOrTypeId, so it gives the total for that list.
	 */
	public int getRuleCountByName(String fname, String typeId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			RuleDao dao = new RuleDao(session);
			return dao.getRuleCount(fname, typeId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public RuleBase getRuleById(String fid) throws Exception {
		E3CommonDao<RuleBase> dao = new E3CommonDao<RuleBase>();
		return (RuleBase) dao.getObjectById(RuleBase.class, fid);
	}
}
