/*
 * Runs HQL lookups, counts, paged lists and bulk deletes and updates for user-settings entities on
 * a Hibernate session supplied by the caller. These cover CRM and extended user data, work
 * authorizations, SMS registration and module settings, personal groups and their members, and
 * T6Param rows. The session is handed in through the constructor and passed to ProxyDao; nothing
 * here opens, commits or closes it, so transaction boundaries belong to the caller. List methods
 * that accept a Sort turn it into an order-by clause through buildOrderBy, which returns null for
 * any name or direction it rejects, and each list method then picks its own fallback order.
 */
package com.e3.model.userset;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.HrUserCRM;
import com.e3.orm.e3.HrUserExt;
import com.e3.orm.e3.PersonGroup;
import com.e3.orm.e3.PersonUser;
import com.e3.orm.e3.SmsRegist;
import com.e3.orm.e3.T6Param;
import com.e3.orm.e3.UserModuleSmsSet;
import com.e3.orm.e3.WfAuthorize;
import com.e3.pubsub.Sort;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class UserSetDao extends ProxyDao {

	public UserSetDao(Session session) {
		super(session);
	}
	
    /**
     * @param userId 用户id
     * @return 返回用户基础数据对象
     * @throws Exception
     */
    public HrUserCRM getHrUserCRMByUserId(String userId) throws Exception{
        
        // Returns the first matching row, or null when there is none; userId is bound as a named
        // parameter rather than concatenated.
        String hql="from HrUserCRM where userId=:userId";
        Query query = session.createQuery(hql);
        query.setString("userId", userId);
        if(query.list().size()>0){
            return (HrUserCRM) query.list().get(0);
        }else{
            return null;
        }

    }
    
	/**
	 * 保存或更新对象
	 * @param obj 任意对象
	 */
	public void saveOrUpdateObject(Object obj) {
		session.saveOrUpdate(obj);
	}

	public HrUserExt getHrUserExtById(String userId) throws Exception{
		
		String hql="from HrUserExt where userId=:id";
		Query query = session.createQuery(hql);
		query.setString("id", userId);
		if(query.list().size()>0){
			return (HrUserExt) query.list().get(0);
		}else{
			return null;
		}
		

	}

	/**
	 * isend null means no filter on the end flag; startRow null returns every row, otherwise one
	 * page of five rows from that zero-based offset, e.g. startRow 10 yields rows 10 to 14.
	 */
	public List<WfAuthorize> getWfAuthorizeList(String userId,Sort sort, Integer startRow,Boolean isend) throws Exception {
		StringBuffer hql=new StringBuffer("from WfAuthorize where userId = :id");
		if(isend!=null){
			// The flag is written into the HQL as the literal 1 or 0, e.g. true appends " and
			// isend = 1".
			hql.append(" and isend = "+(isend?1:0));
		}
		// With no Sort, or one buildOrderBy rejects, rows fall back to newest end date first,
		// which UserSetProxy relies on when it treats element 0 as the latest authorization.
		String orderBy = sort != null ? buildOrderBy(sort) : null;
		if(orderBy!=null)
			hql.append(orderBy);
		else
			hql.append(" order by endDate").append(" desc");
		Query query=session.createQuery(hql.toString());
		query .setString("id", userId);
		if(startRow!=null)
		{
			query.setFirstResult(startRow);
			query.setMaxResults(5);
		}
		return query.list();
	}
	
	public Integer getWfAuthorizeCount(String userId) throws Exception {
		String hql ="select count(fid) from WfAuthorize where userId = :id";
		Query query=session.createQuery(hql);
		query.setString("id", userId);
		// Hibernate returns the count as a Number, converted here to int; a count over no matching
		// rows is 0.
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * @param userId 用户id
	 * @return 返回短信注册对象
	 * @throws Exception
	 */
	public SmsRegist getSmsRegistById(String userId) throws Exception{
		
		String hql="from SmsRegist where userId = :id";
		Query query = session.createQuery(hql);
		query.setString("id", userId);
		List<SmsRegist> list=query.list();
		if(list!=null && list.size()>0){
			return list.get(0);
		}else{
			return null;
		}
	}


	public List<PersonGroup> getPersonGroupList(String createrId)throws Exception {
		// Groups come back in ascending findex order, so findex decides their position.
		String hql="from PersonGroup where createrId = :id order by findex asc";
		Query query=session.createQuery(hql);
		query.setString("id", createrId);
		return query.list();
	}
	
	public Integer getPersonGroupCount(String createrId)throws Exception {
		String hql="select count(fid) from PersonGroup where createrId = :id";
		Query query=session.createQuery(hql);
		query.setString("id", createrId);
		return ((Number) query.uniqueResult()).intValue();
	}

	public void deletePersonGroup(String groupId) throws Exception {
		// Bulk delete of the group row only; its PersonUser members are removed separately by
		// UserSetProxy.deletePersonGroup.
		String hql="delete from PersonGroup where fid= :id";
		Query query= session.createQuery(hql);
		query.setString("id", groupId);
		query.executeUpdate();
	}

	public List<PersonUser> getPersonUserList(String groupId,Sort sort,Integer startRow) throws Exception {
		StringBuffer hql=new StringBuffer("from PersonUser where groupId = :id");
		// Unlike the authorization list, an absent or rejected Sort leaves members in whatever
		// order the database returns.
		String orderBy = sort != null ? buildOrderBy(sort) : null;
		if(orderBy!=null)
		{hql.append(orderBy);}
		Query query= session.createQuery(hql.toString());
		query.setString("id", groupId);
		if(startRow!=null){
			query.setFirstResult(startRow);
			// Member pages are ten rows long, against five for authorizations.
			query.setMaxResults(10);
		}
		return query.list();
	}
	
	public List<PersonUser> getAllPersonUserList(String createrId, Integer startRow) throws Exception {
		// The subquery collects every group the creator owns, so members of all those groups come
		// back in one list.
		StringBuffer hql = new StringBuffer("from PersonUser where groupId in (");
		hql.append("select fid from PersonGroup where createrId = :createrId)");
		Query query = session.createQuery(hql.toString());
		query.setString("createrId", createrId);
		if (startRow != null) {
			query.setFirstResult(startRow);
			query.setMaxResults(10);
		}
		return query.list();
	}
	
	public Integer getAllPersonUserCount(String createrId) throws Exception {
		StringBuffer hql = new StringBuffer("select count(fid) from PersonUser where groupId in (");
		hql.append("select fid from PersonGroup where createrId = :createrId)");
		Query query = session.createQuery(hql.toString());
		query.setString("createrId", createrId);
		return ((Number) query.uniqueResult()).intValue();
	}

	public void deletePersonUser(String fid) throws Exception {
		String hql="delete from PersonUser where fid= :id";
		Query query= session.createQuery(hql);
		query.setString("id", fid);
		query.executeUpdate();
	}

	public Integer getPersonUserCount(String groupId)throws Exception {
		String hql ="select count(fid) from PersonUser where groupId = :id";
		Query query = session.createQuery(hql);
		query.setString("id", groupId);
		return ((Number) query.uniqueResult()).intValue();
		
	}

	/**
	* 方法功能描述：获取所有模板数据
	* 其它说明： 无
	*/
	@SuppressWarnings("unchecked")
	public List<T6Param> getT6ParamList(){
		StringBuffer hql=new StringBuffer("from T6Param ");
		Query query= session.createQuery(hql.toString());
		return query.list();
	}

	public UserModuleSmsSet getSmsSetById(String userId) throws Exception {
		String hql="from UserModuleSmsSet where userId = :id";
		Query query = session.createQuery(hql);
		query.setString("id", userId);
		List<UserModuleSmsSet> list=query.list();
		if(list!=null && list.size()>0){
			return list.get(0);
		}else{
			return null;
		}
	}

	public void updateSmsSet(String fid, String moduleType)throws Exception {
		// Bulk update stores the raw moduleType string, which UserSetProxy later splits on commas.
		String hql="update UserModuleSmsSet set moduleType=:moduleType where fid = :fid";
		Query query= session.createQuery(hql);
		query.setString("fid", fid);
		query.setString("moduleType", moduleType);
		query.executeUpdate();
	}

	/**
	 * Builds " order by <name>" plus an optional direction only when the name is one or more
	 * dot-separated Java identifiers and the direction is empty, asc or desc in any case; anything
	 * else yields null, so no unchecked sort text reaches the HQL.
	 */
	private static String buildOrderBy(Sort sort) {
		String name = sort.getSortName();
		String type = sort.getSortType();
		if (name == null || name.length() == 0) {
			return null;
		}
		// Splitting with limit -1 keeps empty segments, so names such as "a." or "a..b" fail on
		// the empty part.
		for (String part : name.split("\\.", -1)) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return null;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return null;
				}
			}
		}
		// The direction is trimmed and kept as given, e.g. name "endDate" with " DESC " gives "
		// order by endDate DESC"; a null direction adds no keyword.
		type = type == null ? "" : type.trim();
		if (type.length() > 0 && !"asc".equalsIgnoreCase(type) && !"desc".equalsIgnoreCase(type)) {
			return null;
		}
		return " order by " + name + (type.length() > 0 ? " " + type : "");
	}

}
