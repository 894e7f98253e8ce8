/*
 * Copies an AttentionBase into a new AttentionSpark row, adding a fresh UUID fid and the sender's
 * name from HrCache, and saves it on the session given to the constructor. Rows can be read back,
 * up to 500 at a time. Committing is left to the caller, as AttentionProxy.sendAttention does in
 * its own transaction.
 */
package com.e3.model.attention;

import com.e3.db.ProxyDao;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.AttentionSpark;
import com.e3.orm.e3.HrUser;

import java.util.List;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class AttentionSparkDao extends ProxyDao {

	public AttentionSparkDao(Session session) {
		super(session);
	}
	
	/**
	 * 将消息复制为AttentionSpark记录并保存
	 * @param attention
	 */
	public void sendSparkAttention(AttentionBase attention){
		
		AttentionSpark as = new AttentionSpark();
		// HrCache must return a user for the sender, because its name is read directly.
		HrUser sendHrUser = HrCache.getInstance().getUser(attention.getSenderid());
		HrCache.getInstance().getUser(attention.getUserid());
		
		as.setSender(sendHrUser.getFname());
		as.setFid(UUID.randomUUID().toString());
		as.setContent(attention.getContent());
		as.setMemo(attention.getMemo());
		as.setMessagetype(attention.getMessagetype());
		as.setRelativeId(attention.getRelativeId());
		as.setSenddate(attention.getSenddate());
		as.setTitle(attention.getTitle());
		as.setUrl(attention.getUrl());	
		as.setUserid(attention.getUserid());
		
		session.save(as);

	}
	
	/**
	 * 获取记录(最多500条)
	 * @return
	 */
	public List<AttentionSpark> getAllAttentionSpark() throws HibernateException{		
		String eql = "from AttentionSpark";
		Query query = session.createQuery(eql);
		// The query has no ordering, so which 500 rows are returned depends on the database.
		query.setFirstResult(0);
		query.setMaxResults(500);
		List<AttentionSpark> list = query.list();
		
        return list;
	}
}
