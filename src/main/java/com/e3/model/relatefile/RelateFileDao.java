/*
 * Finds the FileBase records whose refid equals a given reference id, using the Hibernate session
 * passed in through ProxyDao's constructor.
 */
package com.e3.model.relatefile;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.FileBase;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 相关文件(FileBase)，refid为引用它们的对象
 */
public class RelateFileDao extends ProxyDao {

	public RelateFileDao(Session session) {
		super(session);
	}

	public List<FileBase> getRelateFile(String refId) throws HibernateException {
		// Gives an empty list when nothing refers to refId. The caller opens and closes the
		// session.
		Query query = this.session.createQuery("from FileBase where refid=:refid");
		query.setString("refid", refId);
		return query.list();
	}
}
