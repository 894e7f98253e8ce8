/*
 * Bulk-deletes every FileBase row whose refid matches, inside the Hibernate session the DAO was
 * built with; the caller owns that session and whatever transaction commits the delete.
 */
package com.e3.model.manager;

import com.e3.db.ProxyDao;

import org.hibernate.Query;
import org.hibernate.Session;

public class FileSelectDao extends ProxyDao {

	public FileSelectDao(Session session) {
		super(session);
	}

	/**
	 * 删除引用到refid上的所有文件记录
	 */
	public void deleteFileSByRefid(String refid) {
		Query query = session.createQuery("delete from FileBase where refid = :refid");
		query.setString("refid", refid);
		query.executeUpdate();
	}
}
