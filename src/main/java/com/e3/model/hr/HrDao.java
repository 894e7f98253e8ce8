/*
 * Runs Hibernate HQL queries and writes for HR units, users, unit-user links and HrUserT6 records
 * through the session inherited from ProxyDao. Most unit queries skip rows flagged isDel, and link
 * queries that test isUsed keep only active memberships. Single-record lookups take the first row
 * of a list and return null when none match. No method flushes, commits or rolls back, so writes
 * take effect only as the caller manages the session and its transaction.
 */
package com.e3.model.hr;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserT6;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class HrDao extends ProxyDao {

	private static final Log log = LogFactory.getLog(HrDao.class);

	public HrDao(Session session) {
		super(session);
	}

	public List<HrUnit> getAllUnit() throws HibernateException {
		List<HrUnit> units = new ArrayList();
		// Returns only undeleted units, in whatever order the database yields them.
		units = this.session.createQuery("from HrUnit where isdel =0").list();
		return units;
	}
	
	public List<HrUser> getUnitUser(String unitId) throws HibernateException {
		List<HrUser> users = new ArrayList();
		// Joins users to links on user id, keeps only active links for the unit and orders by
		// userNo. A user with two active links to the unit appears twice.
		String hql="select a from HrUser as a,HrUnitUser as unit where unit.userId=a.fid and unit.isUsed=true and unit.unitId=:unitId order by a.userNo asc";
		Query query=this.session.createQuery(hql);
		query.setString("unitId", unitId);
		users = query.list();
		return users;
	}

	public List<HrUser> getAllUnitUser(String unitId) throws HibernateException {
		List<HrUser> users = new ArrayList();
		// Same join as getUnitUser but without the isUsed filter, so inactive links also count.
		String hql="select a from HrUser as a,HrUnitUser as unit where unit.userId=a.fid and unit.unitId=:unitId order by a.userNo asc";
		Query query=this.session.createQuery(hql);
		query.setString("unitId", unitId);
		users = query.list();
		return users;
	}

	public List<HrUnitUser> getAllUnitUserByUnitId(String unitId) throws HibernateException {
		String hql = "from HrUnitUser where unitId=:unitId";
		Query query = this.session.createQuery(hql);
		query.setString("unitId", unitId);
		List<HrUnitUser> unitUsers = query.list();
		return unitUsers;
	}
	public List<HrUnitUser> getUnitUserById(String unitUserId) throws HibernateException {
	    List<HrUnitUser> list = new ArrayList();
	    // Only an active link with this id is returned; an inactive one gives an empty list.
	    String hql = "from HrUnitUser where fid =:unitUserId and isUsed =1";
	    Query query = this.session.createQuery(hql);
	    query.setString("unitUserId", unitUserId);
	    list = query.list();
	    
	    return list;
	}
	
	public HrUnitUser getUnitUserByUserIdUnitid(String userId, String unitId)throws HibernateException
	{
		List<HrUnitUser> list=new ArrayList();
		String hql="from HrUnitUser where unitId =:unitId and userId=:userId and isUsed =1";
		Query query=this.session.createQuery(hql);
		query.setString("unitId", unitId);
		query.setString("userId", userId);
		list=query.list();
		// With several active links for the pair, the first row the query returns is used; null
		// means no active link exists.
		if (list != null && list.size()>0)
		{
			return list.get(0);
		}
		return null;
	}
	
	public List<HrUnitUser> getUnitUserById(String unitId,String userId) throws HibernateException {
	    List<HrUnitUser> list = new ArrayList();
	    // A filter is appended only for a non-blank argument, and the same checks decide which
	    // parameters are bound, so appending and binding must stay in step. Example: unitId "u1"
	    // with userId "" gives only the unitId clause; with both blank, every active link whose
	    // unit is not deleted is returned.
	    String hql = "from HrUnitUser where isUsed =1 and unitId not in(select fid from HrUnit where isDel=1) ";
	    if(StringUtils.isNotBlank(unitId))
	    {
	    	hql+=" and unitId =:unitId";
	    }
	    if(StringUtils.isNotBlank(userId))
	    {
	    	hql+=" and userId =:userId";
	    }
	    Query query = this.session.createQuery(hql);
	    if(StringUtils.isNotBlank(unitId))
	    {
	    	query.setString("unitId", unitId);
	    }
	    if(StringUtils.isNotBlank(userId))
	    {
	    	query.setString("userId", userId);
	    }
	    list = query.list();
	
	    return list;
	}


	public List<HrUser> getAllUser() throws HibernateException {
		List<HrUser> users = new ArrayList();
		users = this.session.createQuery("from HrUser").list();
		return users;
	}

	/**
	 * save inserts a new record; the update methods below attach a record that already exists.
	 */
	public void saveUser(HrUser user) throws HibernateException {
		this.session.save(user);
	}

	public void updateUser(HrUser user) throws HibernateException {
		this.session.update(user);
	}

	public void saveUnitUser(HrUnitUser unitUser) throws HibernateException {
		this.session.save(unitUser);
	}
	
	public void upDateUnitUser(HrUnitUser unitUser) throws HibernateException {
		this.session.update(unitUser);
	}


	public void updateUnit(HrUnit unit) throws HibernateException {
		this.session.update(unit);
	}

	public int getUserCount(String userNo) throws HibernateException {
		// count(*) comes back as a Number and is converted to int; 0 means no user has this
		// userNo.
		String hql = "select count(*) from HrUser a where a.userNo =?";
		Query query = this.session.createQuery(hql);
		query.setString(0, userNo);
		return ((Number) query.uniqueResult()).intValue();
	}
	
	public List<HrUnit> getUnitByMasterUserId(String masterUserId)
	{
	    String hql = "from HrUnit where masterUserId=:masterUserId and isDel=0";
	    Query query = this.session.createQuery(hql);
	    query.setString("masterUserId", masterUserId);
	
	    return query.list();
	}
	
	public List<HrUnit> getChildUnitByParentId(String parentId)
	{
	    // Only direct, undeleted children of parentId are returned, not deeper descendants.
	    String hql = "from HrUnit where reportUnitId=:parentId and isDel=0";
	    Query query = this.session.createQuery(hql);
	    query.setString("parentId", parentId);
	    
	    return query.list();
	}
	
	public List<HrUnit> getAvailabilityChildUnitByParentId(String parentId)
	{
	    String hql = "from HrUnit where reportUnitId=:parentId and isDel=0";
	    Query query = this.session.createQuery(hql);
	    query.setString("parentId", parentId);
	    
	    return query.list();
	}
	
	public HrUnit getHrUnitById(String unitId) {
	    String hql ="from HrUnit where fid=:unitId";
	    Query query=this.session.createQuery(hql);
	    query.setString("unitId", unitId);
	    List<HrUnit> list=query.list();
	    if(list!=null && list.size()>0)
	    {
	    	return list.get(0);
	    }
	    return null;
	}
	
	
	
	public HrUserT6 getHrUserT6ById(String userId) {
	    // Looks up by the userId property, while getHrUserByT6Id and getHrUserT6ByAccount match
	    // acct_userid.
	    String hql ="from HrUserT6 where userId=:userId";
	    Query query=this.session.createQuery(hql);
	    query.setString("userId", userId);
	    List<HrUserT6> list=query.list();
	    if(list!=null && list.size()>0)
	    {
	    	return list.get(0);
	    }
	    return null;
	}
	
	public HrUserT6 getHrUserByT6Id(String userId)
	{
	    String hql ="from HrUserT6 where acct_userid=:userId";
	    Query query=this.session.createQuery(hql);
	    query.setString("userId", userId);
	    List<HrUserT6> list=query.list();
	    if(list!=null && list.size()>0)
	    {
	    	return list.get(0);
	    }
	    return null;
	}
	
	public List<HrUserT6> getHrUserByT6Id()
	{
	    // Returns every HrUserT6 row with no filter.
	    String hql ="from HrUserT6";
	    Query query=this.session.createQuery(hql);
	    return query.list();
	}
	
	
	public boolean isUnitOfExist(String fcode) {
	    // True when any undeleted unit already uses this code.
	    String hql ="from HrUnit where isDel='0' and fcode=:fcode";
	    Query query=this.session.createQuery(hql);
	    query.setString("fcode", fcode);
	    List<HrUnit> list=query.list();
	    if(list!=null && list.size()>0)
	    {
	    	return true;
	    }
	    return false;
	}
	
	public boolean isUnitOfExist(String fcode,String fid) {
	    // Leaves out the unit fid itself, so a unit keeping its own code is not counted against
	    // itself. Example: unit A has code "01"; checking "01" with A's fid is true only if
	    // another undeleted unit also has "01".
	    String hql ="from HrUnit where isDel='0' and fcode=:fcode and fid!=:fid";
	    Query query=this.session.createQuery(hql);
	    query.setString("fcode", fcode);
	    query.setString("fid", fid);
	    List<HrUnit> list=query.list();
	    if(list!=null && list.size()>0)
	    {
	    	return true;
	    }
	    return false;
	}
	
	public HrUserT6 getHrUserT6ByAccount(String account)
	{
	    String hql ="from HrUserT6 where acct_userid=:account";
	    Query query=this.session.createQuery(hql);
	    query.setString("account", account);
	    List<HrUserT6> list=query.list();
	    if(list!=null && list.size()>0)
	    {
	    	return list.get(0);
	    }
	    return null;
	}
}
