/*
 * Gives callers ConfigParam access without handling sessions: each method gets a session from
 * E3HibernateUtil, runs one ConfigParamDao call and calls closeSession in finally, so nothing is
 * shared between calls.
 */
package com.e3.model.configparam;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.ConfigParam;

import java.util.List;

import org.hibernate.Session;

public class ConfigParamProxy {

	public ConfigParamProxy(){
		
	}
	public ConfigParam getConfigParamByFtype(String fType)
	{
		Session session = null;
		try {
			session = E3HibernateUtil.getSession();
			ConfigParamDao dao = new ConfigParamDao(session);
			return dao.getConfigParamByFtype(fType);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	public List<ConfigParam> getConfigParams()
	{
		Session session = null;
		try {
			session = E3HibernateUtil.getSession();
			ConfigParamDao dao = new ConfigParamDao(session);
			return dao.getConfigParams();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	public void saveParam(ConfigParam configParam)
	{
		Session session = null;
		try {
			session = E3HibernateUtil.getTransactSession();
			ConfigParamDao dao = new ConfigParamDao(session);
			dao.saveOrUpdateObject(configParam);
			// The commit is reached only if saveOrUpdate did not throw.
			E3HibernateUtil.commitTransaction();
		} catch(Exception e) {
			E3HibernateUtil.rollbackTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
