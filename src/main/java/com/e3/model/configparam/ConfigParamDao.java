/*
 * Runs HQL reads and a save-or-update for ConfigParam on the session passed in, leaving
 * transactions and closing the session to the caller.
 */
package com.e3.model.configparam;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.ConfigParam;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class ConfigParamDao extends ProxyDao {

	public ConfigParamDao(Session session)
	{
		super(session);
	}
	
	//根据类型取到相应的第一条参数信息
	public ConfigParam getConfigParamByFtype(String fType)
	{
		String hql = "from ConfigParam where fType= :fType";
		Query query = session.createQuery(hql);
		query.setString("fType", fType);
		List<ConfigParam> listParam = query.list();
		// Null when no row has this fType; the HQL has no order by, so which matching row counts
		// as first is up to the database.
		if(listParam!=null&&listParam.size()>0)
		{
			return listParam.get(0);
		}
		return null;
	}
	
	//获取所有的信息列表
	public List<ConfigParam> getConfigParams() 
	{
		String hql = "from ConfigParam ";
		Query query = session.createQuery(hql);
		return query.list();
	}
	public void saveOrUpdateObject(Object obj){
		session.saveOrUpdate(obj);
	}
}
