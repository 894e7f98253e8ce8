/*
 * Reads unsent SmsBase records through a Hibernate session that the caller opens and closes.
 */
package com.e3.model.sms;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.SmsBase;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class SmsDao extends ProxyDao{

	public SmsDao(Session session) {
		super(session);
	}
	
	@SuppressWarnings("unchecked")
	public List<SmsBase> getAllSms() throws  Exception{
		// Matches only rows whose isSend flag is 0; the result may be an empty list.
		String hql = "from SmsBase where isSend=0";
		
		Query query = session.createQuery(hql);
		return query.list();

	}
    
}
