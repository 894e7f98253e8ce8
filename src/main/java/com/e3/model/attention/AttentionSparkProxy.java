/*
 * Reads AttentionSpark rows with a session it opens and closes itself, delegating to
 * AttentionSparkDao, and deletes single rows through E3CommonDao.
 */
package com.e3.model.attention;

import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.AttentionSpark;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class AttentionSparkProxy {

	
	/**
	 * 获取所有的记录
	 * @return
	 */
	public List<AttentionSpark> getAllAttentionSpark() throws HibernateException{
		List<AttentionSpark> list = new ArrayList<AttentionSpark>();
		Session session;
		try {
			// The session is closed in finally even if the query throws, and the
			// HibernateException is passed to the caller.
			session = E3HibernateUtil.getSession();
			AttentionSparkDao dao = new AttentionSparkDao(session);
			list = dao.getAllAttentionSpark();		
		} finally {
			E3HibernateUtil.closeSession();
		}
		
        return list;
	}
	
	/**
	 * No session is opened here; the delete is left to E3CommonDao.
	 */
	public void deleteAttention(AttentionSpark attention) throws HibernateException {
		CommonDao dao = new E3CommonDao();
		dao.deleteObject(attention);
	}
}
