/*
 * Builds HQL over RuleBase with optional filters. The list and count queries both go through
 * appendWhere, so they apply the same conditions and named parameters and the count always matches
 * the list.
 */
package com.e3.model.rule;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.RuleBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 制度(RuleBase)，可按名称（模糊）和类别查询
 */
public class RuleDao extends ProxyDao {

	public RuleDao(Session session) {
		super(session);
	}

	public List<RuleBase> selectRuleByNameOrTypeId(String fname, String typeId) throws HibernateException {
		Map<String, String> params = new HashMap<String, String>();
		// Starting with "where 1=1" lets each optional filter be appended with " and" regardless
		// of which filters are present.
		StringBuffer hql = new StringBuffer("from RuleBase a where 1=1");
		appendWhere(hql, params, fname, typeId);
		hql.append(" order by a.createDate desc");
		Query query = this.session.createQuery(hql.toString());
		query.setProperties(params);
		return query.list();
	}

	public int getRuleCount(String fname, String typeId) throws HibernateException {
		Map<String, String> params = new HashMap<String, String>();
		StringBuffer hql = new StringBuffer("select count(a.fid) from RuleBase a where 1=1");
		appendWhere(hql, params, fname, typeId);
		Query query = this.session.createQuery(hql.toString());
		query.setProperties(params);
		// The count is cast through Number, since the concrete numeric type is chosen by
		// Hibernate.
		return ((Number) query.uniqueResult()).intValue();
	}

	private void appendWhere(StringBuffer hql, Map<String, String> params, String fname, String typeId) {
		// Blank filters add nothing, so null for both gives every rule.
		if (StringUtils.isNotBlank(fname)) {
			hql.append(" and a.fname like :fname");
			// Matches fname anywhere in the name: "safety" becomes "%safety%".
			params.put("fname", "%" + fname + "%");
		}
		if (StringUtils.isNotBlank(typeId)) {
			hql.append(" and a.typeId=:typeId");
			params.put("typeId", typeId);
		}
	}
}
