/*
 * Queries and soft-deletes OrderBase records on a Hibernate session supplied by the caller.
 * Deleting sets isdel to 1, and both lookups consider only rows whose isdel is 0.
 */
package com.e3.model.t;

import com.e3.db.ProxyDao;
import com.e3.orm.t6.OrderBase;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 指令单
 *
 */
public class T6FlowDao extends ProxyDao{

	public T6FlowDao(Session session) {
		super(session);
	}
	
	public boolean checkOrder(int fType, String accId, 
			String accYear, String orderId){
		
		int icount = 0;
		StringBuffer hql = new StringBuffer("select count(*) from " +
				"OrderBase where isdel=0 and ");
		hql.append(" fType=:fType ").append("and accId=:accId ");
		hql.append(" and accYear=:accYear").append(" and orderId=:orderId");
		
		Query query = session.createQuery(hql.toString());
		query.setInteger("fType", fType);
		query.setString("accId", accId);
		query.setString("accYear", accYear);
		query.setString("orderId", orderId);

		// The count is converted through its text form; a null result leaves it at 0, and the
		// method then returns false.
		Object obj = query.uniqueResult();
		if(obj!=null){
			icount = new Integer(obj.toString());
		}
		if(icount==0){
			return false;
		}
		return true;
	}
	
	/**
	 * 删除单据
	 * @param fid
	 */
	public void delOrderBase(String fid){
		// Marks the row as deleted instead of removing it, so checkOrder and getOrder4WfId stop
		// seeing it.
		String hql = "update OrderBase set isdel=1 where fid =:fid";
		Query query = session.createQuery(hql);
		query.setString("fid", fid);
		query.executeUpdate();
	}
	
	/**
	 * 根据业务系统ID查询单据对象
	 * @param wfid 业务系统ID名称
	 * @return 有此单据返回对象，没有返回null
	 */
	public OrderBase getOrder4WfId(String wfid){
		StringBuffer hql = new StringBuffer(" from OrderBase where isdel=0 " +
				"and ");
		hql.append(" wfId=:wfid ");
		
		Query query = session.createQuery(hql.toString());
		query.setString("wfid", wfid);
		
		List list = query.list();
		if(list!=null&&list.size()>0){
			// Runs the query a second time and returns the first row; with no ordering given, the
			// database decides which of several matching rows comes first.
			return (OrderBase)query.list().get(0);
		}
		return null;
	}
}
